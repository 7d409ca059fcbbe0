/*
 * Plays the recording whose path and name arrive as Intent extras. It attaches a waveform
 * Visualizer and an Equalizer to the MediaPlayer's audio session and stacks their views with an
 * MP3RecorderView inside one scrolling vertical layout. A background thread posts the playback
 * position to the action bar subtitle every second and advances the recorder's timer while it
 * records. Back, home and pause all go through MyStop, which tears down once: it ends the thread,
 * saves equalizer levels before releasing the effects, stops player and recorder, and sets the
 * result code.
 */
package com.ralvania.incallrecorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ralvania.incallrecorder.Tools.MyAudioPlayer;
import com.ralvania.incallrecorder.Tools.Utils;

public class PlayAudioActivity extends SherlockActivity {
    
	private VisualizerView mVisualizerView;
	private MediaPlayer mMediaPlayer;
	private Visualizer mVisualizer;
	private Equalizer mEqualizer;
	private String msPath = "";
	private String msName = "";
	/**
	 * Polled by the position thread; MyStop clears it to end the loop.
	 */
	private Boolean mbRunningThread = true;
	/**
	 * Guards MyStop so back, home and pause can all call it while the teardown runs only once.
	 */
	private Boolean mbisStop = false;
	private LinearLayout mLinearLayout;
	private MP3RecorderView mMP3Recorder;
	/**
	 * Only View.GONE and View.VISIBLE are passed to mMP3Recorder.SetState. It starts at View.GONE.
	 */
	private int mMP3RecorderState = View.GONE;
	/**
	 * Set while the upgrade prompt is shown, so the next onPause keeps playing instead of
	 * stopping.
	 */
	private Boolean mbUpgradeRequest = false;
	/**
	 * Band string as loaded by LoadBands; SaveBands writes preferences only when the current
	 * levels differ from it.
	 */
	private String mStr_BandsLevels = "";
	private MyAudioPlayer mAudioPlayer;
	/**
	 * Result code reported by MyStop; 0 unless an upgrade result or an active recorder changes it.
	 */
	private int mActivityResult = 0;
	private static float VISUALIZER_HEIGHT_DIP = 80f;
	
	@Override
	  public void onCreate(Bundle icicle) {
	    msPath = getIntent().getStringExtra("Path");
	    msName = getIntent().getStringExtra("Name");
	    super.onCreate(icicle);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowHomeEnabled(true);
	    getSupportActionBar().setIcon(R.drawable.ic_action_bar_logo_play);
	    getSupportActionBar().setDisplayUseLogoEnabled(true);  
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    mLinearLayout = new LinearLayout(this);
	    mLinearLayout.setOrientation( LinearLayout.VERTICAL );
	    mLinearLayout.setGravity(Gravity.BOTTOM);
	    mLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	    mMP3Recorder = new MP3RecorderView(this, msName);
	    mLinearLayout.addView(mMP3Recorder.GetView());
	    ScrollView scroll = new ScrollView(this);
	    scroll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	    scroll.setBackgroundColor(0xff313538);
	    scroll.addView(mLinearLayout);
	    setContentView(scroll);
	    LinearLayout MediaLinearLayout = new LinearLayout(this);
	    MediaLinearLayout.setOrientation( LinearLayout.VERTICAL );
	    MediaLinearLayout.setBackgroundColor(0xff313538);
	    MediaLinearLayout.setGravity(Gravity.BOTTOM);
	    // The 80 dip height is converted to pixels with the screen density, e.g. 160 px at density
	    // 2.
	    MediaLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, (int) (VISUALIZER_HEIGHT_DIP * getResources().getDisplayMetrics().density)));
	    ImageView btnShow = new ImageView(this);
	    btnShow.setImageDrawable(getResources().getDrawable(R.drawable.btn_touch));
	    btnShow.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	mAudioPlayer.MyShow();
            }
	    });
	    MediaLinearLayout.addView(btnShow);
	    mAudioPlayer = new MyAudioPlayer(this, MediaLinearLayout, msPath);
	    mMediaPlayer = mAudioPlayer.GetMediaPlayer();
	    // Without a player there is no audio session to attach effects to, so the screen closes
	    // instead of building them.
	    if(mMediaPlayer == null) {
	    	finish();
	    } else {
		    // Both effects need the player's session id, so they are created only after the player
		    // exists; their views go above the player controls.
		    setupVisualizerFxAndUI();
		    setupEqualizerFxAndUI(); 
		    mVisualizer.setEnabled(true);
		    mLinearLayout.addView(MediaLinearLayout);
		    mAudioPlayer.MyStart();
		    mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
	            public void onCompletion(MediaPlayer mp) {
	                mMP3Recorder.SetStopButton();
	            }
	        });
		    new Thread(new Runnable() {
		    	@Override
				public void run() {				
		    			// The total length is formatted once; each tick formats only the current
		    			// position.
		    			final String sDuration = Utils.MSecToTime(mMediaPlayer.getDuration());
		    			runOnUiThread(new Runnable() {
		    				@Override
		    				public void run() {
		    					getSupportActionBar().setTitle(msName);
		    					getSupportActionBar().setSubtitle("00:00:00" + " - " + sDuration);
		    				}
		    			});
		    			while (mbRunningThread) {
			    			try {
								Thread.sleep(1000);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Checked again on the UI thread because MyStop may run
										// between posting and running, after the player has been
										// stopped.
										if (mbRunningThread) {
											long duration = mMediaPlayer.getCurrentPosition();
											String sCurrentPosition = Utils.MSecToTime(duration);
											getSupportActionBar().setSubtitle(sCurrentPosition + " - " + sDuration);
											if (mMP3Recorder.IsinRecord()) {
												mMP3Recorder.UpdateRecordTime();
											}
										}
									  }
								});
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		    			}
		    		 }
				}).start();
	    }
	  }
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    setResult(Activity.RESULT_CANCELED);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Leaving for the upgrade prompt keeps playback; any other pause stops everything and
	    // finishes the activity.
	    if (mbUpgradeRequest) {
	    	mbUpgradeRequest = false;
	    } else {
	    	MyStop(true);
	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Re-reads the pro flag into Utils.pIsUpgrade and, if it is now set, shows the recorder at
	  // once. mActivityResult records that the upgrade flow ran; MyStop passes it on.
	  if (requestCode == Utils.pRESULT_UPGRADE) {
		  Utils.pIsUpgrade = Utils.GetBooleanSharedPreferences(PlayAudioActivity.this, "incall_recorder_pro_ver", false);
		  if (Utils.pIsUpgrade) {
			  mMP3RecorderState = View.VISIBLE;
			  mMP3Recorder.SetState(mMP3RecorderState);
		  }
		  mActivityResult = Utils.pRESULT_PLAYER_UPGRADE;
	  }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// Stops before the default handling closes the activity; the mbisStop guard keeps a
	    	// later onPause from repeating the teardown.
	    	MyStop(true);
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("MP3 Recorder")
        .setIcon(R.drawable.ic_menu_mp_recorder)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			MyStop(true);
        } else if (item.getTitle().equals("MP3 Recorder")) {
        	if (Utils.pIsUpgrade) {
        		// Toggle the recorder between hidden and shown
        		if (mMP3RecorderState == View.GONE) {
        			mMP3RecorderState = View.VISIBLE;
        		} else {
        			mMP3RecorderState = View.GONE;
        		}
           		mMP3Recorder.SetState(mMP3RecorderState);
        	} else {
				// Marks the coming pause as caused by the prompt so onPause does not stop
				// playback.
				mbUpgradeRequest = true;
				Utils.loadPhoto(this, null, 100, 100, "MP3 Recorder Tool", "Want to create a new MP3 file contain specific part from your original file or to adjust your recording using the equalizer and create a new fixed MP3 file?\nUpgrade now to PRO version!!!");
        	}
		}
        return true;
    }
	
	private void MyStop(Boolean bFinish) {
		if (!mbisStop) {
			mbisStop = true;
			mbRunningThread = false;	
		    mVisualizer.release();
		    // Levels are read from the equalizer itself, so they must be saved before it is
		    // released.
		    SaveBands();
		    mEqualizer.release();
		    mAudioPlayer.MyStop();
		    mMP3Recorder.MyStop();
		    // An activated recorder changes the result to
		    // pRESULT_PLAYER_MP3_RECORDER_UPGRADE_ACTIVE after an upgrade, otherwise to
		    // pRESULT_PLAYER_MP3_RECORDER_ACTIVE. Without it the code stays 0 or
		    // pRESULT_PLAYER_UPGRADE.
		    if (mMP3Recorder.IsActivated()) {
		    	if (mActivityResult == Utils.pRESULT_PLAYER_UPGRADE) {
		    		mActivityResult = Utils.pRESULT_PLAYER_MP3_RECORDER_UPGRADE_ACTIVE;
		    	} else{
		    		mActivityResult = Utils.pRESULT_PLAYER_MP3_RECORDER_ACTIVE;
		    	}
		    }
		    setResult(mActivityResult);
			if (bFinish) {
				finish();
			}
		}
	}
	
	private void setupEqualizerFxAndUI() {
        // Priority 0 on the player's session. Saved levels are applied before the seek bars are
        // built, so each bar starts at the restored level.
        mEqualizer = new Equalizer(0, mMediaPlayer.getAudioSessionId());
        mEqualizer.setEnabled(true);
        
        LoadBands();
 
        short bands = mEqualizer.getNumberOfBands();
 
        // Band levels are in millibels, hence the division by 100 for the dB labels.
        final short minEQLevel = mEqualizer.getBandLevelRange()[0];
        final short maxEQLevel = mEqualizer.getBandLevelRange()[1];
 
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
 
        for (short i = 0; i < bands; i++) {
        	final short band = i;
 
            TextView freqTextView = new TextView(this);
            freqTextView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            // Center frequency comes in milliHertz; dividing by 1000 gives Hz.
            freqTextView.setText((mEqualizer.getCenterFreq(band) / 1000) + " " + "Hz");
            rows.addView(freqTextView);
 
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(10, 0, 10, 0);

            TextView minDbTextView = new TextView(this);
            minDbTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            minDbTextView.setText((minEQLevel / 100) + " "  + "dB");
 
            TextView maxDbTextView = new TextView(this);
            maxDbTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            maxDbTextView.setText((maxEQLevel / 100) + " "  + "dB");
            
            LinearLayout.LayoutParams layoutParams = 
                new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1.0f; 
            SeekBar bar = new SeekBar(this);
            bar.setLayoutParams(layoutParams);
            // SeekBar progress starts at 0, so levels are shifted by minEQLevel: with a range of
            // -1500 to 1500 the bar spans 0 to 3000 and level 0 sits at 1500.
            bar.setMax(maxEQLevel  - minEQLevel);
            bar.setProgress(mEqualizer.getBandLevel(band) - minEQLevel);
 
            bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Undoes the shift: progress 1800 on that range sets 300 millibels.
                    short iVal = (short) (minEQLevel + progress);
                    mEqualizer.setBandLevel(band, iVal);
                }
 
                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
 
            row.addView(minDbTextView);
            row.addView(bar);
            row.addView(maxDbTextView);
 
            rows.addView(row);
 
        }
        rows.setPadding(0, 15, 0, 15);
        rows.setBackgroundColor(Color.WHITE);
        rows.setGravity(Gravity.BOTTOM);
        rows.setLayoutParams(new LayoutParams(new android.widget.TableLayout.LayoutParams(android.widget.TableLayout.LayoutParams.FILL_PARENT, android.widget.TableLayout.LayoutParams.WRAP_CONTENT, 2.0f)));
        TextView line1 = new TextView(this);
        line1.setHeight(1);
        line1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        line1.setBackgroundColor(Color.BLACK);
        TextView line = new TextView(this);
        line.setHeight(4);
        line.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        line.setBackgroundColor(0xfffee6e6);
        mLinearLayout.addView(rows);
        mLinearLayout.addView(line1);
        mLinearLayout.addView(line);
   }
	
	private void setupVisualizerFxAndUI() {
	    TextView line = new TextView(this);
	    line.setHeight(1);
	    line.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    line.setBackgroundColor(Color.BLACK);
	    mVisualizerView = new VisualizerView(this);
	    mVisualizerView.setBackgroundColor(0xfffee6e6);
	    mVisualizerView.setLayoutParams(new LayoutParams(new android.widget.TableLayout.LayoutParams(android.widget.TableLayout.LayoutParams.FILL_PARENT, (int) (VISUALIZER_HEIGHT_DIP * getResources().getDisplayMetrics().density), 1f)));
	    mLinearLayout.addView(mVisualizerView);
	    mLinearLayout.addView(line);
	    mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
	    // Uses the largest capture size and half the maximum capture rate, asking for waveform
	    // data only, not FFT.
	    mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
	    mVisualizer.setDataCaptureListener(
	        new Visualizer.OnDataCaptureListener() {
	            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
	            	// Each waveform capture goes straight to VisualizerView for drawing.
	            	mVisualizerView.updateVisualizer(bytes);
	            }

	            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {}
	        }, Visualizer.getMaxCaptureRate() / 2, true, false);
	}
	
	/**
	 * Writes one entry per band, each followed by a comma, so levels 300, 0 and -200 give
	 * "300,0,-200,".
	 */
	private void SaveBands() {
		short bands = mEqualizer.getNumberOfBands();
		String sBands = "";
        for (short i = 0; i < bands; i++) {
        	int iLevel = mEqualizer.getBandLevel(i); 
        	sBands += Integer.toString(iLevel);
        	sBands += ",";
        }
        if (!mStr_BandsLevels.equals(sBands)) {
        	Utils.SetSharedPreferences(this, "BANDS", sBands);
        }
    }
	
	private void LoadBands() {
		short bands = mEqualizer.getNumberOfBands();
		// The split limit of bands+1 puts whatever lies past the last needed entry, such as the
		// empty piece after a trailing comma, into one extra element: "300,0,-200," with 3 bands
		// yields four elements.
		String sBands = Utils.GetSharedPreferences(this, "BANDS", "0,0,0,0,0");
		String[] saBands = sBands.split(",", bands+1);
		// With fewer entries than bands nothing is applied and mStr_BandsLevels stays empty, so
		// the next save always writes; the five-value default falls here on a device with six
		// bands.
		if (saBands.length >= bands) {
			for (short i = 0; i < bands; i++) {
				saBands[i] = saBands[i].replace(",", "");
				try { 
					Short bValue = Short.parseShort(saBands[i]);
					mEqualizer.setBandLevel(i, bValue);
				} catch (Exception e) {
					// An entry that does not parse as a short resets that band to 0.
					mEqualizer.setBandLevel(i, (short) 0);
				}	 
	        }
			// The default "0,0,0,0,0" has no trailing comma, so it never equals the string
			// SaveBands builds, and the first save always writes.
			mStr_BandsLevels = sBands;
		}
	}
}
