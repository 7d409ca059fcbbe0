/*
 * Exercises the audio player screen, opened from the main screen's voice list, from a
 * notification, or directly by intent. Recordings are sparse files of a chosen size that
 * ShadowMediaPlayer is told last 10 seconds. The play helper builds the player, waits for its
 * ticking thread to post the first subtitle, and records every player so the @After hook pauses
 * them all. Other helpers read the equalizer bars back as band levels and press back to read the
 * result code the player hands to the main screen. Tests cover the position display and its
 * thread, saving and loading of bands, an empty file, the last-call notification, and the MP3
 * recorder tool with its upgrade promo.
 */
package com.ralvania.incallrecorder;

import static com.ralvania.incallrecorder.VoiceRecorderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.actionbarsherlock.app.ActionBar;
import com.ralvania.incallrecorder.Tools.Utils;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The main screen's controller, set by playMemo and by the notification test.
     */
    ActivityController<InCallRecorderActivity> mc;
    /**
     * The intent the main screen started for the player, kept so a test can reopen the same
     * recording or return a result for it.
     */
    Intent played;
    /**
     * Every player built by play, all paused in close.
     */
    final ArrayList<ActivityController<PlayAudioActivity>> opened = new ArrayList<>();

    /** A recording of this size that the host's decoder knows as 10 seconds long. */
    static File file(String folder, String name, int size) throws Exception {
        File f = new File(folder, name + "#01-01-2024_10-00-00.mp3");
        f.getParentFile().mkdirs();
        // setLength gives the file its size without writing any data.
        new RandomAccessFile(f, "rw").setLength(size);
        // Registers a 10000 ms duration for this exact path, so a full-size file plays as
        // 00:00:10.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        return f;
    }

    /** On the main screen's voice list, selects the memo and taps Play. */
    ActivityController<PlayAudioActivity> playMemo(int size) throws Exception {
        mc = main(new Intent(Intent.ACTION_MAIN));
        file(Utils.GetTapeSDPath(), "Memo#VRID#M_N_8_16_2_10", size);
        // Navigation item 1 is the voice list.
        mc.get().getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        ListView l = (ListView) mc.get().findViewById(R.id.list);
        l.performItemClick(l.getChildAt(0), 0, 0);
        // Earlier starts are cleared, so the intent read after tapping Play is the one Play
        // started.
        shadowOf(mc.get()).clearNextStartedActivities();
        tap(mc.get(), "Play");
        played = shadowOf(mc.get()).getNextStartedActivity();
        // Returns null when Play started nothing, as for the 100-byte file in
        // emptyRecordingGivesHint.
        return played == null ? null : play(played);
    }

    ActivityController<PlayAudioActivity> play(Intent i) throws Exception {
        ActivityController<PlayAudioActivity> c = Robolectric.buildActivity(PlayAudioActivity.class, i).setup();
        idle();
        // the ticking thread hands the first title to the main thread
        for (int n = 0; n < 100 && c.get().getSupportActionBar().getSubtitle() == null; n++) {
            // Tries at most 100 times at 20 ms, about 2 seconds in all, and idles the main looper
            // each time so a posted update can run.
            Thread.sleep(20);
            idle();
        }
        opened.add(c);
        return c;
    }

    /** Leaving a player stops its ticking thread. */
    @After
    public void close() {
        for (ActivityController<PlayAudioActivity> c : opened) c.pause();
    }

    static ArrayList<SeekBar> bars(View v, ArrayList<SeekBar> out) {
        // A max of 3000 marks an equalizer bar; children are walked depth-first, so bars come out
        // in layout order.
        if (v instanceof SeekBar && ((SeekBar) v).getMax() == 3000) out.add((SeekBar) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) bars(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The equalizer bars' band levels. */
    static String levels(PlayAudioActivity p) {
        String s = "";
        // A bar's midpoint, 1500, is level 0, so progress 2000 reads as 500; each level is
        // followed by a comma, giving 0,500,0,0,0, for five bands.
        for (SeekBar b : bars(p.getWindow().getDecorView(), new ArrayList<>())) s += (b.getProgress() - 1500) + ",";
        return s;
    }

    static int back(PlayAudioActivity p) {
        p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(p.isFinishing());
        // The code the player set for the main screen: 0 after plain playback, and 30 to 32 in the
        // recorder tests.
        return shadowOf(p).getResultCode();
    }

    void recordMemo(PlayAudioActivity p) throws Exception {
        microphone();
        // The record button is tapped between the microphone setup and the wait from
        // VoiceRecorderTest.
        p.findViewById(R.id.record).performClick();
        waitMic();
    }

    /** The action bar's view, counting subtitles set off the main thread, which a shown view refuses. */
    @Implements(className = "com.android.internal.widget.ActionBarView")
    public static class OffMainThread extends ShadowViewGroup {
        /**
         * Counts setSubtitle calls made off the main looper; the count is static, so it sums over
         * every ActionBarView in the run.
         */
        static int subtitles;
        @RealObject Object real;

        @Implementation
        protected void setSubtitle(CharSequence s) {
            if (Looper.myLooper() != Looper.getMainLooper()) subtitles++;
            // Forwards to the real method, so the subtitle still changes.
            reflector(Direct.class, real).setSubtitle(s);
        }

        @ForType(className = "com.android.internal.widget.ActionBarView")
        interface Direct {
            @org.robolectric.util.reflector.Direct
            void setSubtitle(CharSequence s);
        }
    }

    @Test
    @Config(shadows = OffMainThread.class)
    public void playFromListSavesEqualizer() throws Exception {
        PlayAudioActivity p = playMemo(100000).get();
        ActionBar bar = p.getSupportActionBar();
        assertEquals("Memo", bar.getTitle());
        assertEquals("00:00:00 - 00:00:10", bar.getSubtitle());
        // The main looper's clock moves 3 s, and a real sleep follows so the ticking thread can
        // post the new position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(1100);
        idle();
        assertEquals("00:00:03 - 00:00:10", bar.getSubtitle());
        // Every subtitle update, including the ticking thread's, was made on the main thread.
        assertEquals(0, OffMainThread.subtitles);
        // Setting bar 1 to 2000 sets that band to level 500.
        bars(p.getWindow().getDecorView(), new ArrayList<>()).get(1).setProgress(2000);
        // Leaving after plain playback returns 0 and saves the bands.
        assertEquals(0, back(p));
        assertEquals("0,500,0,0,0,", Utils.GetSharedPreferences(p, "BANDS", ""));
        // Reopening the same recording loads the saved levels back into the bars.
        assertEquals("0,500,0,0,0,", levels(play(played).get()));
    }

    @Test
    public void bandsLoadRule() throws Exception {
        Utils.SetFolder(ctx, "");
        // A 99-byte memo is opened directly by intent, without the main screen.
        Intent i = new Intent().putExtra("Path", file(Utils.GetTapeSDPath(), "A#VRID#M_N_8_16_2_10", 99).getPath());
        PlayAudioActivity p = play(i).get();
        // With no BANDS saved, every band starts at 0, and leaving saves those levels.
        assertEquals("0,0,0,0,0,", levels(p));
        back(p);
        assertEquals("0,0,0,0,0,", Utils.GetSharedPreferences(ctx, "BANDS", ""));
        // a malformed level resets its band
        Utils.SetSharedPreferences(ctx, "BANDS", "x,300,-200,0,0,");
        // x becomes 0, while the well-formed 300 and -200 are applied to bands 2 and 3.
        assertEquals("0,300,-200,0,0,", levels(play(i).get()));
        // too few levels: none applied, saved anew
        Utils.SetSharedPreferences(ctx, "BANDS", "300,200");
        p = play(i).get();
        // With only two of five levels, nothing is applied, not even the first two.
        assertEquals("0,0,0,0,0,", levels(p));
        back(p);
        assertEquals("0,0,0,0,0,", Utils.GetSharedPreferences(ctx, "BANDS", ""));
    }

    @Test
    public void emptyRecordingGivesHint() throws Exception {
        // A 100-byte memo opens no player and shows a toast with a zero duration instead.
        assertNull(playMemo(100));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("File duration is 00:00:00"));
    }

    @Test
    public void lastCallNotificationPlaysNewestCall() throws Exception {
        Utils.SetFolder(ctx, "");
        // The call the notification is expected to open.
        File f = file(Utils.GetCallsSDPath(), "5551234#IN##M_N_8_16_2_1", 30000);
        Utils.showRecordPlayNotification(ctx, "5551234");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The main screen is started with the intent saved in the posted notification's
        // contentIntent.
        mc = main(shadowOf(shadowOf(nm).getNotification(240383).contentIntent).getSavedIntent());
        // The main screen forwards to the player, whose title is the call's number.
        PlayAudioActivity p = play(next(mc.get(), PlayAudioActivity.class)).get();
        assertEquals("5551234", p.getSupportActionBar().getTitle());
        assertEquals(f.getPath(), p.getIntent().getStringExtra("Path"));
    }

    @Test
    public void mp3RecorderProRecordsWhilePlaying() throws Exception {
        // With pro on, choosing MP3 Recorder opens the recorder directly instead of the promo.
        Utils.SetBooleanSharedPreferences(ctx, "incall_recorder_pro_ver", true);
        PlayAudioActivity p = playMemo(100000).get();
        View rec = p.findViewById(R.id.record);
        // The record button stays hidden until the MP3 Recorder tool is chosen.
        assertFalse(rec.isShown());
        tap(p, "MP3 Recorder");
        assertTrue(rec.isShown());
        recordMemo(p);
        // the end of playback stops the recorder
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Past the 10 s duration playback has ended, and the record button is still there for
        // another take.
        assertTrue(rec.isShown());
        Thread.sleep(1000);
        recordMemo(p);
        // Leaving after recording returns 32.
        assertEquals(32, back(p));
        // Handing that result to the main screen reloads the voice list, which then holds three
        // rows named Memo.
        shadowOf(mc.get()).receiveResult(played, 32, null);
        idle();
        ListView l = (ListView) mc.get().findViewById(R.id.list);
        assertEquals(3, l.getCount());
        for (int i = 0; i < 3; i++) {
            Option o = (Option) l.getItemAtPosition(i);
            assertEquals("Memo", o.getName());
            // Each path keeps the Memo name and a VRID or MPRID tag before the remaining '#'
            // fields.
            assertTrue(o.getPath(), o.getPath().matches(".*/Memo#(VRID|MPRID)#M_._\\d+_\\d+_2_\\d+#[^#]*mp3"));
        }
    }

    @Test
    public void mp3RecorderPromoLeadsToUpgrade() throws Exception {
        // The second pass reopens the intent saved as played during the first pass, so the free
        // pass must run first.
        for (boolean paid : new boolean[] {false, true}) {
            ActivityController<PlayAudioActivity> pc = paid ? play(played) : playMemo(100000);
            PlayAudioActivity p = pc.get();
            tap(p, "MP3 Recorder");
            assertEquals("MP3 Recorder Tool", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            // Accepting the promo starts the upgrade screen.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent up = next(p, UpgradeActivity.class);
            // leaving for the upgrade screen keeps the player
            pc.pause();
            assertFalse(p.isFinishing());
            // The upgrade screen's outcome is simulated by setting the pro flag, then returning
            // RESULT_OK, which is -1.
            Utils.SetBooleanSharedPreferences(p, "incall_recorder_pro_ver", paid);
            shadowOf(p).receiveResult(up, -1, null);
            pc.resume();
            // On return, the record button appears only when the flag was set.
            assertEquals(paid, p.findViewById(R.id.record).isShown());
            if (paid) recordMemo(p);
            // The result is 31 after a recording with pro and 30 without.
            assertEquals(paid ? 31 : 30, back(p));
        }
    }
}
