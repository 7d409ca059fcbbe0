// Stand-in for the Dropbox Sync API (not served by any registry here): the linked account, whose
// Dropbox is a local folder of the app's own storage.
package com.dropbox.sync.android;

import java.io.File;

public class DbxAccount {

	final File mRoot;

	DbxAccount(File root) {
		mRoot = root;
	}
}
