// Stand-in for the Dropbox Sync API (not served by any registry here). Sign-in is not rebuilt:
// startLink links at once through DbxAuthActivity, and the link is kept in the app's preferences
// across restarts. The Dropbox itself is the folder "Dropbox" of the app's own files.
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;

public class DbxAccountManager {

	static final String PREFS = "dropbox_stand_in";
	static final String KEY_LINKED = "linked";

	private final Context mContext;

	private DbxAccountManager(Context ctx) {
		mContext = ctx.getApplicationContext();
	}

	/**
	 * The appKey and appSecret are ignored here and each call builds a new manager, while the Sync
	 * API uses them to identify the app.
	 */
	public static DbxAccountManager getInstance(Context ctx, String appKey, String appSecret) {
		return new DbxAccountManager(ctx);
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void startLink(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, DbxAuthActivity.class), requestCode);
	}

	public void unlink() {
		prefs().edit().putBoolean(KEY_LINKED, false).commit();
	}

	public boolean hasLinkedAccount() {
		return prefs().getBoolean(KEY_LINKED, false);
	}

	public DbxAccount getLinkedAccount() {
		return hasLinkedAccount() ? new DbxAccount(new File(mContext.getFilesDir(), "Dropbox")) : null;
	}
}
