/*
 * Lists the contacts stored by ContactDBSqlHelper as two-line rows of name and number, and on a
 * tap asks whether to remove the tapped contact. LoadContacts fills both mContacts and the adapter
 * from one database read, so a row's position indexes mContacts directly. After a removal it runs
 * again to keep the two aligned. The helper is opened in onCreate and closed in onDestroy.
 */
package com.ralvania.incallrecorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListActivity;
import com.ralvania.incallrecorder.DB.ContactDBSqlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The auto-save contacts: calls from them are recorded at once in manual mode. A tap offers to
 * remove the contact from the list.
 */
public class RecordContactsListActivity extends SherlockListActivity {

	private ContactDBSqlHelper mContactDBSqlHelper;
	/**
	 * Kept in the same order as the adapter rows built from it; replaced on every LoadContacts,
	 * never edited in place.
	 */
	private ArrayList<ContactDBSqlHelper.mContant> mContacts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Auto Save Contacts");
		setContentView(R.layout.activity_record_contacts);
		mContactDBSqlHelper = new ContactDBSqlHelper(this);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final ContactDBSqlHelper.mContant con = mContacts.get(position);
				new AlertDialog.Builder(RecordContactsListActivity.this)
						.setTitle(con.sName)
						.setMessage("Remove " + con.sName + " [" + con.sNumber + "] from the auto save list?")
						.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Removal goes by the stored name, not the number; the list is
								// then read again from the database so positions match the new
								// rows.
								mContactDBSqlHelper.DeleteContact(con.sName);
								LoadContacts();
							}
						})
						.setNegativeButton("Cancel", null).show();
			}
		});
		LoadContacts();
	}

	private void LoadContacts() {
		mContacts = mContactDBSqlHelper.GetNumbersToList();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (ContactDBSqlHelper.mContant con : mContacts) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", con.sName);
			row.put("number", con.sNumber);
			rows.add(row);
		}
		// The "name" and "number" keys of each row map to text1 and text2 of the platform two-line
		// item.
		setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, new String[] { "name", "number" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mContactDBSqlHelper.close();
	}
}
