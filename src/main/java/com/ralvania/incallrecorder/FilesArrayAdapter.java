/*
 * Binds Option records to list rows. Call recordings (type 0) show number, call direction and
 * comment, and other recordings show name, size and an MP3-recorder badge. Row state comes from
 * setters the list owner calls: SetCheckBoxState shows checkboxes and disables row clicks,
 * SetEnableState turns all row clicks off, and SetCurrentPosition highlights one row. Each row
 * also shows a Dropbox badge from a presence result cached on its Option, and checkbox ticks are
 * written back into the Option so they survive view recycling.
 */
package com.ralvania.incallrecorder;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvania.incallrecorder.Tools.Utils;

import java.util.List;

public class FilesArrayAdapter extends ArrayAdapter<Option> 
{
	/**
	 * Must equal the type value the caller passes for call lists; getView chooses its layout
	 * branch by comparing against it.
	 */
	private final int ITEM_CALLS = 0;
	@SuppressWarnings("unused")
	private final int SELECT_DELETE = 0;
	
	private Context c;
	private int id;
	private List<Option> items;
	private int mType;
	/**
	 * -1 means no row is highlighted, since no list position equals it.
	 */
	private int mICurrentPOstion = -1;
	private Boolean mBool_IsCheckBox = false;
	private Boolean mBool_IsEnableAll = true;
	/**
	 * With zero, checkboxes stay enabled for every item; any other value disables them for items
	 * cached as present in Dropbox.
	 */
	private int mCheckBoxType = 0;
	
	public FilesArrayAdapter(Context context, int textViewResourceId,List<Option> objects, int iType) 
	{
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;
		mType = iType;
		
	}
	
	@Override
	public Option getItem(int i){
		// Reads the list given to the constructor, the same list that getView writes updated
		// Options back into.
		return items.get(i);	
	}
	
	public void SetCurrentPosition(int i){mICurrentPOstion = i;}
	
	public void SetCheckBoxState(Boolean bIsCheck,int iCB_TYPE){
		mBool_IsCheckBox = bIsCheck;
		mCheckBoxType = iCB_TYPE;
	}

	public void SetEnableState(Boolean bEnable ){
    		mBool_IsEnableAll = bEnable;
	}
	
	
	
	@Override
	public boolean isEnabled(int position) {
		// Rows are clickable only when enabled overall and not in checkbox mode; position is not
		// consulted.
		return mBool_IsEnableAll && !mBool_IsCheckBox ;
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
	View v = convertView;
    // A new row is inflated only when no recycled view is passed in.
    if (v == null) {
        LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(id, null);
    }
    final Option o = items.get(position);
    if (o != null) 
    {
    	
    	TextView tName = (TextView) v.findViewById(R.id.txt_name);
    	TextView tComment = (TextView) v.findViewById(R.id.txt_comment);
    	ImageView imgCallType = (ImageView) v.findViewById(R.id.img_call_type);
    	ImageView img_mpr = (ImageView) v.findViewById(R.id.img_mpr);
    	ImageView img_dbox = (ImageView) v.findViewById(R.id.img_dbox);
    	TextView tNumber = (TextView) v.findViewById(R.id.txt_number);
        TextView tSize = (TextView) v.findViewById(R.id.txt_size);
        TextView tTime = (TextView) v.findViewById(R.id.txt_time);
        CheckBox tCB = (CheckBox) v.findViewById(R.id.cb_select);
        // A new listener is attached on every bind, capturing this row's position and Option, so a
        // recycled CheckBox updates the item it now shows.
        tCB.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		CheckBox cb = (CheckBox) v;
        		o.setCBState(cb.isChecked());
        		items.set(position, o);
        	}
        	});
        
        
        if (mType == ITEM_CALLS){
	        String sName = o.getName();
	        sName = Utils.SetTextEllipsize(sName);
        	tName.setText(sName);
        	tNumber.setText(o.getNumber());
        	tNumber.setVisibility(View.VISIBLE);
			
	        // Any call type other than "OUT" gets the incoming-call icon.
	        if (o.getCallType().equals("OUT")) { imgCallType.setImageDrawable(c.getResources().getDrawable(R.drawable.ic_out_call));} 
	        else {imgCallType.setImageDrawable(c.getResources().getDrawable(R.drawable.ic_in_call));	} 	
	        
	        imgCallType.setVisibility(View.VISIBLE);
	        
	        
        	tSize.setText(o.getConvertSize()+ "  " + o.getDuration());
			tTime.setText(o.getTime());
			tName.setPadding(tName.getPaddingLeft(),0 ,0 ,0);
			if (o.getComment().equals("")) 	{tComment.setText("");} 
			else {tComment.setText("[" +  Utils.SetTextEllipsize(o.getComment())  + "]");}
			
			img_mpr.setVisibility(View.GONE);
	        
        }else{
        	tNumber.setVisibility(View.GONE);
        	imgCallType.setVisibility(View.GONE);
        	tComment.setVisibility(View.GONE);
        	tName.setText(Utils.SetTextEllipsize(o.getName()));
        	tName.setPadding(tName.getPaddingLeft(),0 ,0 ,5);
        	tSize.setText(o.getConvertSize() + "  " + o.getDuration());
			tTime.setText(o.getTime());
			
			// The badge shows only for items whose contact ID equals pMP3_RECODER_ID.
			if (o.GetContactID().equals(Utils.pMP3_RECODER_ID)) {img_mpr.setVisibility(View.VISIBLE);}
			else {img_mpr.setVisibility(View.GONE);}
	        
        }
        
        
        
        // Dropbox presence is cached on each Option: pDBOX_NO_TEST means unchecked, pDBOX_SYNC
        // present, pDBOX_NO_SYNC absent. The remote check runs only for pDBOX_NO_TEST, so later
        // binds of the same item skip it.
        if ( Utils.pDropboxInterface.IsLinkEnable() )
        {
        	if (o.getDropBoxtest() == Option.pDBOX_NO_TEST) {
        		Boolean  bstatus = Utils.pDropboxInterface.CheckFileStatus(o,mType);
        		if (bstatus) 	{o.setDropBoxtest(Option.pDBOX_SYNC);}
        		else {o.setDropBoxtest(Option.pDBOX_NO_SYNC);}
        		items.set(position, o);
		     }
	        
        	if (o.getDropBoxtest() == Option.pDBOX_SYNC)	{img_dbox.setVisibility(View.VISIBLE);}
        	else {img_dbox.setVisibility(View.GONE); }
        	
        }//dropbox exists
        
         if (mBool_IsCheckBox){
        	 tCB.setVisibility(View.VISIBLE); 
        	 tCB.setChecked(o.getCBState());
        	 // Example: with mCheckBoxType 1, an item cached as pDBOX_SYNC shows a disabled box;
        	 // with 0 the same box stays enabled.
        	 if (o.getDropBoxtest() == Option.pDBOX_SYNC && mCheckBoxType != 0 ){ tCB.setEnabled(false); }  
      		 else { tCB.setEnabled(true); }
        	   
        	 
         }	else {tCB.setVisibility(View.GONE);}
         
         
        // The highlight takes precedence over striping; other rows alternate, with even positions
        // tinted a half-transparent light gray and odd positions white.
        if (mICurrentPOstion == position) {
        	  v.setBackgroundColor(0x60FFD700); 
        }
        else {
        	if (position % 2 == 0) 
      		  v.setBackgroundColor(0x80EEE9E9);
      	 else
      		  v.setBackgroundColor(Color.WHITE);
        	
       }
    }
    return v;
	}
}
