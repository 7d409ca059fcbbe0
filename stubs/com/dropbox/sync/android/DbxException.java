// Stand-in for the Dropbox Sync API (not served by any registry here): a failed Dropbox operation.
package com.dropbox.sync.android;

public class DbxException extends Exception {

	public DbxException(String message) {
		super(message);
	}

	/** No account is linked, so the file system cannot be reached. */
	public static class Unauthorized extends DbxException {
		public Unauthorized(String message) {
			super(message);
		}
	}
}
