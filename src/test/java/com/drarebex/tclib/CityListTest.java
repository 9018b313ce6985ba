/*
 * Drives TL4CityListActivity against the stub server after the home screen's metadata load. It
 * checks the list rows of states with their cities, the fast-scroll sections, the map markers and
 * the action bar items of each tab. It then filters the list with a search and opens a city. Last,
 * after a metadata reset and a pause and resume, it checks that the new markers can still be
 * brought into view on the map.
 */
package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import com.google.android.gms.maps.GoogleMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CityListTest extends AppTest {

	/**
	 * A state row reads "code count", a city row "name count"; any other item uses toString.
	 */
	private static ArrayList<String> rows(ListAdapter a) {
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			rows.add(o instanceof StateInfo ? ((StateInfo) o).code + " " + ((StateInfo) o).count
					: o instanceof CityInfo ? ((CityInfo) o).name + " " + ((CityInfo) o).count : o.toString());
		}
		return rows;
	}

	/** The menu that the action bar shows. */
	private static Menu barMenu(View v) {
		// Depth-first search for the first ActionMenuView; null when none is found.
		if (v instanceof ActionMenuView)
			return ((ActionMenuView) v).getMenu();
		Menu found = null;
		// The loop stops at the first menu found.
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = barMenu(((ViewGroup) v).getChildAt(i));
		return found;
	}

	@Test
	public void listsTheStatesCitiesSearchesAndOpensACity() throws Exception {
		startServer();
		startHome();
		ActivityController<TL4CityListActivity> controller = Robolectric.buildActivity(TL4CityListActivity.class).setup();
		TL4CityListActivity cities = controller.get();
		shadowOf(cities.getMainLooper()).idle();

		ListView lv = (ListView) cities.findViewById(R.id.TL_CITY_LIST_VIEW);
		// Each state is followed by its cities sorted by name, with the number of cameras beside
		// each.
		assertEquals("[DC 4, Washington 4, MD 4, Bethesda 2, Hagerstown 1, Silver Spring 1, VA 3, Alexandria 1, Arlington 2]",
				rows(lv.getAdapter()).toString());
		// Fast scroll labels a row with its state.
		TLCityListAdapter lva = (TLCityListAdapter) lv.getAdapter();
		// Row 1 is Washington under DC, and row 8 is Arlington under VA.
		assertEquals("DC", lva.getSections()[lva.getSectionForPosition(1)]);
		assertEquals("VA", lva.getSections()[lva.getSectionForPosition(8)]);
		// Each city has its marker on the Map tab.
		for (MarkerInfoCity mic : AsyncCityLoader.getMarkerListCity())
			assertNotNull(mic.marker);
		// One marker per city row: the six cities listed above.
		assertEquals(6, AsyncCityLoader.getMarkerListCity().size());

		// The action bar's items follow the tab: all cities and the map types only on the Map tab.
		cities.getActionBar().setSelectedNavigationItem(1);
		// A second of idling lets the tab change redraw the action bar's menu.
		shadowOf(cities.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(barMenu(cities.getWindow().getDecorView()).findItem(R.id.menu_item_bring_cities_to_view).isVisible());
		cities.getActionBar().setSelectedNavigationItem(0);
		shadowOf(cities.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(barMenu(cities.getWindow().getDecorView()).findItem(R.id.menu_item_map_type).isVisible());

		// The PopupMenu serves only to supply an empty Menu for onCreateOptionsMenu to fill.
		Menu menu = new PopupMenu(cities, lv).getMenu();
		cities.onCreateOptionsMenu(menu);
		((SearchView) menu.findItem(R.id.city_list_search).getActionView()).setQuery("ing", false);
		// "ing" keeps the three cities containing it, sorted by name, and drops the state rows.
		assertEquals("[Arlington 2, Silver Spring 1, Washington 4]", rows(lv.getAdapter()).toString());
		ListView found = (ListView) cities.findViewById(R.id.TL_CITIES_SEARCH_LIST);
		assertEquals(View.VISIBLE, found.getVisibility());
		assertEquals(3, found.getAdapter().getCount());
		assertFalse(found.isShown());	// the map's, hidden behind the List tab

		View row = lv.getAdapter().getView(0, null, lv);
		// Row 0 after filtering is Arlington, so the grid opens with type 1 and city ARL, and ARL
		// becomes the top last seen entry.
		lv.performItemClick(row, 0, 0);
		Intent grid = shadowOf(cities).getNextStartedActivity();
		assertEquals(TL4GridMapActivity.class.getName(), grid.getComponent().getClassName());
		assertEquals(1, grid.getIntExtra("type", 0));
		assertEquals("ARL", grid.getStringExtra("city"));
		assertEquals("ARL", Util.getSettings().getTopLastSeen().id);

		// Reloaded metadata makes a new list, whose markers the open map does not have; all
		// cities still brings them into view.
		Util.resetAfterMetadataRefreshed();
		// Pause and resume make the activity start a fresh city load, and waitFor runs until the
		// new marker list exists.
		controller.pause().resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AsyncCityLoader.getMarkerListCity() != null;
			}
		});
		cities.getActionBar().setSelectedNavigationItem(1);
		cities.onOptionsItemSelected(barMenu(cities.getWindow().getDecorView()).findItem(R.id.menu_item_bring_cities_to_view));
		// The map centre falls within the latitudes of the stub cities.
		double lat = ((GoogleMap) field(cities, "googleMap")).getCameraPosition().target.latitude;
		assertTrue(lat > 38.8 && lat < 39.7);
	}
}
