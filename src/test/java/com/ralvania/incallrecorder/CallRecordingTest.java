/*
 * Drives the recorder through phone-state broadcasts, as the system would. Each test sets
 * preferences and sends RINGING and OFFHOOK, or an outgoing-call broadcast. It then starts the
 * InCallService that the receiver requested, lets the shadowed AudioRecord feed a sine tone, and
 * sends IDLE. The checks cover the stopped service, the MP3 file and its name, notifications, the
 * floating overlay buttons and follow-up activities. The frame checks read real MP3 headers at
 * fixed offsets, so they rely on the file starting with a frame.
 */
package com.ralvania.incallrecorder;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvania.incallrecorder.DB.ContactDBSqlHelper;
import com.ralvania.incallrecorder.Service.InCallService;
import com.ralvania.incallrecorder.Tools.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The system's phone-state broadcasts drive ServiceCallReceiver, InCallService and RecMicToMp3. */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by service() and destroyed in hangUp; a test that runs a second call reassigns it.
   */
  private ServiceController<InCallService> svc;

  /** The host's contacts: 999 is Alice. */
  public static class Contacts extends ContentProvider {
    public boolean onCreate() { return true; }
    /**
     * Answers a lookup whose last path segment is 999 with one row whose two values fill the first
     * two requested columns; any other number gets an empty cursor, so that caller is unknown.
     */
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
      MatrixCursor c = new MatrixCursor(p);
      if (u.getLastPathSegment().equals("999")) c.addRow(new Object[] {"Alice", "7"});
      return c;
    }
    public String getType(Uri u) { return null; }
    public Uri insert(Uri u, ContentValues v) { return null; }
    public int delete(Uri u, String s, String[] a) { return 0; }
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  @Before
  public void setUp() {
    // The microphone: a 380 Hz tone.
    ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
      int n;
      public int readInShortArray(short[] b, int off, int len, boolean blocking) {
        // At 8 kHz, 0.3 radians per sample is about 382 Hz (0.3 × 8000 / 2π), at an amplitude of
        // 1000 out of 32767. n keeps counting across reads, so the wave continues without a jump.
        for (int i = 0; i < len; i++) b[off + i] = (short) (1000 * Math.sin(0.3 * n++));
        return len;
      }
    });
    // The app's classes keep call and notification state in statics: end any call of an earlier test.
    call(EXTRA_STATE_IDLE, null);
    // Drains the stop that the IDLE above may have recorded, so the check in hangUp sees only this
    // test's stop.
    shadowOf(app).getNextStoppedService();
  }

  @After
  public void tearDown() { ShadowAudioRecord.clearSource(); } // the shadow keeps its source across tests

  /**
   * Runs the main looper's queued tasks, such as the receiver and service work posted by a
   * broadcast.
   */
  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  private void pref(String k, Object v) {
    // commit rather than apply, so the value is stored before the next broadcast reads it.
    if (v instanceof Boolean) PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(k, (Boolean) v).commit();
    else PreferenceManager.getDefaultSharedPreferences(app).edit().putString(k, (String) v).commit();
  }

  private void call(String state, String number) {
    Intent i = new Intent(ACTION_PHONE_STATE_CHANGED).putExtra(EXTRA_STATE, state);
    // Leaving the number out models a withheld caller, whose recording is named Private.
    if (number != null) i.putExtra(EXTRA_INCOMING_NUMBER, number);
    app.sendBroadcast(i);
    idle();
  }

  private void incoming(String number) {
    // An incoming call is RINGING with the number, then OFFHOOK once answered.
    call(EXTRA_STATE_RINGING, number);
    call(EXTRA_STATE_OFFHOOK, null);
  }

  /** The system starts the service the receiver asked for. */
  private InCallService service() {
    Intent i = shadowOf(app).getNextStartedService();
    assertEquals(InCallService.class.getName(), i.getComponent().getClassName());
    // Uses start id 1; the manual test later sends start id 2 with a notification tap.
    svc = Robolectric.buildService(InCallService.class, i).create().startCommand(0, 1);
    idle();
    return svc.get();
  }

  private File recording(String number) {
    // Returns the first file in the calls folder whose name begins with the number and '#', or
    // null when there is none.
    File[] f = new File(Utils.GetCallsSDPath()).listFiles((d, n) -> n.startsWith(number + "#"));
    return f == null || f.length == 0 ? null : f[0];
  }

  /** The call goes on until the recorder has written some frames; then IDLE, and the system stops the service. */
  private File hangUp(String number) throws Exception {
    // Polls up to 500 × 20 ms = 10 s for 2000 bytes. That is about 14 frames of 576 samples each,
    // 72 ms apiece at 8 kHz, so roughly one second of audio.
    for (int i = 0; i < 500 && (recording(number) == null || recording(number).length() < 2000); i++) Thread.sleep(20);
    call(EXTRA_STATE_IDLE, null);
    // IDLE makes the receiver ask for the service to stop; destroying the controller then runs the
    // service's onDestroy before the file is read.
    assertEquals(InCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    svc.destroy();
    idle();
    File f = recording(number);
    byte[] b = Files.readAllBytes(f.toPath());
    assertTrue(b.length > 2000);
    // 144-byte frames (8 kHz, 16 kbps): the first and a middle one start with the sync, and the middle one
    // holds Huffman bits for the fed tone (part2_3_length, 0 for silence).
    int m = b.length / 2 / 144 * 144;
    // 0xFFE3 is 11 sync bits followed by version MPEG 2.5, Layer III and no CRC, as an 8 kHz rate
    // requires.
    assertEquals(0xFFE3, (b[0] & 0xFF) << 8 | b[1] & 0xFF);
    assertEquals(0xFFE3, (b[m] & 0xFF) << 8 | b[m + 1] & 0xFF);
    // After the 4-byte header, mono MPEG 2.5 side info starts with an 8-bit main_data_begin (byte
    // 4) and 1 private bit. part2_3_length is therefore the low 7 bits of byte 5 plus the top 5
    // bits of byte 6.
    assertTrue(((b[m + 5] & 0x7F) << 5 | (b[m + 6] & 0xFF) >> 3) > 0);
    return f;
  }

  private Notification notification(int id) {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
  }

  private List<View> overlay(InCallService s) {
    return ((ShadowWindowManagerImpl) Shadow.extract(s.getSystemService(Context.WINDOW_SERVICE))).getViews();
  }

  @Test
  public void autoModeRecordsAfterTheDelayAndIdleLeavesTheMp3AndPlayNotification() throws Exception {
    pref("record_mode_key", "1");
    pref("agc_level_key", "0"); // gain 0 is LAME's unapplied scale: the tone is still recorded
    incoming("5551234");
    long t = System.nanoTime();
    service();
    t = System.nanoTime() - t; // the default delay, in seconds
    assertTrue(t >= 3_000_000_000L && t < 10_000_000_000L);
    assertEquals("Record Call From '5551234'", notification(281280).tickerText);
    File f = hangUp("5551234");
    assertTrue(f.getName(), f.getName().matches("5551234#IN#C#M_N_8_16_2_0#\\d\\d-\\d\\d-\\d{4}_\\d\\d-\\d\\d-\\d\\d\\.mp3"));
    assertEquals(Utils.GetSDPath(app) + "/Calls", f.getParent());
    assertEquals("Play Recording From '5551234'", notification(240383).tickerText);
    // Its tap: the main screen lists the call and plays it.
    pref("first_run", false);
    Intent tap = shadowOf(notification(240383).contentIntent).getSavedIntent();
    InCallRecorderActivity main = Robolectric.buildActivity(InCallRecorderActivity.class, tap).setup().get();
    idle();
    Option o = (Option) ((ListView) main.findViewById(R.id.list)).getAdapter().getItem(0);
    assertEquals("5551234 IN", o.getNumber() + " " + o.getCallType());
    assertTrue(((TextView) main.findViewById(R.id.txt_list_header_left)).getText().toString().startsWith(" 1 files ["));
    assertEquals(f.getAbsolutePath(), shadowOf(main).getNextStartedActivity().getStringExtra("Path"));
  }

  @Test
  public void manualModeFloatingButtonLongPressWaitsAndTapRecords() throws Exception {
    // Left button, outgoing call, long press: the "Wait To Record Call" notification, whose tap records.
    app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "777"));
    idle();
    call(EXTRA_STATE_OFFHOOK, null);
    InCallService s = service();
    // With no record mode set, the service shows one floating button in the window manager instead
    // of recording.
    assertEquals(1, overlay(s).size());
    View button = overlay(s).get(0);
    assertEquals(Gravity.TOP | Gravity.LEFT, ((WindowManager.LayoutParams) button.getLayoutParams()).gravity);
    assertNull(recording("777"));
    button.performLongClick();
    // Both a long press and a tap remove the button from the overlay.
    assertTrue(overlay(s).isEmpty());
    Notification n = notification(281280);
    assertEquals("Wait To Record Call From '777'", n.tickerText);
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(InCallService.class.getName(), tap.getComponent().getClassName());
    // Delivering the tap intent to the same running service starts the recording.
    svc.withIntent(tap).startCommand(0, 2);
    assertTrue(hangUp("777").getName().startsWith("777#OUT#C#"));

    // Right button, tap.
    pref("incall_type_key", "1");
    incoming("778");
    s = service();
    button = overlay(s).get(0);
    assertEquals(Gravity.TOP | Gravity.RIGHT, ((WindowManager.LayoutParams) button.getLayoutParams()).gravity);
    button.performClick();
    assertTrue(overlay(s).isEmpty());
    assertEquals("Record Call From '778'", notification(281280).tickerText);
    hangUp("778");
  }

  @Test
  public void manualModeNotificationTypeWaitsAndAutoSaveContactRecordsAtOnce() throws Exception {
    // Type 2 starts no service, only posts the notification; its tap intent carries the number,
    // the direction and the Notification flag.
    pref("incall_type_key", "2");
    pref("start_delay_key", "1");
    incoming("888");
    assertNull(shadowOf(app).getNextStartedService());
    Intent tap = shadowOf(notification(281280).contentIntent).getSavedIntent();
    assertTrue(tap.getBooleanExtra("Notification", false));
    assertEquals("888", tap.getStringExtra("Number"));
    assertEquals("IN", tap.getStringExtra("Type"));
    call(EXTRA_STATE_IDLE, null);

    Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    // The Contacts provider maps 999 to Alice, so the caller is found in the auto-save list and
    // recorded at once in manual mode.
    new ContactDBSqlHelper(app).InsertContact("7", "999", "Alice");
    incoming("999");
    service();
    // The file already exists right after service(), before any wait.
    assertNotNull(recording("999"));
    hangUp("999");
  }

  @Test
  public void offModeRecordsNothing() {
    pref("record_mode_key", "2");
    incoming("555");
    call(EXTRA_STATE_IDLE, null);
    // Off mode starts nothing, stops nothing and posts no notification.
    assertNull(shadowOf(app).getNextStartedService());
    assertNull(shadowOf(app).getNextStoppedService());
    assertNull(notification(281280));
  }

  @Test
  public void endCallMessageDeleteRemovesTheRecording() throws Exception {
    pref("record_mode_key", "1");
    pref("start_delay_key", "1");
    // endcall_message_key makes the service open EndCallMessageAlertActivity after the call; its
    // positive button deletes the file and finishes the activity.
    pref("endcall_message_key", true);
    incoming("321");
    service();
    File f = hangUp("321");
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals(EndCallMessageAlertActivity.class.getName(), i.getComponent().getClassName());
    ActivityController<EndCallMessageAlertActivity> a = Robolectric.buildActivity(EndCallMessageAlertActivity.class, i).setup();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(f.exists());
    assertTrue(a.get().isFinishing());
  }

  @Test
  public void bluetoothAlertOpensWhileRecordingOverScoAndClosesWhenServiceEnds() throws Exception {
    pref("record_mode_key", "1");
    pref("start_delay_key", "1");
    pref("bluetooth_state_key", true);
    ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothScoOn(true);
    incoming("432");
    service();
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals(BluetoothAlertActivity.class.getName(), i.getComponent().getClassName());
    BluetoothAlertActivity a = Robolectric.buildActivity(BluetoothAlertActivity.class, i).setup().get();
    assertFalse(a.isFinishing());
    assertTrue(hangUp("432").getName().contains("#M_B_"));
    // The end of the service closes the alert without any user action.
    assertTrue(a.isFinishing());
  }

  @Test
  public void fileNameRulesCallStateLettersAndNumbers() throws Exception {
    pref("record_mode_key", "1");
    pref("start_delay_key", "1");
    AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    // '*' and '#' cannot stand in a name whose fields are split on '#'; the speaker gives S.
    am.setSpeakerphoneOn(true);
    // *31# becomes S31_ in the file name: '*' maps to S and '#' to '_'.
    incoming("*31#");
    service();
    assertTrue(hangUp("S31_").getName().startsWith("S31_#IN#C#M_S_"));
    // A withheld number is "Private"; a wired headset gives W; the line source gives L.
    am.setSpeakerphoneOn(false);
    am.setWiredHeadsetOn(true);
    pref("record_src_key", "1");
    // incoming(null) sends RINGING with no number.
    incoming(null);
    service();
    assertTrue(hangUp("Private").getName().startsWith("Private#IN#C#L_W_"));
  }
}
