/*
 * Exercises the preferences activity by calling each preference's registered listeners directly
 * through change and click, instead of going through views. The first test seeds one cached image
 * and the metadata, checks the version and cache summaries, clears the cache, and reloads metadata
 * from a copied stub folder with extra lines appended. It then confirms that changed values
 * survive a pause and a Settings reload and show up in the city list and the camera grid, and that
 * reset restores the defaults. The second test walks every value of five list preferences and
 * checks that each summary equals its entry label.
 */
package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.preference.ListPreference;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SettingsScreenTest extends AppTest {

	/**
	 * Uses the listener the screen registered, so a preference without one throws
	 * NullPointerException; the returned accept flag is discarded.
	 */
	private static void change(Preference p, Object value) {
		p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	private static void click(Preference p) {
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	@Test
	public void changesLandInSettingsAndTheButtonsDoTheirWork() throws Exception {
		File served = serveCopy();
		startHome();
		GridMapTest.openGrid(GridMapTest.gridIntent(CameraManager.TYPE_CITY, "city", "WAS"));
		Robolectric.buildActivity(TL4CityListActivity.class).setup();
		// One 4 by 4 bitmap cached under webid 200001 gives the cache summary its count of 1.
		Util.getImageCacheManager().saveCacheImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "200001", "full");
		ActivityController<TL3SettingsActivity> controller = Robolectric.buildActivity(TL3SettingsActivity.class).setup();
		final TL3SettingsActivity screen = controller.get();
		assertTrue(screen.findPreference("app_version").getSummary().toString().startsWith("Version 1.0 (1)"));
		assertTrue(screen.findPreference("button_clear_cache").getSummary().toString().startsWith("1 images, "));

		click(screen.findPreference("button_clear_cache"));
		// The summary reads zero right after the click, but the file count is polled until it
		// reaches zero too.
		assertEquals("0 images, 0 KB", screen.findPreference("button_clear_cache").getSummary().toString());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ImageCacheManager.getCacheFilesInfo().iFiles == 0;
			}
		});

		// The reload brings a new camera to Washington and a new city.
		addLines(new File(served, "cameras.php"), "  <c w=\"200006\" n=\"14th St at U St NW\" o=\"North\" t=\"false\" r=\"5000\" cc=\"WAS\" p=\"DDOT\" la=\"38.9170\" lo=\"-77.0320\" z=\"20009\" s=\"DC\"/>\n"
				+ "  <c w=\"300004\" n=\"I-66 at Nutley St\" o=\"East\" t=\"false\" r=\"5000\" cc=\"VIE\" p=\"VDOT\" la=\"38.8830\" lo=\"-77.2590\" z=\"22180\" s=\"VA\"/>\n");
		// Adds the new city that the appended Vienna camera refers to, alongside the new
		// Washington camera.
		addLines(new File(served, "cities.php"), "  <city code=\"VIE\" name=\"Vienna\" fullname=\"Vienna\" latitude=\"38.9012\" longitude=\"-77.2653\" state=\"VA\"/>\n");
		long before = Util.getDbHandler().getMetadataTimeStamp();
		// The short sleep lets the reload's timestamp differ from the one just read, since the
		// assertion needs a strictly greater value.
		Thread.sleep(5);
		click(screen.findPreference("button_reload_metadata"));
		waitForMetadata();
		assertTrue(Util.getDbHandler().getMetadataTimeStamp() > before);
		assertFalse(screen.findPreference("button_reload_metadata").getSummary().toString().contains("unknown"));

		change(screen.findPreference("grid_port_horz_cells"), "3");
		change(screen.findPreference("grid_show_text"), Boolean.FALSE);
		change(screen.findPreference("other_auto_refresh"), "30");
		assertEquals("3 columns", screen.findPreference("grid_port_horz_cells").getSummary().toString());
		controller.pause();
		// Reloading from the application after the pause checks the stored values rather than the
		// screen's.
		Util.getSettings().reload(RuntimeEnvironment.getApplication());
		assertEquals(3, Util.getSettings().getGridPortHorzCells());
		assertEquals(30, Util.getSettings().getAutoRefresh());

		// The screens show the reloaded cameras and cities.
		Robolectric.buildActivity(TL4CityListActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The count includes the city added to the served copy.
		assertEquals(7, AsyncCityLoader.getMarkerListCity().size());
		TL4GridMapActivity grid = GridMapTest.openGrid(GridMapTest.gridIntent(CameraManager.TYPE_CITY, "city", "WAS"));
		// 200006 joins the Washington list while 300004 stays out, since its city code is VIE.
		assertEquals("[200001, 200002, 200003, 200004, 200006]", ids(AsyncCameraLoader.getListCameras()));

		// The grid follows the settings: three columns, no camera details.
		grid.getActionBar().setSelectedNavigationItem(Settings.GM_VIEW_GRID);
		GridView gv = (GridView) grid.findViewById(R.id.GRID_LIST_VIEW);
		// Measuring and laying out the grid at 900 by 900 pixels makes GridView work out its
		// columns, so getNumColumns reflects the setting.
		gv.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
		gv.layout(0, 0, 900, 900);
		assertEquals(3, gv.getNumColumns());
		assertEquals(View.GONE, gv.getAdapter().getView(0, null, gv).findViewById(R.id.IMAGE_TITLE).getVisibility());

		// Reset brings the default of one column back and updates the summary as well.
		click(screen.findPreference("button_reset_all"));
		assertEquals(1, Util.getSettings().getGridPortHorzCells());
		assertEquals("1 column", screen.findPreference("grid_port_horz_cells").getSummary().toString());
	}

	@Test
	public void eachListValueIsSummedUpByItsOwnEntry() {
		TL3SettingsActivity screen = Robolectric.buildActivity(TL3SettingsActivity.class).setup().get();
		for (String key : new String[] { "grid_port_horz_cells", "grid_land_horz_cells", "map_drive_timeout", "other_auto_refresh", "other_widget_refresh" }) {
			ListPreference lp = (ListPreference) screen.findPreference(key);
			for (int i = 0; i < lp.getEntryValues().length; i++) {
				// Each stored value in turn must give the summary of the entry at the same index,
				// e.g. the value 3 reads 3 columns.
				change(lp, lp.getEntryValues()[i].toString());
				assertEquals(key, lp.getEntries()[i].toString(), lp.getSummary().toString());
			}
		}
	}
}
