/*
 * Shows a warning screen that the user closes with its button, and that also closes itself when an
 * "InCallServiceFinish" broadcast arrives. The receiver is registered in onCreate and unregistered
 * in onDestroy, so it listens only while this activity exists.
 */
package com.ralvania.incallrecorder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class BluetoothAlertActivity extends Activity{
   
	 private final  BroadcastReceiver InCallServiceFinish = new BroadcastReceiver() {
			  @Override
			  public void onReceive(Context context, Intent intent) {
				  finish();
			  }
	};

	  @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setTitle("Warning");
	        setContentView(R.layout.activity_bluetooth_alert);
	        
	        // The action string must match what the sender broadcasts exactly; a broadcast with
	        // any other action leaves the screen open.
	        registerReceiver(InCallServiceFinish, new IntentFilter("InCallServiceFinish"));

		        
	       	Button  mbtnClose = (Button) findViewById(R.id.btn_close);
	        mbtnClose.setOnClickListener(new View.OnClickListener() {
			      public void onClick(View v) { finish();	}
					});
	   }
	    
	  
	  
	    public void onDestroy() {
	    	super.onDestroy();
	    	// Pairs with the registerReceiver call in onCreate; without it the receiver would
	    	// outlive the destroyed activity.
	    	unregisterReceiver(InCallServiceFinish); 
	    }
		
	    
	    
	    
	    
	    
}
