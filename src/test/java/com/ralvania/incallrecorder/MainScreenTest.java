/*
 * Drives the main recordings screen under Robolectric over the call and voice files the fixture
 * writes, and checks both what the screen shows and what changes on disk. Each test calls launch,
 * or builds the activity itself for the first-run case, then works the screen through the
 * fixture's click, select, action, showList and dialogButton helpers. Those helpers idle the main
 * looper, so posted work has run before each assert. The tests cover the list and its header,
 * first run, search, delete, comment and rename, details, share and contact actions, setting a
 * ringtone through a stub media provider, and exit.
 */
package com.ralvania.incallrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import com.ralvania.incallrecorder.Tools.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends RecordingsFixture {

	@Test
	public void opensWithNewestCallFirstAndHeader() throws Exception {
		write(calls, "song.mp3", 100, 0); // a name with no fields is left out, and the files after it stay
		launch(false);
		// The header sums the listed files: 30000 + 12000 bytes of the two calls show as 42.0 kB,
		// and song.mp3's 100 bytes are not counted.
		assertEquals(" 2 files [42.0 kB]", text(R.id.txt_list_header_left).getText().toString());
		// Row 0 is CALL2, which is newer than CALL1 both by the stamp in its name and by its
		// modified time.
		assertEquals("*31_", row(0).getNumber());
		assertEquals("Boss", row(0).getComment());
		assertEquals("0541234567", row(1).getNumber());
		assertTrue(row(0).getDuration().equals("00:00:06"));
	}

	@Test
	public void firstRunOpensGettingStartedAndStoresSettings() {
		// The activity is built without launch, so first_run is never set to false and the screen
		// starts the getting-started screen with the first_run extra and writes default settings.
		controller = Robolectric.buildActivity(InCallRecorderActivity.class).setup();
		idle();
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(FragmentGettingStartedActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("first_run", false));
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(controller.get()).getString("sample_rate_voice_key", null));
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(controller.get()).getString("agc_level_key", null));
	}

	@Test
	public void noFilesViewAndSwitchToVoiceList() {
		// With both calls gone, the call list shows the empty layout, while the voice list still
		// has its 64000-byte memo, shown as 64.0 kB.
		new File(calls, CALL1).delete();
		new File(calls, CALL2).delete();
		launch(false);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_no_files).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ly_list).getVisibility());
		showList(1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_list).getVisibility());
		assertEquals("Memo", row(0).getName());
		assertEquals(" 1 files [64.0 kB]", text(R.id.txt_list_header_left).getText().toString());
	}

	@Test
	public void playNotificationOpensTheNewestCallFromTheVoiceList() {
		launch(false);
		showList(1);
		// A new intent carrying LAST_CALL arrives while the voice list is shown and still opens
		// the player on the newest call, CALL2, passing its path as Path.
		controller.pause().newIntent(new Intent(activity, InCallRecorderActivity.class).putExtra("LAST_CALL", true)).resume();
		idle();
		assertEquals(new File(calls, CALL2).getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra("Path"));
	}

	@Test
	public void searchMatchesNameNumberOrCommentThenCancelAndClose() {
		launch(false);
		click(R.id.list_search);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_search).getVisibility());
		text(R.id.search).setText("boss");
		// Matching ignores case, so boss finds the comment Boss, and the header then counts only
		// that 12000-byte file.
		assertEquals(1, list().getAdapter().getCount());
		assertEquals(" 1 files [12.0 kB]", text(R.id.txt_list_header_left).getText().toString());
		text(R.id.search).setText("0541");
		assertEquals("0541234567", row(0).getNumber());
		// Both calls match unknown because each row's name is Unknown, as the delete and mail
		// texts in other tests show.
		text(R.id.search).setText("unknown");
		assertEquals(2, list().getAdapter().getCount());
		text(R.id.search).setText("nothing like it");
		assertEquals(0, list().getAdapter().getCount());
		// Cancel drops the filter and restores the full list.
		click(R.id.btn_search_cancel);
		assertEquals(2, list().getAdapter().getCount());
		click(R.id.list_search);
		text(R.id.search).setText("boss");
		// Done keeps the filter and shows it as a banner; close then clears both.
		click(R.id.btn_search_done);
		assertEquals("Show results for 'boss'", text(R.id.search_value).getText().toString());
		click(R.id.btn_search_close);
		assertEquals(2, list().getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.ly_search_value).getVisibility());
	}

	@Test
	public void deleteOneFromTheActionMode() {
		launch(false);
		// Row 0 is CALL2, so only its file is removed and CALL1 remains.
		select(0);
		action("Delete");
		assertEquals("Delete 'Unknown'", text(R.id.txt_delete_all).getText().toString());
		click(R.id.btn_delete_ok);
		assertFalse(new File(calls, CALL2).exists());
		assertTrue(new File(calls, CALL1).exists());
		assertEquals(1, list().getAdapter().getCount());
	}

	@Test
	public void deleteToolSelectsAllClearsAllAndConfirms() {
		launch(false);
		click(R.id.list_delete);
		assertEquals("Delete All Files", text(R.id.txt_delete_all).getText().toString());
		// Select all followed by clear all leaves nothing marked, so confirming deletes nothing
		// and both calls stay.
		click(R.id.btn_delete_select_all);
		click(R.id.btn_delete_clear_all);
		click(R.id.btn_delete_ok);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, calls.list().length);
		click(R.id.list_delete);
		click(R.id.btn_delete_select_all);
		click(R.id.btn_delete_ok);
		// With both calls marked, the confirm dialog reports the count and the 42.0 kB total
		// before anything is removed.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("You selected 2 files[42.0 kB]"));
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, calls.list().length);
		// Removing the last call switches the screen to the no-files layout.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_no_files).getVisibility());
	}

	@Test
	public void renameVoiceAndCommentCallWhileSearchingKeepsOtherRows() {
		launch(true);
		// The star of a number stays written as 'S' in the file name.
		select(0);
		action("Comment");
		text(R.id.editText_rename).setText("VIP");
		click(R.id.btn_rename_done);
		// A comment replaces only the third '#' field of the name; every other field stays as it
		// was.
		assertTrue(new File(calls, "S31_#OUT#VIP#L_B_8_16_2_5#02-12-2026_11-00-00.mp3").exists());
		click(R.id.list_search);
		text(R.id.search).setText("0541");
		click(R.id.btn_search_done);
		// Under the 0541 filter, row 0 is CALL1.
		select(0);
		action("Comment");
		text(R.id.editText_rename).setText("Price#list");
		click(R.id.btn_rename_done);
		// A '#' typed into a comment is written as '_', because '#' separates the fields of the
		// name.
		assertTrue(new File(calls, "0541234567#IN#Price_list#M_N_8_16_2_10#01-12-2026_10-00-00.mp3").exists());
		controller.get().onKeyDown(KeyEvent.KEYCODE_MENU, null);
		// Closing the search restores both rows, and each keeps its new comment.
		click(R.id.btn_search_close);
		assertEquals("VIP", row(0).getComment());
		assertEquals("Price_list", row(1).getComment());

		showList(1);
		select(0);
		action("Rename");
		// Rename opens with the current first field, Memo, already filled in.
		assertEquals("Memo", text(R.id.editText_rename).getText().toString());
		text(R.id.editText_rename).setText("Lecture");
		click(R.id.btn_rename_done);
		// Only the first field changes; the VRID tag and the remaining fields stay.
		assertTrue(new File(voice, "Lecture#VRID#M_N_8_16_2_10#03-12-2026_09-00-00.mp3").exists());
		assertEquals("Lecture", row(0).getName());
	}

	@Test
	public void longPressShowsDetails() {
		launch(false);
		// A long press on row 0, CALL2, opens a details dialog built from the fields of its file
		// name.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The comment and number come from CALL2's name, with its S shown as *.
		assertTrue(message, message.contains("Comment: Boss\nPhone Number: *31_\n"));
		assertTrue(message, message.contains("Audio Source: Phone Line\nCall Out Type: Bluetooth\nSample Rate: 8000Hz"));
	}

	@Test
	public void shareFastMailAndContactCard() throws Exception {
		// Registers CallRecordingTest's contacts stub under the contacts authority, so the
		// screen's contact lookups read from it.
		Robolectric.setupContentProvider(CallRecordingTest.Contacts.class, ContactsContract.AUTHORITY);
		// A third call, from 999 and older by name stamp and modified time, sorts last at row 2.
		write(calls, "999#IN#C#M_N_8_16_2_10#30-11-2026_09-00-00.mp3", 9000, 500);
		launch(true);
		select(1);
		action("Send", "Share");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Share sends row 1, CALL1, as a file URI stream.
		assertEquals(Uri.fromFile(new File(calls, CALL1)), share.getParcelableExtra(Intent.EXTRA_STREAM));
		Utils.pFastEmailAddress = "me@example.com";
		action("Send", "Fast Mail");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals("[me@example.com]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		// The mail subject carries the row's name and number.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("[Call Recorder][Unknown][0541234567]"));
		action("Contact", "Add / Edit");
		Intent contact = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, contact.getAction());
		assertEquals("tel:0541234567", contact.getDataString());
		action("Contact", "Add to Auto Save List");
		// CALL1's number, listed as Unknown, is refused for the auto-save list.
		assertEquals("Illegal Contact, cannot add to list", ShadowToast.getTextOfLatestToast());
		select(2); // Alice, who is added once: the list is looked up by name
		action("Contact", "Add to Auto Save List");
		assertEquals("Alice [999] was added to autosaving contact list", ShadowToast.getTextOfLatestToast());
		action("Contact", "Add to Auto Save List");
		// The second add of Alice shows no new toast, so only the refusal and the first add were
		// ever shown.
		assertEquals(2, ShadowToast.shownToastCount());
		Utils.pFastEmailAddress = "";
	}

	/** The media store of the app's era: it takes a file's path (_data) for a new entry. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Holds the values of the latest insert, which the ringtone test reads back.
		 */
		ContentValues stored;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Returns the given URI with 1 appended, so the new entry's URI always ends in /1.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			stored = values;
			return Uri.withAppendedPath(uri, "1");
		}

		/**
		 * The remaining operations are inert: queries find nothing, and delete or update change no
		 * rows.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void setVoiceRecordingAsRingtone() {
		// Registers the stub as the media store so the insert can be inspected.
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		launch(true);
		showList(1);
		select(0);
		action("Sound", "Set As Ringtone");
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		String[] copies = new File(Utils.GetRingtoneSDPath()).list();
		assertEquals(1, copies.length);
		// The memo is copied into the ringtone folder under an InCallRecorder_ prefix before it is
		// registered.
		assertTrue(copies[0].startsWith("InCallRecorder_Memo#"));
		// The media entry points at that copy, not at the memo in the Voice folder.
		assertEquals(new File(Utils.GetRingtoneSDPath(), copies[0]).getAbsolutePath(), media.stored.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("InCallRecorder_Memo", media.stored.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals(true, media.stored.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		// The default ringtone is set to the URI the stub's insert returned.
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE).toString().endsWith("/audio/media/1"));
	}

	@Test
	public void menuSharesTheAppAndBackOrMoreExitCloses() {
		launch(false);
		// The main menu's Share wraps an ACTION_SEND in a chooser, and the send text ends with
		// psGooglePlayInstallPath.
		action("Share");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(Utils.psGooglePlayInstallPath));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Exit InCall Recorder?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Declining the exit dialog keeps the screen open, while More > Exit finishes it with no
		// dialog.
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		action("More", "Exit");
		assertTrue(activity.isFinishing());
	}
}
