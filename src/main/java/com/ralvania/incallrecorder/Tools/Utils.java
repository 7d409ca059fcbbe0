/*
 * Static helpers shared across the recorder: storage paths built from the "folder_key" preference,
 * one reusable record notification and a separate playback notification, wrappers around default
 * shared preferences, AudioRecord capability probes, parsing of recording file names into Option
 * items, contact lookup and navigation, and dialogs for upgrading and password entry. State lives
 * in static fields. pSDFolder must be filled by GetSDPath or SetFolder before the Voice and Calls
 * path getters are used. mNotification and miNotificationType link showRecordNotification to
 * RemoveNotification, and two static flags carry the password dialog's outcome from its button and
 * key listeners to its dismiss listener.
 */
package com.ralvania.incallrecorder.Tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralvania.incallrecorder.DropboxInterface;
import com.ralvania.incallrecorder.InCallRecorderActivity;
import com.ralvania.incallrecorder.Option;
import com.ralvania.incallrecorder.R;
import com.ralvania.incallrecorder.Service.InCallService;
import com.ralvania.incallrecorder.UpgradeActivity;
import com.ralvania.incallrecorder.VoiceRecorderActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Utils {

	// ********************************************** //
	// ****************** Utils ********************* //
	// ********************************************** //

	static public String pSDFolder = "InCallRecorder";

	// UI
	static Boolean mBool_CloseDialog = false;
	/**
	 * CheckPassword resets both flags on entry and its listeners write them. The dismiss listener
	 * reads them to decide whether to reopen the dialog, finish the activity, or just let it
	 * close.
	 */
	static Boolean mBool_PasswordOk = false;

	// Folder
	static public void SetFolder(Context ctx, String sSetFolder) {
		// An empty argument means the folder comes from the "folder_key" preference, falling back
		// to "InCallRecorder" under external storage. Any other value is stored as given without
		// touching preferences.
		if (sSetFolder.equals("")) {
			pSDFolder = Utils.GetSharedPreferences(ctx, "folder_key", Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + "InCallRecorder");
		}
		else {
			pSDFolder = sSetFolder;
		}
	}

	static public String GetSDPath(Context ctx) {
		// The preference is read again on each call and overwrites pSDFolder, so this also
		// refreshes the base used by GetTapeSDPath and GetCallsSDPath.
		pSDFolder = Utils.GetSharedPreferences(ctx, "folder_key", Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
				+ "InCallRecorder");
		return pSDFolder;
	}

	static public String GetTapeSDPath() {
		// This depends on pSDFolder already holding an absolute path. Before GetSDPath or
		// SetFolder has run, it still holds the bare "InCallRecorder", so the result would be the
		// relative "InCallRecorder/Voice".
		return pSDFolder + "/Voice";
	}

	static public String GetCallsSDPath() {
		return pSDFolder + "/Calls";
	}

	static public String GetRingtoneSDPath() {
		// Unlike the voice and call folders, the ringtone and notification folders ignore the
		// preference and always sit under external storage.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "InCallRecorder_Ringtons" + "/Ringtons";
	}

	static public String GetNotificationSDPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "InCallRecorder_Ringtons" + "/Notifications";
	}

	// Notifications
	static public final int pNOT_TYPE_REC_VOICE = 0;
	/**
	 * Type codes passed to showRecordNotification and kept in miNotificationType.
	 * pNOT_TYPE_PLAY_REC_CALL has no branch there, so it would post a notification with icon 0,
	 * empty text and no content intent.
	 */
	static public final int pNOT_TYPE_REC_CALL = 1;
	static public final int pNOT_TYPE_PLAY_REC_CALL = 2;
	static public final int pNOT_TYPE_START_REC_CALL = 3;
	static public final int pNOT_TYPE_START_REC_VOICE = 4;

	/**
	 * This single notification object is reused for every record-notification update and cleared
	 * by RemoveNotification.
	 */
	static private Notification mNotification = null;
	/**
	 * The type last posted, or -1 when nothing is showing. showRecordNotification compares against
	 * it to skip repeats.
	 */
	static private int miNotificationType = -1;

	static public int GetNotificationType() {
		return miNotificationType;
	}

	static public void RemoveNotification(Context ctx) {
		// Remove Notification
		if (mNotification != null || !Utils.pIsRunning) {
			// This ID must match the one in showRecordNotification, because both the posting and
			// the cancelling go through it.
			int NOTIFICATION_ID = 281280;
			NotificationManager mRecNot = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			mRecNot.cancel(NOTIFICATION_ID);
			mNotification = null;
			miNotificationType = -1;
		}
	}

	static public void showRecordNotification(Context ctx, int type, String sPrefix) {
		int NOTIFICATION_ID = 281280;
		NotificationManager mRecNot = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// A repeated call with the same type does nothing, except for voice recording. That type
		// is rebuilt on every call so the "-> prefix" ticker can change while the same
		// notification stays up.
		if (miNotificationType != type || miNotificationType == pNOT_TYPE_REC_VOICE) {
			String sText = "";
			int icon = 0;
			String[] separated = null;
			if (type == pNOT_TYPE_REC_VOICE) {
				sText = "-> " + sPrefix;
				icon = R.drawable.not_voice_rec;
			}
			else {
				if (type == pNOT_TYPE_REC_CALL) {
					sText = "Record Call From '" + sPrefix + "'";
					icon = R.drawable.not_call_rec;
				}
				else {
					if (type == pNOT_TYPE_START_REC_CALL) {
						// For this type sPrefix must have the form number_type. The part before
						// the first underscore is shown, and both parts go into the service intent
						// below. A prefix with no underscore makes separated[1] throw.
						separated = sPrefix.split("_");
						sText = "Wait To Record Call From '" + separated[0] + "'";
						icon = R.drawable.not_start_call_rec;
					}
					else {
						if (type == pNOT_TYPE_START_REC_VOICE) {
							sText = "Quick Start Recording";
							icon = R.drawable.not_start_voice_rec;
						}
					}
				}
			}

			CharSequence contentTitle = "InCall Recorder";
			CharSequence contentText = sText;
			long when = System.currentTimeMillis();
			// One Notification object is reused while a record notification is up. Flags and
			// defaults are OR-ed into it, so earlier bits stay set; icon and ticker follow the type.
			if (mNotification == null)
				mNotification = new Notification(icon, sText, when);
			mNotification.icon = icon;
			mNotification.tickerText = sText;
			mNotification.defaults |= Notification.DEFAULT_LIGHTS;

			PendingIntent contentIntent = null;
			if (type == pNOT_TYPE_REC_VOICE) {
				mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
				Intent notificationIntent = new Intent(ctx, VoiceRecorderActivity.class);
				notificationIntent.setAction(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			else {
				if (type == pNOT_TYPE_REC_CALL) {
					mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
					Intent notificationIntent = new Intent();
					// The call-recording notification gets an empty intent with flags 0, so
					// tapping it has no target.
					contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
				}
				else {
					if (type == pNOT_TYPE_START_REC_CALL) {
						mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
						Intent notificationIntent = new Intent(ctx, InCallService.class);
						notificationIntent.putExtra("Notification", true);
						notificationIntent.putExtra("AUto", false);
						// InCallService receives the number and type split from sPrefix, plus
						// "Notification" set to true, when the user taps the waiting notification.
						notificationIntent.putExtra("Type", separated[1]);
						notificationIntent.putExtra("Number", separated[0]);
						contentIntent = PendingIntent.getService(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
					else {
						if (type == pNOT_TYPE_START_REC_VOICE) {
							mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
							Intent notificationIntent = new Intent(ctx, InCallRecorderActivity.class);
							notificationIntent.setAction(Intent.ACTION_MAIN);
							notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							notificationIntent.putExtra("VOICE_REC", true);
							contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						}
					}
				}
			}
			mNotification.contentIntent = contentIntent;
			mNotification.setLatestEventInfo(ctx, contentTitle, contentText, mNotification.contentIntent);
			mRecNot.notify(NOTIFICATION_ID, mNotification);
			// The type is stored only after a successful notify, so a later call with the same
			// type is skipped by the check above.
			miNotificationType = type;
		}
	}

	static public void RemovePlayNotification(Context ctx) {
		// Remove Notification
		int NOTIFICATION_ID = 240383;
		NotificationManager mPlayNot = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		mPlayNot.cancel(NOTIFICATION_ID);
	}

	static public void showRecordPlayNotification(Context ctx, String sPrefix) {
		int NOTIFICATION_ID = 240383;
		NotificationManager mPlayNot = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		String sText = "Play Recording From '" + sPrefix + "'";
		int icon = R.drawable.not_call_play;
		CharSequence contentTitle = "InCall Recorder";
		CharSequence contentText = sText;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, sText, when);
		// Auto-cancel removes this notification once it is tapped. Each call builds a fresh object
		// and replaces the previous one under the same ID.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent notificationIntent = new Intent(ctx, InCallRecorderActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.putExtra("LAST_CALL", true);
		// Request code 1 keeps this PendingIntent apart from the record notification's request
		// code 0. The "LAST_CALL" extra tells InCallRecorderActivity to open the last call.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		notification.setLatestEventInfo(ctx, contentTitle, contentText, notification.contentIntent);
		mPlayNot.notify(NOTIFICATION_ID, notification);
	}

	static public byte[] getByteFromShort(short x) {
		// Splits the value little-endian, low byte first. For example, 0x1234 becomes {0x34,
		// 0x12}.
		byte[] result = new byte[2];
		result[0] = (byte) ((x) & 0xFF);
		result[1] = (byte) ((x >> 8) & 0xFF);
		return result;
	}

	static public short getShort(byte argB1, byte argB2) {
		// Rebuilds a short from a little-endian byte pair, the reverse of getByteFromShort. For
		// example, 0x34 and 0x12 give 0x1234.
		return (short) ((argB1 & 0xFF) | (argB2 << 8));
	}

	static public String[] getContact(Context context, String number) {

		// Slot 0 holds the display name and slot 1 the contact id. Both stay null when the cursor
		// is null or the lookup matches nothing. Only the first matching row is read.
		String[] sResult = new String[2];
		String[] projection = new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID };
		Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				sResult[0] = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
				sResult[1] = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID));
			}
			cursor.close();
		}
		return sResult;
	}

	static public String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		// The exponent is the number of whole unit steps. For 1536 bytes with si false,
		// log(1536)/log(1024) is about 1.06, giving exponent 1, prefix "Ki", and a result of "1.5
		// KiB". Values below one unit are printed as plain bytes.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	static public Date ConvertStr2Time(String sTime) {

		// This is the same pattern GetFileData uses to format file times, so those strings parse
		// back here. Unparseable input returns null instead of throwing.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Date convertedDate = new Date();
		try {
			convertedDate = dateFormat.parse(sTime);
		}
		catch (ParseException e) {
			convertedDate = null;
			e.printStackTrace();
		}
		return convertedDate;
	}

	// Deletes the files directly inside the folder, then the folder itself
	static public boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			// A null listing, for example when path is a plain file, returns true without deleting
			// anything. Subdirectories are never entered, so if one exists the final delete of
			// path fails and false is returned.
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (!files[i].isDirectory()) {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	static public boolean IsSmallScreen(Context c) {
		return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
	}

	static public boolean IsBigScreen(Context c) {
		// True for both LARGE and XLARGE layouts. NORMAL and SMALL return false.
		return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
				|| (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	static public String MSecToTime(long millis) {
		// Minutes and seconds are reduced by the whole hours and minutes already counted. For
		// example, 3723000 ms gives 1 h, 62−60 = 2 min and 3723−3720 = 3 s, so "01:02:03". The
		// hours field grows past two digits instead of wrapping.
		String sTime = String.format(
				"%02d:%02d:%02d",
				TimeUnit.MILLISECONDS.toHours(millis),
				TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
				TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
		return sTime;
	}

	static public String GetSharedPreferences(Context c, String sKey, String sDefault) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String sResult;
		try {
			// A getString failure, such as a ClassCastException when the key holds a non-string
			// value, falls back to the default instead of propagating.
			sResult = prefs.getString(sKey, sDefault);
		}
		catch (Exception e) {
			sResult = sDefault;
		}
		return sResult;
	}

	static public void SetSharedPreferences(Context c, String sKey, String sDefault) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		try {
			// commit writes synchronously. Any exception is swallowed, so the caller gets no sign
			// that the write failed.
			prefs.edit().putString(sKey, sDefault).commit();
		}
		catch (Exception e) {}
	}

	static public void SetBooleanSharedPreferences(Context c, String sKey, Boolean bDefault) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		try {
			prefs.edit().putBoolean(sKey, bDefault).commit();
		}
		catch (Exception e) {}
	}

	static public Boolean GetBooleanSharedPreferences(Context c, String sKey, Boolean sDefault) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		Boolean bResult;
		try {
			// If reading fails, for example because the key holds a different type, the supplied
			// default is returned.
			bResult = prefs.getBoolean(sKey, sDefault);
		}
		catch (Exception e) {
			bResult = sDefault;
		}
		return bResult;
	}

	// ********************************************** //
	// ************* Recording Tools **************** //
	// ********************************************** //

	static public final String pMP3_RECODER_ID = "MPRID";
	static public final String pV_RECORDER_ID = "VRID";

	// ********************************************** //
	// **************** Call Recorder *************** //
	// ********************************************** //

	// Record Options
	static public final String pCALL_STATE_SPEAKER = "S";
	/**
	 * One-letter codes for the call audio route (speaker, wired, Bluetooth, normal, none). They
	 * are meant to be stored as text, for example as the output-source field in
	 * BuildRecFileParams.
	 */
	static public final String pCALL_STATE_WIRED = "W";
	static public final String pCALL_STATE_BLUETOOTH = "B";
	static public final String pCALL_STATE_NORMAL = "N";
	static public final String pCALL_STATE_NA = "F";

	// ********************************************** //
	// ************* Voice Recorder ***************** //
	// ********************************************** //

	static public final int pNOT_NULL = -1;

	// Return Values
	static public final int pRESULT_UPGRADE = 1;
	/**
	 * Request and result codes for activities. loadPhoto uses pRESULT_UPGRADE when it starts
	 * UpgradeActivity.
	 */
	static public final int pRESULT_SETTINGS = 2;
	static public final int pRESULT_PLAYER = 3;
	static public final int pRESULT_RECORD = 4;
	static public final int pRESULT_PLAYER_MP3_RECORDER_ACTIVE = 32;

	// Activities Result
	static public final int pRESULT_PLAYER_UPGRADE = 30;
	static public final int pRESULT_PLAYER_MP3_RECORDER_UPGRADE_ACTIVE = 31;

	// Auto Voice Record Options
	static public final String pRECORD_SRC_LINE = "L";
	/**
	 * Source codes for recording, line or microphone. They fill the first field of
	 * BuildRecFileParams.
	 */
	static public final String pRECORD_SRC_MIC = "M";

	// Media
	static public final int pCALL_SAMPLE_RATE = 8000;
	static public final int pCALL_BIT_RATE = 16;
	/**
	 * Unlike the call constants above, the voice rate and bit rate are mutable so they can be
	 * changed at runtime.
	 */
	static public int pVOICE_SAMPLE_RATE = 8000;
	static public int pVOICE_BIT_RATE = 16;

	// ********************************************** //
	// ************** Voice Recorder **************** //
	// ********************************************** //

	static public Boolean pIsRunning = false;

	static public Boolean pIsVoiceRecorderActive = false;

	// Listview item types
	static public final int ITEM_CALLS = 0;

	// ********************************************** //
	// ****************** Support ******************* //
	// ********************************************** //

	static public String pFastEmailAddress = "";
	static public String pFinishAction = "com.incallrecorder.kill";

	// Google Play
	static public String psGooglePlayInstallPath = "http://play.google.com/store/apps/details?id=com.ralvania.incallrecorder";
	static public String psGooglePlayRankPath = "market://details?id=com.ralvania.incallrecorder";

	// Upgrade
	static public final String SKU_PRO = "incall_recorder_pro_ver";
	static public Boolean pIsUpgrade = false;

	// Dropbox
	static public DropboxInterface pDropboxInterface = null;

	// ********************************************** //
	// *************** Support Tools **************** //
	// ********************************************** //

	// Phone Line Supported
	static public int isPhoneLineSupported(int iSampleRate) {
		AudioRecord linerecorder = null;
		// Twice the minimum buffer size is passed to the recorder below. If the rate is
		// unsupported, the minimum is negative and the constructor is expected to fail into the
		// catch block.
		int bufferSize = AudioRecord.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT); // Must
																																	// Check
																																	// Min
																																	// Buffer
																																	// Size
		int iResult;
		try {
			linerecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_CALL, iSampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);

			// The result codes are 0 when the SDK is 15 or lower (no test is done), 1 when the
			// source is not supported, and 2 when it is supported. On newer SDKs a session id of 0
			// is treated as a failed VOICE_CALL source.
			if (Build.VERSION.SDK_INT > 15) // For Jelly New
											// Devices/Version
			{
				if (linerecorder.getAudioSessionId() == 0) // Test
				{
					iResult = 1; // Not Supported
				}
				else {
					iResult = 2; // Supported
				}
			}
			else { // Older Androids
				iResult = 0;
			}
		}
		catch (Throwable t) {
			iResult = 1; // Not Supported
		}
		// The recorder is released after both the success and the exception paths, so the probe
		// never keeps the audio source open.
		if (linerecorder != null) {
			linerecorder.release();
		}
		return iResult;
	}

	// get record bitrate
	static public int GetBitRate(int samplerate) {
		// The two arrays are parallel. For example, 22050 sits at index 1 and maps to 32. A rate
		// not in the list returns 0.
		int bitrate[] = { 64, 32, 24, 16 };
		int iSampleArray[] = { 44100, 22050, 16000, 8000 };
		int result = 0;
		int index = 0;
		for (int i : iSampleArray) {
			if (samplerate == i) {
				result = bitrate[index];
				break;
			}
			index++;
		}
		return result;
	}

	// Get only supported sample rates
	static public int GetValidSampleRates() {
		int result = 0;
		int iSampleArray[] = { 44100, 22050, 16000, 8000 };
		// Rates are tried from highest to lowest, and the first with a positive minimum buffer
		// size wins. For example, a device that rejects 44100 but accepts 22050 returns 22050. If
		// none is accepted, 0 is returned.
		for (int i : iSampleArray) {
			int bufferSize = AudioRecord.getMinBufferSize(i, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (bufferSize > 0) {
				result = i;
				break;
			}
		}
		return result;
	}

	// Get only supported sample rates
	static public int CheckValidSampleRates(int sample_rate) {
		int result = 0;
		int bufferSize = AudioRecord.getMinBufferSize(sample_rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// A zero or negative minimum buffer size marks the rate as unsupported and gives 0.
		// Otherwise the rate is returned unchanged.
		if (bufferSize <= 0) {
			result = 0;
		}
		else {
			result = sample_rate;
		}
		return result;
	}

	static public boolean isNumeric(String str) {
		// An empty string returns true, because no character fails the check. Character.isDigit
		// also accepts non-ASCII Unicode digits.
		for (char c : str.toCharArray()) {
			if (!Character.isDigit(c)) return false;
		}
		return true;
	}

	static public String BuildRecFileParams(String recordSrcType, String outSrcType, int sampleRate, int bitRate, int quality,
			float scale) {
		// Six underscore-separated fields are built. The sample rate is divided by 1000 in integer
		// math and the scale is truncated. For example, ("M","S",44100,64,5,2.7f) gives
		// "M_S_44_64_5_2".
		String sRecFileParams = "";
		sRecFileParams += recordSrcType + "_"; // 0 - Mic/Line
		sRecFileParams += outSrcType + "_"; // 1 - Output Source
		sRecFileParams += Integer.toString(sampleRate / 1000) + "_"; // 2 - Record
																		// Sample
																		// Rate
		sRecFileParams += Integer.toString(bitRate) + "_"; // 3 - Record BitRate
		sRecFileParams += Integer.toString(quality) + "_"; // 4 - Record Quality
		sRecFileParams += Integer.toString((int) scale); // 5 - Gain Scale
		return sRecFileParams;
	}

	static public String SetTextEllipsize(String sInput) {
		// Strings over 15 characters become their first 13 characters plus "..", 15 in total. A
		// string of exactly 15 characters is returned unchanged.
		if (sInput.length() > 15) {
			String sResult = sInput.substring(0, 13);
			sResult += "..";
			sInput = sResult;
		}
		return sInput;
	}

	static public void loadPhoto(final Context ctx, ImageView imageView, int w, int h, String sTitle, String Message) {
		AlertDialog.Builder imageDialog = new AlertDialog.Builder(ctx);
		if (imageView != null) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// ctx must be an Activity, because it is cast for findViewById here and for
			// startActivityForResult in the button handler.
			View layout = inflater.inflate(R.layout.custom_fullimage_dialog,
					(ViewGroup) ((Activity) ctx).findViewById(R.id.layout_root));
			ImageView image = (ImageView) layout.findViewById(R.id.fullimage);
			image.setImageDrawable(imageView.getDrawable());
			imageDialog.setView(layout);
		}
		else {
			// Without an image, only the message text is shown in the dialog body.
			imageDialog.setMessage(Message);
		}
		imageDialog.setTitle(sTitle);
		imageDialog.setPositiveButton("Upgrade", new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent i = new Intent(ctx, UpgradeActivity.class);
				((Activity) ctx).startActivityForResult(i, pRESULT_UPGRADE);
			}
		});

		// The dialog created here is discarded. show() on the builder creates and shows its own
		// dialog.
		imageDialog.create();
		imageDialog.show();
	}

	static public String getUsername(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("com.google");
		// The name of the first Google account is returned, or an empty string when the device has
		// none.
		return accounts.length > 0 ? accounts[0].name : "";
	}

	static public Boolean copyFiles(File src, File dst) throws IOException {
		Boolean bResult = false;
		// The input is opened outside the try, so a missing source throws before anything is
		// created. The output is opened inside the try, so if it fails the input is still closed.
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1 KB chunks until read returns -1. Any existing destination file is
			// overwritten.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			if (out != null)
				out.close();
		}
		// The method either returns true or throws an IOException. It never returns false.
		bResult = true;
		return bResult;
	}

	// Share App
	static public void ShareApp(Context ctx) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The chooser lets the user pick a target app. Clear-when-task-reset keeps the chosen
		// app's activity out of this app's task when the task is relaunched.
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		// set the type
		shareIntent.setType("text/plain");
		// add a subject
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Try 'InCall Recorder' Free App!!!");
		// build the text body
		String smsBody = "The Best Call & Voice Recorder App:\n";
		smsBody += "* Hi-Quality MP3 Call Recorder\n";
		smsBody += "* Hi-Quality MP3 Voice Recorder\n";
		smsBody += "* MP3 Player\n";
		smsBody += "* MP3 Recorder\n";
		smsBody += "* Quick Voice Recording Mode\n";
		smsBody += "\nDecide which phone calls to record using our special 'Manual Mode'.\n";
		smsBody += "\n" + Utils.psGooglePlayInstallPath;

		shareIntent.putExtra(Intent.EXTRA_TEXT, smsBody);
		ctx.startActivity(Intent.createChooser(shareIntent, "Share 'InCall Recorder' with others"));

	}

	// Get File Data
	static public Option GetFileData(File ff, int type, Context ctx) {
		Option option = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String sFileTime = sdf.format(new Date(ff.lastModified()));
		// The file name is split on "#". Call items need at least five fields (number, type,
		// comment, params, time). Other items need four (name, id, params, time). Fewer fields
		// throw ArrayIndexOutOfBoundsException.
		String[] separated = ff.getName().split("#");
		if (type == ITEM_CALLS) {
			// An "S" in the stored number is turned back into "*" before the contact lookup.
			String sNumber = separated[0].replace("S", "*");
			String[] saResult = Utils.getContact(ctx, sNumber);
			if (saResult[0] == null) {
				saResult[0] = "Unknown";
			}
			if (saResult[1] == null) {
				// The literal string "null" marks a missing contact id. GotoContact checks for it
				// to offer contact creation instead of opening a card.
				saResult[1] = "null";
			}
			String sCallerName = saResult[0];
			String sID = saResult[1];
			String sType = separated[1];
			String sComment = separated[2];
			String sParams = separated[3];
			String sTime = separated[4];
			// The display time comes from the file's last-modified date, while sTime is the
			// duration field parsed from the name.
			option = new Option(sCallerName, sFileTime, sTime, ff.length(), ff.getAbsolutePath(), sNumber, sID, sType, sParams,
					sComment);
		}
		else {
			String sName = separated[0];
			String sId = separated[1];
			String sParams = separated[2];
			String sTime = separated[3];
			option = new Option(sName, sFileTime, sTime, ff.length(), ff.getAbsolutePath(), "", sId, "", sParams, "");
		}
		return option;
	}

	/**
	 * checkNetworkStatus returns this exact string for Wi‑Fi, so callers can compare against the
	 * constant.
	 */
	static public final String pNETWORK_WIFI = "Wifi";

	// Get Network Status
	static public String checkNetworkStatus(Context ctx) {
		String sResult;
		ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Wi‑Fi is checked before mobile. isAvailable reports whether the network could be used,
		// not whether a connection is currently up.
		if (wifi != null && wifi.isAvailable()) {
			sResult = pNETWORK_WIFI;
		}
		else if (mobile != null && mobile.isAvailable()) {
			sResult = "Mobile 3G";
		}
		else {
			sResult = "No Network";
		}
		return sResult;
	}

	// Password
	static public void CheckPassword(final Context ctx, String sRef) {
		final String sReference = sRef; // Passed To Anonymous Class
		Utils.mBool_CloseDialog = false;
		Utils.mBool_PasswordOk = false;
		final EditText textEdit = new EditText(ctx);
		// The field accepts digits only and masks what is typed, so the reference is expected to
		// be numeric.
		textEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		textEdit.setSelection(textEdit.getText().length());
		textEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setTitle("Enter Password");
		alert.setView(textEdit);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				String sPS = textEdit.getText().toString();
				// A wrong entry leaves the close flag false. The button's automatic dismiss then
				// runs the dismiss listener, which reopens the dialog.
				if (sPS.equals(sReference)) {
					Utils.mBool_CloseDialog = true;
					Utils.mBool_PasswordOk = true;
				}
				else {
					Utils.mBool_CloseDialog = false;
					Utils.mBool_PasswordOk = false;
					Toast.makeText(ctx, "Illegal Password, Try again", Toast.LENGTH_LONG).show();
				}

			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel closes the dialog without a valid password, so the dismiss listener
				// finishes the activity.
				Utils.mBool_CloseDialog = true;
				Utils.mBool_PasswordOk = false;
			}
		});

		final AlertDialog passwordDialog = alert.create();
		passwordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		passwordDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean bResult = true;
				// Back sets only the close flag and consumes the key. Other keys return false and
				// are handled normally.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Utils.mBool_CloseDialog = true;
				}
				else {
					bResult = false;
				}
				return bResult;
			}
		});
		passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Reopen until closed; leave the activity when closed without a valid password
				if (!Utils.mBool_CloseDialog) {
					// The dialog keeps reopening until one of the listeners sets the close flag. A
					// close without a confirmed password finishes ctx, which must be an Activity.
					passwordDialog.show();
				}
				else {
					if (!Utils.mBool_PasswordOk) {
						((Activity) ctx).finish();
					}
				}
			}
		});
		passwordDialog.show();

		textEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on the keypad repeats the Ok check, hides the keyboard and dismisses the
				// dialog itself, so the dismiss listener decides the next step just as it does for
				// the button.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					String sResult = textEdit.getText().toString();

					if (sResult.equals(sReference)) {
						Utils.mBool_CloseDialog = true;
						Utils.mBool_PasswordOk = true;
					}
					else {
						Utils.mBool_CloseDialog = false;
						Utils.mBool_PasswordOk = false;
						Toast.makeText(ctx, "Illegal Password, Try again", Toast.LENGTH_LONG).show();
					}
					InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
					passwordDialog.dismiss();
					return true;
				}
				return false;
			}
		});
	}

	static public void GotoContact(Context ctx, String sNumber, String sId) {
		// "Private" is the number value for a hidden caller, and no contact card can be opened for
		// it.
		if (sNumber.equals("Private")) {
			Toast.makeText(ctx, "You cannot enter to a Contact Card that contains private number.", Toast.LENGTH_SHORT).show();
		}
		else {
			// The literal "null" id, set by GetFileData when the lookup fails, leads to showing or
			// creating a contact for the number.
			if (sId.equals("null")) {
				// Create Contact
				Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + sNumber));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
				// Failures to start the contacts activity are swallowed, so the call simply has no
				// effect.
				try {
					ctx.startActivity(intent);
				}
				catch (Exception e) {}
			}
			else {
				// Goto Contact
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The contact id is appended to the contacts URI to open that contact's card.
				Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, sId);
				intent.setData(uri);
				try {
					ctx.startActivity(intent);
				}
				catch (Exception e) {}
			}
		}
	}

	static public void RankApp(Context ctx) {
		// Rank It
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The market scheme is tried first. If no app handles it, the web store URL is tried, and
		// a toast is shown if that fails too.
		intent.setData(Uri.parse(psGooglePlayRankPath));

		try {
			ctx.startActivity(intent);
		}
		catch (ActivityNotFoundException anfe) {
			intent.setData(Uri.parse(psGooglePlayInstallPath));
			try {
				ctx.startActivity(intent);
			}
			catch (ActivityNotFoundException anfe2) {
				Toast.makeText(ctx, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
