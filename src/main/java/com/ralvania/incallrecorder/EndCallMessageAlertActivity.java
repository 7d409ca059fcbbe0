/*
 * After a call, shows a dialog for the recording whose path comes in the "File" extra, titled with
 * the "Number" extra. Delete removes the file and the play notification; Save, or the Back key,
 * passes the recording to SaveToDropbox. m_Bool_CloseDialog decides what a dismissal does: while
 * it is false the dialog is shown again, and once it is set the activity finishes. Every path that
 * should close the screen must therefore set the flag before the dialog goes away.
 */
package com.ralvania.incallrecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ralvania.incallrecorder.Service.DropboxService;
import com.ralvania.incallrecorder.Tools.Utils;

import java.io.File;

public class EndCallMessageAlertActivity extends Activity {
	private String msFileName = "";
	private String msNumber = "";
	private Boolean m_Bool_CloseDialog = false;
	private AlertDialog m_Dialog_ad = null;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		msNumber = getIntent().getStringExtra("Number");
		msFileName = getIntent().getStringExtra("File");
		// A missing Number extra becomes empty so the title reads "Last Recording File []" rather
		// than containing "null".
		if (msNumber == null) {msNumber = "";}
		super.onCreate(savedInstanceState);
		// Clicking either button dismisses the dialog; the flag is set inside each handler, so the
		// dismiss listener below then finishes the activity.
		m_Dialog_ad = new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_menu_call_rec)
		.setTitle("Last Recording File [" + msNumber + "]")
		.setMessage("Save or Delete recording call")
		.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				File file = new File(msFileName);
				file.delete();
				Utils.RemovePlayNotification(EndCallMessageAlertActivity.this);
				m_Bool_CloseDialog = true;
			}})
			.setNegativeButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				m_Bool_CloseDialog = true;
				SaveToDropbox();
			}})
		.show();
		
		
				    m_Dialog_ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
				        public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
				        	// Back is handled like Save: it sets the flag and starts the upload.
				        	if (keyCode == KeyEvent.KEYCODE_BACK) {
				        		m_Bool_CloseDialog = true;
				        		SaveToDropbox();
							}
				        	return (keyCode == KeyEvent.KEYCODE_BACK);
				        }
				    });	

				    
				    m_Dialog_ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
				   	    public void onDismiss(DialogInterface dialog) {
				    	   // Any dismissal that did not set the flag brings the dialog straight
				    	   // back.
				    	   if (!m_Bool_CloseDialog)  	m_Dialog_ad.show();
				    	   else  EndCallMessageAlertActivity.this.finish();
				    	   
				        }
				    });
				    
				   
				    
		}
	@Override
	public void onRestart() {
		super.onRestart();
		// Set before dismiss so the dismiss listener finishes the activity instead of reshowing
		// the dialog when the user returns to it.
		m_Bool_CloseDialog = true;
		m_Dialog_ad.dismiss();
	}
	
	/**
	 * Uploads only when auto save is on and, if the Wi-Fi-only option is also on, the current
	 * network is Wi-Fi; an account must also be linked. SendFile runs here, then DropboxService is
	 * started with a "NotMessage" extra that names the number.
	 */
	private void SaveToDropbox(){
		Intent intent;

		//check if need auto save
		Boolean bDropBoxAutoSave = Utils.GetBooleanSharedPreferences(this, "dropbox_auto_save_key", false);
		if (bDropBoxAutoSave) {
			Boolean bSave = false;   //check wifi
			Boolean bDropBoxAutoSaveWifi = Utils.GetBooleanSharedPreferences(this, "dropbox_auto_save_wifi_key", false);
			if (bDropBoxAutoSaveWifi){
				// Example: with both preferences true and checkNetworkStatus returning anything
				// other than pNETWORK_WIFI, bSave stays false and nothing is sent.
				if  (Utils.checkNetworkStatus(this).equals(Utils.pNETWORK_WIFI)) {bSave = true;}
			}else   bSave = true;
			if(bSave){
			DropboxInterface mDropboxInterface  = new DropboxInterface(getApplicationContext());
			if (mDropboxInterface.IsLinkEnable()){
				//save to dropbox  
				Option o = Utils.GetFileData(new File(msFileName), Utils.ITEM_CALLS, this);
				mDropboxInterface.SendFile(o, Utils.ITEM_CALLS);
				//start service
				intent = new Intent(this, DropboxService.class);
				intent.putExtra("NotMessage", "Transfer " + msNumber );
				this.getApplication().startService(intent);
			 }
			}//if bSave
		  }
	}//private void SaveToDropbox()
	
	
}
