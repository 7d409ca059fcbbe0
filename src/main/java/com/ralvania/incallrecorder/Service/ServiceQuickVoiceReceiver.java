package com.ralvania.incallrecorder.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvania.incallrecorder.Tools.Utils;

public class ServiceQuickVoiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {	

		// Shows notification type 4 on any broadcast when the preference is set; otherwise does
		// nothing.
		Boolean bStart = Utils.GetBooleanSharedPreferences(context, "start_voice_not_key",false);
		if(bStart)			
			Utils.showRecordNotification(context,4,"");
	}
}
