// Stand-in for the Dropbox Sync API (not served by any registry here): a file's sync state.
package com.dropbox.sync.android;

public class DbxFileStatus {

	public final boolean isLatest;
	public final long bytesTotal;

	DbxFileStatus(boolean latest, long total) {
		isLatest = latest;
		bytesTotal = total;
	}
}
