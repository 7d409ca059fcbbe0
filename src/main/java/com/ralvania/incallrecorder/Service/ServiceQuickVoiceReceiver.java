package com.ralvania.incallrecorder.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvania.incallrecorder.Tools.Utils;

public class ServiceQuickVoiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {	

		// Shows the quick-record notification on any broadcast when the preference is set; otherwise does
		// nothing.
		Boolean bStart = Utils.GetBooleanSharedPreferences(context, "start_voice_not_key",false);
		if(bStart)			
			Utils.showRecordNotification(context, Utils.pNOT_TYPE_START_REC_VOICE, "");
	}
}
