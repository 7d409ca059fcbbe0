package com.ralvania.incallrecorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class FragmentGettingStartedPage extends Fragment {
    
	private   String msUrl;

    
    
    /**
     * sUrl picks the layout: "welcome", "call_recorder", "voice_recorder" or "mp3_player". Any
     * other value makes onCreateView return null.
     */
    public static FragmentGettingStartedPage newInstance(String  sUrl) {
    	FragmentGettingStartedPage f = new  FragmentGettingStartedPage();
		// Kept in the arguments, which the system hands back when it rebuilds the page.
		Bundle args = new Bundle();
		args.putString("url", sUrl);
		f.setArguments(args);
		return f;
    }

    public FragmentGettingStartedPage() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View rootView = null;
    	msUrl = getArguments().getString("url");
    	// Only one of these branches can match.
    	if (msUrl.equals("welcome"))  rootView = inflater.inflate(R.layout.activity_welcome, container, false);
    	if (msUrl.equals("call_recorder"))  rootView = inflater.inflate(R.layout.activity_welcome_call_recorder, container, false);
    	if (msUrl.equals("voice_recorder"))  rootView = inflater.inflate(R.layout.activity_welcome_voice_recorder, container, false);
    	if (msUrl.equals("mp3_player"))  rootView = inflater.inflate(R.layout.activity_welcome_player, container, false);
 
        return rootView;
    }
}
