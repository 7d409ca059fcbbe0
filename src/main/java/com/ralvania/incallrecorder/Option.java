/*
 * Holds one recording's metadata for the list: file name, display and raw times, byte size, path,
 * phone number, contact ID, call type, an underscore-joined parameter string and a comment. The
 * constructor works out a duration string from the byte size once. The two detail methods expand
 * the parameter string through getConvertParams into labelled text lines. Checkbox and Dropbox
 * states are plain mutable flags for the caller.
 */
package com.ralvania.incallrecorder;

import com.ralvania.incallrecorder.Tools.Utils;

public class Option implements Comparable<Option> {

	/**
	 * Values for iDropBoxTest; each Option starts at pDBOX_NO_TEST.
	 */
	public static final int pDBOX_NO_TEST = 0;
	public static final int pDBOX_SYNC = 1;
	public static final int pDBOX_NO_SYNC = 2;
	
    private String name;
    private String time;
    private String org_time;
    private long size;
    private String path;
    private String sNumber;
    private String sType;
    private String sContactID;
    private String sParams;
    private String sComment;
    private String sDuration;
    private int iDropBoxTest = pDBOX_NO_TEST;
    private Boolean bIsChecked = false;
    
    public Option(String mName, String mTime, String mOrg_Time, long mSize, String mPath, String mNumber, String mContactID, String mType, String mParams, String mComment) {
        name = mName;
        time = mTime;
        org_time = mOrg_Time;
        size = mSize;
        path = mPath;
        sNumber = mNumber;
        sType = mType;
        sContactID = mContactID;
        sParams = mParams;
        sComment = mComment;
        // mNumber must not be null. An empty number uses a byte rate of Utils.pVOICE_BIT_RATE
        // times 1000 divided by 8, and any other number uses 2000 bytes per second. The duration
        // is fixed here from the size given to the constructor.
        if (mNumber.equals("")) {
            sDuration = CalcDuration(Utils.pVOICE_BIT_RATE * 1000 / 8);
        } else {
            sDuration = CalcDuration(2000);
        }
    }
    
    /**
     * Call view: puts the comment and phone number ahead of the shared fields, and labels
     * parameter field 1 as the call output route.
     */
    public String GetCallDetails() {
    	String[] sParams = getConvertParams();
    	String sDetails = "";
    	sDetails += "Comment: " + getComment() + "\n";
    	sDetails += "Phone Number: " + sNumber + "\n";
    	sDetails += "Recording Time: " + getTime() + "\n";
    	sDetails += "Size: " + getConvertSize() + "\n";
    	sDetails += "Duration: " + getDuration() + "\n";
    	sDetails += "Audio Source: " + sParams[0] + "\n";
    	sDetails += "Call Out Type: " + sParams[1] + "\n";
    	sDetails += "Sample Rate: " + sParams[2] + "\n";
    	sDetails += "OutBitRate: " + sParams[3] + "\n";
    	sDetails += "MP3 Quality: " + sParams[4] + "\n";
    	sDetails += "MP3 GainLevel: " + sParams[5] + "\n";
    	return sDetails;
    }
    
    /**
     * Same layout as GetCallDetails but without comment and number, with field 1 labelled as the
     * recording source.
     */
    public String GetVoiceDetails() {
    	String[] sParams = getConvertParams();
    	String sDetails = "";
    	sDetails += "Recording Time: " + getTime() + "\n";
    	sDetails += "Size: " + getConvertSize() + "\n";
    	sDetails += "Duration: " + getDuration() + "\n";
    	sDetails += "Audio Source: " + sParams[0] + "\n";
    	sDetails += "Record From: " + sParams[1] + "\n";
    	sDetails += "Sample Rate: " + sParams[2] + "\n";
    	sDetails += "OutBitRate: " + sParams[3] + "\n";
    	sDetails += "MP3 Quality: " + sParams[4] + "\n";
    	sDetails += "MP3 GainLevel: " + sParams[5] + "\n";
    	return sDetails;
    }
    
    /**
     * sParams must split on underscores into at least six fields, or indexing throws. Field 0
     * reads Phone Line only when it equals Utils.pRECORD_SRC_LINE, otherwise MIC. Field 2 must be
     * an integer, so "44" becomes "44000Hz". Field 3 gains a KHz suffix.
     */
    private String[] getConvertParams() {
    	String[] saResult = new String[6];
    	String[] sTemp = sParams.split("_");
    	if (sTemp[0].equals(Utils.pRECORD_SRC_LINE)) {
    		saResult[0] = "Phone Line";
    	} else {
    		saResult[0] = "MIC";
    	}
    	if (sTemp[1].equals(Utils.pCALL_STATE_WIRED)){
    		saResult[1] = "Wired headset";
    	} else if (sTemp[1].equals(Utils.pCALL_STATE_BLUETOOTH)) {
    		saResult[1] = "Bluetooth";
    	} else if (sTemp[1].equals(Utils.pCALL_STATE_SPEAKER)) {
    		saResult[1] = "Speaker";
    	} else if (sTemp[1].equals(Utils.pCALL_STATE_NORMAL)) {
    		saResult[1] = "Normal";
    	} else {
    		saResult[1] = "Unknown";
    	}
    	saResult[2] = Integer.toString(Integer.parseInt(sTemp[2]) * 1000) + "Hz";
    	saResult[3] = sTemp[3] + "KHz";
    	saResult[4] = sTemp[4];
    	saResult[5] = sTemp[5];
    	return saResult;
    }
    
    public void setCBState(Boolean state) {
    	bIsChecked = state;
    }
    
    public Boolean getCBState() {
    	return bIsChecked;
    }
    
    public void setDropBoxtest(int state) {
    	iDropBoxTest = state;
    }
    
    public int getDropBoxtest() {
    	return iDropBoxTest;
    }
    
    public void setComment(String mComment) {
    	sComment = mComment;
    }
    
    public String getComment() {
    	// A stored comment of exactly "C" is shown as empty; sComment must not be null.
    	return (sComment.equals("C") ? "" : sComment);
    }
    
    public String getParams() {
    	return sParams;
    }
    public String GetContactID() {
    	return sContactID;
    }
    
    public String getNumber() {
    	return sNumber;
    }
    
    public String getCallType() {
    	return sType;
    }
    
    public void setName(String mName) {
    	name = mName;
    }
    
    public void setPath(String mPath) {
    	path = mPath;
    }
    
    public String getName() {
    	return name;
    }
 
    public String getTime() {
        return time;
    }
    
    public String getOrgTime() {
        return org_time;
    }
 
    public String getConvertSize() {
        return Utils.humanReadableByteCount(size, true);
    }
    
    public long getSize() {
        return size;
    }
    
    public String getDuration() {
    	return sDuration; 
    }
    
    /**
     * Integer division runs before the scaling to milliseconds, so the result is whole seconds:
     * 250000 bytes at 2000 bytes per second gives 125, then 125000 ms. lBitRate must not be zero.
     */
    private String CalcDuration(long lBitRate) {
		long millis = size / lBitRate * 1000;
    	return Utils.MSecToTime(millis);
    }
    
    public String getPath() {
        return path;
    }
 
    @Override
    public int compareTo(Option other) {
        return 0;
    }
	
}
