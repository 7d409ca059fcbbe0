// Stand-in for the Dropbox Sync API's sign-in screen (not rebuilt): it links the account and
// returns RESULT_OK to the caller of DbxAccountManager.startLink.
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class DbxAuthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSharedPreferences(DbxAccountManager.PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean(DbxAccountManager.KEY_LINKED, true).commit();
		setResult(RESULT_OK);
		finish();
	}
}
