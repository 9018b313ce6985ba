/*
 * Tests the Ottawa traffic screens and AsyncTrafficObjectsLoader against the stub server. The
 * events screen waits for its list to fill; the test then toggles each kind through the options
 * menu, filters by search text and refreshes with the map field cleared by reflection. Loaded
 * objects are read back through the loader's per-type static lists, whose marker visibility
 * follows the toggles. Other tests hold the server's answer to check a request repeated during a
 * load, feed JSON straight to readMessage to see which objects it drops, and check that each of
 * the four feed types sets its own marker type.
 */
package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.JsonReader;
import android.view.View;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TrafficObjectsTest extends AppTest {

	/**
	 * Lists the id of each row's object in adapter order; a null adapter gives [].
	 */
	private static String ids(ListAdapter a) {
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 0; a != null && i < a.getCount(); i++)
			ids.add(((TrafficObjectInfo) a.getItem(i)).to.id);
		return ids.toString();
	}

	@Test
	public void theEventsScreenLoadsTheFeedsSearchesAndTogglesEachKind() throws Exception {
		startServer();
		final OttawaEventsActivity events = Robolectric.buildActivity(OttawaEventsActivity.class).setup().get();
		final ListView list = (ListView) events.findViewById(R.id.LIST_VIEW);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		assertEquals("[C1, C2, E1, E3, S1, I1]", ids(list.getAdapter()));
		// The first incident's marker is kept so its visibility can be watched as incidents are
		// toggled.
		TrafficObjectInfo incident = AsyncTrafficObjectsLoader.getObjectsInfo(AsyncTrafficObjectsLoader.TYPE_OTTAWA_INCIDENTS).get(0);
		assertTrue(incident.m.isVisible());

		Menu menu = new PopupMenu(events, list).getMenu();
		events.onCreateOptionsMenu(menu);
		events.onToggleIncidents(menu.findItem(R.id.menu_item_ottawa_toggle_incidents));
		assertFalse(incident.m.isVisible());
		// Hiding incidents takes I1 off both the map and the list, and the menu title switches to
		// the show label.
		assertEquals("[C1, C2, E1, E3, S1]", ids(list.getAdapter()));
		assertEquals(events.getString(R.string.ottawa_incidents_show), menu.findItem(R.id.menu_item_ottawa_toggle_incidents).getTitle().toString());
		events.onToggleIncidents(menu.findItem(R.id.menu_item_ottawa_toggle_incidents));
		assertTrue(incident.m.isVisible());
		// Signs show and hide with the events.
		events.onToggleEvents(menu.findItem(R.id.menu_item_ottawa_toggle_events));
		// With events off, E1, E3 and the sign S1 all leave the list, leaving the constructions
		// and the incident.
		assertEquals("[C1, C2, I1]", ids(list.getAdapter()));
		assertFalse(AsyncTrafficObjectsLoader.getObjectsInfo(AsyncTrafficObjectsLoader.TYPE_OTTAWA_SIGNS).get(0).m.isVisible());
		events.onToggleEvents(menu.findItem(R.id.menu_item_ottawa_toggle_events));

		((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("lebreton", false);
		// With submit false the list filters on the text as typed; only E3 matches.
		assertEquals("[E3]", ids(list.getAdapter()));

		// Where the map cannot be made, refresh loads the list again and a row tap leaves it be.
		Field map = TrafficObjectsActivity.class.getDeclaredField("googleMap");
		map.setAccessible(true);
		// Clearing the private googleMap field makes the screen run with no map; the name must
		// match the field, or getDeclaredField throws NoSuchFieldException.
		map.set(events, null);
		events.onRefresh(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		// No assertion follows: the tap only has to complete without a map.
		list.performItemClick(null, 0, 0);

		// The parking screen, a map, shows the markers the database holds; this build loads none.
		OttawaParkingActivity parking = Robolectric.buildActivity(OttawaParkingActivity.class).setup().get();
		assertEquals(View.VISIBLE, parking.findViewById(R.id.MAP_VIEW).getVisibility());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The parking list is null until its load finishes, and non-null afterwards even
				// when empty.
				return AsyncTrafficObjectsLoader.getObjectsInfo(AsyncTrafficObjectsLoader.TYPE_OTTAWA_PARKING) != null;
			}
		});
		assertEquals(0, AsyncTrafficObjectsLoader.getObjectsInfo(AsyncTrafficObjectsLoader.TYPE_OTTAWA_PARKING).size());
	}

	@Test
	public void aFeedAskedForAgainWhileItLoadsAnswersOnceItIsIn() throws Exception {
		// The server signals asked when the request comes in and holds its answer until answer is
		// counted down.
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		startHeldServer(asked, answer);
		final ArrayList<Integer> heard = new ArrayList<Integer>();
		// Records the incident count at the moment the broadcast for the second request's action
		// arrives.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				heard.add(AsyncTrafficObjectsLoader.getObjectsInfo(AsyncTrafficObjectsLoader.TYPE_OTTAWA_INCIDENTS).size());
			}
		}, new IntentFilter("again"));
		AsyncTrafficObjectsLoader.start(AsyncTrafficObjectsLoader.TYPE_OTTAWA_INCIDENTS, "incidents", false, true);
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		// Asks again for the same feed under the action again while the first load is still held.
		AsyncTrafficObjectsLoader.start(AsyncTrafficObjectsLoader.TYPE_OTTAWA_INCIDENTS, "again", false, false);
		answer.countDown();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !heard.isEmpty();
			}
		});
		// Exactly one broadcast came, after the load finished, with one incident in the list.
		assertEquals("[1]", heard.toString());
	}

	private static TrafficObject read(int type, String json) throws Exception {
		// readMessage returns null for an object it drops.
		return new AsyncTrafficObjectsLoader(type, "").readMessage(type, new JsonReader(new StringReader(json)));
	}

	@Test
	public void objectsWithoutIdNameOrPlaceOrDisabledAreDropped() throws Exception {
		String place = "\"latitude\":\"45.4\",\"longitude\":\"-75.7\"";
		// Unknown fields, even arrays such as extra, are skipped, and desc is taken from name, A
		// here, not from description.
		assertEquals("A", read(1, "{\"id\":\"1\",\"description\":\"x\",\"name\":\"A\"," + place + ",\"extra\":[1,2]}").desc);
		// An object with enabled false is dropped, as is one lacking its id, its name or its
		// longitude.
		assertNull(read(1, "{\"id\":\"1\",\"name\":\"A\"," + place + ",\"enabled\":false}"));
		assertNull(read(1, "{\"name\":\"A\"," + place + "}"));
		assertNull(read(1, "{\"id\":\"1\"," + place + "}"));
		assertNull(read(1, "{\"id\":\"1\",\"name\":\"A\",\"latitude\":\"45.4\"}"));
	}

	@Test
	public void eachFeedGivesItsMarkerType() throws Exception {
		startServer();
		// Index 0 is a placeholder so markerTypes can be indexed directly by the feed types 1 to
		// 4.
		final int[] markerTypes = { 0, TrafficObject.TYPE_OTTAWA_EVENT, TrafficObject.TYPE_OTTAWA_INCIDENT, TrafficObject.TYPE_OTTAWA_SIGN, TrafficObject.TYPE_OTTAWA_CONSTRUCTION };
		for (int type = 1; type <= 4; type++) {
			// Each feed loads in turn and its list is waited on before the marker types are
			// checked.
			AsyncTrafficObjectsLoader.start(type, "loaded", false, true);
			final int t = type;
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					TrafficObjectInfoList il = AsyncTrafficObjectsLoader.getObjectsInfo(t);
					return il != null && il.size() > 0;
				}
			});
			for (TrafficObjectInfo toi : AsyncTrafficObjectsLoader.getObjectsInfo(type))
				assertEquals(markerTypes[type], toi.to.type);
		}
		assertEquals("S1", AsyncTrafficObjectsLoader.getObjectsInfo(AsyncTrafficObjectsLoader.TYPE_OTTAWA_SIGNS).get(0).to.id);
	}
}
