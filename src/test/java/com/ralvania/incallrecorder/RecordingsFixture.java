/*
 * Writes two call recordings and one voice memo into the external storage folders the app reads,
 * then builds the main screen the way the launcher starts it. Subclasses call launch, then act
 * through the click, select, action, showList and dialogButton helpers. Each helper ends by idling
 * the main looper, so work the screen posted has run before the test asserts. The view helpers
 * walk the window's view tree depth-first to find action items and the navigation spinner.
 */
package com.ralvania.incallrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ActionMenuItemView;
import com.android.internal.view.menu.MenuBuilder;
import com.ralvania.incallrecorder.Tools.Utils;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Recordings in the Calls and Voice folders, and the main screen as the launcher starts it. */
public abstract class RecordingsFixture {

	/**
	 * Each name is a set of '#'-separated fields that the screen parses; the sizes and times
	 * written in setUp fix the header totals and the list order that tests expect.
	 */
	static final String CALL1 = "0541234567#IN#C#M_N_8_16_2_10#01-12-2026_10-00-00.mp3";
	static final String CALL2 = "S31_#OUT#Boss#L_B_8_16_2_5#02-12-2026_11-00-00.mp3";
	static final String VOICE = "Memo#VRID#M_N_8_16_2_10#03-12-2026_09-00-00.mp3";
	File calls, voice;
	InCallRecorderActivity activity;
	ActivityController<InCallRecorderActivity> controller;

	@Before
	public void setUp() throws Exception {
		File root = new File(Environment.getExternalStorageDirectory(), "InCallRecorder");
		calls = new File(root, "Calls");
		voice = new File(root, "Voice");
		// 30000 + 12000 bytes make the 42.0 kB call total, and the time offsets make CALL2 newer
		// than CALL1.
		write(calls, CALL1, 30000, 1000);
		write(calls, CALL2, 12000, 2000);
		write(voice, VOICE, 64000, 3000);
	}

	static void write(File dir, String name, int size, long time) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		// The content is size zero bytes exactly, since the header totals are built from file
		// lengths.
		out.write(new byte[size]);
		out.close();
		// The modified time is a fixed base plus time seconds; time 2000 adds 2,000,000 ms, so a
		// larger time means a newer file.
		f.setLastModified(1_700_000_000_000L + time * 1000);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void launch(boolean pro) {
		// first_run set to false skips the getting-started screen, and commit writes
		// synchronously, so the activity sees both values when it is created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("first_run", false).putBoolean(Utils.SKU_PRO, pro).commit();
		controller = Robolectric.buildActivity(InCallRecorderActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		idle();
		activity = controller.get();
	}

	TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	ListView list() {
		return (ListView) activity.findViewById(R.id.list);
	}

	Option row(int i) {
		return (Option) list().getAdapter().getItem(i);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	void select(int position) {
		// Clicks through the ListView shadow, which fires the item click listener for that
		// position.
		shadowOf(list()).performItemClick(position);
		idle();
	}

	static View find(View v, String title) {
		// Only shown items count, so a hidden item with the same title is passed over.
		if (v instanceof ActionMenuItemView && v.isShown()
				&& title.equals(((ActionMenuItemView) v).getItemData().getTitle().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), title);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Taps an action mode item, or an item of its sub-menu. */
	void action(String title, String... sub) {
		ActionMenuItemView view = (ActionMenuItemView) find(activity.getWindow().getDecorView(), title);
		if (sub.length == 0)
			view.performClick();
		else {
			// With a sub title, the item's sub-menu is searched and every entry titled sub[0] is
			// performed; any further sub titles are ignored.
			MenuBuilder menu = (MenuBuilder) view.getItemData().getSubMenu();
			for (int i = 0; i < menu.size(); i++)
				if (menu.getItem(i).getTitle().equals(sub[0]))
					menu.performItemAction(menu.getItem(i), 0);
		}
		idle();
	}

	/** Picks the call (0) or voice (1) list in the action bar's list navigation. */
	void showList(int position) {
		((Spinner) findClass(activity.getWindow().getDecorView(), Spinner.class)).setSelection(position);
		idle();
	}

	static View findClass(View v, Class<?> c) {
		// Returns the first match in depth-first order, or null when none is found.
		if (c.isInstance(v))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = findClass(((ViewGroup) v).getChildAt(i), c);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Clicks a button of the most recent dialog, which is cast to AlertDialog.
	 */
	static void dialogButton(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

}
