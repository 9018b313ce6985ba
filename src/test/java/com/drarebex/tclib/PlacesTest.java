/*
 * Drives the places tab of the favorites-list activity under Robolectric, against the stub server
 * that startServer brings up. Places come either from a long press on the map, named in a dialog,
 * or from an address search whose result row is tapped and confirmed. The saved locations are read
 * back from Settings and flattened by places() into one string, so the whole ordered list can be
 * checked in a single assertion. The second test checks that the empty-places warning appears only
 * after the tab is selected, and that a search with no match hides the earlier results without
 * adding a place.
 */
package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PlacesTest extends AppTest {

	/**
	 * Formats each stored location as its name followed by lat,lon, in storage order;
	 * ArrayList.toString adds the brackets and comma-space joins, e.g. [Office 38.9,-77.03].
	 */
	private static String places() {
		ArrayList<String> names = new ArrayList<String>();
		for (LocationInfo li : Util.getSettings().getLocations())
			names.add(li.name + " " + li.lat + "," + li.lon);
		return names.toString();
	}

	/** Searches the address, waits for the geocoding service's answer and returns the result list. */
	private static ListView searchAddress(TL3FavListActivity groups, Menu menu, String address) throws Exception {
		((SearchView) menu.findItem(R.id.place_list_search).getActionView()).setQuery(address, true);
		final View progress = groups.findViewById(R.id.TL3_PLACES_PROGRESS);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return progress.getVisibility() == View.GONE;
			}
		});
		return (ListView) groups.findViewById(R.id.TL3_PLACES_SEARCH_LIST);
	}

	@Test
	public void placesComeFromALongPressOrAnAddressSearchAndOpenTheirMap() throws Exception {
		startServer();
		Util.getSettings().addLocation("Office", 38.9, -77.03);
		ActivityController<TL3FavListActivity> controller = Robolectric.buildActivity(TL3FavListActivity.class).setup();
		final TL3FavListActivity groups = controller.get();
		// A PopupMenu supplies a Menu the activity can inflate its options into, so the search
		// item can be reached by id.
		Menu menu = new PopupMenu(groups, groups.findViewById(R.id.TL3_FAV_LIST_VIEW)).getMenu();
		groups.onCreateOptionsMenu(menu);
		// Tab index 1 is the places tab; idling the main looper runs the queued main-thread work
		// before the map frame is checked.
		groups.getActionBar().getTabAt(1).select();
		shadowOf(groups.getMainLooper()).idle();
		MapView map = (MapView) groups.findViewById(R.id.TL3_PLACES_MAP_VIEW);
		assertEquals(View.VISIBLE, groups.findViewById(R.id.TL3_MAP_FRAME).getVisibility());

		// A long press names a new place, which gets its marker and the place action mode.
		groups.onMapLongClick(new LatLng(38.85, -77.05));
		answerDialog("Airport", AlertDialog.BUTTON_POSITIVE);
		// The new place's marker is expected to have its info window open, so it is taken from the
		// map rather than searched for.
		Marker airport = map.getMap().getInfoWindowMarker();
		assertEquals("Airport", airport.getTitle());

		// The address search asks the geocoding service, and a result becomes a place.
		ListView found = searchAddress(groups, menu, "pennsylvania washington");
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		// Confirms without typing a name; the assertion below shows the place keeps the found
		// address as its name.
		answerDialog(null, AlertDialog.BUTTON_POSITIVE);
		// Locations are compared only after the activity is paused, in the order they were added.
		controller.pause();
		assertEquals("[Office 38.9,-77.03, Airport 38.85,-77.05, 1600 Pennsylvania Ave NW, Washington, DC 20500, USA 38.8977,-77.0365]", places());

		// A place's window opens the cameras around it.
		groups.onInfoWindowClick(airport);
		Intent opened = shadowOf(groups).getNextStartedActivity();
		assertEquals(6, opened.getIntExtra("type", 0));
		// The started intent carries the place's name and longitude, and the click also makes the
		// place the top last-seen entry.
		assertEquals("Airport", opened.getStringExtra("name"));
		assertEquals(-77.05, opened.getDoubleExtra("lon", 0), 0);
		assertEquals("Airport", Util.getSettings().getTopLastSeen().id);
	}

	@Test
	public void anAddressNotFoundHidesTheLastResults() throws Exception {
		startServer();
		TL3FavListActivity groups = Robolectric.buildActivity(TL3FavListActivity.class).setup().get();
		Menu menu = new PopupMenu(groups, groups.findViewById(R.id.TL3_FAV_LIST_VIEW)).getMenu();
		groups.onCreateOptionsMenu(menu);
		// The places map loads, and says it has no places, only once its tab shows it.
		assertNull(ShadowToast.getLatestToast());
		groups.getActionBar().getTabAt(1).select();
		shadowOf(groups.getMainLooper()).idle();
		assertEquals(groups.getString(R.string.warning_no_locations), ShadowToast.getTextOfLatestToast());
		// The first search fills the list so the second can be seen hiding it again.
		assertEquals(View.VISIBLE, searchAddress(groups, menu, "pennsylvania washington").getVisibility());
		ListView found = searchAddress(groups, menu, "atlantis");
		assertEquals(View.GONE, found.getVisibility());
		assertTrue(Util.getSettings().getLocations().isEmpty());
	}
}
