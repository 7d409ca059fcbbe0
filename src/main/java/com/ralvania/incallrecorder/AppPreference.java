/*
 * Builds the settings screen from the preferences XML, attaches a listener to each option, and
 * keeps summaries, icons and enabled states in step with the stored values. onCreate looks up the
 * preferences and registers listeners, then fills summaries through the Set helpers; those helpers
 * must run after the lookups because they touch the section and list fields. Choices gated on
 * Utils.pIsUpgrade start UpgradeActivity and reject the change, and onActivityResult re-reads the
 * flag and applies a pending Auto mode request. Nested screens relaunch this activity with an
 * intent extra so each opens on its own subtree. CheckPassword runs a four-digit prompt whose
 * outcome sets the password checkbox.
 */
package com.ralvania.incallrecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ralvania.incallrecorder.Tools.Utils;

import java.io.File;

public class AppPreference extends SherlockPreferenceActivity {

	private PreferenceCategory manual_section;
	private PreferenceCategory auto_section;
	private PreferenceCategory record_settings;
	private PreferenceCategory bluetooth_section;

	private ListPreference mList_record_mode;
	private ListPreference mList_start_record_type;
	private ListPreference mList_audio_source;
	private ListPreference mList_sample_rate_voice;
	private CheckBoxPreference mCbox_play_not;
	private ListPreference mList_gain_level;
	private ListPreference mList_start_delay;

	/**
	 * Static because CheckPassword is static and its dismiss listener writes the final checked
	 * state here.
	 */
	static CheckBoxPreference mCbox_password;
	/**
	 * Set by the dialog's button and key listeners and read by its dismiss listener: false means
	 * reopen the prompt.
	 */
	static Boolean mBool_CloseDialog = false;
	/**
	 * True only after a four-digit entry was saved; copied into the password checkbox once the
	 * dialog closes for good.
	 */
	static Boolean mBool_PasswordOk = false;

	/**
	 * Set when Auto mode was picked without the upgrade, so onActivityResult knows to switch to
	 * Auto if the upgrade then succeeds.
	 */
	private Boolean bAutoModeAsking = false;

	private Preference auto_contacts;
	private Preference upgrade;
	private Preference about;

	private EditTextPreference mEdit_Folder;
	private EditTextPreference mEdit_fast_mail;

	/**
	 * Folder currently used for recordings; the rename branch of the folder listener moves this
	 * directory to the new path.
	 */
	private String mCurrentSDPath = "";

	private PreferenceCategory dropbox_auto_save_section;	
	private CheckBoxPreference dropbox_auto_save_wifi;
	private CheckBoxPreference dropbox_auto_save;
	private Preference dropbox_login_logout;
	private PreferenceScreen dropboxScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_menu_settings);

		setTitle("Settings");

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		manual_section = (PreferenceCategory) findPreference("call_recorder_manual_preferences");
		auto_section = (PreferenceCategory) findPreference("call_recorder_auto_preferences");
		record_settings = (PreferenceCategory) findPreference("call_recorder_params_preferences");
		bluetooth_section = (PreferenceCategory) findPreference("call_recorder_bluetooth_preferences");


		mCbox_play_not = (CheckBoxPreference)findPreference("play_not_key");

		dropbox_auto_save_section = (PreferenceCategory)findPreference("dropbox_auto_save_preferences");
		
		final Preference invite = findPreference("invite_key");
		invite.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Utils.ShareApp(AppPreference.this);
				return true;
			}
		});
		
		mList_record_mode = (ListPreference)findPreference("record_mode_key");
		mList_record_mode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				bAutoModeAsking = false;
				// Values are index strings: "0" manual, "1" Auto, "2" off, matching the branches
				// in SetCallRecordMode.
				int iResult = Integer.parseInt((String)newValue); 
				if( iResult == 1 ){//Auto
					if( Utils.pIsUpgrade == false ){
						bAutoModeAsking = true;
						Intent i = new Intent(AppPreference.this,UpgradeActivity.class);
						startActivityForResult(i, Utils.pRESULT_UPGRADE);	
						// Returning false keeps the old mode stored; Auto is applied later in
						// onActivityResult only if the upgrade went through.
						return false;
					} 
					else
						SetCallRecordMode((String)newValue);
				}
				else
					SetCallRecordMode((String)newValue);
				return true;
			}
		});

		mList_start_delay = (ListPreference)findPreference("start_delay_key");
		mList_start_delay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				SetStartdelay((String)newValue);
				return true;
			}
		});

		auto_contacts  = findPreference("auto_contacts_key");
		auto_contacts.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(AppPreference.this,RecordContactsListActivity.class);
				startActivity(i);
				return true;
			}
		});

		mList_start_record_type = (ListPreference)findPreference("incall_type_key");
		mList_start_record_type.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				SetStartCallRecordType((String)newValue);
				return true;
			}
		});

		mList_audio_source = (ListPreference)findPreference("record_src_key");
		mList_audio_source.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				// Voice recognition pairs with gain "2", any other source with gain "1"; both the
				// stored list value and its summary are updated.
				if( newValue.equals("0") ){//voice recognition
					SetAudioSource((String)newValue);
					// mList_gain_level is looked up further down in onCreate, which is fine
					// because this listener only runs after onCreate has finished.
					mList_gain_level.setValue("2");
					SetStartSetGainLevel("2");
				}else{
					int samplerate = Utils.pCALL_SAMPLE_RATE;
					// The warning appears whenever the check at pCALL_SAMPLE_RATE returns anything
					// but 2, yet the new source is still accepted.
					if ( Utils.isPhoneLineSupported(samplerate) != 2 ) {
						Toast.makeText( AppPreference.this, "If you get file duration 00:00:00 after recording, your phone is not support the 'PhoneLine'.", Toast.LENGTH_LONG ).show();
					}
					SetAudioSource((String)newValue);
					mList_gain_level.setValue("1");
					SetStartSetGainLevel("1");
				}
				return true;
			}
		});

		mList_gain_level = (ListPreference)findPreference("agc_level_key");
		mList_gain_level.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				SetStartSetGainLevel((String)newValue);
				return true;
			}
		});

		CheckBoxPreference bluetooth_alert = (CheckBoxPreference)findPreference("bluetooth_state_key");
		bluetooth_alert.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				if( (Boolean)newValue == true ){
					Intent i = new Intent(AppPreference.this,BluetoothAlertActivity.class);
					startActivity(i);
				}
				return true;
			}
		});

		mList_sample_rate_voice = (ListPreference)findPreference("sample_rate_voice_key");
		mList_sample_rate_voice.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				boolean result = false;
				int samplerate = Integer.parseInt((String)newValue);
				// A rate rejected by CheckValidSampleRates (result 0 or less) returns false, so
				// the previous rate stays stored and only a toast is shown.
				if ( Utils.CheckValidSampleRates(samplerate) > 0 ) {
					SetSampleRateVoice((String)newValue);
					result = true;
				}else{
					Toast.makeText( AppPreference.this, "Your phone not support " + newValue, Toast.LENGTH_SHORT).show();
				}
				return result;
			}
		});

		CheckBoxPreference not_voice = (CheckBoxPreference)findPreference("start_voice_not_key");
		not_voice.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				// Checking the box shows the start-voice-record notification at once; unchecking
				// removes it.
				if( (Boolean)newValue == true ){
					Utils.showRecordNotification(AppPreference.this, Utils.pNOT_TYPE_START_REC_VOICE, "");
				}else{
					Utils.RemoveNotification(AppPreference.this);
				}
				return true;
			}
		});

		mEdit_Folder = (EditTextPreference)findPreference("folder_key");
		// The folder text and title come from Utils rather than from the stored preference text,
		// so both show the path in use.
		mCurrentSDPath = Utils.GetSDPath(this);
		mEdit_Folder.setText(mCurrentSDPath);
		mEdit_Folder.setTitle(mCurrentSDPath);

		mEdit_Folder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				String sNewPath = (String)newValue;
				Boolean NewPathValid = false;

				String sSDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				File file = new File( sNewPath );

				// Three cases. A direct child of the external storage root is reached by renaming
				// the current folder, which moves its contents. A deeper path under storage gets a
				// new folder created. Any other path, also one with no parent, is accepted without checks.
				if (sSDPath.equals( file.getParent() ) ){
					// Example: root "/sdcard", current "/sdcard/Rec", new "/sdcard/Calls"; if
					// Calls is absent, Rec is renamed to Calls and its files move with it.
					File CurrentFile = new File( mCurrentSDPath );
					if( file.exists() == true )
						NewPathValid = true;
					else
						NewPathValid = CurrentFile.renameTo(file);
				}
				else if( file.getParent() != null && file.getParent().contains( sSDPath ) ){
					if (file.exists() == true) 
						NewPathValid = true;
					else{//Create new path
						// mkdir creates only the last path element; if an intermediate folder is
						// missing it returns false and the new path is rejected.
						NewPathValid = file.mkdir();
						if (NewPathValid == true)
							Toast.makeText(AppPreference.this, sNewPath+" \nFolder was created", Toast.LENGTH_LONG ).show();
					}
				} 
				else {
					mCurrentSDPath = (String)newValue;
					NewPathValid = true;
				}

				// On success the path is persisted through Utils.SetFolder and becomes the source
				// for the next rename.
				if( NewPathValid == true ){
					mCurrentSDPath = sNewPath;
					mEdit_Folder.setTitle(mCurrentSDPath);
					Utils.SetFolder(AppPreference.this, mCurrentSDPath);
				}
				// The typed text is stored by the preference only when the folder could be
				// renamed or created.
				return NewPathValid;
			}
		});
		
		dropboxScreen = (PreferenceScreen) findPreference("dropbox_key");
		dropbox_auto_save_wifi = (CheckBoxPreference)findPreference("dropbox_auto_save_wifi_key");
		dropbox_auto_save = (CheckBoxPreference)findPreference("dropbox_auto_save_key");
		// The Wi-Fi-only option is usable only while auto-save is on; turning auto-save off also
		// unchecks it, so no stale Wi-Fi setting survives.
		dropbox_auto_save.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				boolean result = false;
				if( (Boolean)newValue == true ){
					dropbox_auto_save_wifi.setEnabled(true);
				}else{
					dropbox_auto_save_wifi.setEnabled(false);
					dropbox_auto_save_wifi.setChecked(false);
				}
				result = true;
				return result;
			}
		});

		dropbox_login_logout = findPreference("dropbox_login_logout_key");
		dropbox_login_logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// When linked, logging out unchecks and disables both auto-save options and flips
				// the button back to its login title.
				if( Utils.pDropboxInterface.IsLinkEnable() == true ){
					Utils.pDropboxInterface.Logout();

					dropbox_auto_save.setChecked(false);
					dropbox_auto_save_wifi.setChecked(false);

					dropbox_auto_save_wifi.setEnabled(false);
					dropbox_auto_save.setEnabled(false);

					dropbox_login_logout.setTitle(R.string.dropbox_login);
				}
				else{
					// The link outcome updates this screen in onActivityResult under
					// DropboxInterface.REQUEST_LINK_TO_DBX.
					Utils.pDropboxInterface.Login(AppPreference.this);
				}
				return true;
			}
		});
		
		mCbox_password = (CheckBoxPreference)findPreference("password_en_key");
		mCbox_password.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				boolean result = false;
				// Enabling never returns true, so the framework does not tick the box;
				// CheckPassword's dismiss listener sets it after a valid entry, and without the
				// upgrade it stays unticked.
				if( (Boolean)newValue == true ){	
					if( Utils.pIsUpgrade == true ){
						CheckPassword(AppPreference.this);
					}else{
						Intent i = new Intent(AppPreference.this,UpgradeActivity.class);
						startActivityForResult(i, Utils.pRESULT_UPGRADE);
					}
				}else{
					// Turning the password off is accepted directly with no prompt.
					result = true;
				}
				return result;
			}
		});

		mEdit_fast_mail = (EditTextPreference)findPreference("fast_mail_key");
		mEdit_fast_mail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference pref) {
				boolean result = true;
				// Without the upgrade, a click sends the user to UpgradeActivity.
				if( Utils.pIsUpgrade == false ){
					Intent i = new Intent(AppPreference.this,UpgradeActivity.class);
					startActivityForResult(i, Utils.pRESULT_UPGRADE);
					result = false;
				}
				return result;
			}
		});
		
		mEdit_fast_mail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				// The summary shows the address just entered.
				mEdit_fast_mail.setSummary((String)newValue);
				return true;
			}
		});

		upgrade = findPreference("upgrade_key");
		upgrade.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(AppPreference.this,UpgradeActivity.class);
				startActivityForResult(i, Utils.pRESULT_UPGRADE);
				return true;
			}
		});

		about = findPreference("about_key");

		Preference help = findPreference("help_key");
		help.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(AppPreference.this,FragmentGettingStartedActivity.class);
				startActivity(i);
				return true;
			}
		});

		Preference mail = findPreference("mail_key"); 
		mail.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + getResources().getString(R.string.mail)));
				in.putExtra(Intent.EXTRA_SUBJECT, "InCall Recorder Support");
				startActivity(in);
				return true;
			}
		});

		Preference website = findPreference("website_key");
		website.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.web_site)));
				startActivity(in);
				return true;
			}
		});

		// Fills the summaries and enabled states from the stored values; must follow all lookups
		// above because the helpers use those fields.
		SetCallRecordMode( mList_record_mode.getValue() );
		SetStartdelay( mList_start_delay.getValue() );
		SetStartCallRecordType( mList_start_record_type.getValue() );
		SetAudioSource( mList_audio_source.getValue() );
		SetSampleRateVoice( mList_sample_rate_voice.getValue() );
		SetStartSetGainLevel( mList_gain_level.getValue() );
		SetAbout();

		
		// Add Call Record Intent 
		PreferenceScreen CallRecoderScreen = (PreferenceScreen) findPreference("call_recorder_key");
		// The nested screen gets an intent that reopens this activity with a flag, so it opens as
		// its own activity with its own action bar icon.
		if ( CallRecoderScreen != null ) {
			Intent intent = new Intent( this, AppPreference.class );	   
			intent.putExtra("CallRecoderScreen", true);
			CallRecoderScreen.setIntent(intent);		        
		}
		// The call screen flag is checked first, then voice, then Dropbox; a launch with none of
		// them shows the root screen.
		if( getIntent().getBooleanExtra("CallRecoderScreen",false) == true ) {
			setPreferenceScreen( CallRecoderScreen );

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setIcon(R.drawable.ic_menu_call_rec);
		} 
		else {
			// Add Voice Record Intent 
			PreferenceScreen VoiceRecoderScreen = (PreferenceScreen) findPreference("voice_recorder_key");
			if ( VoiceRecoderScreen != null ) {
				Intent intent = new Intent( this, AppPreference.class );	   
				intent.putExtra("VoiceRecoderScreen", true);
				VoiceRecoderScreen.setIntent(intent);		        
			}
			if( getIntent().getBooleanExtra("VoiceRecoderScreen",false) == true ) {
				setPreferenceScreen( VoiceRecoderScreen );

				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setDisplayShowHomeEnabled(true);
				getSupportActionBar().setDisplayUseLogoEnabled(true);
				getSupportActionBar().setIcon(R.drawable.ic_action_bar_logo_voice);
			}
			else {
				
				// Returning false lets the framework still launch the screen's intent; without the
				// upgrade a promo dialog appears and the new instance finishes at once below.
				dropboxScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						if( Utils.pIsUpgrade == false ){
		            		Utils.loadPhoto(AppPreference.this, null ,100 ,100 ,"Dropbox", "Want to send your files to Dropbox?\nThe files will be arranged by contacts folders.\n\nUpgrade now to PRO version!!!");
			        	}
						return false;
					}
				});
				
				// Add Dropbox Intent 
				if(dropboxScreen!=null){
					Intent intent = new Intent( this, AppPreference.class );
					intent.putExtra("DropboxScreen", true);
					dropboxScreen.setIntent(intent);
				}
				
				if( getIntent().getBooleanExtra("DropboxScreen",false) == true ){
					setPreferenceScreen( dropboxScreen );
					
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					getSupportActionBar().setDisplayShowHomeEnabled(true);
					getSupportActionBar().setDisplayUseLogoEnabled(true);
					getSupportActionBar().setIcon(R.drawable.ic_btn_dropbox_selected);
					
	        		// The Dropbox subscreen only stays open with the upgrade; its options are
	        		// enabled only when an account is linked, and Wi-Fi-only follows the auto-save
	        		// box.
	        		if( Utils.pIsUpgrade == true ){
	        			if( Utils.pDropboxInterface.IsLinkEnable() == true ){
							if( dropbox_auto_save.isChecked() == true )
								dropbox_auto_save_wifi.setEnabled(true);
							else 
								dropbox_auto_save_wifi.setEnabled(false);
							
							dropbox_login_logout.setTitle(R.string.dropbox_logout);
							dropbox_auto_save.setEnabled(true);
							dropbox_auto_save_section.setEnabled(true);
						} else {
							dropbox_auto_save_wifi.setEnabled(false);
							dropbox_auto_save.setEnabled(false);
							
							dropbox_login_logout.setTitle(R.string.dropbox_login);
							dropbox_auto_save_section.setEnabled(false);
						}
	        		}else{
	        			finish();
	        		}
				}
			}
		}
	}

	/**
	 * Picks the summary by using the value as an index into the entries, e.g. "2" gives entry 2,
	 * then enables the sections for that mode; icons change only above API level 11.
	 */
	private void SetCallRecordMode( String sVal ){
		String[] some_array = getResources().getStringArray(R.array.entries_record_mode);
		mList_record_mode.setSummary( some_array[Integer.parseInt(sVal)] );

		if( sVal.equals("0") ){//manual
			record_settings.setEnabled(true);
			manual_section.setEnabled(true);
			auto_section.setEnabled(false);
			bluetooth_section.setEnabled(true);
			mCbox_play_not.setEnabled(true);
			// Without the upgrade the contacts option is left as it is; SetAbout keeps it disabled
			// in that case.
			if( Utils.pIsUpgrade == true )
				auto_contacts.setEnabled(true);

			if (android.os.Build.VERSION.SDK_INT > 11) {
				mList_record_mode.setIcon(R.drawable.ic_action_bar_logo);
			}
		}
		else if( sVal.equals("1") ){//Auto
			record_settings.setEnabled(true);
			manual_section.setEnabled(false);
			auto_section.setEnabled(true);
			bluetooth_section.setEnabled(true);
			mCbox_play_not.setEnabled(true);
			if( Utils.pIsUpgrade == true )
				auto_contacts.setEnabled(true);

			if (android.os.Build.VERSION.SDK_INT > 11) {
				mList_record_mode.setIcon(R.drawable.ic_action_bar_logo_auto);
			}
		}//Off
		else if( sVal.equals("2") ){
			// Off disables every recording-related section and the contacts option.
			record_settings.setEnabled(false);
			manual_section.setEnabled(false);
			auto_section.setEnabled(false);
			bluetooth_section.setEnabled(false);
			mCbox_play_not.setEnabled(false);
			auto_contacts.setEnabled(false);

			if (android.os.Build.VERSION.SDK_INT > 11) {
				mList_record_mode.setIcon(R.drawable.ic_action_bar_logo_off);
			}
		}		
	}

	/**
	 * Delay values start at 1, so the value minus one is the entry index: "1" shows entry 0.
	 */
	private void SetStartdelay( String sVal ){
		String[] some_array = getResources().getStringArray(R.array.entries_start_delay);
		mList_start_delay.setSummary( some_array[Integer.parseInt(sVal)-1]);
	}

	private void SetStartCallRecordType( String sVal ){
		String[] some_array = getResources().getStringArray(R.array.entries_incall_record);
		// The value doubles as the entry index.
		mList_start_record_type.setSummary( some_array[Integer.parseInt(sVal)]);
	}

	private void SetAudioSource( String sVal ){
		String[] v_source = getResources().getStringArray(R.array.entries_record_src);
		// Entry 1 is shown as "PhoneLine" whatever the resource holds, so value "1" gives that
		// label.
		v_source[1] = "PhoneLine";
		mList_audio_source.setSummary( v_source[Integer.parseInt(sVal)]);
	}

	private void SetSampleRateVoice( String sVal ){
		int[] freq_summary = {R.string.sample_rate_summary, R.string.sample_rate_summary1, R.string.sample_rate_summary2, R.string.sample_rate_summary3};

		// The value's position among the list's entry values picks one of four summary strings,
		// e.g. position 2 gives sample_rate_summary2.
		mList_sample_rate_voice.setSummary(freq_summary[mList_sample_rate_voice.findIndexOfValue(sVal)]);
	}

	private void SetStartSetGainLevel( String sVal ){
		String[] some_array = getResources().getStringArray(R.array.entries_agc_level);
		// Entries 1 and 2 are shown as "Level 1" and "Level 2" whatever the resource holds.
		some_array[1] = "Level 1";
		some_array[2] = "Level 2";
		mList_gain_level.setSummary( some_array[Integer.parseInt(sVal)]);
	}

	/**
	 * Sets the about title, upgrade button and contacts option from the upgrade flag; also runs
	 * after each return from UpgradeActivity.
	 */
	private void SetAbout(){
		if( Utils.pIsUpgrade == true ){
			about.setTitle(R.string.about_title_upgrade);
			upgrade.setEnabled(false);
			// With no saved fast-mail address, one is taken from Utils.getUsername, saved under
			// fast_mail_key and shown; otherwise the saved text is shown.
			if( Utils.pFastEmailAddress.equals("") == true ){
				Utils.pFastEmailAddress = Utils.getUsername(this); 
				Utils.SetSharedPreferences(this, "fast_mail_key", Utils.pFastEmailAddress);
				mEdit_fast_mail.setSummary(Utils.pFastEmailAddress);
				mEdit_fast_mail.setText(Utils.pFastEmailAddress);
			}else
				mEdit_fast_mail.setSummary(mEdit_fast_mail.getText());
			auto_contacts.setEnabled(true);
		}
		else{
			about.setTitle(R.string.about_title);
			upgrade.setEnabled(true);
			auto_contacts.setEnabled(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();     
	}    

	/**
	 * The upgrade request code is shared by the record mode, password, fast-mail and upgrade
	 * entries, so this branch handles all of them.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Utils.pRESULT_UPGRADE){
			// Re-read the upgrade state
			Utils.pIsUpgrade = Utils.GetBooleanSharedPreferences(this,"incall_recorder_pro_ver",false );
			if ( Utils.pIsUpgrade && bAutoModeAsking ){
				// Chooses the list's second entry value and refreshes sections and summary to
				// match.
				mList_record_mode.setValueIndex(1);	
				bAutoModeAsking = false;
				SetCallRecordMode( mList_record_mode.getValue() );
			}
			// A return without the upgrade ends the Auto request too.
			bAutoModeAsking = false;
			SetAbout();
			// After any upgrade attempt the rating screen opens unless show_rank_key was stored as
			// false.
			Boolean bShow = Utils.GetBooleanSharedPreferences(this, "show_rank_key",true);
			if( bShow == true ){
				Intent i = new Intent(this,RankActivity.class);
				startActivity(i);
			}
		}
		else if( requestCode == DropboxInterface.REQUEST_LINK_TO_DBX ) {
			// A successful link enables auto-save and the section; Wi-Fi-only follows the
			// auto-save box, as in onCreate.
			if (resultCode == RESULT_OK) {
				dropbox_login_logout.setTitle(R.string.dropbox_logout);

				dropbox_auto_save_wifi.setEnabled(dropbox_auto_save.isChecked());
				dropbox_auto_save.setEnabled(true);
				dropbox_auto_save_section.setEnabled(true);
			} else {
				dropbox_login_logout.setTitle(R.string.dropbox_login);

	    		dropbox_auto_save_wifi.setEnabled(false);
				dropbox_auto_save.setEnabled(false);				
				
				Toast.makeText(this,"Link to Dropbox failed or was cancelled.", Toast.LENGTH_SHORT).show();
			}
		}
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		// No items are added, so the action bar carries only the home button.
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes this screen; every item is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}		
		return true;
	}

	/**
	 * Static, so its state lives in the static fields above and the context is passed in for
	 * dialogs, toasts and preference writes.
	 */
	private static void CheckPassword( final Context ctx ){

		mBool_CloseDialog = false;
		mBool_PasswordOk = false;
		final EditText textEdit = new EditText(ctx);
		// Numeric keypad with hidden characters.
		textEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		textEdit.setSelection(textEdit.getText().length());
		// The filter caps entry at 4 characters and both checks require exactly 4, e.g. "123" is
		// refused with a toast and the dialog reopens.
		final int maxLength = 4;
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(maxLength);
		textEdit.setFilters(filterArray);
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

		alert.setTitle("Enter Password");
		alert.setMessage("If you have forgotten your password, reinstall the app");
		alert.setView(textEdit);
		// The dialog closes itself after this click, which runs the dismiss listener that either
		// reopens it or applies the result.
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String sPS = textEdit.getText().toString();
				if (sPS.length() == maxLength){
					Utils.SetSharedPreferences(ctx, "password_key", sPS);
					mBool_CloseDialog = true;
					mBool_PasswordOk = true;
				}
				else{
					mBool_CloseDialog = false;
					mBool_PasswordOk = false;
					Toast.makeText(ctx, "Illegal Password, you need enter 4 digits", Toast.LENGTH_LONG).show();
				}
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel closes for good and leaves the checkbox unticked.
				mBool_CloseDialog = true;
				mBool_PasswordOk = false;			
			}
		});

		final AlertDialog passwordDialog = alert.create();
		passwordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		passwordDialog.setOnKeyListener (new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = false;
				// Back sets the close flag and consumes the key.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mBool_CloseDialog = true;
					result = true;
				}
				return result;
			}
		});

		// Reopen the dialog until a valid password is entered or it is cancelled
		passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog) {
				// Reopens on an invalid entry; setChecked called from code does not run the change
				// listener, so the prompt is not started again.
				if( mBool_CloseDialog == false ){
					passwordDialog.show();
				}
				else{
					mCbox_password.setChecked(mBool_PasswordOk);
				}
			}
		});

		passwordDialog.show();
		// handle keyboard event when Enter key is pressed
		textEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					String sPS = textEdit.getText().toString();
					// Same four-digit check as the Ok button, for the keyboard Enter key.
					if (sPS.length() == maxLength){
						Utils.SetSharedPreferences(ctx, "password_key", sPS);
						mBool_CloseDialog = true;
						mBool_PasswordOk = true;

					}
					else{
						mBool_CloseDialog = false;
						mBool_PasswordOk = false;
						Toast.makeText(ctx, "Illegal Password, you need enter 4 digits", Toast.LENGTH_LONG).show();
					}

					// The keyboard is hidden before dismiss, which then runs the same dismiss
					// logic as the buttons.
					InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
					passwordDialog.dismiss();

					result = true;
				}
				return result;
			}
		});
	}
}
