/*
 * Robolectric tests for the settings screens (AppPreference) and for the main screen's password
 * lock, rank prompt, getting-started pager and auto-save contacts list. Each test changes a
 * preference by calling its change listener, as that preference's dialog would. It then reads
 * summaries, enabled states, stored preferences, files on storage or the next started intent.
 * open, settings, click and next wrap Robolectric so that every step ends with the main looper
 * drained. idle, launch, tap and PRO come from UpgradeTest. Utils.pIsUpgrade is the shared switch
 * between the free and pro paths.
 */
package com.ralvania.incallrecorder;

import static com.ralvania.incallrecorder.UpgradeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.AudioRecord;
import android.os.Environment;
import android.preference.*;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.ralvania.incallrecorder.DB.ContactDBSqlHelper;
import com.ralvania.incallrecorder.Tools.Utils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The app's default preferences, the same store the screens persist to. Tests write to it
     * before launching to preset first_run, PRO, a password or a rank count, and read it
     * afterwards to see what a screen saved.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Runs both before and after each test because pIsUpgrade is static and would otherwise carry
     * one test's pro state into the next.
     */
    @Before
    @After
    public void free() {
        Utils.pIsUpgrade = false;
    }

    static <T extends Activity> T open(Class<T> c, Intent i) {
        // setup() takes the activity through create, start, resume and visible. idle then runs
        // whatever the activity posted to the main looper, so dialogs and listener effects exist
        // before the test reads them.
        T a = Robolectric.buildActivity(c, i).setup().get();
        idle();
        return a;
    }

    static AppPreference settings(String screen) {
        // The screen name is added as a true boolean extra, for example "VoiceRecoderScreen", so
        // AppPreference opens that sub-screen.
        return open(AppPreference.class, new Intent().putExtra(screen, true));
    }

    /** What the preference's dialog does with the user's choice. */
    static boolean choose(Preference p, Object v) {
        // Mirrors Preference's own rule: a listener that answers false keeps the old value. Every
        // preference passed here must have a listener, or this line throws NullPointerException.
        if (!p.getOnPreferenceChangeListener().onPreferenceChange(p, v)) return false;
        // v must match the type: a String for list and text preferences, a Boolean for anything
        // else. Any other preference class fails the CheckBoxPreference cast.
        if (p instanceof ListPreference) ((ListPreference) p).setValue((String) v);
        else if (p instanceof EditTextPreference) ((EditTextPreference) p).setText((String) v);
        else ((CheckBoxPreference) p).setChecked((Boolean) v);
        return true;
    }

    /** Taps the row of key on the screen shown. */
    static void click(PreferenceActivity a, String key) {
        ListView l = a.getListView();
        // Rows are matched by identity with findPreference(key). A key not on the shown screen
        // matches no row and nothing is clicked, without any error.
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItem(i) == a.findPreference(key)) l.performItemClick(null, i, 0);
        idle();
    }

    static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Consumes the oldest queued start. An explicit intent gives the class name relative to
        // the package, such as ".RankActivity". An implicit one gives its action and data, such as
        // "android.intent.action.VIEW mailto:…". The call throws if nothing was started.
        return i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getData();
    }

    @Test
    public void recordModeSetsTheSections() {
        // Pro, so that Auto is accepted rather than redirected to the upgrade (compare
        // autoModeWaitsForTheUpgrade).
        Utils.pIsUpgrade = true;
        AppPreference a = settings("");
        Preference mode = a.findPreference("record_mode_key");
        // One item of each section: recording, manual, auto, Bluetooth; then play notification, auto-save contacts.
        String[] keys = { "record_src_key", "incall_type_key", "start_delay_key", "bluetooth_state_key", "play_not_key",
            "auto_contacts_key" };
        // Index m is the mode value. After each summary comes one bit per key, in order. For
        // example, "Manual 110111" means start delay is the only one disabled, and "Off 000000"
        // disables all six.
        String[] expect = { "Manual 110111", "Auto 101110", "Off 000000" };
        for (int m = 0; m < 3; m++) {
            assertTrue(choose(mode, "" + m));
            String s = mode.getSummary() + " ";
            // Appends 1 or 0 for each key's isEnabled, giving for mode 1 "Auto " + 1,0,1,1,1,0.
            for (String k : keys) s += a.findPreference(k).isEnabled() ? 1 : 0;
            assertEquals(expect[m], s);
        }
    }

    @Test
    public void autoModeWaitsForTheUpgrade() {
        AppPreference a = settings("");
        ListPreference mode = (ListPreference) a.findPreference("record_mode_key");
        // In the free version Auto is refused: the value stays "0" and UpgradeActivity is started
        // instead.
        assertFalse(choose(mode, "1"));
        assertEquals("0", mode.getValue());
        Intent up = shadowOf(a).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(a.findPreference("upgrade_key").isEnabled());
        // PRO is stored before the result arrives, as UpgradeActivity does on a confirmed buy in
        // UpgradeTest.
        prefs.edit().putBoolean(PRO, true).commit();
        shadowOf(a).receiveResult(up, Activity.RESULT_OK, null);
        // A RESULT_OK applies the Auto that was refused earlier. It also disables the upgrade
        // item, switches the about title and starts RankActivity.
        assertEquals("1", mode.getValue());
        assertEquals("Auto", mode.getSummary());
        assertFalse(a.findPreference("upgrade_key").isEnabled());
        assertEquals(a.getString(R.string.about_title_upgrade), a.findPreference("about_key").getTitle());
        assertEquals(".RankActivity", next(a));
    }

    @Test
    public void listSummariesAndGainPairing() {
        AppPreference a = settings("");
        Preference delay = a.findPreference("start_delay_key"), type = a.findPreference("incall_type_key");
        ListPreference src = (ListPreference) a.findPreference("record_src_key");
        ListPreference gain = (ListPreference) a.findPreference("agc_level_key");
        choose(delay, "1");
        choose(type, "2");
        assertEquals("1 second Notification", delay.getSummary() + " " + type.getSummary());
        // Changing the source also rewrites the paired gain. Source 1 (PhoneLine) gives gain 1,
        // and source 0 (Microphone) gives gain 2.
        choose(src, "1");
        assertEquals("PhoneLine 1 Level 1", src.getSummary() + " " + gain.getValue() + " " + gain.getSummary());
        choose(src, "0");
        assertEquals("Microphone 2 Level 2", src.getSummary() + " " + gain.getValue() + " " + gain.getSummary());
    }

    /** The host's microphone: a device without 44100 Hz reports no buffer size for it. */
    @Implements(AudioRecord.class)
    public static class No44100 {
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            // A zero size marks 44100 as unsupported. Any other rate answers half its value, for
            // example 16000 gives 8000, so those rates look available.
            return rate == 44100 ? 0 : rate / 2;
        }
    }

    @Test
    @Config(shadows = No44100.class)
    public void sampleRateOnlyWhenTheDeviceHasIt() {
        AppPreference a = settings("VoiceRecoderScreen");
        ListPreference rate = (ListPreference) a.findPreference("sample_rate_voice_key");
        // Refused: the value stays at "8000" and a toast names the missing rate.
        assertFalse(choose(rate, "44100"));
        assertEquals("8000", rate.getValue());
        assertEquals("Your phone not support 44100", ShadowToast.getTextOfLatestToast());
        assertTrue(choose(rate, "16000"));
        assertEquals(a.getString(R.string.sample_rate_summary2), rate.getSummary());
    }

    @Test
    public void bluetoothAlertAndQuickVoiceNotification() {
        AppPreference a = settings("");
        // Turning Bluetooth on starts an alert activity rather than only storing the value.
        choose(a.findPreference("bluetooth_state_key"), true);
        assertEquals(".BluetoothAlertActivity", next(a));
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        Preference quick = a.findPreference("start_voice_not_key");
        choose(quick, false);
        choose(quick, true);
        assertEquals("Quick Start Recording", shadowOf(nm).getAllNotifications().get(0).tickerText);
        assertEquals(4, Utils.GetNotificationType());
        choose(quick, false);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void folderIsRenamedOrCreated() {
        String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
        new File(sd, "InCallRecorder/Calls").mkdirs();
        AppPreference a = settings("");
        Preference folder = a.findPreference("folder_key");
        choose(folder, sd + "/Rec");
        // The old folder and its Calls subfolder move to Rec, and nothing is left under the old
        // name.
        assertTrue(new File(sd, "Rec/Calls").isDirectory());
        assertFalse(new File(sd, "InCallRecorder").exists());
        // Rec now exists as the parent, so Sub is created, and Utils.pSDFolder follows the change.
        choose(folder, sd + "/Rec/Sub");
        assertTrue(new File(sd, "Rec/Sub").isDirectory());
        assertEquals(sd + "/Rec/Sub", Utils.pSDFolder);
        // The parent No does not exist, so nothing is created and the title keeps the previous
        // path.
        choose(folder, sd + "/No/Sub");
        assertFalse(new File(sd, "No").exists());
        assertEquals(sd + "/Rec/Sub", folder.getTitle());
        assertEquals(sd + "/Rec/Sub", Utils.GetSDPath(a)); // what the next start reads
        // A relative name with no parent directory still returns true from the listener.
        assertTrue(choose(folder, "Rec")); // no parent folder: taken as any other path
    }

    static AlertDialog enter(String text, int button) {
        // Expects the latest dialog's custom view to be the EditText itself. The returned dialog
        // lets the caller check whether the button closed it.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(button).performClick();
        idle();
        return d;
    }

    @Test
    public void passwordTakesFourDigits() {
        Utils.pIsUpgrade = true;
        AppPreference a = settings("");
        CheckBoxPreference pw = (CheckBoxPreference) a.findPreference("password_en_key");
        // Ticking is refused at first. A password dialog opens instead, and the box is ticked only
        // after a valid entry.
        assertFalse(choose(pw, true));
        // A two-digit entry keeps the dialog open and the box unticked. Four digits close it and
        // store the password under password_key.
        assertTrue(enter("12", AlertDialog.BUTTON_POSITIVE).isShowing());
        assertFalse(pw.isChecked());
        assertFalse(enter("1234", AlertDialog.BUTTON_POSITIVE).isShowing());
        assertTrue(pw.isChecked());
        assertEquals("1234", prefs.getString("password_key", ""));
    }

    @Test
    public void freeVersionItemsLeadToTheUpgrade() {
        AppPreference a = settings("");
        // In the free version, a pro-only item starts UpgradeActivity whether it is changed
        // (password) or clicked (fast mail, upgrade).
        assertFalse(choose(a.findPreference("password_en_key"), true));
        assertEquals(".UpgradeActivity", next(a));
        for (String k : new String[] { "fast_mail_key", "upgrade_key" }) {
            click(a, k);
            assertEquals(".UpgradeActivity", next(a));
        }
        assertEquals(a.getString(R.string.about_title), a.findPreference("about_key").getTitle());
        click(a, "help_key");
        assertEquals(".FragmentGettingStartedActivity", next(a));
        click(a, "mail_key");
        assertEquals("android.intent.action.VIEW mailto:" + a.getString(R.string.mail), next(a));
        click(a, "dropbox_key");
        // The dropbox row both shows a dialog and queues an intent for the Dropbox sub-screen.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Intent dropbox = shadowOf(a).getNextStartedActivity();
        assertTrue(dropbox.getBooleanExtra("DropboxScreen", false));
        // Opened directly in the free version, that sub-screen finishes at once.
        assertTrue(open(AppPreference.class, dropbox).isFinishing());
    }

    @Test
    public void subScreensOpenFromTheMainScreen() {
        // first_run false skips the getting-started pages, and PRO lets the Dropbox sub-screen
        // stay open.
        prefs.edit().putBoolean("first_run", false).putBoolean(PRO, true).commit();
        InCallRecorderActivity m = launch();
        tap(m.getWindow().getDecorView(), "Settings");
        AppPreference a = open(AppPreference.class, shadowOf(m).getNextStartedActivity());
        String[][] screens = { { "call_recorder_key", "CallRecoderScreen" }, { "voice_recorder_key", "VoiceRecoderScreen" },
            { "dropbox_key", "DropboxScreen" } };
        AppPreference[] sub = new AppPreference[3];
        for (int i = 0; i < 3; i++) {
            click(a, screens[i][0]);
            Intent in = shadowOf(a).getNextStartedActivity();
            assertTrue(in.getBooleanExtra(screens[i][1], false));
            sub[i] = open(AppPreference.class, in);
            // Each sub-screen shows the PreferenceScreen whose key is the row that opened it.
            assertEquals(screens[i][0], sub[i].getPreferenceScreen().getKey());
        }
        click(sub[0], "auto_contacts_key");
        assertEquals(".RecordContactsListActivity", next(sub[0]));
        assertEquals(a.getString(R.string.dropbox_login), sub[2].findPreference("dropbox_login_logout_key").getTitle());
        // Before a login, the login item offers the login title and auto-save stays disabled.
        assertFalse(sub[2].findPreference("dropbox_auto_save_key").isEnabled());
    }

    @Test
    public void passwordLocksTheMainScreen() {
        prefs.edit().putBoolean("first_run", false).putBoolean("password_en_key", true).putString("password_key", "4321").commit();
        InCallRecorderActivity m = launch();
        // A wrong password keeps the lock dialog open, and the right one closes it without
        // finishing the activity.
        assertTrue(enter("1111", AlertDialog.BUTTON_POSITIVE).isShowing());
        assertFalse(enter("4321", AlertDialog.BUTTON_POSITIVE).isShowing());
        assertFalse(m.isFinishing());
        m = launch();
        // Cancelling the lock on a fresh launch finishes the main activity.
        enter("", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(m.isFinishing());
    }

    @Test
    public void rankPromptOnTheFourthLaunch() {
        // A stored count of "4" makes the launch start RankActivity.
        prefs.edit().putBoolean("first_run", false).putString("rank_count_key", "4").commit();
        Intent rank = shadowOf(launch()).getNextStartedActivity();
        assertEquals(RankActivity.class.getName(), rank.getComponent().getClassName());
        RankActivity r = open(RankActivity.class, rank);
        // Showing the prompt resets the count to "1".
        assertEquals("1", prefs.getString("rank_count_key", ""));
        r.findViewById(R.id.Later).performClick();
        assertTrue(r.isFinishing());
        assertTrue(prefs.getBoolean("show_rank_key", true));
        r = open(RankActivity.class, rank);
        assertFalse(prefs.getBoolean("show_rank_key", true));
        r.findViewById(R.id.radio2).performClick();
        // With radio2 the Rank button only thanks the user. With radio0 it opens the Play rank
        // path.
        r.findViewById(R.id.Rank).performClick();
        assertEquals("Thank you for rating us", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(r).getNextStartedActivity());
        r = open(RankActivity.class, rank);
        r.findViewById(R.id.radio0).performClick();
        r.findViewById(R.id.Rank).performClick();
        assertEquals("android.intent.action.VIEW " + Utils.psGooglePlayRankPath, next(r));
    }

    @Test
    public void gettingStartedPagesInOrder() {
        ActivityController<FragmentGettingStartedActivity> c = Robolectric.buildActivity(FragmentGettingStartedActivity.class).setup();
        ViewPager pager = (ViewPager) c.get().findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        String[] starts = { "Welcome", "Call Recorder", "Voice Recorder", "Player" };
        for (int i = 0; i < 5; i++) {
            // Steps 0 to 3 select each page. Step 4 recreates the activity while it stays on the
            // last page.
            if (i < 4) pager.setCurrentItem(i, false);
            else c.recreate(); // rotated on the last page: the system rebuilds the pages
            idle();
            // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>".
            // Math.min keeps step 4 on position 3.
            View page = c.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + Math.min(i, 3)).getView();
            assertTrue(((TextView) ((ViewGroup) page).getChildAt(0)).getText().toString().startsWith(starts[Math.min(i, 3)]));
        }
    }

    @Test
    public void autoSaveContactsListAndRemove() {
        ContactDBSqlHelper db = new ContactDBSqlHelper(RuntimeEnvironment.getApplication());
        db.InsertContact("7", "555", "Bob");
        db.InsertContact("8", "666", "Ann");
        RecordContactsListActivity r = open(RecordContactsListActivity.class, new Intent());
        ListView l = r.getListView();
        // The row for "666" comes first, although it was inserted second.
        assertEquals("666", ((Map<?, ?>) l.getAdapter().getItem(0)).get("number"));
        for (int n = 1; n >= 0; n--) {
            // Each pass deletes row 0 after confirming the dialog. The count then drops to n, from
            // 2 to 1 and then to 0, in both the list and the database.
            l.performItemClick(null, 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(n, l.getAdapter().getCount());
            assertEquals(n, db.GetNumbersToList().size());
        }
        // With no rows left, the list's empty view is shown.
        assertEquals(View.VISIBLE, r.findViewById(android.R.id.empty).getVisibility());
    }
}
