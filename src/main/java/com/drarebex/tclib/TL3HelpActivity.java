package com.drarebex.tclib;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Help screen with one action-bar tab per help section; the tabs and the ViewPager stay in sync,
 * each following the other.
 */
public class TL3HelpActivity extends FragmentActivity implements ActionBar.TabListener {
	private static final String TAG = "tl3helpactivity";

	/**
	 * Static, so the fragments' WebViewClient can pass it to Util.overrideUrl; it holds the last
	 * created help activity until that one is destroyed.
	 */
	public static Context context;

	AppSectionsPagerAdapter mAppSectionsPagerAdapter;

	ViewPager mViewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set before setTheme and super.onCreate so the static context is valid for any fragment
		// restored during super.onCreate.
		context = this;
		// The theme must be set before super.onCreate and setContentView, or it does not apply to
		// the inflated layout.
		setTheme(android.R.style.Theme_Holo);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_main);

		// Create the adapter that will return a fragment for each of the help sections.
		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());

		// Set up the action bar.
		final ActionBar actionBar = getActionBar();

		// Enable the Up button
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Specify that we will be displaying tabs in the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Set up the ViewPager, attaching the adapter and setting up a listener for when the
		// user swipes between sections.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// The adapter must be attached before the tabs are built, because the tab loop reads its
		// count and titles.
		mViewPager.setAdapter(mAppSectionsPagerAdapter);
		// Swipes select the matching tab; tab selection in turn calls setCurrentItem on the
		// already-current page, so the two listeners do not loop.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// When swiping between different app sections, select the corresponding tab.
				// We can also use ActionBar.Tab#select() to do this if we have a reference to the
				// Tab.
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
			// Create a tab with text corresponding to the page title defined by the adapter.
			// Also specify this Activity object, which implements the TabListener interface, as the
			// callback (listener) for when this tab is selected.
			actionBar.addTab(actionBar.newTab()
					.setText(mAppSectionsPagerAdapter.getPageTitle(i)).setTabListener(this));
		}
		// The starting Intent must carry an extras bundle with an int "context"; if there are no
		// extras, getExtras() returns null and this throws.
		Intent i = getIntent();
		int helpContext = i.getExtras().getInt("context");
		// Util maps the caller's help context to a page index; it must fall within 0 to
		// getCount()-1.
		mViewPager.setCurrentItem(Util.getHelpContextIndex(helpContext));
	}

	@Override
	public void onDestroy() {
		if (context == this)
			context = null;
		super.onDestroy();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				// app icon in action bar clicked; go to home screen activity
				Intent intent = new Intent(this, HomeScreenActivity.class);
				// CLEAR_TOP reuses an existing home screen in the task and finishes the activities
				// above it, instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				ret = true;
				break;
		}
		if (!ret) {
			ret = super.onOptionsItemSelected(item);
		}// if
		return ret;
	}

	/**
	 * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to one of the help sections.
	 */
	public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {
		public AppSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Builds a fresh fragment per position; the position travels in the arguments so it
		 * survives the fragment being recreated by the FragmentManager.
		 */
		@Override
		public Fragment getItem(int i) {
			Fragment fragment = new HelpSectionFragment();
			Bundle args = new Bundle();
			args.putInt(HelpSectionFragment.ARG_SECTION_NUMBER, i);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// Fixed at eight sections in both modes; positions 0 to 7 must line up with the cases
			// in getPageTitle and HelpSectionFragment.
			int count = 8;
			if (Util.theApp.isOttawa()) {
			}
			return count;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position 0 and any value outside 1 to 7 fall to the default "about" title.
			String title = "";
			// The Ottawa branch swaps the city list and city map tabs for parking and events, and
			// moves the map to position 1.
			if (Util.theApp.isOttawa()) {
				switch (position) {
					case 1:
						title = Util.theApp.getResources().getString(R.string.help_title_map);
						break;
					case 2:
						title = Util.theApp.getResources().getString(R.string.help_title_ottawa_parking);
						break;
					case 3:
						title = Util.theApp.getResources().getString(R.string.help_title_ottawa_events);
						break;
					case 4:
						title = Util.theApp.getResources().getString(R.string.help_title_groups);
						break;
					case 5:
						title = Util.theApp.getResources().getString(R.string.help_title_places);
						break;
					case 6:
						title = Util.theApp.getResources().getString(R.string.help_title_groups_edit);
						break;
					case 7:
						title = Util.theApp.getResources().getString(R.string.help_title_widget);
						break;
					default:
						title = Util.theApp.getResources().getString(R.string.help_title_about);
						break;
				}
			} else {
				switch (position) {
					case 1:
						title = Util.theApp.getResources().getString(R.string.help_title_city_list);
						break;
					case 2:
						title = Util.theApp.getResources().getString(R.string.help_title_city_map);
						break;
					case 3:
						title = Util.theApp.getResources().getString(R.string.help_title_map);
						break;
					case 4:
						title = Util.theApp.getResources().getString(R.string.help_title_groups);
						break;
					case 5:
						title = Util.theApp.getResources().getString(R.string.help_title_places);
						break;
					case 6:
						title = Util.theApp.getResources().getString(R.string.help_title_groups_edit);
						break;
					case 7:
						title = Util.theApp.getResources().getString(R.string.help_title_widget);
						break;
					default:
						title = Util.theApp.getResources().getString(R.string.help_title_about);
						break;
				}
			}//if-else
			return title;
		}
	}

	/**
	 * A fragment representing a section of the app
	 */
	public static class HelpSectionFragment extends Fragment {
		/**
		 * Bundle key shared by the adapter and the fragment to pass the page position.
		 */
		public static final String ARG_SECTION_NUMBER = "section_number";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Stays "about" for position 0 and any unmatched section; the Ottawa switch has no
			// default case and relies on this.
			String helpAssetName = "about";		// default
			int section = getArguments().getInt(ARG_SECTION_NUMBER);
			// The asset order must match the title order in getPageTitle, or a tab shows the wrong
			// page.
			if (Util.theApp.isOttawa()) {
				switch (section) {
					case 1:
						helpAssetName = "mapgrid";					// map
						break;
					case 2:
						helpAssetName = "ottawaparking";
						break;
					case 3:
						helpAssetName = "ottawaevents";
						break;
					case 4:
						helpAssetName = "groups";
						break;
					case 5:
						helpAssetName = "places";
						break;
					case 6:
						helpAssetName = "editgroup";
						break;
					case 7:
						helpAssetName = "widget";
						break;
				}
			} else {
				switch (section) {
					case 1:
						helpAssetName  = "citylist";
						break;
					case 2:
						helpAssetName = "citymap";
						break;
					case 3:
						helpAssetName = "mapgrid";					// map
						break;
					case 4:
						helpAssetName = "groups";
						break;
					case 5:
						helpAssetName = "places";
						break;
					case 6:
						helpAssetName = "editgroup";
						break;
					case 7:
						helpAssetName = "widget";
						break;
					default:
						helpAssetName = "about";						// default, about
						break;
				}
			}
			View rootView = inflater.inflate(R.layout.help_fragment, container, false);
			WebView helpWebView = (WebView) rootView.findViewById(R.id.help_webview);
			helpWebView.getSettings().setJavaScriptEnabled(true);
			helpWebView.loadUrl("file:///android_asset/" + helpAssetName + ".htm");
			// Every link clicked in the help page goes through Util.overrideUrl; its boolean
			// result decides whether the WebView itself loads the link.
			helpWebView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					return Util.overrideUrl(context, url);
				}
			});
			return rootView;
		}
	}
}
