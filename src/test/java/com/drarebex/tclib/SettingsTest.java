/*
 * Tests how Settings stores favorite groups and places. Names holding ';', '<' and '>' survive a
 * save and a fresh Settings, new group ids take the lowest free UL number, FavoriteList moves and
 * renames entries matched by webid without regard to case, and adding a place that already exists
 * returns the stored one.
 */
package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends AppTest {

	@Test
	public void groupsAndPlacesSurviveAReloadWhateverTheirNames() {
		Settings settings = Util.getSettings();
		String id = settings.addFavorite("A;B");
		settings.getFavorite(id).addFavorite("200001", "x;y>>>z<<<w");
		settings.getFavorite(id).addFavorite("200002", "");
		settings.saveFavorites();
		settings.addLocation("Home; <sweet>", 38.9, -77.0);
		settings.saveLocations();

		// A new Settings instance reads from storage instead of the shared object's memory.
		Settings reloaded = new Settings(RuntimeEnvironment.getApplication());
		FavoriteList fl = reloaded.getFavorite(id);
		assertEquals("A;B", fl.name);
		assertEquals(2, fl.size());
		assertEquals("x;y>>>z<<<w", fl.getFavoriteName("200001"));
		assertEquals("", fl.getFavoriteName("200002"));
		assertEquals("Home; <sweet>", reloaded.getLocations().get(0).name);
		assertEquals(-77.0, reloaded.getLocations().get(0).lon, 0);
	}

	@Test
	public void newGroupsTakeTheFirstFreeId() {
		Settings settings = Util.getSettings();
		assertEquals("UL1", settings.addFavorite("one"));
		String two = settings.addFavorite("two");
		// With UL1 and UL2 taken the next is UL3; removing UL2 then makes it the first free id
		// again.
		assertEquals("UL3", settings.addFavorite("three"));
		settings.removeFavorite(two);
		assertEquals("UL2", settings.getFavNewId());
	}

	@Test
	public void groupCamerasMoveAndRename() {
		FavoriteList fl = new FavoriteList("g", "UL1", false);
		fl.addFavorite("a", "");
		fl.addFavorite("b", "");
		fl.addFavorite("c", "");
		// Moving the first entry up or the last one down returns -1; otherwise the new index comes
		// back, e.g. b moves from 1 to 0.
		assertEquals(-1, fl.moveUp("a"));
		// Webids match without case, so B finds b.
		assertEquals(0, fl.moveUp("B"));
		assertEquals(-1, fl.moveDown("c"));
		assertEquals(2, fl.moveDown("a"));
		// Adding an existing webid in another case renames that entry instead of adding a fourth
		// one.
		fl.addFavorite("A", "renamed");
		assertEquals(3, fl.size());
		assertEquals("b", fl.get(0).getWebid());
		assertEquals("renamed", fl.get(2).getName());
		// The copy's entries change apart from the original's, so clearing a name in the copy
		// leaves fl alone.
		FavoriteList copy = fl.copy();
		copy.setFavoriteName("a", "");
		assertEquals("renamed", fl.getFavoriteName("a"));
	}

	@Test
	public void addingAPlaceThatExistsReturnsIt() {
		Settings settings = Util.getSettings();
		LocationInfo home = settings.addLocation("Home", 38.9, -77.0);
		// The same name in another case with the same coordinates returns the stored object; other
		// coordinates make a second place.
		assertSame(home, settings.addLocation("HOME", 38.9, -77.0));
		settings.addLocation("Home", 39.0, -77.0);
		assertEquals(2, settings.getLocations().size());
		// A place without coordinates does not cost the others when saved.
		settings.addLocation("Nowhere", null, null);
		settings.saveLocations();
		// Of the three places only the two with coordinates come back after the save.
		assertEquals(2, new Settings(RuntimeEnvironment.getApplication()).getLocations().size());
	}
}
