/*
 * Copies recordings from the -Drecordings folder into storage, launches the main activity as the
 * launcher does and returns to it if another activity opened first. It then prints the chosen
 * list, the header or "No files", the text of each row, and the menu titles with their submenus,
 * and saves a drawing of the whole window. Everything is printed to standard output, and only the
 * screenshot is written to a file.
 */
package com.ralvania.incallrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app as the launcher does and shows its main screen: the host's part only. The phone's
 * storage holds the recordings of the folder given by -Drecordings (its Calls and Voice folders).
 * Run: mvn -q test -Dtest=StartApp -Drecordings=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		File storage = new File(Environment.getExternalStorageDirectory(), "InCallRecorder");
		String recordings = System.getProperty("recordings", "");
		for (String folder : new String[] { "Calls", "Voice" }) {
			File[] files = new File(recordings, folder).listFiles();
			new File(storage, folder).mkdirs();
			// Copying is skipped when the property is not given or the folder has no listing. The
			// storage folders are still created. COPY_ATTRIBUTES keeps attributes such as the
			// modified time.
			for (int i = 0; recordings.length() > 0 && files != null && i < files.length; i++)
				Files.copy(files[i].toPath(), new File(new File(storage, folder), files[i].getName()).toPath(),
						StandardCopyOption.COPY_ATTRIBUTES);
		}
		ActivityController<InCallRecorderActivity> controller = Robolectric.buildActivity(InCallRecorderActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		InCallRecorderActivity activity = controller.get();
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			// The user closes the getting-started pages and comes back to the list.
			System.out.println("Opened first: " + started.getComponent().getShortClassName());
			// Replays the lifecycle of coming back from the other activity, so that restart and
			// resume run as they do on a device.
			controller.pause().stop().restart().start().resume();
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("List: "
				+ activity.getResources().getStringArray(R.array.locations)[activity.getSupportActionBar().getSelectedNavigationIndex()]);
		if (activity.findViewById(R.id.ly_no_files).getVisibility() == View.VISIBLE)
			System.out.println("No files");
		else
			System.out.println("Header:" + ((TextView) activity.findViewById(R.id.txt_list_header_left)).getText());
		ListView list = (ListView) activity.findViewById(R.id.list);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder line = new StringBuilder("Row:");
			// Only visible fields are printed, so hidden views add nothing to the line.
			for (int id : new int[] { R.id.txt_name, R.id.txt_number, R.id.txt_comment, R.id.txt_time, R.id.txt_size })
				if (row.findViewById(id).getVisibility() == View.VISIBLE)
					line.append(" | ").append(((TextView) row.findViewById(id)).getText());
			System.out.println(line);
		}
		// The menu is built directly with ActionBarSherlock's MenuBuilder rather than taken from
		// the action bar.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		StringBuilder titles = new StringBuilder("Menu:");
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			titles.append(" ").append(item.getTitle());
			for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++)
				titles.append(j == 0 ? " (" : ", ").append(item.getSubMenu().getItem(j).getTitle()).append(j == item.getSubMenu().size() - 1 ? ")" : "");
		}
		System.out.println(titles);
		View decor = activity.getWindow().getDecorView();
		// The size comes from the layout done by setup(). NATIVE graphics mode makes draw produce
		// real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist
		// there.
		FileOutputStream out = new FileOutputStream("target/main-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: target/main-screen.png");
	}
}
