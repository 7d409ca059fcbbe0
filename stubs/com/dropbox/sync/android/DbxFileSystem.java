// Stand-in for the Dropbox Sync API (not served by any registry here): the linked account's
// Dropbox, kept in a local folder; every answer comes from what that folder holds.
package com.dropbox.sync.android;

import java.io.File;

public class DbxFileSystem {

	static int sOpenWrites = 0;

	private final File mRoot;

	private DbxFileSystem(File root) {
		mRoot = root;
	}

	public static DbxFileSystem forAccount(DbxAccount account) throws DbxException.Unauthorized {
		if (account == null)
			throw new DbxException.Unauthorized("No linked account");
		account.mRoot.mkdirs();
		return new DbxFileSystem(account.mRoot);
	}

	private File local(DbxPath path) {
		return new File(mRoot, path.toString());
	}

	public DbxSyncStatus getSyncStatus() throws DbxException {
		// Only copies running in writeFromExistingFile count as in progress here, while the Sync
		// API also reports downloads and metadata syncing.
		return new DbxSyncStatus(sOpenWrites > 0);
	}

	public boolean isFolder(DbxPath path) throws DbxException {
		return local(path).isDirectory();
	}

	public boolean isFile(DbxPath path) throws DbxException {
		return local(path).isFile();
	}

	public void createFolder(DbxPath path) throws DbxException {
		if (!local(path).mkdirs())
			throw new DbxException("Cannot create folder " + path);
	}

	public DbxFile open(DbxPath path) throws DbxException {
		if (!local(path).isFile())
			throw new DbxException("No file " + path);
		return new DbxFile(local(path));
	}

	public DbxFile create(DbxPath path) throws DbxException {
		File file = local(path);
		if (file.exists())
			throw new DbxException("File exists " + path);
		file.getParentFile().mkdirs();
		return new DbxFile(file);
	}
}
