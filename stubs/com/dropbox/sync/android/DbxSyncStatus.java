// Stand-in for the Dropbox Sync API (not served by any registry here): whether any transfer runs.
package com.dropbox.sync.android;

public class DbxSyncStatus {

	private final boolean mInProgress;

	DbxSyncStatus(boolean inProgress) {
		mInProgress = inProgress;
	}

	public boolean anyInProgress() {
		return mInProgress;
	}
}
