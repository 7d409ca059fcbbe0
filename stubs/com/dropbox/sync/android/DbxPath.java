// Stand-in for the Dropbox Sync API (not served by any registry here): a path inside the Dropbox.
package com.dropbox.sync.android;

public class DbxPath {

	public static final DbxPath ROOT = new DbxPath("");

	private final String mPath;

	private DbxPath(String path) {
		mPath = path;
	}

	/**
	 * The name is appended without any check, whereas the Sync API's DbxPath rejects invalid
	 * paths.
	 */
	public DbxPath(DbxPath parent, String name) {
		mPath = parent.mPath + "/" + name;
	}

	@Override
	public String toString() {
		return mPath.length() == 0 ? "/" : mPath;
	}
}
