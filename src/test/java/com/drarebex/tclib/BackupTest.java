/*
 * Checks that adding a favorite group marks backup data as changed, and that a restore makes
 * Settings reread groups and places. The test rewrites the favorites and locations preference
 * files itself, then hands TL3BackupAgent.onRestore one entity. The assertions expect the new
 * values, not "Old", from the same Settings object.
 */
package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;

public class BackupTest extends AppTest {

	@Test
	public void changesAskForABackupAndARestoreReloadsGroupsAndPlaces() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Settings settings = Util.getSettings();
		settings.addFavorite("Old");
		// The backup manager shadow records whether dataChanged was called.
		assertTrue(shadowOf(new BackupManager(app)).isDataChanged());

		// The platform writes the restored preference files, then hands the agent the restore.
		app.getSharedPreferences("favorites", Context.MODE_PRIVATE).edit().clear().putInt("fav_count", 1).putString("favid0", "UL4")
				.putString("favname0", "Commute").putString("favs0", "200001;300001>>>Glebe<<<;").commit();
		app.getSharedPreferences("locations", Context.MODE_PRIVATE).edit().clear().putInt("loc_count", 1).putString("locname0", "Office")
				.putString("loclat0", "38.9").putString("loclon0", "-77.03").commit();
		TL3BackupAgent agent = Robolectric.buildBackupAgent(TL3BackupAgent.class).create().get();
		// The entity carries no bytes, so the values checked below come only from the files
		// written above.
		agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(BackupDataEntity.create("tcprefs:favorites", new byte[0])).build(),
				1, ParcelFileDescriptor.open(File.createTempFile("state", null), ParcelFileDescriptor.MODE_READ_WRITE));

		assertEquals(1, settings.getFavorites().size());
		assertEquals("Commute", settings.getFavorite("UL4").name);
		assertEquals("Glebe", settings.getFavorite("UL4").getFavoriteName("300001"));
		assertEquals("Office", settings.getLocations().get(0).name);
	}
}
