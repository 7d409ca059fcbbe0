/*
 * Records a call to an MP3 file through RecMicToMp3. Recording starts at once for auto mode or a
 * start from a notification; otherwise it starts after the user taps a floating button drawn over
 * other apps. onStartCommand reads the number, call type and recording preferences once, guarded
 * by ServiceStart, and ignores later starts until stop resets that flag. stop is reached from
 * onDestroy or a long press on the button. It ends the recording and then either opens the
 * end-of-call screen or, when the Dropbox preferences allow, uploads the file and starts
 * DropboxService.
 */
package com.ralvania.incallrecorder.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.ralvania.incallrecorder.BluetoothAlertActivity;
import com.ralvania.incallrecorder.DropboxInterface;
import com.ralvania.incallrecorder.EndCallMessageAlertActivity;
import com.ralvania.incallrecorder.Option;
import com.ralvania.incallrecorder.R;
import com.ralvania.incallrecorder.Tools.Utils;
import com.ralvania.incallrecorder.lame.RecMicToMp3;

import java.io.File;

public class InCallService extends Service {

  /**
   * These values match the Pos extra sent by ServiceCallReceiver, which parses them from the "0"
   * and "1" preference strings.
   */
  private static final int RECORD_TYPE_BUTTON_LEFT = 0;
  private static final int RECORD_TYPE_BUTTON_RIGHT = 1;
  /**
   * The size is in density-independent units and is converted to pixels in SetRec.
   */
  private static final int BTN_SIZE = 50;

  private WindowManager mWmgr;
  private Button mbtRec = null;
  private RecMicToMp3 mRecMicToMp3;
  private AudioManager mAudioManager;

  private String msNumber = "";
  private String msCallType = "";
  private String msRecordSource = Utils.pRECORD_SRC_MIC;

  /**
   * Overwritten on each handled start from the gain preference; the initial 10 equals the value
   * that the default level gives.
   */
  private Float mfGain = 10f;
  private int mQuality = 2;

  private Integer mSampleRate = Utils.pCALL_SAMPLE_RATE;
  private Integer mBitRate = Utils.pCALL_BIT_RATE;

  /**
   * Set when a start is handled and cleared by stop, so only the first start of a recording
   * session reads the extras.
   */
  private Boolean ServiceStart = false;
  private Boolean mbNotPlay = true;
  private Boolean mIsBluetoothAlert = false;
  private Boolean mIsEndCallMessage = false;

  @Override
  public IBinder onBind(Intent intent) {

    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (!ServiceStart) {
      ServiceStart = true;

      boolean bFromNotification = intent.getBooleanExtra("Notification", false);
      boolean bAutoRecord = intent.getBooleanExtra("Auto", false);
      mIsBluetoothAlert = false;

      int mBtnType = intent.getIntExtra("Pos", RECORD_TYPE_BUTTON_LEFT);

      msNumber = intent.getStringExtra("Number");
      msCallType = intent.getStringExtra("Type");
      // The button and recorder are reset because a start that follows stop reuses this service
      // instance.
      mbtRec = null;
      mRecMicToMp3 = null;

      Utils.SetFolder(this, "");
      mSampleRate = Utils.pCALL_SAMPLE_RATE;
      mBitRate = Utils.pCALL_BIT_RATE;

      String sGainLevel = Utils.GetSharedPreferences(this, "agc_level_key", "2");
      // The gain is the stored level times 5; the default "2" gives 10f. A non-numeric value
      // throws here, outside the try.
      mfGain = Integer.parseInt(sGainLevel) * 5f;

      // Only "1" selects the line source; any other stored value falls back to the microphone.
      String sRecordSource = Utils.GetSharedPreferences(this, "record_src_key", "0");
      if (sRecordSource.equals("1"))
        msRecordSource = Utils.pRECORD_SRC_LINE;
      else
        msRecordSource = Utils.pRECORD_SRC_MIC;

      mbNotPlay = Utils.GetBooleanSharedPreferences(this, "play_not_key", true);

      mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      if (bFromNotification || bAutoRecord) {
        // The audio route is read before the start delay, so a route change during the delay is
        // not seen.
        String sCallState = CheckCallState(mAudioManager);
        try {

          if (bAutoRecord) {
            String sDelay = Utils.GetSharedPreferences(this, "start_delay_key", "3");
            mIsEndCallMessage = Utils.GetBooleanSharedPreferences(this, "endcall_message_key", false);
            // The delay is given in seconds and sleeps the calling thread; the default "3" waits
            // 3000 ms before recording begins.
            Thread.sleep(Integer.parseInt(sDelay) * 1000);
          }

          // The file name joins number, call type and a C suffix with #, which is why
          // ServiceCallReceiver replaces any # in the number.
          mRecMicToMp3 = new RecMicToMp3(Utils.GetCallsSDPath(), msNumber + "#" + msCallType + "#C", msRecordSource,
              sCallState, mSampleRate, mBitRate, mQuality, mfGain);
          mRecMicToMp3.start();

          Utils.RemoveNotification(this);
          Utils.showRecordNotification(this, Utils.pNOT_TYPE_REC_CALL, msNumber);
          CheckBluetooth(mAudioManager);

        } catch (Throwable e) {
          Toast.makeText(this, "InCall Recorder Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
      } else {
        // In manual mode nothing is recorded until the floating button is tapped.
        mWmgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        SetRec(mWmgr, mBtnType);
      }
    }
    return START_NOT_STICKY;
  }

  /**
   * Returns the audio route code: F (no audio manager), B (bluetooth),
   * S (speaker), W (wired headset) or N (normal).
   */
  private String CheckCallState(AudioManager mAudio) {

    // Bluetooth is checked before the speaker, and the speaker before a wired headset; for
    // example, the speaker on with a wired headset plugged in gives the speaker code.
    if (mAudio == null)
      return Utils.pCALL_STATE_NA;
    else if (mAudio.isBluetoothA2dpOn() || mAudio.isBluetoothScoOn())
      return Utils.pCALL_STATE_BLUETOOTH;
    else if (!mAudio.isSpeakerphoneOn())
      if (mAudio.isWiredHeadsetOn())
        return Utils.pCALL_STATE_WIRED;
      else
        return Utils.pCALL_STATE_NORMAL;
    else
      return Utils.pCALL_STATE_SPEAKER;
  }

  /**
   * Opens the alert only when audio goes over Bluetooth and the preference is set; setting
   * mIsBluetoothAlert makes onDestroy broadcast InCallServiceFinish later.
   */
  private void CheckBluetooth(AudioManager mAudio) {

    if (mAudio != null)
      if (mAudio.isBluetoothA2dpOn() || mAudio.isBluetoothScoOn()) {
        Boolean bState = Utils.GetBooleanSharedPreferences(this, "bluetooth_state_key", false);
        if (bState) {
          mIsBluetoothAlert = true;
          Intent i = new Intent(this, BluetoothAlertActivity.class);
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getApplication().startActivity(i);
        }
      }
  }

  private void SetRec(WindowManager mWmgr, int type) {

    // Removing any earlier button keeps a second call from adding a duplicate window.
    if (mbtRec != null)
      mWmgr.removeView(mbtRec);
    mbtRec = new Button(getApplicationContext());
    mbtRec.setBackgroundResource(R.drawable.ic_incall_btn);
    WindowManager.LayoutParams param = new WindowManager.LayoutParams();
    // A non-focusable window leaves key input with the call screen under it.
    param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    param.format = PixelFormat.RGBA_8888;
    // A system-alert window is drawn over other apps, including the call screen.
    param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

    // Any other type value leaves the gravity unset.
    if (type == RECORD_TYPE_BUTTON_LEFT)
      param.gravity = Gravity.TOP | Gravity.LEFT;
    else if (type == RECORD_TYPE_BUTTON_RIGHT)
      param.gravity = Gravity.TOP | Gravity.RIGHT;

    DisplayMetrics displayMetrics = new DisplayMetrics();
    mWmgr.getDefaultDisplay().getMetrics(displayMetrics);
    // The 50-unit size is scaled by screen density; a density of 2.0 gives a 100 by 100 pixel
    // button.
    param.width = (int) (BTN_SIZE * displayMetrics.density);
    param.height = param.width;

    mWmgr.addView(mbtRec, param);
    mbtRec.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        String sCallState = CheckCallState(mAudioManager);

        try {
          mRecMicToMp3 = new RecMicToMp3(Utils.GetCallsSDPath(), msNumber + "#" + msCallType + "#C", msRecordSource,
              sCallState, mSampleRate, mBitRate, mQuality, mfGain);
          mRecMicToMp3.start();
          Utils.showRecordNotification(InCallService.this, Utils.pNOT_TYPE_REC_CALL, msNumber);
          // The button is removed once recording starts, so it cannot start a second recorder.
          mWmgr.removeView(mbtRec);
          CheckBluetooth(mAudioManager);

        } catch (Throwable e) {
          Toast.makeText(InCallService.this, "InCall Recorder Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
      }
    });

    mbtRec.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {

        Utils.RemoveNotification(InCallService.this);
        Utils.showRecordNotification(InCallService.this, Utils.pNOT_TYPE_START_REC_CALL, msNumber + "_" + msCallType);
        // stop removes the button and clears ServiceStart without starting a recording; returning
        // true consumes the long press so the click handler does not also run.
        stop();
        return true;
      }
    });
  }

  @Override
  public void onDestroy() {

    stop();
    // The finish broadcast is only sent when CheckBluetooth opened the alert screen during this
    // session.
    if (mIsBluetoothAlert) {
      Intent mIntent = new Intent("InCallServiceFinish");
      sendBroadcast(mIntent);
    }
  }

  private void stop() {

    // The flag lets stop run once, even though both the long press and onDestroy call it.
    if (ServiceStart) {
      ServiceStart = false;
      // The view may already have been removed by the click handler, and the error that removing
      // it twice would throw is ignored.
      try {
        if (mbtRec != null)
          mWmgr.removeView(mbtRec);
      } catch (Exception e) {
      }

      if (mRecMicToMp3 != null) {
        mRecMicToMp3.stop();
        if (mbNotPlay)
          Utils.showRecordPlayNotification(this, msNumber);

        // When the end-of-call message is on, the Dropbox upload is skipped entirely.
        if (mIsEndCallMessage) {
          DisplayEndCallMessage(mRecMicToMp3.GetFilePath());
        } else {
          Boolean bSave = false;
          Boolean bDropBoxAutoSave = Utils.GetBooleanSharedPreferences(this, "dropbox_auto_save_key", false);
          if (bDropBoxAutoSave) {

            Boolean bDropBoxAutoSaveWifi = Utils.GetBooleanSharedPreferences(this, "dropbox_auto_save_wifi_key", false);
            // With Wi-Fi-only upload the file is sent only when checkNetworkStatus reports Wi-Fi;
            // without it the file is sent on any network.
            if (bDropBoxAutoSaveWifi) {
              if (Utils.checkNetworkStatus(this).equals(Utils.pNETWORK_WIFI))
                bSave = true;
            } else
              bSave = true;

            if (bSave) {
              DropboxInterface mDropboxInterface = new DropboxInterface(getApplicationContext());
              // The upload and the transfer notification only happen when the Dropbox link is
              // enabled.
              if (mDropboxInterface.IsLinkEnable()) {
                Option o = Utils.GetFileData(new File(mRecMicToMp3.GetFilePath()), Utils.ITEM_CALLS, this);
                mDropboxInterface.SendFile(o, Utils.ITEM_CALLS);

                Intent i = new Intent(this, DropboxService.class);
                i.putExtra("NotMessage", "Transfer " + msNumber);
                getApplication().startService(i);
              }
            }
          }
        }
      }
    }
  }

  private void DisplayEndCallMessage(String sFile) {

    Intent i = new Intent(this, EndCallMessageAlertActivity.class);
    i.putExtra("Number", msNumber);
    i.putExtra("File", sFile);
    // NEW_TASK is required to start an activity from a service context.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getApplication().startActivity(i);
  }
}
