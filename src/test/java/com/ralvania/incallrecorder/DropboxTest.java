/*
 * Tests the Dropbox features on top of RecordingsFixture's recordings and list helpers. A linked
 * account is simulated by building DbxAuthActivity. Uploads land in box, the Dropbox folder under
 * the app's files directory, where the tests check paths and byte lengths. AsyncTasks run inline
 * on the calling thread, so a send is complete by the time the click returns. The tests cover
 * logging in and out from settings, sending from the recordings list, DropboxInterface's status
 * rules, auto-save after a call, and the end-call dialog's save path.
 */
package com.ralvania.incallrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.view.KeyEvent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dropbox.sync.android.DbxAuthActivity;
import com.ralvania.incallrecorder.Service.DropboxService;
import com.ralvania.incallrecorder.Service.InCallService;
import com.ralvania.incallrecorder.Tools.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest extends RecordingsFixture {

	Application app;
	File box;

	@Before
	public void link() {
		app = RuntimeEnvironment.getApplication();
		box = new File(app.getFilesDir(), "Dropbox");
		// Runs every AsyncTask body synchronously, so asserts made after a click already see the
		// upload.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
	}

	@After
	public void reset() {
		// Restores the default executor so that later test classes are unaffected.
		ShadowPausedAsyncTask.reset();
	}

	void login(boolean linked) {
		// Always logs out first, so every test starts unlinked and is linked only by building
		// DbxAuthActivity.
		new DropboxInterface(app).Logout();
		if (linked)
			Robolectric.buildActivity(DbxAuthActivity.class).setup();
	}

	@Test
	public void settingsLogInAndOut() {
		// PRO is set in both the preference and the static flag; the flag is static, so the test
		// clears it at its end.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Utils.SKU_PRO, true).commit();
		Utils.pIsUpgrade = true;
		login(false);
		Utils.pDropboxInterface = new DropboxInterface(app);
		AppPreference settings = Robolectric.buildActivity(AppPreference.class,
				new Intent(app, AppPreference.class).putExtra("DropboxScreen", true)).setup().get();
		Preference login = settings.findPreference("dropbox_login_logout_key");
		assertEquals("Login to Dropbox", login.getTitle());
		assertFalse(settings.findPreference("dropbox_auto_save_key").isEnabled());
		login.getOnPreferenceClickListener().onPreferenceClick(login);
		Intent auth = shadowOf(settings).getNextStartedActivityForResult().intent;
		Activity authActivity = Robolectric.buildActivity(DbxAuthActivity.class, auth).setup().get();
		// Hands the auth activity's result code back to the settings screen, as onActivityResult
		// would receive it.
		shadowOf(settings).receiveResult(auth, shadowOf(authActivity).getResultCode(), null);
		assertEquals("Logout from Dropbox", login.getTitle());
		assertTrue(settings.findPreference("dropbox_auto_save_key").isEnabled());
		assertFalse(settings.findPreference("dropbox_auto_save_wifi_key").isEnabled());
		assertTrue(Utils.pDropboxInterface.IsLinkEnable());
		// Opened again while linked, Wi-Fi Only still follows the unchecked Auto Save.
		AppPreference again = Robolectric.buildActivity(AppPreference.class,
				new Intent(app, AppPreference.class).putExtra("DropboxScreen", true)).setup().get();
		assertFalse(again.findPreference("dropbox_auto_save_wifi_key").isEnabled());
		// The same preference now logs out.
		login.getOnPreferenceClickListener().onPreferenceClick(login);
		assertEquals("Login to Dropbox", login.getTitle());
		assertFalse(Utils.pDropboxInterface.IsLinkEnable());
		Utils.pIsUpgrade = false;
	}

	@Test
	public void sendOneRowThenToolSendsCheckedRowsAndMarksThem() {
		login(true);
		launch(true);
		select(1);
		action("Send", "Dropbox");
		// Uploads go under Calls/<contact>/ with the '#' fields rewritten as
		// name_number_type_time.mp3, here for an unknown caller.
		File sent = new File(box, "Calls/Unknown/Unknown_0541234567_IN_01-12-2026_10-00-00.mp3");
		assertEquals(30000, sent.length());
		ListView list = (ListView) activity.findViewById(R.id.list);
		// Row 1 is now marked as synced and shows the Dropbox icon; row 0 is not.
		assertEquals(Option.pDBOX_SYNC, row(1).getDropBoxtest());
		assertEquals(Option.pDBOX_NO_SYNC, row(0).getDropBoxtest());
		View sentRow = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, sentRow.findViewById(R.id.img_dbox).getVisibility());

		activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		click(R.id.list_dropbox);
		// Select all checks only rows not yet sent; a sent row's checkbox is disabled.
		click(R.id.btn_dbox_select_all);
		assertTrue(row(0).getCBState());
		assertFalse(row(1).getCBState());
		assertFalse(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.cb_select)).isEnabled());
		click(R.id.btn_dropbox_ok);
		// Confirming the dialog sends the checked row and marks it as synced.
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(12000, new File(box, "Calls/Unknown/Unknown_*31__OUT_02-12-2026_11-00-00.mp3").length());
		assertEquals(Option.pDBOX_SYNC, row(0).getDropBoxtest());
	}

	@Test
	public void notLinkedSaysSo() {
		login(false);
		launch(true);
		click(R.id.list_dropbox);
		assertEquals(View.GONE, activity.findViewById(R.id.ly_dropbox).getVisibility());
		// Without a link, the Dropbox panel stays hidden and a toast explains why.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You not connected to dropbox!!"));
	}

	@Test
	public void statusAndSendRules() throws Exception {
		login(true);
		DropboxInterface dbx = new DropboxInterface(app);
		Option voiceMemo = Utils.GetFileData(new File(voice, VOICE), 1, app);
		assertFalse(dbx.CheckFileStatus(voiceMemo, 1));
		assertTrue(dbx.SendFile(voiceMemo, 1));
		// A voice memo is stored under Voice/ in the box.
		File copy = new File(box, "Voice/Memo_03-12-2026_09-00-00.mp3");
		assertTrue(dbx.CheckFileStatus(voiceMemo, 1));
		assertFalse(dbx.GetSyncStatus());
		// A shorter remote copy is not the recording; a present file is not sent again.
		write(copy.getParentFile(), copy.getName(), 10, 0);
		assertFalse(dbx.CheckFileStatus(voiceMemo, 1));
		assertTrue(dbx.SendFile(voiceMemo, 1));
		assertEquals(10, copy.length());
		login(false);
		assertFalse(dbx.SendFile(voiceMemo, 1));
		assertFalse(dbx.CheckFileStatus(voiceMemo, 1));
	}

	/**
	 * Registers a Wi-Fi network whose availability and state follow the flag.
	 */
	void wifi(boolean available) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, available, available ? State.CONNECTED : State.DISCONNECTED));
	}

	File recordCall(final String number) {
		// Auto with Number and Type starts recording at once, as after a call; destroying the
		// controller ends the call.
		Intent call = new Intent(app, InCallService.class).putExtra("Auto", true).putExtra("Number", number).putExtra("Type", "OUT");
		ServiceController<InCallService> service = Robolectric.buildService(InCallService.class, call).create().startCommand(0, 1);
		service.destroy();
		String time = calls.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(number + "#");
			}
		})[0].split("#")[4];
		return new File(box, "Calls/Unknown/Unknown_" + number + "_OUT_" + time);
	}

	@Test
	public void callIsSentAfterwardsWithAutoSaveOnlyOverWifiWhenAsked() {
		login(true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("start_delay_key", "1")
				.putBoolean("dropbox_auto_save_key", true).putBoolean("dropbox_auto_save_wifi_key", true).commit();
		wifi(false);
		// Wi-Fi Only is on, so without Wi-Fi the call is not uploaded; with Wi-Fi it is, and a
		// DropboxService is started to show the transfer.
		assertFalse(recordCall("111").exists());
		wifi(true);
		assertTrue(recordCall("222").exists());
		assertEquals("Transfer 222", shadowOf(app).getNextStartedService().getStringExtra("NotMessage"));
	}

	@Test
	public void endCallSaveSendsWithAutoSaveAndTheServiceShowsTheTransfer() throws Exception {
		login(true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dropbox_auto_save_key", true).commit();
		Intent message = new Intent(app, EndCallMessageAlertActivity.class).putExtra("Number", "0541234567")
				.putExtra("File", new File(calls, CALL1).getAbsolutePath());
		Robolectric.buildActivity(EndCallMessageAlertActivity.class, message).setup();
		// The negative button keeps the recording; with auto save on, it is sent to the box at
		// once.
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(box, "Calls/Unknown/Unknown_0541234567_IN_01-12-2026_10-00-00.mp3").exists());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("Transfer 0541234567", service.getStringExtra("NotMessage"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		long t = System.nanoTime();
		DropboxService dropboxService = Robolectric.buildService(DropboxService.class, service).create().startCommand(0, 1).get();
		// startCommand must return within 2 s, even though the transfer notification stays up for
		// five seconds.
		assertTrue(System.nanoTime() - t < 2_000_000_000L); // the five seconds pass off the main thread
		assertNotNull(shadowOf(nm).getNotification(123456));
		assertFalse(shadowOf(dropboxService).isStoppedBySelf());
		// Waits up to 100 × 100 ms = 10 s for the service to stop itself.
		for (int i = 0; i < 100 && !shadowOf(dropboxService).isStoppedBySelf(); i++)
			Thread.sleep(100);
		assertTrue(shadowOf(dropboxService).isStoppedBySelf());
		dropboxService.onDestroy();
		// onDestroy clears the transfer notification.
		assertNull(shadowOf(nm).getNotification(123456));
	}
}
