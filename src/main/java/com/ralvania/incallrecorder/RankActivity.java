/*
 * Shows a rating prompt and keeps its show-again flags in shared preferences: the first opening
 * records a count, any later opening turns the prompt off, and pressing Rank turns it off as well.
 */
package com.ralvania.incallrecorder;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ralvania.incallrecorder.Tools.Utils;

public class RankActivity extends Activity{
        
		
        @Override
        public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        	// The stored count must be numeric. It is set to 2 on every opening, so only the first
        	// opening, when it reads 0, leaves show_rank_key untouched.
        	int iCount = Integer.parseInt(Utils.GetSharedPreferences(this, "show_rank_count_key", "0"));
        	if (iCount >= 1) {
        		Utils.SetBooleanSharedPreferences(this, "show_rank_key", false);
        	} else {
        		Utils.SetSharedPreferences(this, "rank_count_key", "1");
        	}
        	Utils.SetSharedPreferences(this, "show_rank_count_key", "2");
        	setTitle("What do you think of our app?");
            setContentView(R.layout.activity_rank);
            final RadioGroup mRadioGroup = ((RadioGroup)findViewById(R.id.RankGroup));
            Button mbtnClose = (Button) findViewById(R.id.Later);
            mbtnClose.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
        	});
            Button mbtnRank = (Button) findViewById(R.id.Rank);
            mbtnRank.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	Utils.SetBooleanSharedPreferences(RankActivity.this, "show_rank_key", false);
                	// finish only schedules the close; the rest of this handler still runs.
                	finish();
                    int checkedRadioButton = mRadioGroup.getCheckedRadioButtonId();
                    Boolean bPlayRank = false;
                	// Only radio0 and radio1 lead to Utils.RankApp; any other choice, or no
                	// selection, shows the thank-you toast.
                	switch (checkedRadioButton) {
                        case R.id.radio0:
                        	bPlayRank = true;
                            break;
                        case R.id.radio1:
                        	bPlayRank = true;
                            break;
                    }
                    if (bPlayRank) {
                    	Utils.RankApp(RankActivity.this);
                	} else {
                		Toast.makeText(RankActivity.this, "Thank you for rating us", Toast.LENGTH_SHORT).show();
                	}         	
                }
        	});
        }

}
