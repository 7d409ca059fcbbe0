/*
 * Adds one AdView to the given layout and loads it, either on construction or on CreateAds;
 * DestroyAds removes the banner from the layout and destroys it. A null mAdView marks that no
 * banner is shown, so the two calls can alternate any number of times.
 */
package com.ralvania.incallrecorder;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.ads.AdView;

/**
 * Puts the free version's ad banner into the given layout and takes it down again.
 */
public class myAdMobClass {

	private Activity mActivity;
	private LinearLayout mLayout;
	private AdView mAdView = null;

	public myAdMobClass(Activity activity, LinearLayout layout) {
		mActivity = activity;
		mLayout = layout;
		CreateAds();
	}

	public void CreateAds() {
		// One banner at a time; a second call while it is shown does nothing.
		if (mAdView == null) {
			mAdView = new AdView(mActivity);
			mLayout.addView(mAdView);
			mAdView.loadAd();
		}
	}

	public void DestroyAds() {
		if (mAdView != null) {
			mLayout.removeView(mAdView);
			mAdView.destroy();
			mAdView = null;
		}
	}
}
