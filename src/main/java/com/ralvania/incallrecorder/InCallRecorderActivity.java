/*
 * Lists the call and voice MP3 recordings kept in two storage folders, lets the user switch
 * between them from the action bar list, and offers search, bulk delete, bulk Dropbox upload,
 * rename or comment, and a per-file action mode with play, share, mail, ringtone and contact
 * tools. SetAdapterByType is the central reload: it calls fill to read the folder into
 * mList_RecordFiles, builds a fresh mRecordFilesAdapter, updates the header, and then consumes the
 * one-shot launch flags for quick voice recording and last-call playback. The search watcher
 * replaces mRecordFilesAdapter with a filtered copy, so every handler works on whichever adapter
 * is current. mListPosition carries the row chosen by a tap into the action mode, and
 * mBln_HideMenu tells onCreateOptionsMenu whether to hide the menu each time invalidateOptionsMenu
 * runs. Panels for search, delete, Dropbox and rename share the toolbar buttons, and each flow
 * hides the other buttons on entry and shows them again on exit.
 */
package com.ralvania.incallrecorder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.ralvania.incallrecorder.DB.ContactDBSqlHelper;
import com.ralvania.incallrecorder.Tools.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The list-navigation callback is this activity itself, so picking an entry in the action bar list
 * lands in onNavigationItemSelected.
 */
public class InCallRecorderActivity extends SherlockActivity implements
		ActionBar.OnNavigationListener {

	/**
	 * When true, the next onResume reloads the list from disk and then clears the flag. Handlers
	 * set it before opening another screen that may add or change recordings.
	 */
	private Boolean mbAutoUpdate = false;
	/**
	 * One-shot launch requests read from the LAST_CALL and VOICE_REC extras. LastCallIntentState
	 * and QuickVoiceRecordIntentState clear each one after acting, so a later reload does not
	 * repeat it.
	 */
	private Boolean mIntent_bLastCall = false;
	private Boolean mIntent_bStartVoiceRec = false;

	/**
	 * Compared by text with the entries of R.array.locations in onNavigationItemSelected, so the
	 * strings must match the resource array word for word.
	 */
	private final String VOICE_RECORDER_FILES = "Voice Recorder Files";
	private final String CALL_RECORDER_FILES = "Call Recorder Files";
	/**
	 * Used both as the list type passed to fill and the adapter and as the navigation index in
	 * setSelectedNavigationItem, so calls must sit at position 0 and voice at position 1 of the
	 * navigation array.
	 */
	private final int ITEM_CALLS = 0;
	private final int ITEM_VOICE = 1;

	/**
	 * Which list is shown; SetAdapterByType sets it, and rename, mail, Dropbox and the action menu
	 * branch on it.
	 */
	private int miCurrentListItem = 0;

	private myAdMobClass mMyAdMobClass = null;

	private FilesArrayAdapter mRecordFilesAdapter;
	private String[] mListOptions;

	private LinearLayout mLyView_NoFiles;
	private LinearLayout mLyView_Rename;
	private LinearLayout mLyView_Dropbox;
	private LinearLayout mLyView_Delete;
	private LinearLayout mLyView_Search;
	private LinearLayout mLyView_Search_value;
	private LinearLayout mLyView_FilesList;

	private EditText mETxtView_Rename;
	private EditText mETxtView_Search;
	private TextView mTxtView_Search_value;
	private ListView mRecordFilesList;
	InputMethodManager mInputMethodManager;
	/**
	 * Length of the search text, refreshed on every keystroke. It chooses the delete-panel label
	 * and tells SetAdapterByType to re-run the filter after a reload.
	 */
	private int mInt_SearchTxtLength = 0;
	private int mInt_CallLogoType;

	private String mStr_LastHeaderTitle = "";
	private TextView mTxtView_ListHeaderL;
	ArrayAdapter<CharSequence> mActionBarSelectList;
	/**
	 * Row picked by the last tap, or -1 for none. The action-mode items, the single delete and the
	 * rename panel all read the row at this index.
	 */
	private int mListPosition = -1;
	/**
	 * mList_RecordFiles holds every parsed file from the last fill; mList_RecordFiles_Current
	 * holds the filtered subset that backs the adapter while searching.
	 */
	private List<Option> mList_RecordFiles = new ArrayList<Option>();
	private List<Option> mList_RecordFiles_Current = new ArrayList<Option>();
	private ImageView mImgView_Nofiles;
	private LinearLayout mView_ADMobLayout;
	private ImageView mBtnView_ListSearch;
	private Button mBtnView_Search_close;
	private ImageView mBtnView_ListDelete;
	private ImageView mBtnView_ListRefresh;
	private ImageView mBtnView_ListDropbox;
	private TextView mTxtView_DeleteAll;
	private Button mDeleteSelectAll;
	private Button mDeleteClearAll;

	/**
	 * Set when one file is deleted while search text is present. Closing or cancelling the search
	 * then reloads from disk instead of just clearing the filter.
	 */
	private Boolean mBool_IsItemWasDeleteOnSearch = false;
	private ActionMode mActionMode = null;

	/**
	 * mBln_HideMenu is the requested menu state that onCreateOptionsMenu applies;
	 * mBln_MenuVisibale records what it last applied, so the menu key can toggle.
	 */
	private Boolean mBln_HideMenu = false;
	private Boolean mBln_MenuVisibale = true;
	/**
	 * bFirstRun is consumed by onResume to open the getting-started screen once. bFirstListRun
	 * makes the first onResume arm mbAutoUpdate, so the following resume reloads the list.
	 */
	private boolean bFirstRun = false;
	private boolean bFirstListRun = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// The check runs before super.onCreate. finish() only asks for the activity to close, so
		// the rest of onCreate still runs after the toast.
		if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			Toast.makeText(this, "Cannot run during a phone call",
					Toast.LENGTH_SHORT).show();
			finish();
		}

		mIntent_bLastCall = getIntent().getBooleanExtra("LAST_CALL", false);
		mIntent_bStartVoiceRec = getIntent().getBooleanExtra("VOICE_REC", false);

		// ActionBarSherlock needs the split action bar option set before the content view is
		// inflated, so this comes ahead of setContentView.
		getSherlock().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("");

		// The same array backs the navigation adapter below, so a navigation position indexes
		// straight into mListOptions.
		mListOptions = getResources().getStringArray(R.array.locations);

		Context context = getSupportActionBar().getThemedContext();
		mActionBarSelectList = ArrayAdapter.createFromResource(context,
				R.array.locations, R.layout.sherlock_spinner_item);
		mActionBarSelectList
				.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(
				mActionBarSelectList, this);

		mLyView_NoFiles = (LinearLayout) findViewById(R.id.ly_no_files);
		mLyView_Search = (LinearLayout) findViewById(R.id.ly_search);
		mLyView_Search_value = (LinearLayout) findViewById(R.id.ly_search_value);
		mLyView_FilesList = (LinearLayout) findViewById(R.id.ly_list);
		mLyView_Delete = (LinearLayout) findViewById(R.id.ly_delete);
		mLyView_Dropbox = (LinearLayout) findViewById(R.id.ly_dropbox);
		mLyView_Rename = (LinearLayout) findViewById(R.id.ly_rename);

		mTxtView_ListHeaderL = (TextView) findViewById(R.id.txt_list_header_left);

		mImgView_Nofiles = (ImageView) findViewById(R.id.image_no_files);

		mInputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		mRecordFilesList = (ListView) findViewById(R.id.list);

		mRecordFilesList.setSelector(R.drawable.list_selector);
		mRecordFilesList.setBackgroundColor(Color.WHITE);

		mRecordFilesList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// The first tap starts the action mode and later taps only move the
						// selection. The title and the delete label are refreshed to the tapped
						// row's name, and SetCurrentPosition tells the adapter which row to
						// highlight.
						mListPosition = position;
						if (mActionMode == null) {
							mActionMode = startActionMode(new AnActionModeOfEpicProportions());

						}
						mActionMode
								.setTitle(mRecordFilesAdapter.getItem(position)
										.getName());
						mTxtView_DeleteAll.setText("Delete '"
								+ mRecordFilesAdapter.getItem(position)
										.getName() + "'");

						mRecordFilesAdapter.SetCurrentPosition(position);
						mRecordFilesAdapter.notifyDataSetChanged();

					}
				});

		mRecordFilesList
				.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View v, int index, long arg3) {

						// Shows voice or call details depending on the current list. Returning
						// true consumes the long press so it is not also handled as a tap.
						Option o = mRecordFilesAdapter.getItem(index);

						if (miCurrentListItem == ITEM_VOICE)
							new AlertDialog.Builder(InCallRecorderActivity.this)
									.setIcon(R.drawable.ic_dialog_info)
									.setTitle(o.getName())
									.setMessage(o.GetVoiceDetails())
									.setNeutralButton("Close", null).show();
						else
							new AlertDialog.Builder(InCallRecorderActivity.this)
									.setIcon(R.drawable.ic_dialog_info)
									.setTitle(o.getName())
									.setMessage(o.GetCallDetails())
									.setNeutralButton("Close", null).show();
						return true;
					}
				});

		mBtnView_ListRefresh = (ImageView) findViewById(R.id.list_refresh);
		mBtnView_ListRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refresh is ignored while search text is present.
				if (mETxtView_Search.length() == 0)
					SetAdapterByType(miCurrentListItem);
			}
		});

		mBtnView_ListDropbox = (ImageView) findViewById(R.id.list_dropbox);
		mBtnView_ListDropbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pro users with a linked Dropbox account enter multi-select mode, but only when
				// no action mode is open; if one is open, just the panel is shown. Unlinked users
				// get a toast and other users get the upgrade prompt from Utils.loadPhoto.
				if (Utils.pIsUpgrade) {
					if (Utils.pDropboxInterface.IsLinkEnable()) {
						if (mActionMode == null) {						
							mBln_HideMenu = true;
							invalidateOptionsMenu();
							
							mBtnView_ListSearch.setVisibility(View.INVISIBLE);
							mBtnView_ListDelete.setVisibility(View.INVISIBLE);
							mBtnView_ListRefresh.setVisibility(View.INVISIBLE);
							mBtnView_ListDropbox
									.setImageResource(R.drawable.ic_btn_dropbox_selected);
							// The Dropbox flow passes 1 as the second argument, while the delete
							// and search flows pass 0.
							mRecordFilesAdapter.SetCheckBoxState(true, 1);
	
							// Clears every check first so a selection left from an earlier delete
							// or Dropbox pass does not carry over.
							for (int i = 0; i < mRecordFilesAdapter.getCount(); i++) {
								Option o = mRecordFilesAdapter.getItem(i);
								o.setCBState(false);
							}
							mRecordFilesAdapter.notifyDataSetChanged();
						}
						
						mLyView_Dropbox.setVisibility(View.VISIBLE);							
					} else {
						Toast.makeText(
								InCallRecorderActivity.this,
								"You not connected to dropbox!!\nGo to settings screen and Login to Dropbox.",
								Toast.LENGTH_LONG).show();
					}
				} else
					Utils.loadPhoto(
							InCallRecorderActivity.this,
							null,
							100,100,
							"Dropbox",
							"Want to send your files to Dropbox?\n"
							+ "The files will be arranged by contacts folders.\n\n"
							+"Upgrade now to PRO version!!!");

			}
		});

		final Button DBSelectAll = (Button) findViewById(R.id.btn_dbox_select_all);
		DBSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for (int i = 0; i < mRecordFilesAdapter.getCount(); i++) {
					Option o = mRecordFilesAdapter.getItem(i);
					// Select All leaves out rows whose getDropBoxtest() is pDBOX_SYNC, matching the filter
					// used when the send is counted and run.
					if (o.getDropBoxtest() != Option.pDBOX_SYNC)
						o.setCBState(true);
				}
				mRecordFilesAdapter.notifyDataSetChanged();
			}
		});

		// Unchecks every row of the current adapter, including rows that Select All leaves out.
		final Button DBClearAll = (Button) findViewById(R.id.btn_dbox_clear_all);
		DBClearAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for (int i = 0; i < mRecordFilesAdapter.getCount(); i++) {
					Option o = mRecordFilesAdapter.getItem(i);
					o.setCBState(false);
				}
				mRecordFilesAdapter.notifyDataSetChanged();
			}
		});

		// Only acts in multi-select mode, with no action mode. Checked rows whose getDropBoxtest()
		// is pDBOX_SYNC are left out of both the count and the size. For example, three checked
		// rows, one of them synced, give "Transfer 2 files[...]" with the two sizes added
		// together. With nothing eligible no dialog appears and the panel stays open.
		final Button bDropbox = (Button) findViewById(R.id.btn_dropbox_ok);
		bDropbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActionMode == null) {
					long lTotalSize = 0;					
					int iNumberOfFiles = 0;

					if (mRecordFilesAdapter.getCount() > 0) {
						// The network status string is only shown in the confirmation dialog; it
						// does not block the send.
						String sNetwork = Utils.checkNetworkStatus(InCallRecorderActivity.this);

						for (int i = 0; i < mRecordFilesAdapter.getCount(); i++) {
							Option o = mRecordFilesAdapter.getItem(i);
							if (o.getCBState() && o.getDropBoxtest() != Option.pDBOX_SYNC) {
								lTotalSize += o.getSize();
								iNumberOfFiles++;
							}
						}

						if (iNumberOfFiles != 0) {
							final String sMessage = "Transfer " + iNumberOfFiles                                   
							+" files["+Utils.humanReadableByteCount(lTotalSize, true)+"]";
							new AlertDialog.Builder(InCallRecorderActivity.this)
							.setIcon(R.drawable.ic_btn_dropbox_selected)
							.setTitle("Send Files to Dropbox")
							.setMessage("You selected "
									+ iNumberOfFiles
									+ " files["
									+ Utils.humanReadableByteCount(lTotalSize, true)+ "]"
									+ "\nNetwork State: "
									+ sNetwork)
									.setPositiveButton("Send Files",
											new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,int which) {
											
											// Position -1 asks the task to send all checked rows.
											// The task starts before the panel and toolbar are
											// reset, and onPostExecute later reloads the list.
											new asyncSendFilesToDropbox(sMessage,-1).execute();
												
											mRecordFilesList.setEnabled(true);
											mBln_HideMenu = false;
											invalidateOptionsMenu();
											
											mLyView_Dropbox.setVisibility(View.GONE);
											mBtnView_ListRefresh.setVisibility(View.VISIBLE);
											mBtnView_ListSearch.setVisibility(View.VISIBLE);
											mBtnView_ListDelete.setVisibility(View.VISIBLE);
											mBtnView_ListDropbox.setImageResource(R.drawable.ic_btn_dropbox);

											mRecordFilesAdapter.SetCheckBoxState(false, 1);
										}

									})
									.setNegativeButton("Cancel", null).show();								
						} 
					}
				}
			}
		});

		// Leaves Dropbox mode: shows the menu and toolbar again and turns the row checkboxes off.
		final Button bDropboxNo = (Button) findViewById(R.id.btn_dropbox_no);
		bDropboxNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActionMode == null) {
					mBln_HideMenu = false;
					invalidateOptionsMenu();
					
					mLyView_Dropbox.setVisibility(View.GONE);
					mBtnView_ListRefresh.setVisibility(View.VISIBLE);
					mBtnView_ListSearch.setVisibility(View.VISIBLE);
					mBtnView_ListDelete.setVisibility(View.VISIBLE);
					mBtnView_ListDropbox
							.setImageResource(R.drawable.ic_btn_dropbox);
					mRecordFilesAdapter.SetCheckBoxState(false, 1);
					mRecordFilesAdapter.notifyDataSetChanged();
				}
			}
		});

		mTxtView_DeleteAll = (TextView) findViewById(R.id.txt_delete_all);
		mBtnView_ListDelete = (ImageView) findViewById(R.id.list_delete);
		mDeleteSelectAll = (Button) findViewById(R.id.btn_delete_select_all);
		mDeleteSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for (int i = 0; i < mRecordFilesAdapter.getCount(); i++) {
					Option o = mRecordFilesAdapter.getItem(i);
					o.setCBState(true);
				}
				mRecordFilesAdapter.notifyDataSetChanged();
			}
		});

		mDeleteClearAll = (Button) findViewById(R.id.btn_delete_clear_all);
		mDeleteClearAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for (int i = 0; i < mRecordFilesAdapter.getCount(); i++) {
					Option o = mRecordFilesAdapter.getItem(i);
					o.setCBState(false);
				}
				mRecordFilesAdapter.notifyDataSetChanged();
			}
		});

		// With no action mode this enters bulk delete: the other tools are hidden, every row is
		// unchecked, and the label reads "Delete All Files" or "Delete Search Files" depending on
		// whether search text is present. Inside an action mode it only switches the panel to its
		// single-file form, without the select and clear buttons.
		mBtnView_ListDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActionMode == null) {
					mBln_HideMenu = true;
					invalidateOptionsMenu();
					
					mBtnView_ListSearch.setVisibility(View.INVISIBLE);
					mBtnView_ListRefresh.setVisibility(View.INVISIBLE);
					mBtnView_ListDropbox.setVisibility(View.INVISIBLE);

					mBtnView_ListDelete
							.setImageResource(R.drawable.ic_btn_delete_selected);
					if (mInt_SearchTxtLength <= 0) {
						mTxtView_DeleteAll.setText("Delete All Files");
					} 
					else
						mTxtView_DeleteAll.setText("Delete Search Files");

					mDeleteSelectAll.setVisibility(View.VISIBLE);
					mDeleteClearAll.setVisibility(View.VISIBLE);
					mTxtView_DeleteAll.setVisibility(View.GONE);

					mRecordFilesAdapter.SetCheckBoxState(true, 0);
					for (int i = 0; i < mRecordFilesAdapter.getCount(); i++) {
						Option o = mRecordFilesAdapter.getItem(i);
						o.setCBState(false);
					}
					mRecordFilesAdapter.notifyDataSetChanged();
				} else {
					mDeleteSelectAll.setVisibility(View.GONE);
					mDeleteClearAll.setVisibility(View.GONE);
					mTxtView_DeleteAll.setVisibility(View.VISIBLE);
				}
				mLyView_Delete.setVisibility(View.VISIBLE);
			}
		});

		// Two paths. With no action mode it counts the checked rows and asks for confirmation; the
		// dialog appears even when the count is zero. Inside an action mode it deletes only the
		// row at mListPosition, without asking.
		final Button bDeleteYes = (Button) findViewById(R.id.btn_delete_ok);
		bDeleteYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActionMode == null) {
					long lTotalSize = 0;
					int iNumberOfFiles = 0;
					if (mRecordFilesAdapter.getCount() > 0) {
						for (int i = 0; i < mRecordFilesAdapter.getCount(); i++) {
							Option o = mRecordFilesAdapter.getItem(i);
							if (o.getCBState()) {
								lTotalSize += o.getSize();
								iNumberOfFiles++;
							}
						}

						new AlertDialog.Builder(InCallRecorderActivity.this)
						.setIcon(R.drawable.ic_menu_delete)
						.setTitle("Delete Request")
						.setMessage(
								"You selected "
										+ iNumberOfFiles
										+ " files["
										+ Utils.humanReadableByteCount(lTotalSize, true)+ "]"
										+ "\nAre you sure you want to delete all selected files?")
										.setPositiveButton("Yes",
												new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Walks from the end because each remove shifts the
												// later rows down. Going forward over rows 0 to 4
												// and removing row 1 would make the old row 2 the
												// new row 1 and skip it. A row leaves the adapter
												// only if its file was really deleted.
												for (int i = mRecordFilesAdapter
														.getCount() - 1; i >= 0; i--) {
														Option o = mRecordFilesAdapter
																.getItem(i);
														if (o.getCBState()) {
															File file = new File(
																	o.getPath());
															boolean deleted = file
																	.delete();
															if (deleted)
																mRecordFilesAdapter
																.remove(o);
														}
													}
													mRecordFilesList.setEnabled(true);
													mBln_HideMenu = false;
													invalidateOptionsMenu();													
													
													mLyView_Delete
													.setVisibility(View.GONE);
													
													mBtnView_ListRefresh.setVisibility(View.VISIBLE);
													mBtnView_ListSearch.setVisibility(View.VISIBLE);
													mBtnView_ListDropbox.setVisibility(View.VISIBLE);													
													mBtnView_ListDelete
															.setImageResource(R.drawable.ic_btn_delete);
													
													mRecordFilesAdapter
															.SetCheckBoxState(
																	false, 0);
													// The reload rebuilds from disk and re-applies any
													// search text. CloseSearch then clears the text,
													// which runs the filter with an empty string and
													// leaves the full list showing.
													SetAdapterByType(miCurrentListItem);
													CloseSearch();
											}

										})
										.setNegativeButton("Cancel", null).show();
					}
				} else {
					// Does nothing when no row is selected. If the list becomes empty, the action
					// mode is closed and the list reloaded. Otherwise the action mode stays open
					// with no selection (title "Select File") and only the header is recounted.
					if (mListPosition >= 0) {
						Option o = mRecordFilesAdapter.getItem(mListPosition);
						File file = new File(o.getPath());
						boolean deleted = file.delete();
						if (deleted) {
							mRecordFilesAdapter.remove(mRecordFilesAdapter
									.getItem(mListPosition));
							if (mRecordFilesAdapter.getCount() == 0) {
								mListPosition = -1;
								if (mActionMode != null)
									mActionMode.finish();
								CloseSearch();
								SetAdapterByType(miCurrentListItem);
							} else {
								mTxtView_DeleteAll.setText("Delete");
								mActionMode.setTitle("Select File");
								HideListChoice();
								UpdateListHeader();
							}
							// A deletion made under a filter leaves mList_RecordFiles out of step
							// with the disk, so closing the search must reload.
							if (mETxtView_Search.length() != 0)
								mBool_IsItemWasDeleteOnSearch = true;
						}
					}
				}
			}
		});

		// Outside an action mode this restores the toolbar and checkboxes; inside one it only
		// hides the panel.
		final Button bDeleteNo = (Button) findViewById(R.id.btn_delete_no);
		bDeleteNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActionMode == null) {
					mBln_HideMenu = false;
					invalidateOptionsMenu();
					
					mLyView_Delete.setVisibility(View.GONE);
					mBtnView_ListRefresh.setVisibility(View.VISIBLE);
					mBtnView_ListSearch.setVisibility(View.VISIBLE);
					mBtnView_ListDropbox.setVisibility(View.VISIBLE);					
					mBtnView_ListDelete
							.setImageResource(R.drawable.ic_btn_delete);
					
					mRecordFilesAdapter.SetCheckBoxState(false, 0);
					mRecordFilesAdapter.notifyDataSetChanged();
				} else {
					mLyView_Delete.setVisibility(View.GONE);
				}
			}
		});

		mBtnView_ListSearch = (ImageView) findViewById(R.id.list_search);
		mETxtView_Search = (EditText) findViewById(R.id.search);
		mTxtView_Search_value = (TextView) findViewById(R.id.search_value);

		// Row clicks are turned off with SetEnableState(false) while the search box is open, and
		// the other tools are hidden until Done or Cancel.
		mBtnView_ListSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mBln_HideMenu = true;
				invalidateOptionsMenu();
				
				mRecordFilesAdapter.SetEnableState(false);
				mRecordFilesAdapter.SetCheckBoxState(false, 0);
				mLyView_Search_value.setVisibility(View.GONE);
				mBtnView_ListDelete.setVisibility(View.INVISIBLE);
				mBtnView_ListRefresh.setVisibility(View.INVISIBLE);
				mBtnView_ListDropbox.setVisibility(View.INVISIBLE);				
				mBtnView_ListSearch
						.setImageResource(R.drawable.ic_btn_search_selected);
				mLyView_Search.setVisibility(View.VISIBLE);
				mETxtView_Search.requestFocus();
			}
		});

		mBtnView_Search_close = (Button) findViewById(R.id.btn_search_close);
		// Setting empty text fires onTextChanged, which rebuilds the adapter over all of
		// mList_RecordFiles. A disk reload happens only when a file was deleted during the search.
		mBtnView_Search_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mBtnView_ListSearch.setImageResource(R.drawable.ic_btn_search);
				mLyView_Search_value.setVisibility(View.GONE);
				mETxtView_Search.setText("");

				mLyView_Delete.setVisibility(View.GONE);
				mBtnView_ListRefresh.setVisibility(View.VISIBLE);
				mBtnView_ListSearch.setVisibility(View.VISIBLE);
				mBtnView_ListDropbox.setVisibility(View.VISIBLE);
				mBtnView_ListDelete
						.setImageResource(R.drawable.ic_btn_delete);

				if (mBool_IsItemWasDeleteOnSearch) {
					mBool_IsItemWasDeleteOnSearch = false;
					SetAdapterByType(miCurrentListItem);
				}
				mBln_HideMenu = false;
				invalidateOptionsMenu();
			}
		});

		// Keeps the current filter and turns rows back on. Non-empty text leaves a "Show results
		// for" banner; empty text restores the plain search icon.
		final Button btnSearchDone = (Button) findViewById(R.id.btn_search_done);
		btnSearchDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mRecordFilesAdapter.SetEnableState(true);

				if (mETxtView_Search.length() == 0) {
					mBtnView_ListSearch
							.setImageResource(R.drawable.ic_btn_search);
					mLyView_Search_value.setVisibility(View.GONE);
				} else {
					mLyView_Search_value.setVisibility(View.VISIBLE);
					mTxtView_Search_value.setText("Show results for '"
							+ mETxtView_Search.getText() + "'");
				}
				mLyView_Search.setVisibility(View.GONE);

				mBtnView_ListRefresh.setVisibility(View.VISIBLE);
				mBtnView_ListDelete.setVisibility(View.VISIBLE);
				mBtnView_ListDropbox.setVisibility(View.VISIBLE);
				
				mBln_HideMenu = false;
				invalidateOptionsMenu();
				mInputMethodManager.hideSoftInputFromWindow(
						mETxtView_Search.getWindowToken(), 0);
			}
		});

		// Clears the text, which restores the full list through the watcher, closes the panel and
		// hides the keyboard.
		final Button btnSearchCancel = (Button) findViewById(R.id.btn_search_cancel);
		btnSearchCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mRecordFilesAdapter.SetEnableState(true);

				mBtnView_ListSearch.setImageResource(R.drawable.ic_btn_search);
				mLyView_Search_value.setVisibility(View.GONE);
				mETxtView_Search.setText("");
				mLyView_Search.setVisibility(View.GONE);

				mBtnView_ListRefresh.setVisibility(View.VISIBLE);
				mBtnView_ListDelete.setVisibility(View.VISIBLE);
				mBtnView_ListDropbox.setVisibility(View.VISIBLE);
				
				mInputMethodManager.hideSoftInputFromWindow(
						mETxtView_Search.getWindowToken(), 0);
				mBtnView_ListSearch.setImageResource(R.drawable.ic_btn_search);
				
				mBln_HideMenu = false;
				invalidateOptionsMenu();
				
				mInputMethodManager.hideSoftInputFromWindow(
						mETxtView_Search.getWindowToken(), 0);
				if (mBool_IsItemWasDeleteOnSearch) {
					mBool_IsItemWasDeleteOnSearch = false;
					SetAdapterByType(miCurrentListItem);
				}
			}
		});

		mETxtView_Search.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Filters a copy of the full list on each keystroke. Name and comment are matched
			// without regard to case; the number is matched as typed. For example, "ann" matches
			// the name "Joanne", and "054" matches the number "0541234". A new adapter is built
			// over the matches and set on the list, so mRecordFilesAdapter then refers to the
			// filtered copy while mList_RecordFiles still holds every file.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mInt_SearchTxtLength = mETxtView_Search.getText().length();
				ArrayList<Option> List_RecordFiles_Sort = new ArrayList<Option>();
				// Keeps the previous filtered list from ever being used as the source, so deleting
				// characters widens the results again.
				mList_RecordFiles_Current = mList_RecordFiles;

				for (int i = 0; i < mList_RecordFiles_Current.size(); i++) {
					String sRefName = mList_RecordFiles_Current.get(i)
							.getName();
					sRefName = sRefName.toLowerCase(); 
					String sRefNumber = mList_RecordFiles_Current.get(i)
							.getNumber();
					
					String sRefComment = mList_RecordFiles_Current.get(i)
							.getComment(); 
					sRefComment = sRefComment.toLowerCase();
					String sVal = mETxtView_Search.getText().toString(); 
					sVal = sVal.toLowerCase();
					if (sRefName.contains(sVal)
							&& mInt_SearchTxtLength <= sRefName
									.length()) {
						List_RecordFiles_Sort
								.add(mList_RecordFiles_Current.get(i));
					} else if (sRefNumber.contains(sVal)
							&& mInt_SearchTxtLength <= sRefNumber
									.length()) {
						List_RecordFiles_Sort
								.add(mList_RecordFiles_Current.get(i));
					} else if (sRefComment.contains(sVal)
							&& mInt_SearchTxtLength <= sRefComment
									.length()) {
						List_RecordFiles_Sort
								.add(mList_RecordFiles_Current.get(i));
					}
				}
				mList_RecordFiles_Current = List_RecordFiles_Sort;
				mRecordFilesAdapter = new FilesArrayAdapter(InCallRecorderActivity.this,
						R.layout.list_file_row, mList_RecordFiles_Current,
						miCurrentListItem);
				mRecordFilesList.setAdapter(mRecordFilesAdapter);
				UpdateListHeader();
			}
		});

		mETxtView_Rename = (EditText) findViewById(R.id.editText_rename);
		if (Build.VERSION.SDK_INT < 11) {
			mETxtView_Rename.setTextColor(Color.BLACK);
		}

		// The rename panel serves both flows. On the voice list the text replaces the recording
		// name; on the call list it replaces the comment. If the text is unchanged the panel just
		// closes and the file is not touched.
		final Button bYes = (Button) findViewById(R.id.btn_rename_done);
		bYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Option o = mRecordFilesAdapter.getItem(mListPosition);
				String sNewName = mETxtView_Rename.getText().toString();

				if(miCurrentListItem == ITEM_VOICE){
					if (o.getName().equals(sNewName)) {
						mLyView_Rename.setVisibility(View.GONE);
						mInputMethodManager.hideSoftInputFromWindow(
								mETxtView_Rename.getWindowToken(), 0);
						return;
					}
				}
				else{
					if (o.getComment().equals(sNewName)) {
						mLyView_Rename.setVisibility(View.GONE);
						mInputMethodManager.hideSoftInputFromWindow(
								mETxtView_Rename.getWindowToken(), 0);
						return;
					}
				}
				
				File file = new File(o.getPath());
				//The name cannot contain '#' sign
				sNewName = sNewName.replaceAll("#", "_");
					
				String sNewPath = "";
					
				if(miCurrentListItem == ITEM_VOICE){						
					// Metadata lives in '#'-separated fields of the file name. Voice files are
					// name#contactId#params#orgTime, and call files are
					// number#callType#comment#params#orgTime. For example, a comment "meeting" on
					// a call from "*123" gives a name starting "S123#", then the call type, then
					// "#meeting#".
					sNewPath = file.getParentFile() + "/" + sNewName + "#" + o.GetContactID() + "#" + 
											o.getParams() + "#"+o.getOrgTime();
				}
				else{
					sNewPath = file.getParentFile() + "/" +o.getNumber().replace("*", "S") + "#" + o.getCallType() + "#" + 
									sNewName + "#" + o.getParams() + "#"+o.getOrgTime();
				}

				File fNewFile = new File(sNewPath);

				// The Option is updated only if the file system rename succeeds. On failure the
				// panel stays open after the toast.
				boolean renamed = file.renameTo(fNewFile);
				if (renamed) {
					if(miCurrentListItem == ITEM_VOICE){
						o.setName(sNewName);
					}
					else{
						o.setComment(sNewName);
					}
					o.setPath(fNewFile.getAbsolutePath());
					mRecordFilesAdapter.notifyDataSetChanged();
					mLyView_Rename.setVisibility(View.GONE);
				} else
					Toast.makeText(
							InCallRecorderActivity.this,
							"Illegal Name, cannot rename the file",
							Toast.LENGTH_LONG).show();
				mInputMethodManager.hideSoftInputFromWindow(
						mETxtView_Rename.getWindowToken(), 0);

			}
		});

		final Button bNo = (Button) findViewById(R.id.btn_rename_cancel);
		bNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mLyView_Rename.setVisibility(View.GONE);
				mInputMethodManager.hideSoftInputFromWindow(
						mETxtView_Rename.getWindowToken(), 0);
			}
		});

		// The receiver stays registered until onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Utils.pFinishAction);
		registerReceiver(CallReceiver, filter);

		//The first run state will show the getting started screen and will initiate preference values
		if(Utils.GetBooleanSharedPreferences(this, "first_run", true)){
			bFirstRun = true;
			Utils.SetBooleanSharedPreferences(this, "first_run", false);
			// The probed sample rate is stored for the voice recorder. When
			// Utils.isPhoneLineSupported returns 2 the recording source preference becomes "1" and
			// the gain level "1"; otherwise they become "0" and "2".
			int sample = Utils.GetValidSampleRates();
			Utils.SetSharedPreferences(this, "sample_rate_voice_key", Integer.toString(sample));
			
			if(Utils.isPhoneLineSupported(sample) == 2){
				Utils.SetSharedPreferences(this, "record_src_key", "1");
				Utils.SetSharedPreferences(this, "agc_level_key", "1"); 
			}
			else{
				Utils.SetSharedPreferences(this, "record_src_key", "0");
				Utils.SetSharedPreferences(this, "agc_level_key", "2");
			}
		}
		else
			bFirstRun = false;

		// Loads the voice sample and bit rates into Utils before any recorder screen is opened.
		SetVoiceRecorderData();
		//Check if pro version state changed.
		Utils.pIsUpgrade = Utils.GetBooleanSharedPreferences(this,"incall_recorder_pro_ver", false);
		if (Utils.pIsUpgrade)
			Utils.pFastEmailAddress = Utils.GetSharedPreferences(this, "fast_mail_key","");

		// Must run before setIcon because it fills mInt_CallLogoType from the record-mode
		// preference.
		SetCallRecordMode();		
		getSupportActionBar().setIcon(mInt_CallLogoType);
		
		mView_ADMobLayout = (LinearLayout) findViewById(R.id.ly_ads);		
		// Ads are created only for non-pro users after the first run; otherwise the ad area is
		// collapsed.
		if (!Utils.pIsUpgrade && !bFirstRun) 
			mMyAdMobClass = new myAdMobClass(this,mView_ADMobLayout);		
		else
			mView_ADMobLayout.setVisibility(View.GONE);		
		
		Utils.RemovePlayNotification(this);
		
		Utils.SetFolder(this,"");
		Utils.pDropboxInterface = new DropboxInterface(getApplicationContext());
		// When a password is enabled but none is stored, "1234" is passed instead.
		if(Utils.GetBooleanSharedPreferences(this, "password_en_key", false)){
			String spassword = Utils.GetSharedPreferences(this, "password_key", "1234");
			Utils.CheckPassword(this, spassword);		
		}
		
		// Counts normal launches only. The stored count starts at "1" and is raised by one each
		// time, so the rank screen opens on the launch that reads 4, the fourth such launch, and
		// the value never equals 4 again afterwards.
		if(!mIntent_bLastCall && !mIntent_bStartVoiceRec){
			if(Utils.GetBooleanSharedPreferences(this, "show_rank_key", true)){
				int count = Integer.parseInt(Utils.GetSharedPreferences(this, "rank_count_key", "1"));
				if(count == 4){
					Intent i = new Intent(this,
							RankActivity.class);
					startActivity(i);
				}
				Utils.SetSharedPreferences(this, "rank_count_key", Integer.toString(count + 1));
			}
		}
	}
	
	/**
	 * The activity can be reused with a new intent, so the extras are read again here. A launch
	 * from recents carries the old extras and is ignored so it does not replay them.
	 */
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)==0){
        	mIntent_bStartVoiceRec = intent.getBooleanExtra("VOICE_REC", false);
        	mIntent_bLastCall = intent.getBooleanExtra("LAST_CALL", false);
        	
        	// A last-call launch asks for a reload of the call list on the next resume, so the new
        	// recording is in the list before it is opened.
        	if(mIntent_bLastCall){
        		mbAutoUpdate = true;
        		miCurrentListItem = ITEM_CALLS;
        		getSupportActionBar().setSelectedNavigationItem(ITEM_CALLS);
        	}
        }
        
        // The password check runs on every new intent, including one from recents.
        Boolean password = Utils.GetBooleanSharedPreferences(this, "password_en_key", false);
        if(password){
			String spassword = Utils.GetSharedPreferences(this, "password_key", "1234");
			Utils.CheckPassword(this, spassword);		
		}
    }

	/**
	 * Clears Utils.pIsRunning, which onResume sets, so other code can tell whether this screen is
	 * alive.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (CallReceiver != null)
			unregisterReceiver(CallReceiver);
		Utils.pIsRunning = false;

		if (mMyAdMobClass != null)
			mMyAdMobClass.DestroyAds();
		
	}

	/**
	 * Ads are torn down on every stop; onResume builds them again.
	 */
	@Override 
    protected void onStop() { 
      super.onStop(); 
		if (mMyAdMobClass != null && !Utils.pIsUpgrade)
			mMyAdMobClass.DestroyAds();
	}
	
    @Override
	protected void onPause(){
		super.onPause();
		
		if(Utils.GetBooleanSharedPreferences(this, "start_voice_not_key", false))			
			Utils.showRecordNotification(this, Utils.pNOT_TYPE_START_REC_VOICE, "");
	}

	/**
	 * Ads are skipped when the launch is for quick recording or last-call playback. The
	 * getting-started screen on first run takes priority over a reload. Otherwise the list reloads
	 * if a handler armed mbAutoUpdate or Utils.pIsVoiceRecorderActive is set, and both are cleared
	 * afterwards.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if(mMyAdMobClass != null && !Utils.pIsUpgrade && !mIntent_bStartVoiceRec && !mIntent_bLastCall)
			mMyAdMobClass.CreateAds();
		
		Utils.pIsRunning = true;
		
		if(bFirstRun){
			bFirstRun = false;			
			Intent i = new Intent(this, FragmentGettingStartedActivity.class);
			i.putExtra("first_run", true);
			startActivity(i);
		}
		else if(mbAutoUpdate || Utils.pIsVoiceRecorderActive){
			SetAdapterByType(miCurrentListItem);
			mbAutoUpdate = false;
			Utils.pIsVoiceRecorderActive = false;
		}
		
		// On the first resume this arms a reload for the next one, so returning from the
		// getting-started screen or any other screen shows a fresh list.
		if(bFirstListRun){
			mbAutoUpdate = true;
			bFirstListRun = false;
		}

		// Runs on every resume so a pending VOICE_REC request is honored even when no reload
		// happens.
		QuickVoiceRecordIntentState();
	}

	/**
	 * Back asks for confirmation before finishing. Menu closes an open action mode; otherwise it
	 * flips the menu between hidden and shown based on what onCreateOptionsMenu last applied.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean press;
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_dialog_exit)
					.setTitle("Exit request")
					.setMessage("Exit InCall Recorder?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).setNegativeButton("No", null).show();
			press = true;
		} else if ((keyCode == KeyEvent.KEYCODE_MENU))
		{
			if(mActionMode != null){
				mActionMode.finish();
			}
			else{
				if(mBln_MenuVisibale)
					mBln_HideMenu = true;
				else
					mBln_HideMenu = false;
				invalidateOptionsMenu();			
			}
			press = true;
		}
		else
			press = super.onKeyDown(keyCode, event);
		
		return press;
	}
	/**
	 * Also called when the selected navigation item is set from code, which many handlers use to
	 * switch lists. Any search is closed after the reload.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		if (mListOptions[itemPosition].equals(VOICE_RECORDER_FILES)) {
			SetAdapterByType(ITEM_VOICE);
		} else if (mListOptions[itemPosition].equals(CALL_RECORDER_FILES)) {
			SetAdapterByType(ITEM_CALLS);
		}
		CloseSearch();
		return true;
	}

	/**
	 * Any broadcast of Utils.pFinishAction brings a fresh instance of this activity to the front
	 * and finishes the current one.
	 */
	BroadcastReceiver CallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Intent i = new Intent(InCallRecorderActivity.this, InCallRecorderActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);

			InCallRecorderActivity.this.finish();
		}
	};

	/**
	 * Each result re-reads the pro flag or the settings, then refreshes the menu and the ads.
	 * Player results that report the recorder was active switch to the voice list and reload it,
	 * after closing any action mode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Utils.pRESULT_UPGRADE) {
			Utils.pIsUpgrade = Utils.GetBooleanSharedPreferences(this,"incall_recorder_pro_ver", false);
			
			invalidateOptionsMenu();
			
			if(Utils.pIsUpgrade){
				if (mMyAdMobClass != null) mMyAdMobClass.DestroyAds();

				Boolean bShow = Utils.GetBooleanSharedPreferences(this,"show_rank_key", true);				
				if(bShow){
					Intent i = new Intent(this,RankActivity.class);
					startActivity(i);
				}
			}
		}
		else if (requestCode == Utils.pRESULT_SETTINGS) {
			// Settings may have changed the sample rate, the fast-mail address or the record mode,
			// so all three are reloaded and the icon is reset.
			SetVoiceRecorderData();
			
			invalidateOptionsMenu();
			
			if(Utils.pIsUpgrade){
				if (mMyAdMobClass != null) mMyAdMobClass.DestroyAds();
				Utils.pFastEmailAddress = Utils.GetSharedPreferences(this, "fast_mail_key", "");
			}
			
			SetCallRecordMode();
			getSupportActionBar().setIcon(mInt_CallLogoType);
		}
		else if (requestCode == Utils.pRESULT_PLAYER) {
			
			if(resultCode == Utils.pRESULT_PLAYER_MP3_RECORDER_ACTIVE){
				if(miCurrentListItem != ITEM_VOICE)
					getSupportActionBar().setSelectedNavigationItem(ITEM_VOICE);
				
				if(mActionMode != null){
					mActionMode.finish();
				}
				
				SetAdapterByType(miCurrentListItem);
			}
			else if(resultCode == Utils.pRESULT_PLAYER_MP3_RECORDER_UPGRADE_ACTIVE){
				if(miCurrentListItem != ITEM_VOICE)
					getSupportActionBar().setSelectedNavigationItem(ITEM_VOICE);
				
				if(mActionMode != null){
					mActionMode.finish();
				}
				
				SetAdapterByType(miCurrentListItem);						

				Utils.pIsUpgrade = Utils.GetBooleanSharedPreferences(this,"incall_recorder_pro_ver", false);
				
				invalidateOptionsMenu();
				
				if(Utils.pIsUpgrade)
					if ( mMyAdMobClass != null) 
						mMyAdMobClass.DestroyAds();
			}
			else if(resultCode == Utils.pRESULT_PLAYER_UPGRADE){
				Utils.pIsUpgrade = Utils.GetBooleanSharedPreferences(this,"incall_recorder_pro_ver", false);
				
				invalidateOptionsMenu();

				if (Utils.pIsUpgrade) 
					if (mMyAdMobClass != null)
						mMyAdMobClass.DestroyAds();
			}
		}
		else if (requestCode == Utils.pRESULT_RECORD) {
			// After a recording, the voice list is selected and reloaded.
			getSupportActionBar().setSelectedNavigationItem(ITEM_VOICE);
			SetAdapterByType(miCurrentListItem);
		}

	}

	/**
	 * Items are built only when the menu is empty; later invalidations just show or hide the
	 * existing items. Upgrade is added only if the user was not pro when the menu was built.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(mBln_HideMenu){
			for(int i=0;i<menu.size();i++){
				MenuItem item=menu.getItem(i);
				item.setVisible(false);
			}
			mBln_MenuVisibale = false;
			return true;
		}
		
		if(menu.size() == 0){
			MenuItem item=menu.add("Record");
			item.setIcon(R.drawable.ic_action_bar_logo_voice)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);			
			item=menu.add("Settings");
			item.setIcon(R.drawable.ic_menu_settings)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			if(!Utils.pIsUpgrade){
				item=menu.add("Upgrade");
				item.setIcon(R.drawable.ic_menu_upgrade_lock)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			item=menu.add("Share");
			item.setIcon(R.drawable.ic_menu_share)
			    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			SubMenu subMenu = menu.addSubMenu("More");
			item=subMenu.add("Exit");
			item.setIcon(R.drawable.ic_menu_exit);
			item=subMenu.add("Rank Us");
			item.setIcon(R.drawable.ic_menu_star);

			item = subMenu.getItem();
			item.setIcon(R.drawable.ic_menu_more).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		else{
			for(int i=0;i<menu.size();i++){
				MenuItem item=menu.getItem(i);
				item.setVisible(true);
			}
		}
		
		mBln_MenuVisibale = true;
		return true;
	}

	/**
	 * Items are told apart by their titles, so the titles here must match those added in
	 * onCreateOptionsMenu. Record and Settings arm mbAutoUpdate so the list reloads when the user
	 * comes back.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().equals("Record")) {
			getSupportActionBar().setSelectedNavigationItem(ITEM_VOICE);
			mbAutoUpdate = true;
			Intent i = new Intent(this,
					VoiceRecorderActivity.class);
			startActivity(i);
		}
        else if (item.getItemId() == android.R.id.home) {
            Intent i = new Intent(this, FragmentGettingStartedActivity.class);
            startActivity(i);
        }
		else if (item.getTitle().equals("Settings")) {
			mbAutoUpdate = true;
			Intent i = new Intent(this,
					AppPreference.class);
			startActivityForResult(i, Utils.pRESULT_SETTINGS);
		}
		else if (item.getTitle().equals("Share")) {
			Utils.ShareApp(this);
		} else if (item.getTitle() == "Exit") {
			finish();
		} else if (item.getTitle() == "Rank Us") {
			Intent i = new Intent(this,RankActivity.class);
			startActivity(i);
		}
		else if (item.getTitle() == "Upgrade") { 
			Intent i = new Intent(this, UpgradeActivity.class);
			startActivityForResult(i, Utils.pRESULT_UPGRADE);
		}
		return true;
	}

	/**
	 * The default "8000" applies when no rate is stored. Integer.parseInt throws on a non-numeric
	 * value.
	 */
	private void SetVoiceRecorderData() {
		String sSampleRate = Utils.GetSharedPreferences(this, "sample_rate_voice_key", "8000");		
		Utils.pVOICE_SAMPLE_RATE = Integer.parseInt(sSampleRate);		
		Utils.pVOICE_BIT_RATE = Utils.GetBitRate(Utils.pVOICE_SAMPLE_RATE);		
	}

	/**
	 * Clears the selection without ending the action mode. It is used after a single delete that
	 * leaves rows behind.
	 */
	private void HideListChoice() {
		mListPosition = -1;
		mRecordFilesAdapter.SetCurrentPosition(mListPosition);
		mRecordFilesAdapter.notifyDataSetChanged();
		mRecordFilesList.clearChoices();
	}

	/**
	 * Builds an ACTION_SEND with the address, a subject and a details body chosen by list type,
	 * and attaches the recording as a file URI. If no app can take it, startActivity throws and a
	 * toast is shown.
	 */
	private void SendFastMail(Option o, String sEmail) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		String[] tos = { sEmail };
		shareIntent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
		shareIntent.setType("vnd.android.cursor.dir/email");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		if(miCurrentListItem == ITEM_CALLS){
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"InCall Recorder: [Call Recorder]["+o.getName()+"]["+o.getNumber()+"]");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Call Recording Details:\n"
					+ "------------------------\n"
					+ "Comment: " + o.getComment() + "\n"
					+ "Contact Name: " + o.getName() + "\n"
					+ "Phone Number: " + o.getNumber() + "\n"
					+ "Recording Time: " + o.getTime() + "\n"
					+ "Size: " + o.getConvertSize() + "\n"
					+ "Duration: " + o.getDuration() + "\n");
		}
		else{
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"InCall Recorder: [Voice Recorder]["+o.getName()+"]");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Voice Recording Details:\n"
					+ "------------------------\n"
					+ "Name: " + o.getName() + "\n"
					+ "Recording Time: " + o.getTime() + "\n"
					+ "Size: " + o.getConvertSize() + "\n"
					+ "Duration: " + o.getDuration() + "\n");
		}

		File file = new File(o.getPath());
		Uri uri = Uri.fromFile(file);
		shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

		try {
			startActivity(shareIntent);
		} catch (Exception e) {
			Toast.makeText(this,
					"No app on your phone that can send this audio file",
					Toast.LENGTH_LONG).show();
		}

	}
	/**
	 * Collapses every tool panel but leaves the toolbar buttons as they are.
	 */
	private void HideAllListTools() {
		mLyView_Search.setVisibility(View.GONE);
		mLyView_Rename.setVisibility(View.GONE);
		mLyView_Delete.setVisibility(View.GONE);
		mLyView_Dropbox.setVisibility(View.GONE);
	}

	private void HideShowAllBtnListTools(Boolean bShow) {
		if(!bShow)
		{
			mBtnView_ListSearch.setVisibility(View.INVISIBLE);
			mBtnView_ListDelete.setVisibility(View.INVISIBLE);
			mBtnView_ListRefresh.setVisibility(View.INVISIBLE);
			mBtnView_ListDropbox.setVisibility(View.INVISIBLE);
		}
		else{
			mBtnView_ListSearch.setVisibility(View.VISIBLE);
			mBtnView_ListDelete.setVisibility(View.VISIBLE);
			mBtnView_ListRefresh.setVisibility(View.VISIBLE);
			mBtnView_ListDropbox.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Acts only when search text is present. Clearing the text restores the full list through the
	 * watcher, and an open action mode is closed because its row index referred to the filtered
	 * list.
	 */
	private void CloseSearch() {
		if (mETxtView_Search.length() > 0) {
			mETxtView_Search.setText("");
			mLyView_Search.setVisibility(View.GONE);
			if(mActionMode != null)
				mActionMode.finish();
			
			mBtnView_ListSearch
					.setImageResource(R.drawable.ic_btn_search);
			mLyView_Search_value.setVisibility(View.GONE);
			if(mBool_IsItemWasDeleteOnSearch)
			{
				mBool_IsItemWasDeleteOnSearch = false;
				SetAdapterByType(miCurrentListItem);
			}
		}
	}

	/**
	 * Maps record mode "0", "1" and "2" to the three call-list icons; any other value leaves
	 * mInt_CallLogoType unchanged.
	 */
	private void SetCallRecordMode()
	{
		String sRecordMode = Utils.GetSharedPreferences(this,"record_mode_key", "0");
		
		if(sRecordMode.equals("0"))
			mInt_CallLogoType = R.drawable.ic_action_bar_logo;
		else if(sRecordMode.equals("1"))
			mInt_CallLogoType = R.drawable.ic_action_bar_logo_auto;
		else if(sRecordMode.equals("2"))
			mInt_CallLogoType = R.drawable.ic_action_bar_logo_off;
	}

	/**
	 * Recounts from the current adapter, which may be filtered. For example, three rows of 1,000
	 * bytes each give " 3 files [" followed by 3,000 bytes in the format of
	 * Utils.humanReadableByteCount.
	 */
	private void UpdateListHeader()
	{
		long lTotalSize = 0;
		for(int i=0;i<mRecordFilesAdapter.getCount();i++){
			Option o = mRecordFilesAdapter.getItem(i);
			lTotalSize += o.getSize();
		}
		String sResult = " " + Long.toString(mRecordFilesAdapter.getCount()) 
		+ " files ["+Utils.humanReadableByteCount(lTotalSize, true) + "]";

		mTxtView_ListHeaderL.setText(sResult);
	}
	/**
	 * Clears the old adapter and rebuilds it from disk with fill, which returns the file count and
	 * the total bytes. With files it shows the list and header and, if search text is present,
	 * sets the text to itself so the watcher filters the new list. With none it shows the empty
	 * image for that type and brings the menu back. It ends by running any pending launch request.
	 */
	private void SetAdapterByType(int type) {
		if(mRecordFilesAdapter != null)
			mRecordFilesAdapter.clear();
		miCurrentListItem = type;
		long[] lResult;
		long iNumOfFiles;
		
		if (type == ITEM_CALLS) {
			getSupportActionBar().setIcon(mInt_CallLogoType);
			File currentDir = new File(Utils.GetCallsSDPath());
			lResult = fill(currentDir,ITEM_CALLS);
			iNumOfFiles = lResult[0];
			if(iNumOfFiles == 0)
				mImgView_Nofiles.setImageResource(R.drawable.image_no_call_files);
			// The rename panel is closed only when switching to the call list.
			mLyView_Rename.setVisibility(View.GONE);
		}
		else {
			getSupportActionBar().setIcon(R.drawable.ic_action_bar_logo_voice);
			File currentDir = new File(Utils.GetTapeSDPath());
			lResult = fill(currentDir,ITEM_VOICE);
			iNumOfFiles = lResult[0];
			if(iNumOfFiles == 0)
				mImgView_Nofiles.setImageResource(R.drawable.image_no_voice_files);
		}

		if (iNumOfFiles > 0) {
			mLyView_FilesList.setVisibility(View.VISIBLE);
			mLyView_NoFiles.setVisibility(View.GONE);

			mStr_LastHeaderTitle = " " + Long.toString(iNumOfFiles) 
			+ " files ["+Utils.humanReadableByteCount(lResult[1], true) + "]";

			mTxtView_ListHeaderL.setText(mStr_LastHeaderTitle);
			if(mInt_SearchTxtLength > 0)
				mETxtView_Search.setText(mETxtView_Search.getText());
		} 
		else 
		{
			mLyView_FilesList.setVisibility(View.GONE);
			mLyView_NoFiles.setVisibility(View.VISIBLE);
			mBln_HideMenu = false;
			invalidateOptionsMenu();
		}
		
		QuickVoiceRecordIntentState();		
		LastCallIntentState();		
	}

	/**
	 * Fires at most once per VOICE_REC request. It moves to the voice list and arms mbAutoUpdate
	 * so the new recording appears on return.
	 */
	private void QuickVoiceRecordIntentState(){
		if(mIntent_bStartVoiceRec){
			mIntent_bStartVoiceRec = false;
			getSupportActionBar().setSelectedNavigationItem(ITEM_VOICE);
			
			mbAutoUpdate = true;
			Intent i = new Intent(this, VoiceRecorderActivity.class);
			i.putExtra("Hide", true);
			startActivity(i);
		}
	}

	/**
	 * Opens the player on row 0, which after fill's newest-first sort is the latest call. When the
	 * name is "Unknown" the number is passed as the display name.
	 */
	private void LastCallIntentState(){
		if(mIntent_bLastCall){		
			mIntent_bLastCall = false;

			if(mRecordFilesAdapter != null){
			if(mRecordFilesAdapter.getCount() > 0)
			{
				mListPosition = 0;
				Option o = mRecordFilesAdapter.getItem(mListPosition);				
				Intent i = new Intent(InCallRecorderActivity.this, PlayAudioActivity.class);
				i.putExtra("Path", o.getPath());
				if(o.getName().equals("Unknown"))
					i.putExtra("Name", o.getNumber());
				else
					i.putExtra("Name", o.getName());
				i.putExtra("Size",o.getConvertSize());
				InCallRecorderActivity.this.startActivityForResult(i, Utils.pRESULT_PLAYER);
			}
			}
		}
	}
	/**
	 * Registers the copied file in MediaStore with the flags for a ringtone or a notification,
	 * then makes it the default sound of that type. The title is the text before the first '#', so
	 * "InCallRecorder_Bob#..." gets the title "InCallRecorder_Bob".
	 */
	private void SetNewRingtone_Not(File file, int type)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, file.getName().split("#")[0]);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.Audio.Media.ARTIST, "InCallRecoder");
		if(type == RingtoneManager.TYPE_RINGTONE){
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		}
		else{
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		}

		Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		Uri newUri = getContentResolver().insert(uri, values);

		// Set new ringtone
		RingtoneManager.setActualDefaultRingtoneUri(this,type,	newUri);
	}

	/**
	 * Copies the recording into sFolder as "InCallRecorder_" plus the name, a '#', and the current
	 * time in dd-MM-yyyy_HH-mm-ss form, with a .mp3 ending. The time suffix keeps repeated copies
	 * with the same name apart.
	 */
	private File BuildRingtoneFileName(String sPath, String sFolder,String sName)
	{
		File newFile;

		File folder = new File(sFolder);
		if (folder.exists() || folder.mkdirs()) {

			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
			String currentDateandTime = sdf.format(new Date());

			String sNewName = "InCallRecorder_"+sName+"#"+currentDateandTime;
			newFile = new File(sFolder + "//" + sNewName + ".mp3");
			File current = new File(sPath);
			try {
				Utils.copyFiles(current,newFile);
			} catch (IOException e) {newFile.delete();}

			// Returns null when the folder cannot be created or the copy failed, whose partial file
			// is deleted.
			// Callers check for null before registering the ringtone.
			if (!newFile.exists())
				newFile = null;
		} else {
			newFile = null;
			try {
				throw new IOException("Path to file could not created.");
			} catch (IOException e) {}
		}

		return newFile;
	}

	/**
	 * Rebuilds mList_RecordFiles from the folder and returns two values: the count and the total
	 * size. For example, two files of 1,000 and 2,500 bytes give {2, 3500}. The list is sorted
	 * newest first by parsed time, and a new adapter over it is set on the ListView, so callers
	 * must use mRecordFilesAdapter only after this returns.
	 */
	private long[] fill(File f,int type) {
		long[] lData = new long[2];
		File[] dirs = f.listFiles();
		long lTotalSize =0;

		if(mList_RecordFiles != null)
			mList_RecordFiles.clear();		
		
		try {
			// If the folder is missing, listFiles() returns null and the loop throws; the empty
			// catch then leaves an empty list, so the result is zero files. Any name that contains
			// ".mp3" anywhere is taken, not only names that end with it; a name that cannot be
			// parsed is left out.
			for (File ff : dirs) {
					if (!ff.isDirectory()) {
						if (ff.getName().contains(".mp3")) {
							try {
								Option o = Utils.GetFileData(ff,type,this);
								lTotalSize += o.getSize();
								mList_RecordFiles.add(o);
							} catch (Exception e) {}
						}
				}
			}
		} catch (Exception e) {
		}

		Collections.sort(mList_RecordFiles, new Comparator<Option>() {
			@Override
			public int compare(Option o1, Option o2) {
				Date d1 = Utils.ConvertStr2Time(o1.getTime());
				Date d2 = Utils.ConvertStr2Time(o2.getTime());
				return d2.compareTo(d1);
			}
		});

		mRecordFilesAdapter = new FilesArrayAdapter(InCallRecorderActivity.this,
				R.layout.list_file_row, mList_RecordFiles,type);

		mRecordFilesList.setAdapter(mRecordFilesAdapter);	
		
		lData[0] = mList_RecordFiles.size();
		lData[1] = lTotalSize;
		
		return lData;
	}

	/**
	 * Menu items depend on the list type: calls get Comment and Contact, voice gets Rename and
	 * Sound. Every action reads the row at mListPosition, which the item click sets before this
	 * mode starts.
	 */
	private final class AnActionModeOfEpicProportions implements ActionMode.Callback 
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Hides the toolbar and panels and the search close button while a row is being acted
			// on; onDestroyActionMode brings them back.
			HideShowAllBtnListTools(false);	
			HideAllListTools();
			mBtnView_Search_close.setVisibility(View.INVISIBLE);

			MenuItem item=menu.add("Play");
			item.setIcon(R.drawable.ic_menu_play).
			setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			SubMenu subMenuShareMore = menu.addSubMenu("Send");
			item=subMenuShareMore.add("Share");
			item.setIcon(R.drawable.ic_menu_share_g);
			item=subMenuShareMore.add("Fast Mail");
			item.setIcon(R.drawable.ic_menu_fast_send);
			item=subMenuShareMore.add("Dropbox");
			item.setIcon(R.drawable.ic_btn_dropbox_selected);
			item = subMenuShareMore.getItem();
			item.setIcon(R.drawable.ic_menu_send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			if(miCurrentListItem == ITEM_CALLS){
				item=menu.add("Comment");
				item.setIcon(R.drawable.ic_menu_comment)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				SubMenu subMenuContactMore = menu.addSubMenu("Contact");
				item=subMenuContactMore.add("Add / Edit");
				item.setIcon(R.drawable.ic_menu_e_a_contact);
				item=subMenuContactMore.add("Add to Auto Save List");
				item.setIcon(R.drawable.ic_menu_add_auto_contact);
				
				item = subMenuContactMore.getItem();
				item.setIcon(R.drawable.ic_menu_contect).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			else{
				item=menu.add("Rename");
				item.setIcon(R.drawable.ic_menu_edit)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				SubMenu subMenuSound = menu.addSubMenu("Sound");
				item=subMenuSound.add("Set As Ringtone");
				item.setIcon(R.drawable.ic_menu_ringtone);
				item=subMenuSound.add("Set As Notification");
				item.setIcon(R.drawable.ic_menu_notification);

				item = subMenuSound.getItem();
				item.setIcon(R.drawable.ic_menu_sound).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			item=menu.add("Delete");
			item.setIcon(R.drawable.ic_menu_delete)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Closes any open panel first, so only the panel for the chosen action is showing.
			HideAllListTools();

			if (item.getTitle().equals("Play")) {
				Option o = mRecordFilesAdapter.getItem(mListPosition);
				// A duration of "00:00:00" is not sent to the player; the toast points to the
				// recording source setting.
				if(o.getDuration().equals("00:00:00")){
					Toast.makeText(InCallRecorderActivity.this,
							"File duration is 00:00:00 check if 'PhoneLine' was selected as recording audio source on settings screen",
							Toast.LENGTH_LONG).show();
				}
				else{
					Intent i = new Intent(InCallRecorderActivity.this,PlayAudioActivity.class);
					i.putExtra("Path", o.getPath());
					if(o.getName().equals("Unknown"))
						i.putExtra("Name", o.getNumber());
					else
						i.putExtra("Name", o.getName());
					i.putExtra("Size",o.getConvertSize());
					InCallRecorderActivity.this.startActivityForResult(i, Utils.pRESULT_PLAYER);
				}
			} else if (item.getTitle().equals("Delete")) {
				// Shows the delete panel in its single-file form; the actual delete runs in the
				// action-mode branch of the OK handler.
				mLyView_Delete.setVisibility(View.VISIBLE);
				mTxtView_DeleteAll.setText("Delete '"
						+ mRecordFilesAdapter.getItem(mListPosition).getName() + "'");
				mDeleteSelectAll.setVisibility(View.GONE);
				mDeleteClearAll.setVisibility(View.GONE);
			}
			else if (item.getTitle().equals("Rename")) {
				// Prefills the current name; the Done handler decides from miCurrentListItem
				// whether the text is a name or a comment.
				mLyView_Rename.setVisibility(View.VISIBLE);
				Option o = mRecordFilesAdapter.getItem(mListPosition);
				mETxtView_Rename.setText(o.getName());
				mETxtView_Rename.requestFocus();
			}
			else if (item.getTitle().equals("Set As Ringtone")) {
				if(Utils.pIsUpgrade){
					final Option o = mRecordFilesAdapter.getItem(mListPosition);
					final EditText textEdit = new EditText(InCallRecorderActivity.this);
					textEdit.setText(o.getName()); //Set recording name

					AlertDialog.Builder alert = new AlertDialog.Builder(InCallRecorderActivity.this);
					alert.setTitle("Set Ringtone Name");
					alert.setView(textEdit);

					alert.setPositiveButton("Set as default ringtone", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String sName = textEdit.getText().toString();
							// '#' is replaced because BuildRingtoneFileName uses it as the
							// separator before the time part, and SetNewRingtone_Not takes the
							// title from the text before the first '#'.
							sName = sName.replace("#", "_");

							// A null file means the folder could not be made or the copy failed,
							// and the default ringtone is left as it was.
							File ring_file = BuildRingtoneFileName(o.getPath(),Utils.GetRingtoneSDPath(),sName);
							if(ring_file != null)
							{
								SetNewRingtone_Not(ring_file, RingtoneManager.TYPE_RINGTONE);								
								Toast.makeText(InCallRecorderActivity.this, ring_file.getName() + " is now your default ringtone",
										Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(InCallRecorderActivity.this,
								"Illegal Name, cannot rename the file",
								Toast.LENGTH_LONG).show();

							dialog.dismiss();
						}
					});
					alert.setNegativeButton("Ringtons Settings", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent sound_settings = new Intent("android.settings.SOUND_SETTINGS");
							startActivity(sound_settings);
							dialog.dismiss();
						}
					});
					alert.create().show();
				}
				else
					Utils.loadPhoto(InCallRecorderActivity.this, null, 100, 100, 
							"Set recording as your phone ringtone",
							"Want to set any voice recording as your default phone ringtone?\n" +
							"Upgrade now to PRO version!!!");
			}
			else if (item.getTitle().equals("Set As Notification")) {
				if(Utils.pIsUpgrade){
					final Option o = mRecordFilesAdapter.getItem(mListPosition);
					final EditText textEdit = new EditText(InCallRecorderActivity.this);
					textEdit.setText(o.getName()); //Set recording name

					AlertDialog.Builder alert = new AlertDialog.Builder(InCallRecorderActivity.this);
					alert.setTitle("Set Notification Name");
					alert.setView(textEdit);

					alert.setPositiveButton("Set as default notification sound", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Same flow as the ringtone branch, but writes to the notification
							// folder and sets the default notification sound. A failed copy closes
							// the dialog without a message.
							File ring_file = BuildRingtoneFileName(o.getPath(),Utils.GetNotificationSDPath(),
														textEdit.getText().toString().replace("#", "_"));
							if(ring_file != null)
							{									
								SetNewRingtone_Not(ring_file, RingtoneManager.TYPE_NOTIFICATION);									
								Toast.makeText(InCallRecorderActivity.this, ring_file.getName() + " is now your default notification sound",
											Toast.LENGTH_LONG).show();
							}
							dialog.dismiss();
						}
					});
					alert.setNegativeButton("Notifications Settings", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent sound_settings = new Intent("android.settings.SOUND_SETTINGS");
							startActivity(sound_settings);
							dialog.dismiss();
						}
					});
					alert.create().show();
				}
				else
					Utils.loadPhoto(InCallRecorderActivity.this, null, 100, 100, 
							"Set recording as your notification sound",
							"Want to set any voice recording as your default notification sound?\n" +
							"Upgrade now to PRO version!!!");
			}
			else if (item.getTitle().equals("Comment")) {
				if(Utils.pIsUpgrade){
					mLyView_Rename.setVisibility(View.VISIBLE);
					Option o = mRecordFilesAdapter.getItem(mListPosition);
					mETxtView_Rename.setText(o.getComment());
					mETxtView_Rename.requestFocus();
				}
				else
					Utils.loadPhoto(InCallRecorderActivity.this, null, 100, 100, 
							"Add Comment",
							"Want to add comment to a call recording file?\n" +
							"Upgrade now to PRO version!!!");
			}
			else if (item.getTitle().equals("Add / Edit")) {
				mbAutoUpdate = true;
				Option o = mRecordFilesAdapter.getItem(mListPosition);
				String sId = o.GetContactID();
				String sNumber = o.getNumber();
				Utils.GotoContact(InCallRecorderActivity.this, sNumber,sId);
			}
			else  if(item.getTitle().equals("Add to Auto Save List")){
				// Rejects a number of "Private" or a contact id of "null". A contact whose name is
				// already in the list is not added again, and then no toast appears.
				if(Utils.pIsUpgrade) {
					Option o = mRecordFilesAdapter.getItem(mListPosition);
					if(!o.getNumber().equals("Private") &&
							!o.GetContactID().equals("null")){
					ContactDBSqlHelper contactDBSqlHelper = new ContactDBSqlHelper(
									InCallRecorderActivity.this);					
					ArrayList<String> asNames = contactDBSqlHelper
							.GetNamesList();
					if (!asNames.contains(o.getName()))
					{
						contactDBSqlHelper.InsertContact(o.GetContactID(),
								o.getNumber(), o.getName());
						Toast.makeText(InCallRecorderActivity.this,
								o.getName() + " [" + o.getNumber()
										+ "] was added to autosaving contact list",
								Toast.LENGTH_SHORT).show();
					}
					contactDBSqlHelper.close();
					}
					else{
						Toast.makeText(InCallRecorderActivity.this,
								"Illegal Contact, cannot add to list",
								Toast.LENGTH_SHORT).show();
					}
				}
				else
					Utils.loadPhoto(InCallRecorderActivity.this, null, 100, 100, 
							"Autosave Contacts",
							"Want to define contacts that will be saved automatically?\n" +
							"Upgrade now to PRO version!!!");
			}
			else if (item.getTitle().equals("Fast Mail")) {
				if(Utils.pIsUpgrade){
					// An empty stored address triggers a one-time prompt prefilled from
					// Utils.getUsername. The entered text is saved to the preference and to
					// Utils.pFastEmailAddress before the mail is built, so later sends skip the
					// prompt.
					if(Utils.pFastEmailAddress.equals("")){
						final EditText textEdit = new EditText(InCallRecorderActivity.this);
						textEdit.setText(Utils.getUsername(InCallRecorderActivity.this));

						AlertDialog.Builder alert = new AlertDialog.Builder(InCallRecorderActivity.this);
						alert.setTitle("Enter 'Fast Mail' email\nOnly at first time");
						alert.setView(textEdit);

						alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Utils.SetSharedPreferences(InCallRecorderActivity.this, "fast_mail_key", textEdit.getText().toString());
								Utils.pFastEmailAddress = textEdit.getText().toString(); 
								dialog.dismiss();

								Option o = mRecordFilesAdapter.getItem(mListPosition);	
								SendFastMail(o,Utils.pFastEmailAddress);
							}
						});
						alert.create().show();
					}
					else{
						Option o = mRecordFilesAdapter.getItem(mListPosition);	
						SendFastMail(o,Utils.pFastEmailAddress);
					}
				}
				else{
					ImageView img = new ImageView(InCallRecorderActivity.this);
					img.setImageResource(R.drawable.image_fast_mail);

					Utils.loadPhoto(InCallRecorderActivity.this, img, 100, 100, 
							"Send File with Fast Mail",
							"Want to send file with 'Fast Mail'?." +								
							"\nUpgrade now to PRO version!!!");

				}
			}
			else if (item.getTitle().equals("Share")) {
				// Sends the file with a generic audio type and no text, unlike Fast Mail, which
				// adds an address and details.
				Option o = mRecordFilesAdapter.getItem(mListPosition);
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				shareIntent.setType("audio/*");

				Uri uri = Uri.fromFile(new File(o.getPath()));
				shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

				try {
					startActivity(shareIntent);
				} catch (Exception e) {
					Toast.makeText(
							InCallRecorderActivity.this,
							"No app on your phone that can send this audio file",
							Toast.LENGTH_LONG).show();
				}
			}
			else if (item.getTitle().equals("Dropbox")) {
				if(Utils.pIsUpgrade){
					if (Utils.pDropboxInterface.IsLinkEnable()){
						Option o = mRecordFilesAdapter.getItem(mListPosition);
						// A row whose getDropBoxtest() is pDBOX_SYNC is skipped without a message.
						if (o.getDropBoxtest() != Option.pDBOX_SYNC) {
							String sMessage = "Transfer "+ o.getName() +
							" ["+o.getConvertSize()+"]";		
							new asyncSendFilesToDropbox(sMessage, mListPosition).execute();
						}
					}
					else {
						Toast.makeText(InCallRecorderActivity.this,
								"You not connected to dropbox!!\n" +
								"Go to settings screen and Login to Dropbox.",
								Toast.LENGTH_LONG).show();
					}
				}
				else
					Utils.loadPhoto(InCallRecorderActivity.this, null, 100, 100, 
							"Dropbox",
							"Want to send your files to Dropbox?\n" +
							"The files will be arranged by contacts folders.\n\n"+
							"Upgrade now to PRO version!!!");
			}

			return true;
		}		

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mListPosition = -1;
			mRecordFilesAdapter.SetCurrentPosition(mListPosition);
			mRecordFilesAdapter.notifyDataSetChanged();
			mRecordFilesList.clearChoices();
			mActionMode = null;
			
			HideShowAllBtnListTools(true);
			HideAllListTools();
			mBtnView_Search_close.setVisibility(View.VISIBLE);
		}		
	}

	/**
	 * Uploads one row or all checked rows behind a non-cancelable progress dialog, then reloads
	 * the list from disk. The worker reads the current adapter and miCurrentListItem as they are
	 * when it runs.
	 */
	class asyncSendFilesToDropbox extends AsyncTask<String, String, String> {
		ProgressDialog mDialog;    
		int mPosition;
		String mMessage;

		public asyncSendFilesToDropbox(String message, int position) {
			mMessage = message;
			mPosition = position;
		}
		@Override
		protected void onPreExecute() {        
			super.onPreExecute();  
			mDialog = new ProgressDialog(InCallRecorderActivity.this);
			mDialog.setMessage(mMessage);
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(false);       
			mDialog.show();      
		}       
		@Override
		protected String doInBackground(String... args) {
			// A non-negative position sends that one row. -1 sends every checked row whose
			// getDropBoxtest() is not pDBOX_SYNC.
			if(mPosition >= 0){
				// Reads the row by index, so it relies on the adapter still holding the same rows
				// as when the task started.
				Option o = mRecordFilesAdapter.getItem(mPosition);
				Utils.pDropboxInterface.SendFile(o,miCurrentListItem);
			}
			else{
				for(int i=0;i<mRecordFilesAdapter.getCount();i++){
					Option o = mRecordFilesAdapter.getItem(i);
					if(o.getCBState()){
						if (o.getDropBoxtest() != Option.pDBOX_SYNC) 								
							Utils.pDropboxInterface.SendFile(o,miCurrentListItem);
					}
				}
			}
			
			try {
				// Sleeps one second after the uploads before the dialog is closed.
				Thread.sleep(1000);
			} catch (InterruptedException e) {}

			return null;
		}
		@Override
		protected void onPostExecute(String file_url) {
			mDialog.dismiss();
			// Reloading rebuilds every Option from disk, so rows now marked pDBOX_SYNC show as
			// such, and every checkbox state is reset.
			SetAdapterByType(miCurrentListItem); //Refresh list to show selection results
		}
	}
}
