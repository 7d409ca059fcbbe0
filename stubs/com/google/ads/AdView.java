// Stand-in for the AdMob ad SDK (not rebuilt): a plain placeholder banner that calls no network.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Activity activity) {
		super(activity);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setMinHeight(50);
	}

	public void loadAd() {
		setText("Advertisement");
	}

	/**
	 * Only clears the placeholder text, while AdMob's destroy frees the ad's resources.
	 */
	public void destroy() {
		setText("");
	}
}
