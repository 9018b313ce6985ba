package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.GridView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SettingsScreenTest extends AppTest {

	private static void change(Preference p, Object value) {
		p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	private static void click(Preference p) {
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	@Test
	public void changesLandInSettingsAndTheButtonsDoTheirWork() throws Exception {
		startServer();
		startHome();
		Util.getImageCacheManager().saveCacheImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "200001", "full");
		ActivityController<TL3SettingsActivity> controller = Robolectric.buildActivity(TL3SettingsActivity.class).setup();
		final TL3SettingsActivity screen = controller.get();
		assertTrue(screen.findPreference("app_version").getSummary().toString().startsWith("Version 1.0 (1)"));
		assertTrue(screen.findPreference("button_clear_cache").getSummary().toString().startsWith("1 images, "));

		click(screen.findPreference("button_clear_cache"));
		assertEquals("0 images, 0 KB", screen.findPreference("button_clear_cache").getSummary().toString());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ImageCacheManager.getCacheFilesInfo().iFiles == 0;
			}
		});

		long before = Util.getDbHandler().getMetadataTimeStamp();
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
		Util.getSettings().reload(RuntimeEnvironment.getApplication());
		assertEquals(3, Util.getSettings().getGridPortHorzCells());
		assertEquals(30, Util.getSettings().getAutoRefresh());

		// The grid follows: three columns, no camera details.
		TL4GridMapActivity grid = GridMapTest.openGrid(GridMapTest.gridIntent(1, "city", "WAS"));
		grid.getActionBar().setSelectedNavigationItem(0);
		GridView gv = (GridView) grid.findViewById(R.id.GRID_LIST_VIEW);
		gv.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
		gv.layout(0, 0, 900, 900);
		assertEquals(3, gv.getNumColumns());
		assertEquals(View.GONE, gv.getAdapter().getView(0, null, gv).findViewById(R.id.IMAGE_TITLE).getVisibility());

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
				change(lp, lp.getEntryValues()[i].toString());
				assertEquals(key, lp.getEntries()[i].toString(), lp.getSummary().toString());
			}
		}
	}
}
