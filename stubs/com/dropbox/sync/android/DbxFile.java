// Stand-in for the Dropbox Sync API (not served by any registry here): one file of the Dropbox
// folder.
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbxFile {

	private final File mFile;

	DbxFile(File file) {
		mFile = file;
	}

	public DbxFileStatus getSyncStatus() {
		return new DbxFileStatus(mFile.isFile(), mFile.length());
	}

	public void writeFromExistingFile(File src, boolean shouldSteal) throws IOException {
		DbxFileSystem.sOpenWrites++;
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(mFile);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
		} finally {
			in.close();
			out.close();
			DbxFileSystem.sOpenWrites--;
		}
		if (shouldSteal)
			src.delete();
	}

	/**
	 * Does nothing here, while the Sync API's close releases the open file.
	 */
	public void close() {
	}
}
