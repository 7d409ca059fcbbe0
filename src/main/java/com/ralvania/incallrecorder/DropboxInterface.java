/*
 * Wraps the Dropbox Sync account manager to link and unlink an account and to check or upload
 * recordings. Each file operation first checks for a linked account and returns false without one,
 * then gets a DbxFileSystem for that account. Call recordings map to
 * Calls/<name>/<name>_<number>_<calltype>_<orgtime> and other recordings to
 * Voice/<name>_<orgtime>. CheckFileStatus and SendFile each build these paths with the same code,
 * so a change to one must be made in both.
 */
package com.ralvania.incallrecorder;

import android.app.Activity;
import android.content.Context;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileStatus;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.DbxSyncStatus;
import com.ralvania.incallrecorder.Tools.Utils;

import java.io.File;
import java.io.IOException;

public class DropboxInterface  {

	/**
	 * Request code passed to startLink; the Activity given to Login gets the link result under
	 * this code in onActivityResult.
	 */
	static final int REQUEST_LINK_TO_DBX = 10;
	private DbxAccountManager mDbxAcctMgr;
	private static final String appKey = "YOUR_DROPBOX_APP_KEY";
	
	private String appSecret = "";
	private String S1 ="APP_SECRET";
	private String S2 ="YOUR_DROPBOX_";
	
	public DropboxInterface(Context ctx){
		appSecret = S2 + S1; 
		mDbxAcctMgr = DbxAccountManager.getInstance(ctx, appKey, appSecret);
		
	}
	
   public void Login(Context ctx){
		// ctx must be an Activity; any other Context makes the cast throw ClassCastException.
		mDbxAcctMgr.startLink((Activity) ctx, REQUEST_LINK_TO_DBX);
	
    }

   public void Logout(){
	   mDbxAcctMgr.unlink();
   }
   
   public Boolean IsLinkEnable(){
	   return mDbxAcctMgr.hasLinkedAccount();
   }
   
   /**
    * Returns true only while the linked file system reports a sync in progress; with no link, or
    * on any Dropbox error, it returns false.
    */
   public Boolean GetSyncStatus(){
	   
	   Boolean bb = false;
	   if (!IsLinkEnable()){
		  return bb; 
	   } 
	   try {
		    DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
		   
		    try {
				DbxSyncStatus status = dbxFs.getSyncStatus();
			     bb = status.anyInProgress();
			} 
		    catch (DbxException e) {
			}
	   } 
	   catch (DbxException.Unauthorized e) {	
		   bb = false;
		   
	   }
	   
	   return bb;
   }
   
   
   public Boolean CheckFileStatus(Option o, int type){
	   Boolean bb;
	   if (!IsLinkEnable()){
		  return false; 
	   } 
	   bb=true;
	   try{
		   // Default name for non-call items; the call branch below replaces it. Example: name
		   // "Bob", number "555", call type "IN" and org time "t1" give Calls/Bob/Bob_555_IN_t1.
		   String sFileName = o.getName() + "_" + o.getOrgTime();;
		   DbxPath testPath;
		   
		   if (type == Utils.ITEM_CALLS) {
			   sFileName = o.getName() + "_" +  o.getNumber()+ "_" + o.getCallType() + "_" + o.getOrgTime();
			   DbxPath mDropboxDirPath = new DbxPath(DbxPath.ROOT,"Calls/" + o.getName());
			   testPath = new DbxPath(mDropboxDirPath, sFileName);
		   } else { 
			   DbxPath mDropboxDirPath = new DbxPath(DbxPath.ROOT,"Voice");
			   testPath = new DbxPath(mDropboxDirPath, sFileName);
		   }
	       DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
	    
		   try {
			   // Any DbxException from opening the file or reading its status lands in the catch
			   // below and yields false.
			   DbxFile testFile = dbxFs.open(testPath);
			   DbxFileStatus status = testFile.getSyncStatus();
			   testFile.close();
			   // The remote copy counts as present only when it is the latest version and at least
			   // as large as the local file: 2048 remote bytes against 2048 local passes, 1024
			   // fails.
			   if (status.isLatest && status.bytesTotal >= o.getSize()) {bb = true;}
			   else {bb=false;}

		   } catch (DbxException e) {
				bb = false;
				}
		   } catch (DbxException.Unauthorized e) {
				bb = false;
				}
	   return bb;
	 		
	   
   }
   
   
   
   public Boolean SendFile(Option o, int type){
	   Boolean bb;
	   if (!IsLinkEnable()){
		  return false; 
	   } 
	  bb = true;
	   
	  try {
		    DbxPath mDropboxDirPath;
		    DbxPath testPath;
		    String sFileName = o.getName() + "_" + o.getOrgTime();;

		    if (type == Utils.ITEM_CALLS) {
			   sFileName = o.getName() + "_" +  o.getNumber()+ "_" + o.getCallType() + "_" + o.getOrgTime();
			   mDropboxDirPath = new DbxPath(DbxPath.ROOT,"Calls/" + o.getName());
			   testPath = new DbxPath(mDropboxDirPath, sFileName);
		    } else { 
			   mDropboxDirPath = new DbxPath(DbxPath.ROOT,"Voice");
			   testPath = new DbxPath(mDropboxDirPath, sFileName);
		    }
		    
		    DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
		    // Make dir if needed
		    try {
		    	// If the folder exists and already holds a file at the target path, that counts as
		    	// uploaded and returns true without rewriting it; a missing folder is created
		    	// first.
		    	if (dbxFs.isFolder(mDropboxDirPath)) {
		    		if (dbxFs.isFile(testPath)) {return true;}
		    	}
		    	else {dbxFs.createFolder(mDropboxDirPath);}
		    	
		        
		        DbxFile testFile = dbxFs.create(testPath);
		        File sdFile = new File(o.getPath());
				try  {
				    testFile.writeFromExistingFile(sdFile, false);
				    } 
				catch (IOException e) {bb = false;}
				finally {testFile.close();}
		    } catch (DbxException e) {bb = false;} 
	   } catch (DbxException.Unauthorized e) {bb = false;}
		
	  // True also when the file was already there; false after any Dropbox or IO failure.
	  return bb;
	}
}
