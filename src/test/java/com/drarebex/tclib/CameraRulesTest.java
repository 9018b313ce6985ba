/*
 * Unit checks of camera rules. They cover how MarkerInfo decides whether a camera shares a marker,
 * how MarkerList finds the closest marker, the fifty-mile selections of CameraManager over the
 * cameras written by fill, how search terms become regular expressions, and how cached images are
 * named and dated.
 */
package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class CameraRulesTest extends AppTest {

	private static CameraInfo camera(String webid, String name, String lat, String lon) {
		// Only id, name and position vary; the other fields are fixed, with city code "WAS".
		return new CameraInfo(webid, name, "", "false", "5000", "WAS", "", lat, lon, "", "");
	}

	private static MarkerInfo marker(CameraInfo... cameras) {
		MarkerInfo mi = new MarkerInfo(new MarkerOptions());
		for (CameraInfo ci : cameras)
			mi.addCamera(ci);
		return mi;
	}

	@Test
	public void markersGroupCamerasAtTheSameSpotAndFindTheClosest() {
		MarkerInfo mi = marker(camera("1", "Main St", "38.9", "-77.0"));
		// Same coordinates with another name count as the same location.
		assertEquals(MarkerInfo.SAME_LOCATION, mi.sameLocation(camera("2", "Main St north", "38.9", "-77.0")));
		// A name differing only in case counts as the same camera.
		assertEquals(MarkerInfo.SAME_CAMERA, mi.sameLocation(camera("3", "MAIN ST", "38.9", "-77.0")));
		// An id already held by the marker is a different camera, even at the same spot.
		assertEquals(MarkerInfo.DIFFERENT_CAMERA, mi.sameLocation(camera("1", "Main St", "38.9", "-77.0")));
		// "38.90" is not "38.9" here, so positions are compared as text.
		assertEquals(MarkerInfo.DIFFERENT_CAMERA, mi.sameLocation(camera("4", "Main St", "38.90", "-77.0")));

		MarkerList list = new MarkerList();
		// An empty list gives null.
		assertNull(list.getClosestMarkerInfo(0.0, 0.0));
		MarkerInfo far = marker(camera("5", "far", "39.6", "-77.7"));
		list.add(far);
		list.add(mi);
		// The point is passed in radians, as the toRadians calls show.
		assertEquals(mi, list.getClosestMarkerInfo(Math.toRadians(38.89), Math.toRadians(-77.03)));
	}

	private static void fill() {
		Util.getDbHandler().fillCameras(new ArrayList<CameraInfo>(Arrays.asList(
				camera("dc", "DC", "38.8951", "-77.0364"),
				camera("bethesda", "Bethesda", "38.9847", "-77.0947"),
				camera("balt", "Baltimore", "39.2904", "-76.6122"),
				camera("hag", "Hagerstown", "39.6418", "-77.7200"))));
	}

	@Test
	public void fiftyMileSelectionsAroundAPointOrAGroup() {
		fill();
		CameraManager cm = Util.getCameraManager();
		// Hagerstown is beyond fifty miles of downtown and is dropped; the rest keep their
		// insertion order.
		assertEquals("[dc, bethesda, balt]", ids(cm.getMyLocationCameras(38.8951, -77.0364)));
		assertEquals("[]", ids(cm.getMyLocationCameras(40.7, -74.0)));
		// A group's cameras come first, then the others within 50 miles of the centre of their box.
		assertEquals("[bethesda, dc, balt]", ids(cm.getCamerasFromWebidsAndAround(new ArrayList<String>(Arrays.asList("bethesda", "DC")))));
		assertEquals("[]", ids(cm.getCamerasFromWebidsAndAround(new ArrayList<String>(Arrays.asList("gone")))));
	}

	@Test
	public void searchNeedsEveryWordInAnyOrder() {
		// The double space still gives just two words.
		String re = Util.getSearchRegexp("Main  St");
		assertTrue("st at main".matches(re));
		assertFalse("main ave".matches(re));
		// Signs in a word are plain letters to match.
		assertTrue("i-395 (south) at 1st st".matches(Util.getSearchRegexp("(south")));
		// The dot is matched literally, so "i-3.5" does not match "395".
		assertFalse("i-395 south".matches(Util.getSearchRegexp("i-3.5")));
	}

	@Test
	public void cachedImagesAreNamedBySizeAndDated() {
		Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ImageCacheManager icm = Util.getImageCacheManager();
		// Before anything is saved, the path and last update are "" and the timestamp is null.
		assertEquals("", ImageCacheManager.getImagePathExists("77", "huge"));
		assertNull(ImageCacheManager.getCacheImageTimestamp("77", "huge"));
		assertEquals("", icm.getLastUpdate("77", "huge"));

		// Saved as "HUGE" but found as "huge", in a file named cctvidhuge77.jpg, so the size is
		// lowercased.
		icm.saveCacheImage(bmp, "77", "HUGE");
		String path = ImageCacheManager.getImagePathExists("77", "huge");
		assertTrue(path.endsWith("/cctvidhuge77.jpg"));
		assertEquals("", ImageCacheManager.getImagePathExists("77", "full"));
		new File(path).setLastModified(1394193909000L);	// 2014-03-07 12:05:09 UTC
		assertEquals(1394193909000L, ImageCacheManager.getCacheImageTimestamp("77", "huge").getTimeInMillis());
		// The hour is matched loosely because it depends on the default time zone.
		assertTrue(icm.getLastUpdate("77", "huge").matches("3/7/2014 \\d+:05:09 [AP]M"));
		assertEquals(1, ImageCacheManager.getCacheFilesInfo().iFiles);
	}
}
