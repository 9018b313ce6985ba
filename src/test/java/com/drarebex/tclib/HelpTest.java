/*
 * Checks the help screen and how help contexts map to its pages. The activity opens on the tab its
 * context maps to, and each of the eight pages loads its asset file. Util.overrideUrl handles the
 * special help links but not an outside one. The second test swaps Util.theApp for one whose
 * isOttawa returns true, under which the same contexts map to other pages, and restores it in a
 * finally block.
 */
package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HelpTest extends AppTest {

	@Test
	public void eachTabShowsItsPageAndLinksOpenTheirScreens() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TL3HelpActivity.class).putExtra("context", Util.HELP_CONTEXT_GROUPS);
		TL3HelpActivity help = Robolectric.buildActivity(TL3HelpActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
		// The groups context opens page 4, which is "groups" in the list below.
		assertEquals(4, pager.getCurrentItem());
		assertEquals("Groups", help.getActionBar().getSelectedTab().getText().toString());

		String[] pages = { "about", "citylist", "citymap", "mapgrid", "groups", "places", "editgroup", "widget" };
		PagerAdapter adapter = pager.getAdapter();
		assertEquals(pages.length, adapter.getCount());
		for (int i = 0; i < pages.length; i++) {
			pager.setCurrentItem(i);
			// Idling lets the page's fragment create its view before the test reads it.
			shadowOf(help.getMainLooper()).idle();
			WebView page = (WebView) ((Fragment) adapter.instantiateItem(pager, i)).getView().findViewById(R.id.help_webview);
			assertEquals("file:///android_asset/" + pages[i] + ".htm", shadowOf(page).getLastLoadedUrl());
			// Opening the asset fails if the file is missing from the app's assets.
			help.getAssets().open(pages[i] + ".htm").close();
		}

		assertTrue(Util.overrideUrl(help, "http://helpsettings/"));
		assertEquals(TL3SettingsActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Util.overrideUrl(help, "http://aboutctcwdc/"));
		// The about link opens a store page through a market URL.
		assertEquals("market://details?id=com.drarebex.ctcwdc", shadowOf(help).getNextStartedActivity().getDataString());
		// Any other URL is left unhandled.
		assertFalse(Util.overrideUrl(help, "http://elsewhere.example/"));
	}

	@Test
	public void helpContextsMapToPagesInBothBuilds() {
		assertEquals(0, Util.getHelpContextIndex(Util.HELP_CONTEXT_HOME));
		assertEquals(1, Util.getHelpContextIndex(Util.HELP_CONTEXT_CITY_LIST));
		assertEquals(3, Util.getHelpContextIndex(Util.HELP_CONTEXT_MAP_GRID));
		// Outside the Ottawa build, the events context falls back to the first page.
		assertEquals(0, Util.getHelpContextIndex(Util.HELP_CONTEXT_OTTAWA_EVENTS));
		TrafficCamerasApplication app = Util.theApp;
		Util.theApp = new TrafficCamerasApplication() {
			@Override
			public boolean isOttawa() {
				return true;
			}
		};
		try {
			assertEquals(1, Util.getHelpContextIndex(Util.HELP_CONTEXT_MAP_GRID));
			assertEquals(3, Util.getHelpContextIndex(Util.HELP_CONTEXT_OTTAWA_EVENTS));
			assertEquals(0, Util.getHelpContextIndex(Util.HELP_CONTEXT_CITY_LIST));
		} finally {
			Util.theApp = app;
		}
	}
}
