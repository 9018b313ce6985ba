package com.drarebex.tclib;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * Backs up and restores the three SharedPreferences groups the app keeps, then tells the live
 * settings object to reload after a restore.
 */
public class TL3BackupAgent extends BackupAgentHelper {
  private static final String TAG = "tl3backupagent";

  // A key to uniquely identify the set of backup data
  static final String TCPREFS_BACKUP_KEY = "tcprefs";
  // The names of the SharedPreferences groups that the application maintains.  These
  // are the same strings that are passed to getSharedPreferences(String, int).
  static final String PREFS_SETTINGS = "settings";
  static final String PREFS_FAVORITES = "favorites";
  static final String PREFS_PLACES = "locations";

  // Allocate a helper and add it to the backup agent
  @Override
  public void onCreate() {
    // Each name here must match a name passed to getSharedPreferences; a group left out of this
    // list is not backed up.
    SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, 
        PREFS_SETTINGS, PREFS_FAVORITES, PREFS_PLACES);
    addHelper(TCPREFS_BACKUP_KEY, helper);
  }

  // Restore through the super class, then reload the settings
  @Override
  public void onRestore(BackupDataInput data, int appVersionCode,
  ParcelFileDescriptor newState) {
    try {
      // A failed restore is ignored, and the reload below still runs against whatever preferences
      // are on disk.
      super.onRestore(data, appVersionCode, newState);
    } catch (IOException e) {
      // guess we didn't need to successfully restore anyway
    }

    // tell app that settings have been restored
    Settings settings = Util.getSettings();
    // Without this reload, the in-memory settings would keep showing the values from before the
    // restore.
    settings.reload(Util.theApp);
    
  }


}
