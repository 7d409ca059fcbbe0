/*
 * Builds a hidden panel that records the microphone to an MP3 file named after the given name,
 * with Record and Stop buttons that swap visibility. Record creates and starts a RecMicToMp3 and
 * resets the time counter; Stop calls MyStop and restores the idle look. The counter does not
 * advance on its own: the owner must call UpdateRecordTime once per second while IsinRecord is
 * true. mIsActivate turns true on the first successful Record and is never cleared, while
 * mIsinRecord tracks only the current recording.
 */
package com.ralvania.incallrecorder;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvania.incallrecorder.Tools.Utils;
import com.ralvania.incallrecorder.lame.RecMicToMp3;

public class MP3RecorderView {
	
	Context mycontext;
	
	private View mView;
	private RecMicToMp3 mRecMicToMp3;
	private String msRecordFileName = "";
	private TextView mTimeTextView;
	private TextView  mFileNameTextView;
	private Button mbtnStop;
	private Boolean mIsinRecord = false;
	private ImageView mimg_record_ind;
	private Boolean mIsActivate = false;
	private long mlCurrentDuration = 0;

	public MP3RecorderView(Context context, String sName) {
	
		mycontext =  context;
		msRecordFileName = sName;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.view_mp3_recorder, null);
	    // Starts hidden; the owner makes it visible through SetState.
	    mView.setVisibility(View.GONE);  
	    
	    mimg_record_ind = (ImageView) mView.findViewById(R.id.img_record_ind);
	    mTimeTextView  = (TextView) mView.findViewById(R.id.txt_time);
	    mFileNameTextView = (TextView) mView.findViewById(R.id.txt_FileName);
	    mFileNameTextView.setText(msRecordFileName + ".mp3");
	    mbtnStop = (Button) mView.findViewById(R.id.stop);
        final Button btnRecord = (Button) mView.findViewById(R.id.record);
   

			/**
			 * Record button.
			 */
			  btnRecord.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View arg0) {
		                try
		                {

		                   mView.setBackgroundColor(0xff751212);
		                   // The file base name gets "#" and pMP3_RECODER_ID appended, while the
		                   // label and toast show only the plain name with ".mp3".
		                   mRecMicToMp3 = new RecMicToMp3(Utils.GetTapeSDPath(), msRecordFileName + "#" + Utils.pMP3_RECODER_ID, Utils.pRECORD_SRC_MIC, Utils.pCALL_STATE_SPEAKER, Utils.pVOICE_SAMPLE_RATE,Utils.pVOICE_BIT_RATE,2,1.0f);
						   mRecMicToMp3.start();
						   // Buttons and flags change only after start returns. If construction or
						   // start throws, the toast shows the message and the panel keeps the
						   // recording background set above.
						   btnRecord.setVisibility(View.GONE);
		                   mbtnStop.setVisibility(View.VISIBLE);
		                   mimg_record_ind.setVisibility(View.VISIBLE);
		                   mTimeTextView.setText("00:00:00");
		                   mlCurrentDuration = 0;
		                   mIsinRecord = true;
		                   mIsActivate = true;
		                }
		                catch(Throwable t)
		                {
		                	Toast.makeText(mycontext, "MP3 Recorder Error: " + t.getMessage(), Toast.LENGTH_LONG).show();
		                }
		            }
		        });

			/**
			 * Stop button.
			 */
			mbtnStop.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View arg0) {
		             // stops the recording activity
		            	MyStop();
		            	mView.setBackgroundColor(0xff313538);
		           	 	mFileNameTextView.setTextColor(Color.WHITE);
		                btnRecord.setVisibility(View.VISIBLE);
		                mbtnStop.setVisibility(View.GONE);
		                mimg_record_ind.setVisibility(View.INVISIBLE);
		            }
		        });
	  
	    
	    

	}
	
	  
	    
	public View GetView() {
		return mView;
    
    }
   
	
	public void SetState(int visibale){
		mView.setVisibility(visibale);
	}
	
	
	public String GetFileName() {return msRecordFileName;}

	
	public Boolean IsinRecord() {return mIsinRecord;}
	
	public Boolean IsActivated() {return mIsActivate;}
	
	
	public void UpdateRecordTime(){
		mlCurrentDuration = mlCurrentDuration + 1;
		// Each call adds one second; after 75 calls the value passed is 75000 ms.
		mTimeTextView.setText(Utils.MSecToTime(mlCurrentDuration * 1000));
	
	}
	
	
    public void SetStopButton(){
    	// Does nothing when idle; otherwise it runs the Stop listener, which stops recording and
    	// also resets the buttons and colors.
    	if (mRecMicToMp3 != null)  mbtnStop.performClick();
    }
	 
    public void MyStop(){
	   if (mRecMicToMp3 != null) {
		   mRecMicToMp3.stop();
		   Toast.makeText(mycontext, msRecordFileName + ".mp3 was created", Toast.LENGTH_SHORT).show();
	   }
	   // Cleared even when already null, so a second call neither stops again nor shows a second
	   // toast.
	   mRecMicToMp3 = null;
	   mIsinRecord = false;
		
	}
	
	
	
	
	
	
	
	
}
