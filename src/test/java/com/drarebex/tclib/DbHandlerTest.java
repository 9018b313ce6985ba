/*
 * Fills DbHandler with four cameras and three cities, then checks its city, state, webid and
 * full-name lookups, and that a new camera load drops both the old cameras and the image URLs
 * stored for them.
 */
package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class DbHandlerTest extends AppTest {

	/**
	 * Only the webid and the city code vary, so every camera has the same position.
	 */
	private static CameraInfo camera(String webid, String city) {
		return new CameraInfo(webid, "cam " + webid, "", "false", "5000", city, "", "38.9", "-77.0", "", "");
	}

	@Test
	public void queriesByCityStateAndIds() {
		DbHandler db = Util.getDbHandler();
		db.fillCameras(new ArrayList<CameraInfo>(Arrays.asList(camera("a1", "WAS"), camera("b1", "BET"), camera("B2", "SSP"), camera("c1", "ARL"))));
		db.fillCities(new ArrayList<CityInfo>(Arrays.asList(
				new CityInfo("WAS", "Washington", "Washington DC", "", "38.9", "-77.0", 1, "DC"),
				new CityInfo("SSP", "Silver Spring", "Silver Spring", "", "39.0", "-77.0", 1, "MD"),
				new CityInfo("BET", "Bethesda", "Bethesda", "", "39.0", "-77.1", 1, "MD"))));

		assertEquals("[b1]", ids(db.getCityCameras("BET")));
		// A camera's state comes from its city's row: b1 and B2 are in MD cities, while c1's ARL
		// has no row, so VA finds nothing.
		assertEquals("[b1, B2]", ids(db.getStateCameras("MD")));
		assertEquals("[]", ids(db.getStateCameras("VA")));
		// The lookup ignores case, skips the unknown "zz" and keeps the order the webids were
		// asked in.
		assertEquals("[B2, a1]", ids(db.getCamerasFromWebids(new ArrayList<String>(Arrays.asList("b2", "zz", "A1")))));
		assertEquals(2, db.getStateCities("MD").size());
		assertEquals("Bethesda", ((CityInfo) db.getStateCities("MD").get(0)).name);
		assertEquals("Washington DC", db.getFullCityName("WAS"));
		// An unknown code gives an empty string, not null.
		assertEquals("", db.getFullCityName("XXX"));
		assertEquals(4, db.getCamerasForMyLocation().size());

		// A new load replaces the cameras and forgets the image URLs found for the old ones.
		db.setTLUrl("a1", "http://tcdata.example/images/a1.jpg");
		// The URL is set under "a1" and read back under "A1".
		assertEquals("http://tcdata.example/images/a1.jpg", db.getTLUrl("A1"));
		db.fillCameras(new ArrayList<CameraInfo>(Arrays.asList(camera("a1", "WAS"))));
		assertEquals("", db.getTLUrl("a1"));
		assertEquals(null, db.getCamera("b1"));
	}
}
