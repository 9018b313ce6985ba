/*
 * Runs TL4GridMapActivity under Robolectric to check a city's grid and map, grids opened on the
 * list view, a city load that overlaps another, the cameras near a set location, and the home
 * screen's last-seen row. openGrid builds an activity and waits until its grid has an adapter.
 * After that, the tests read the loaded cameras from the adapter or from AsyncCameraLoader's
 * static lists. Settings, the database and the camera manager are reached through Util. One test
 * swaps the application's static camera manager and puts a new one back when it ends.
 */
package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.UserHandle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Every test runs on a 1280 by 800 dp screen with the package-monitor shadow below in place.
 */
@Config(qualifiers = "w1280dp-h800dp", shadows = GridMapTest.ShadowPackageMonitor.class)
public class GridMapTest extends AppTest {

	/** Robolectric's package manager lacks the package-monitor call that the share action provider makes. */
	@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
	public static class ShadowPackageMonitor {
		/**
		 * Registering does nothing, so the share action provider's call does not fail.
		 */
		@Implementation
		protected void register(Context context, UserHandle user, Handler handler) {}
	}

	/**
	 * setup brings the activity to resumed. The wait then polls until the grid has an adapter,
	 * which the tests treat as the end of the camera load.
	 */
	static TL4GridMapActivity openGrid(Intent intent) throws Exception {
		final TL4GridMapActivity grid = Robolectric.buildActivity(TL4GridMapActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((GridView) grid.findViewById(R.id.GRID_LIST_VIEW)).getAdapter() != null;
			}
		});
		return grid;
	}

	/**
	 * The type picks what the grid lists and the extra names it, such as "city" with a city code
	 * or "id" with a group id.
	 */
	static Intent gridIntent(int type, String key, String value) {
		return new Intent(RuntimeEnvironment.getApplication(), TL4GridMapActivity.class).putExtra("type", type).putExtra(key, value);
	}

	/**
	 * Reads the adapter's filtered list, so the result shows the effect of any search.
	 */
	private static String gridNames(GridView gv) {
		return ids(((TL4GridArrayAdapter) gv.getAdapter()).filterCameras);
	}

	@Test
	public void aCityShowsItsCamerasWithImagesInTheGridAndOnTheMap() throws Exception {
		startServer();
		startHome();
		TL4GridMapActivity grid = openGrid(gridIntent(CameraManager.TYPE_CITY, "city", "WAS"));
		final GridView gv = (GridView) grid.findViewById(R.id.GRID_LIST_VIEW);
		assertEquals("[200001, 200002, 200003, 200004]", gridNames(gv));

		// The cells' images come from the stub server through the camera-info service.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls until the full-size image of 200001 has a non-empty cache path.
				return ImageCacheManager.getImagePathExists("200001", CameraInfo.CI_IMAGE_FULL).length() > 0;
			}
		});
		// The image URL found by the camera-info service is kept in the database under the
		// camera's webid.
		assertEquals("http://tcdata.example/image.php?webid=200001", Util.getDbHandler().getTLUrl("200001"));

		// Cameras at one spot share a marker; tapping it again shows the next one.
		MarkerList markers = AsyncCameraLoader.getMarkerList();
		// Four cameras give three markers because 200004 shares its spot with another camera, as
		// the next two checks show.
		assertEquals(3, markers.size());
		MarkerInfo shared = markers.getMarkerInfoFromId("200004");
		assertEquals(2, shared.cameras.size());
		grid.onMarkerClick(shared.marker);
		assertTrue(shared.marker.isInfoWindowShown());
		View window = grid.getInfoWindow(shared.marker);
		assertEquals("I-395 at Maine Ave SW", ((TextView) window.findViewById(R.id.IMAGE_TITLE)).getText().toString());
		// A second tap on the same marker moves its window to the marker's next camera.
		grid.onMarkerClick(shared.marker);
		window = grid.getInfoWindow(shared.marker);
		assertEquals("I-395 at Maine Ave SW South", ((TextView) window.findViewById(R.id.IMAGE_TITLE)).getText().toString());

		// Tapping the window selects its camera for the action mode, whose first item adds it to groups.
		grid.onInfoWindowClick(shared.marker);
		// The add action opens the dialog for adding several cameras to groups, recognised here by
		// its title.
		clickActionItem(grid, R.id.grid_map_action_add_fav);
		assertEquals(grid.getString(R.string.add_fav_multi_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// The map toggles: traffic and cameras.
		grid.onCameras(null);
		assertFalse(shared.marker.isVisible());
		grid.onTraffic(null);
		// The traffic toggle is stored in settings as the map speed flag, which is false after
		// this call.
		assertFalse(Util.getSettings().getMapSpeed());

		// Search narrows the grid to the cameras whose name holds every word.
		Menu menu = new PopupMenu(grid, gv).getMenu();
		// The PopupMenu only supplies a Menu for the activity to fill, which gives the test the
		// search item.
		grid.onCreateOptionsMenu(menu);
		((SearchView) menu.findItem(R.id.grid_map_list_search).getActionView()).setQuery("maine south", false);
		// Matching goes word by word and ignores case: "I-395 at Maine Ave SW South" holds both
		// words, while "I-395 at Maine Ave SW" lacks "south".
		assertEquals("[200004]", gridNames(gv));

		// zoomOut gets a copy of 200002 and shows the zoom layout titled with that camera's name.
		grid.zoomOut(new CameraInfo(Util.getCameraManager().getCamera("200002")));
		assertEquals(View.VISIBLE, grid.findViewById(R.id.zoom_main_layout).getVisibility());
		assertEquals("Pennsylvania Ave at 7th St NW", ((TextView) grid.findViewById(R.id.ZOOM_IMAGE_TITLE)).getText().toString());
		// The zoomed page's image, asked for with a timestamp, is there.
		Matcher src = Pattern.compile("zoomimage.src = '(.*?)' \\+ 'timestamp='").matcher(shadowOf((WebView) grid.findViewById(R.id.ZOOM_WEB_VIEW)).getLastLoadData().data);
		assertTrue(src.find());
		// The URL is completed with a timestamp, as the page's script would do, and the server
		// must answer it with a JPEG.
		HttpURLConnection image = (HttpURLConnection) new URL(src.group(1) + "timestamp=1").openConnection();
		assertEquals(200, image.getResponseCode());
		assertEquals("image/jpeg", image.getContentType());
	}

	@Test
	public void gridsOpenedOnTheListViewListTheirCamerasAndMarkThemOnceTheMapShows() throws Exception {
		startServer();
		startHome();
		Settings settings = Util.getSettings();
		settings.setGridMapView(Settings.GM_VIEW_GRID);
		// addFavorite returns the new group's id, which is used below both to add a camera and to
		// open the group.
		String id = settings.addFavorite("Commute");
		settings.getFavorite(id).addFavorite("300001", "");
		// The city opened again reuses its list, which answers at once.
		TL4GridMapActivity grid = null;
		for (Intent intent : new Intent[] { gridIntent(CameraManager.TYPE_CITY, "city", "WAS"), gridIntent(CameraManager.TYPE_CITY, "city", "WAS"), gridIntent(CameraManager.TYPE_FAV, "id", id) }) {
			grid = openGrid(intent);
			assertEquals(View.GONE, grid.findViewById(R.id.MAP_VIEW).getVisibility());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		GridView gv = (GridView) grid.findViewById(R.id.GRID_LIST_VIEW);
		assertEquals("[300001]", gridNames(gv));

		// The combined view keeps the cameras; the map, loaded now, loads none again.
		MarkerList markers = AsyncCameraLoader.getMarkerList();
		// Switching to the combined view shows the map, and a second of idle time lets the main
		// thread's posted work run.
		grid.getActionBar().setSelectedNavigationItem(Settings.GM_VIEW_COMB);
		shadowOf(grid.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(grid.findViewById(R.id.MAP_VIEW).isShown());
		// The same MarkerList object is still in place, so showing the map started no new load.
		assertTrue(markers == AsyncCameraLoader.getMarkerList());
		assertTrue(markers.getMarkerInfoFromId("300001").marker.isVisible());
		assertEquals("[300001]", gridNames(gv));
	}

	@Test
	public void aCityAskedForWhileAnotherLoadsHearsOnlyItsOwnCameras() throws Exception {
		startServer();
		startHome();
		// loading tells the test that the WAS load has reached getCityCameras, and go lets that
		// load continue.
		final CountDownLatch loading = new CountDownLatch(1), go = new CountDownLatch(1);
		// The replacement manager holds up only WAS, so the ARL load can finish first. The finally
		// block puts a plain manager back.
		setStatic(TrafficCamerasApplication.class, "cameraManager", new CameraManager() {
			@Override
			public ArrayList<CameraInfo> getCityCameras(String cityCode) {
				if (cityCode.equals("WAS")) {
					loading.countDown();
					try { go.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) {}
				}
				return super.getCityCameras(cityCode);
			}
		});
		try {
			final ArrayList<String> heard = new ArrayList<String>();
			// Each "cameras" broadcast records the loader's list as it stands when the broadcast
			// is received.
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					heard.add(ids(AsyncCameraLoader.getListCameras()));
				}
			}, new IntentFilter("cameras"));
			AsyncCameraLoader.start(RuntimeEnvironment.getApplication(), "cameras", 1, "WAS", 0.0, 0.0);
			assertTrue(loading.await(10, TimeUnit.SECONDS));
			// ARL's load starts while WAS is still held, and WAS is released only afterwards.
			AsyncCameraLoader.start(RuntimeEnvironment.getApplication(), "cameras", 1, "ARL", 0.0, 0.0);
			go.countDown();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !heard.isEmpty();
				}
			});
			// Both loads have ended by now: the first one's answer would have come.
			Thread.sleep(500);
			// Runs the main looper's queued work, which delivers any broadcast still pending.
			shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
			// Exactly one broadcast arrived and it held only ARL's cameras, so the held WAS result
			// was never heard.
			assertEquals("[[300001, 300002]]", heard.toString());
		} finally {
			setStatic(TrafficCamerasApplication.class, "cameraManager", new CameraManager());
		}
	}

	@Test
	public void myLocationListsTheCamerasWithinFiftyMiles() throws Exception {
		startServer();
		startHome();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(38.8970);
		here.setLongitude(-77.0310);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Sets this fix as the last known GPS position that the location manager reports.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		TL4GridMapActivity grid = openGrid(new Intent(RuntimeEnvironment.getApplication(), TL4GridMapActivity.class).putExtra("type", CameraManager.TYPE_MY_LOCATION));
		assertEquals("[200001, 200002, 200003, 200004, 300001, 300002, 300003, 400001, 400002, 400003]",
				gridNames((GridView) grid.findViewById(R.id.GRID_LIST_VIEW)));	// not Hagerstown, 60 miles away

		// Drive mode follows the camera closest to the device: 200001 at 0.36 mi, not 200002 at 0.55 mi.
		Menu menu = new PopupMenu(grid, grid.findViewById(R.id.MAP_VIEW)).getMenu();
		grid.onCreateOptionsMenu(menu);
		grid.onOptionsItemSelected(menu.findItem(R.id.menu_item_drive_mode));
		assertTrue(AsyncCameraLoader.getMarkerList().getMarkerInfoFromId("200001").marker.isInfoWindowShown());
	}

	@Test
	public void lastSeenReopensTheCityJustViewedAndReadsNAWhenItIsGone() throws Exception {
		startServer();
		HomeScreenActivity home = startHome();
		// Makes ARL the newest last-seen entry, which onResume reads into the row's text.
		Util.getSettings().addLastSeen(LastSeenInfo.LAST_SEEN_CITY, "ARL");
		home.onResume();
		assertEquals("Last seen: Arlington", ((TextView) home.findViewById(R.id.HOME_SCREEN_LAST_SEEN_TEXT)).getText().toString());
		home.findViewById(R.id.HOME_SCREEN_LAST_CITY).performClick();
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(TL4GridMapActivity.class.getName(), opened.getComponent().getClassName());
		// A city grid's intent carries type 1 and the city code.
		assertEquals(1, opened.getIntExtra("type", 0));
		assertEquals("ARL", opened.getStringExtra("city"));

		// No group has this id, so the last-seen entry matches nothing.
		Util.getSettings().addLastSeen(LastSeenInfo.LAST_SEEN_FAV, "UL7");
		home.onResume();
		assertEquals("Last seen: N/A", ((TextView) home.findViewById(R.id.HOME_SCREEN_LAST_SEEN_TEXT)).getText().toString());
		// With nothing to open, the row gets no click listener.
		assertFalse(home.findViewById(R.id.HOME_SCREEN_LAST_CITY).hasOnClickListeners());
	}
}
