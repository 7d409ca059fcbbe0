/*
 * Shows four getting-started pages in a swipeable ViewPager. The adapter builds each page on
 * demand by passing the PAGES key at that position to FragmentGettingStartedPage.newInstance, so
 * the order and length of PAGES alone decide which pages appear and in what order.
 */
package com.ralvania.incallrecorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * The getting-started pages, paged in the order welcome, call recorder, voice recorder, player.
 */
public class FragmentGettingStartedActivity extends SherlockFragmentActivity {

	/**
	 * getCount reads this length, so adding, removing or reordering a key changes the pager
	 * without touching the adapter.
	 */
	private static final String[] PAGES = { "welcome", "call_recorder", "voice_recorder", "mp3_player" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Getting Started");
		setContentView(R.layout.activity_getting_started);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return FragmentGettingStartedPage.newInstance(PAGES[position]);
			}

			@Override
			public int getCount() {
				return PAGES.length;
			}
		});
	}
}
