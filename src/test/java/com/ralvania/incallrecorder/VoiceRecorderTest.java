/*
 * Records voice memos end to end with a simulated microphone. The recorder is started either from
 * the main menu's Record or from the quick-start notification posted at boot. The tests check the
 * notification text, the memo's file name and MP3 frame header, and that the main list shows the
 * new memo on resume. microphone and waitMic share the reads counter with the recorder's reads,
 * record drives one start-to-stop cycle, and next and notice read what the activities started or
 * posted.
 */
package com.ralvania.incallrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import com.ralvania.incallrecorder.Tools.Utils;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {
    /**
     * An atomic counter because the recorder reads on another thread while the test thread polls
     * it.
     */
    static final AtomicInteger reads = new AtomicInteger();

    /** The host's microphone: four buffers of a tone, then silence that waitMic() waits for. */
    static void microphone() {
        reads.set(0);
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] a, int off, int n, boolean b) {
                // After four buffers it returns 0, meaning no samples.
                if (reads.get() >= 4) return 0;
                // Each read fills n samples of 1000·sin(i/3): amplitude 1000 with a period of
                // about 18.85 samples.
                for (int i = 0; i < n; i++) a[off + i] = (short) (1000 * Math.sin(i / 3.0));
                reads.incrementAndGet();
                return n;
            }
        });
    }

    static void waitMic() throws InterruptedException {
        // Polls for at most 500 × 10 ms = 5 s and returns early once four buffers are read. A
        // timeout does not fail here.
        for (int i = 0; i < 500 && reads.get() < 4; i++) Thread.sleep(10);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Taps the action bar (or action mode) item with this title. */
    static void tap(Activity a, String title) {
        ArrayList<View> v = new ArrayList<>();
        // findViewsWithText matches descriptions that contain title, ignoring case. The first
        // match is clicked, and having no match throws.
        a.getWindow().getDecorView().findViewsWithText(v, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        v.get(0).performClick();
        idle();
    }

    /** The next activity that a started, of class c. */
    static Intent next(Activity a, Class<?> c) {
        Intent i;
        while (!(i = shadowOf(a).getNextStartedActivity()).getComponent().getClassName().equals(c.getName()));
        return i;
    }

    static Notification notice() {
        Context c = RuntimeEnvironment.getApplication();
        // Null once the notification is removed, which record checks after stop.
        return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(281280);
    }

    static ActivityController<InCallRecorderActivity> main(Intent i) {
        ActivityController<InCallRecorderActivity> c = Robolectric.buildActivity(InCallRecorderActivity.class, i).setup();
        idle();
        return c;
    }

    /**
     * Null if the tape folder does not exist.
     */
    static File[] memos() { return new File(Utils.GetTapeSDPath()).listFiles(); }

    /** Records with the microphone; returns the name shown while recording. */
    static String record(VoiceRecorderActivity vr, boolean tapRecord) throws Exception {
        microphone();
        // With tapRecord false the recording is expected to be running already, as it is when
        // started through the notification's intent.
        if (tapRecord) vr.findViewById(R.id.record).performClick();
        idle();
        // The displayed name without ".mp3" must match the notification's "-> name" text.
        String name = ((TextView) vr.findViewById(R.id.txt_FileName)).getText().toString().replace(".mp3", "");
        assertEquals("-> " + name, shadowOf(notice()).getContentText());
        waitMic();
        vr.findViewById(R.id.stop).performClick();
        idle();
        assertNull(notice());
        assertTrue(vr.isFinishing());
        return name;
    }

    @Test
    public void memoFromMenuRecord() throws Exception {
        ActivityController<InCallRecorderActivity> mc = main(new Intent(Intent.ACTION_MAIN));
        InCallRecorderActivity a = mc.get();
        tap(a, "Record");
        Intent i = next(a, VoiceRecorderActivity.class);
        mc.pause();
        VoiceRecorderActivity vr = Robolectric.buildActivity(VoiceRecorderActivity.class, i).setup().get();
        String name = record(vr, true);
        File[] f = memos();
        assertEquals(1, f.length);
        // The memo's name is the displayed name, then #VRID#, then the M_N_ fields ending _2_10,
        // then digits, '_' and '-'.
        assertTrue(f[0].getName(), f[0].getName().matches(name + "#VRID#M_N_\\d+_\\d+_2_10#[\\d_-]+\\.mp3"));
        byte[] b = Files.readAllBytes(f[0].toPath());
        assertTrue(b.length > 1000);
        // 0xFF followed by a byte whose top three bits are set is the 11-bit MPEG audio frame
        // sync. The size check makes sure more than a header was written.
        assertEquals((byte) 0xFF, b[0]);
        assertEquals(0xE0, b[1] & 0xE0);
        // Resuming reloads the list, so the new memo is the first item.
        mc.resume();
        idle();
        assertEquals(name, ((Option) ((ListView) a.findViewById(R.id.list)).getItemAtPosition(0)).getName());
    }

    @Test
    public void quickRecordingFromBootNotification() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Utils.SetBooleanSharedPreferences(c, "start_voice_not_key", true);
        // Any notification left over is removed so that the one checked comes from the boot
        // broadcast.
        Utils.RemoveNotification(c); // a boot starts without one
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals("Quick Start Recording", shadowOf(notice()).getContentText());
        // The notification's content intent opens the main screen, which forwards to the recorder
        // with Hide set to true.
        ActivityController<InCallRecorderActivity> mc = main(shadowOf(notice().contentIntent).getSavedIntent());
        Intent i = next(mc.get(), VoiceRecorderActivity.class);
        assertTrue(i.getBooleanExtra("Hide", false));
        mc.pause();
        ActivityController<VoiceRecorderActivity> vc = Robolectric.buildActivity(VoiceRecorderActivity.class, i).setup();
        // the "-> name" notification brings the recorder back to stop it
        Intent back = shadowOf(notice().contentIntent).getSavedIntent();
        assertEquals(VoiceRecorderActivity.class.getName(), back.getComponent().getClassName());
        vc.newIntent(back);
        String name = record(vc.get(), false);
        assertTrue(memos()[0].getName().startsWith(name + "#VRID#"));
        mc.resume();
        idle();
        assertEquals(name, ((Option) ((ListView) mc.get().findViewById(R.id.list)).getItemAtPosition(0)).getName());
    }
}
