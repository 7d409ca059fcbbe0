/*
 * Runs the voice recording screen. StartRecord reads the source and gain preferences, starts a
 * RecMicToMp3 in the tape folder, and switches the UI to its recording state with a once-a-second
 * timer and a notification. StopRecord stops the encoder, removes the notification and shows the
 * file name in a toast. The Stop button also finishes the screen, and onDestroy calls StopRecord,
 * so leaving the screen ends any recording. A failed start leaves mRecMicToMp3 null, which both
 * the Hide path and StopRecord check.
 */
package com.ralvania.incallrecorder;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.ralvania.incallrecorder.Tools.Utils;
import com.ralvania.incallrecorder.lame.RecMicToMp3;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records a voice memo into the Voice folder as <name>#VRID. With the "Hide" extra it starts at
 * once and leaves the screen to the "-> name" notification, whose tap brings it back to stop.
 */
public class VoiceRecorderActivity extends SherlockActivity {

	private RecMicToMp3 mRecMicToMp3 = null;
	private String msName = "";
	private long mlStartTime = 0;
	private TextView mTimeTextView;
	private TextView mFileNameTextView;
	private Button mbtnRecord;
	private Button mbtnStop;
	private ImageView mimg_record_ind;
	/**
	 * Created on the main thread, so mTimer runs there and may update the views.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Shows the elapsed time once a second while recording.
	 */
	private Runnable mTimer = new Runnable() {
		public void run() {
			mTimeTextView.setText(Utils.MSecToTime(System.currentTimeMillis() - mlStartTime));
			// Re-posts itself; only removeCallbacks in StopRecord ends the loop.
			mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setIcon(R.drawable.ic_action_bar_logo_voice);
		setTitle("Voice Recorder");
		setContentView(R.layout.view_mp3_recorder);

		mimg_record_ind = (ImageView) findViewById(R.id.img_record_ind);
		mTimeTextView = (TextView) findViewById(R.id.txt_time);
		mFileNameTextView = (TextView) findViewById(R.id.txt_FileName);
		mbtnRecord = (Button) findViewById(R.id.record);
		mbtnStop = (Button) findViewById(R.id.stop);

		mbtnRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StartRecord();
			}
		});
		mbtnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StopRecord();
				finish();
			}
		});

		if (getIntent().getBooleanExtra("Hide", false)) {
			StartRecord();
			// Only a recording that actually started sends the task to the back; after a failure
			// the screen stays visible with its error toast.
			if (mRecMicToMp3 != null)
				moveTaskToBack(true);
		}
	}

	private void StartRecord() {
		Utils.SetFolder(this, "");
		msName = "Voice_" + new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss").format(new Date());
		// A stored "1" picks the line source; anything else, including the default "0", picks the
		// microphone.
		String sRecordSource = Utils.GetSharedPreferences(this, "record_src_key", "0").equals("1") ? Utils.pRECORD_SRC_LINE
				: Utils.pRECORD_SRC_MIC;
		// The gain is the level times 5: the default "2" gives 10, and level 0 gives 0.
		float fGain = Integer.parseInt(Utils.GetSharedPreferences(this, "agc_level_key", "2")) * 5f;
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		String sOutSource = audio.isWiredHeadsetOn() ? Utils.pCALL_STATE_WIRED : Utils.pCALL_STATE_NORMAL;
		try {
			// RecMicToMp3 appends the parameter and time fields, so the file on disk is
			// <name>#<id>#<params>#<time>.mp3.
			mRecMicToMp3 = new RecMicToMp3(Utils.GetTapeSDPath(), msName + "#" + Utils.pV_RECORDER_ID, sRecordSource,
					sOutSource, Utils.pVOICE_SAMPLE_RATE, Utils.pVOICE_BIT_RATE, 2, fGain);
			mRecMicToMp3.start();
		} catch (Throwable t) {
			mRecMicToMp3 = null;
			Toast.makeText(this, "Voice Recorder Error: " + t.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		Utils.pIsVoiceRecorderActive = true;
		Utils.showRecordNotification(this, Utils.pNOT_TYPE_REC_VOICE, msName);
		mFileNameTextView.setText(msName + ".mp3");
		mbtnRecord.setVisibility(View.GONE);
		mbtnStop.setVisibility(View.VISIBLE);
		mimg_record_ind.setVisibility(View.VISIBLE);
		mlStartTime = System.currentTimeMillis();
		mHandler.post(mTimer);
	}

	private void StopRecord() {
		if (mRecMicToMp3 != null) {
			// The timer is removed first; the encoder's stop then waits for the writer thread to
			// finish the file.
			mHandler.removeCallbacks(mTimer);
			mRecMicToMp3.stop();
			mRecMicToMp3 = null;
			Utils.RemoveNotification(this);
			Toast.makeText(this, msName + ".mp3 was created", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		StopRecord();
		super.onDestroy();
	}
}
