/*
 * Wraps one MediaPlayer, prepared synchronously on a file path, and a hidden row holding a
 * play/pause button and a seek bar, which is added to the caller's layout. If setDataSource or
 * prepare throws, the player is released, GetMediaPlayer returns null and no controls are built.
 * The button toggles playback and calls MyShow, which sets the label and the bar position and
 * makes the row visible. MyStop stops and releases the player.
 */
package com.ralvania.incallrecorder.Tools;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

/**
 * A MediaPlayer prepared on one file, with play/pause and seek controls that MyShow shows in the
 * given layout.
 */
public class MyAudioPlayer {

	private MediaPlayer mMediaPlayer;
	private LinearLayout mControls;
	private Button mbtnPlay;
	private SeekBar mSeekBar;

	public MyAudioPlayer(Activity activity, LinearLayout layout, String sPath) {
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(sPath);
			mMediaPlayer.prepare();
		} catch (Exception e) {
			// A file that cannot be played leaves no player; the caller closes.
			mMediaPlayer.release();
			mMediaPlayer = null;
			return;
		}
		mControls = new LinearLayout(activity);
		mControls.setOrientation(LinearLayout.HORIZONTAL);
		// The row stays hidden until the first MyShow call.
		mControls.setVisibility(View.GONE);
		mbtnPlay = new Button(activity);
		mbtnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mMediaPlayer.isPlaying())
					mMediaPlayer.pause();
				else
					mMediaPlayer.start();
				MyShow();
			}
		});
		mSeekBar = new SeekBar(activity);
		// Width 0 with weight 1 lets the bar take whatever space the button leaves.
		mSeekBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		// getDuration is in milliseconds, so a progress value is a position that can go straight
		// to seekTo.
		mSeekBar.setMax(mMediaPlayer.getDuration());
		mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only a drag by the user seeks; MyShow's own setProgress reports fromUser as
				// false and so does not move playback.
				if (fromUser)
					mMediaPlayer.seekTo(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}

			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		mControls.addView(mbtnPlay);
		mControls.addView(mSeekBar);
		layout.addView(mControls);
	}

	public MediaPlayer GetMediaPlayer() {
		return mMediaPlayer;
	}

	public void MyStart() {
		mMediaPlayer.start();
	}

	public void MyShow() {
		mbtnPlay.setText(mMediaPlayer.isPlaying() ? "Pause" : "Play");
		mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
		mControls.setVisibility(View.VISIBLE);
	}

	public void MyStop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
