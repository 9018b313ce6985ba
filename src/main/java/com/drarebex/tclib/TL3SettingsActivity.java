/*
 * Shows the app's settings screen and keeps it in step with the shared Settings object from Util.
 * Each list or checkbox preference gets a change listener that writes the new value into Settings
 * and, for lists, rewrites the summary text, while setAll copies the current Settings values back
 * into every widget, both at creation and after a reset. Metadata reloads are tracked through a
 * local broadcast receiver that is registered in onResume and unregistered in onPause. onPause
 * also saves the settings and, if a reload succeeded while the screen was open, tells Util to
 * reset so the home screen reloads its metadata.
 */
package com.drarebex.tclib;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TL3SettingsActivity extends PreferenceActivity {
	private static final String TAG = "TL3SettingsActivity";
	/**
	 * Holds this activity so the anonymous listeners below can pass it on, since inside them
	 * `this` is the listener itself.
	 */
	private Context 		context;
	private ListPreference 	gridPortraitCols;
	private ListPreference 	gridLandCols;
	private CheckBoxPreference gridShowDescription;

	private ListPreference mapDriveTimeout;
	private CheckBoxPreference mapShowDescription;

	private ListPreference otherAutoRefresh;
	private ListPreference otherWidgetRefresh;
	private CheckBoxPreference otherWidgetRotate;

	private Preference buttonClearCache;
	private Preference buttonReloadMetadata;
    private Preference buttonAppVersion;

	private BroadcastReceiver camerasMetadataReceiver;
	/**
	 * Set only by the receiver after a successful metadata load and read in onPause. Nothing in
	 * this class clears it, so once it is set, every later pause of this instance calls
	 * Util.resetAfterMetadataRefreshed.
	 */
	private boolean bMetadataRefreshed = false;

	/**
	 * Listeners change these values only in memory, and onPause persists them with
	 * saveSettings(true); it must be assigned before setAll runs at the end of onCreate.
	 */
	private Settings settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate so that it applies to the views the activity
		// creates.
		setTheme(android.R.style.Theme_Holo);
		super.onCreate(savedInstanceState);
		context = this;

		// show back button in action bar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Must come before every findPreference call, since those look up keys defined in this XML
		// and the casts and listener calls below fail on a missing key.
		addPreferencesFromResource(R.xml.preferences);

        settings = Util.getSettings();

		gridPortraitCols = (ListPreference)findPreference("grid_port_horz_cells");
        gridPortraitCols.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
				// ListPreference hands over its entry value as a String, so "3" becomes 3 here and
				// setColsSummary then shows the three-column text. Returning true lets the
				// preference store the new value itself.
				int cols = Integer.parseInt((String)newValue);
				settings.setGridPortHorzCells(cols);
				setColsSummary(gridPortraitCols, cols);
                return true;
            }
        });

		gridLandCols = (ListPreference)findPreference("grid_land_horz_cells");
        gridLandCols.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
				int cols = Integer.parseInt((String)newValue);
				settings.setGridLandHorzCells(cols);
				setColsSummary(gridLandCols, cols);
                return true;
            }
        });

		gridShowDescription = (CheckBoxPreference)findPreference("grid_show_text");
		gridShowDescription.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// CheckBoxPreference passes its new state as a Boolean, which is unboxed straight
				// into Settings.
				settings.setGridShowText((Boolean)newValue);
				return true;
			}
		});

		mapDriveTimeout = (ListPreference)findPreference("map_drive_timeout");
        mapDriveTimeout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The values are milliseconds, matching the cases in setDriveTimeoutSummary; for
				// example, "30000" gives the 30-second summary.
				int timeout = Integer.parseInt((String)newValue);
				settings.setMapDriveTimeout(timeout);
				setDriveTimeoutSummary(mapDriveTimeout, timeout);
                return true;
            }
        });

		mapShowDescription = (CheckBoxPreference)findPreference("map_show_text");
		mapShowDescription.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				settings.setMapShowText((Boolean)newValue);
				return true;
			}
		});


		otherAutoRefresh = (ListPreference)findPreference("other_auto_refresh");
		otherAutoRefresh.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int autoRefresh = Integer.parseInt((String)newValue);
				settings.setAutoRefresh(autoRefresh);
				setAutoRefreshSummary(otherAutoRefresh, autoRefresh);
				return true;
			}
		});

		otherWidgetRefresh = (ListPreference)findPreference("other_widget_refresh");
		otherWidgetRefresh.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int widgetRefresh = Integer.parseInt((String)newValue);
				settings.setWidgetRefresh(widgetRefresh);
				setWidgetRefreshSummary(otherWidgetRefresh, widgetRefresh);
				return true;
			}
		});

		otherWidgetRotate = (CheckBoxPreference)findPreference("other_widget_rotate");
		otherWidgetRotate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				settings.setWidgetRotate((Boolean)newValue);
				return true;
			}
		});


		Preference buttonResetAll = findPreference("button_reset_all");
		buttonResetAll.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// After defaults are restored, setAll rewrites every widget's value and summary.
				// setValue and setChecked do not fire the change listeners, so this does not write
				// back into Settings.
				settings.resetToDefault();
				setAll();
				return true;
			}
		});

		buttonClearCache = findPreference("button_clear_cache");
		buttonClearCache.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The summary then shows zero files and zero size directly instead of re-reading
				// the cache info.
				ImageCacheManager.clearImageCache(context);
				updateClearCacheSummary(true);
				return true;
			}
		});

		buttonReloadMetadata = findPreference("button_reload_metadata");
		buttonReloadMetadata.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The summary is not changed here; it updates only when the receiver gets a
				// METADATA_LOAD_DONE broadcast with no load error.
				Util.getMetadata(context, false, true);					// force reload
				return true;
			}
		});


		camerasMetadataReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver's `context` parameter hides the activity field, but the body uses
				// neither.
				if (intent.getAction().equalsIgnoreCase(Util.bcastStringCamerasMetadata)) {
					Bundle extras = intent.getExtras();
					int type = extras.getInt("type");
					// Only METADATA_LOAD_DONE broadcasts that report no error update the summary and
					// mark the metadata as refreshed.
					if (type == Util.METADATA_LOAD_DONE) {
						if (!Util.isErrorGettingCameraMetadata()) {
							updateReloadMetadataSummary();
							bMetadataRefreshed = true;
						}
					}
				}
			}
		};

        // This preference has no listener and only displays the summary that updateAppVersion
        // builds.
        buttonAppVersion = findPreference("app_version");

		// initialize preference settings
		setAll();
	}

	@Override
	public void onResume() {
		// Pending image loads are dropped on both resume and pause. The receiver is registered
		// only while the screen is in the foreground, so broadcasts sent while it is paused are
		// not seen.
		LoadImageTask.clearImageTaskQueue();
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(camerasMetadataReceiver, new IntentFilter(Util.bcastStringCamerasMetadata));
	}// onResume

	@Override
	public void onPause() {
		LoadImageTask.clearImageTaskQueue();
		settings.saveSettings(true);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(camerasMetadataReceiver);
		if (bMetadataRefreshed) {
			// prepare to reload metadata on home screen from onResume() function when user returns
			Util.resetAfterMetadataRefreshed();
		}
		super.onPause();
	}// onPause

	/**
	 * Each list preference gets its summary and then its value as the String form of the int,
	 * which must match an entry value for the list to show it as selected. A stored value that no
	 * case matches gets the fallback summary of its helper.
	 */
	private void setAll() {
		// set the size of the cells in grid
		int cols = settings.getGridPortHorzCells();
		setColsSummary(gridPortraitCols, cols);
		gridPortraitCols.setValue(Integer.toString(cols));

		cols = settings.getGridLandHorzCells();
		setColsSummary(gridLandCols, cols);
		gridLandCols.setValue(Integer.toString(cols));

		gridShowDescription.setChecked(settings.getGridShowText());

		int timeout = settings.getMapDriveTimeout();
		setDriveTimeoutSummary(mapDriveTimeout, timeout);
		mapDriveTimeout.setValue(Integer.toString(timeout));

		mapShowDescription.setChecked(settings.getMapShowText());

		int autoRefresh = settings.getAutoRefresh();
		setAutoRefreshSummary(otherAutoRefresh, autoRefresh);
		otherAutoRefresh.setValue(Integer.toString(autoRefresh));

		int widgetRefresh = settings.getWidgetRefresh();
		setWidgetRefreshSummary(otherWidgetRefresh, widgetRefresh);
		otherWidgetRefresh.setValue(Integer.toString(widgetRefresh));

		otherWidgetRotate.setChecked(settings.getWidgetRotate());

		updateClearCacheSummary(false);
		updateReloadMetadataSummary();
        updateAppVersion();
	}// setAll

    /**
     * The format string receives six arguments: version name, version code, Android id, OS
     * release, SDK level and device model. Any exception, such as a missing package or a mismatch
     * with the string's placeholders, is swallowed, and the summary then keeps whatever text it
     * had.
     */
    private void updateAppVersion() {
        try {
            Resources res = getResources();
            String strAppVersionSummary = res.getString(R.string.settings_app_version_summary);
            PackageManager pm = context.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            buttonAppVersion.setSummary(String.format(strAppVersionSummary,
                    pInfo.versionName, pInfo.versionCode, Util.GetAndroidId(),
                    android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.SDK_INT,
                    android.os.Build.MODEL
            ));
        } catch (Exception e) {
        }
    }//updateAppVersion


/**
	  * while user is still on this activity, show immediately when metadata was reloaded
	  */
	private void updateReloadMetadataSummary() {
		// A timestamp of 0 is treated as no stored metadata time and shown as unknown.
		long timeMs = Util.getDbHandler().getMetadataTimeStamp();
		String lastUpdate;
		if (0 == timeMs) {
			// Metadata not existent or not there's no valid timestamp entry
			lastUpdate = getResources().getString(R.string.unknown);
		} else {
			GregorianCalendar lastModif = new GregorianCalendar();
			lastModif.setTimeInMillis(timeMs);
			// Calendar.MONTH counts from 0, so January becomes 1. Calendar.HOUR runs 0 to 11, so 0
			// is shown as 12: a time of 00:05:07 gives hh=12, mm=5, ss=7, aa=0 and the text
			// "12:05:07 AM". Minutes and seconds get a leading zero below 10, and the calendar
			// uses the device's default time zone.
			int MM = lastModif.get(Calendar.MONTH) + 1;
			int yyyy = lastModif.get(Calendar.YEAR);
			int dd = lastModif.get(Calendar.DAY_OF_MONTH);
			int hh = lastModif.get(Calendar.HOUR);
			if (hh == 0) {
				hh = 12;
			}
			int aa = lastModif.get(Calendar.AM_PM);
			int mm = lastModif.get(Calendar.MINUTE);
			int ss = lastModif.get(Calendar.SECOND);
			lastUpdate =	MM + "/" + dd + "/" + yyyy + " " + hh + ":" + (mm < 10?"0":"") + mm + ":" + (ss < 10?"0":"") + ss + " " + ((aa == 0) ? "AM" : "PM");
		}
		String strLastUpdateSummary = getResources().getString(R.string.settings_reload_metadata_summary);
		buttonReloadMetadata.setSummary(String.format(strLastUpdateSummary, lastUpdate));
	}//updateReloadMetadataSummary

	/**
	  * while user is still on this activity, show immediately when cache was cleared
	  * @param bCleared  true means cache just cleared, false means umcertain/unknown
	  */
	private void updateClearCacheSummary(boolean bCleared) {
		String strClearCacheSummary = getResources().getString(R.string.settings_clear_cache_summary);
		if (bCleared) {
			buttonClearCache.setSummary(String.format(strClearCacheSummary, "0", "0"));
		} else {
			// The second argument is lSize divided by 1024 and rounded to two decimals. For
			// example, 1536 gives 1.5, and 1000 gives 0.9765625, which scaled to 97.65625 rounds
			// to 98 and becomes 0.98.
			CacheFilesInfo cacheFilesInfo = ImageCacheManager.getCacheFilesInfo();
			buttonClearCache.setSummary(String.format(strClearCacheSummary,
										"" + cacheFilesInfo.iFiles,
										"" + (Math.round(cacheFilesInfo.lSize / 1024.0 * 100.0) / 100.0)));
		}
	}//updateClearCacheSummary


	private void setAutoRefreshSummary(ListPreference lp, int autoRefresh) {
		// Any value that matches no case, not just AUTO_REFRESH_CAMERA, gets the camera-refresh
		// summary.
		switch(autoRefresh) {
			case Settings.AUTO_REFRESH_DISABLED:
				// double-click
				lp.setSummary(R.string.settings_auto_refresh_double_click);
				break;
			case Settings.AUTO_REFRESH_5S:
				// 5 sec
				lp.setSummary(R.string.settings_auto_refresh_5s);
				break;
			case Settings.AUTO_REFRESH_10S:
				// 10 sec
				lp.setSummary(R.string.settings_auto_refresh_10s);
				break;
			case Settings.AUTO_REFRESH_30S:
				// 30 sec
				lp.setSummary(R.string.settings_auto_refresh_30s);
				break;
			case Settings.AUTO_REFRESH_1M:
				// 1 min
				lp.setSummary(R.string.settings_auto_refresh_1m);
				break;
			case Settings.AUTO_REFRESH_5M:
				// 5 min
				lp.setSummary(R.string.settings_auto_refresh_5m);
				break;
			case Settings.AUTO_REFRESH_10M:
				// 10 min
				lp.setSummary(R.string.settings_auto_refresh_10m);
				break;
			case Settings.AUTO_REFRESH_CAMERA:
			default:
				// camera refresh
				lp.setSummary(R.string.settings_auto_refresh_camera);
				break;
		}
	}// setAutoRefreshSummary


	private void setWidgetRefreshSummary(ListPreference lp, int widgetRefresh) {
		// Any value that matches no case is shown with the same click summary as
		// WIDGET_REFRESH_DISABLED.
		switch(widgetRefresh) {
			case Settings.WIDGET_REFRESH_5S:
				// 5 sec
				lp.setSummary(R.string.settings_widget_refresh_5s);
				break;
			case Settings.WIDGET_REFRESH_10S:
				// 10 sec
				lp.setSummary(R.string.settings_widget_refresh_10s);
				break;
			case Settings.WIDGET_REFRESH_30S:
				// 30 sec
				lp.setSummary(R.string.settings_widget_refresh_30s);
				break;
			case Settings.WIDGET_REFRESH_1M:
				// 1 min
				lp.setSummary(R.string.settings_widget_refresh_1m);
				break;
			case Settings.WIDGET_REFRESH_DISABLED:
			default:
				// click
				lp.setSummary(R.string.settings_widget_refresh_click);
				break;
		}
	}// setWidgetRefreshSummary


	private void setDriveTimeoutSummary(ListPreference dt, int timeout) {
		// The literal cases are milliseconds. DRIVE_TIMEOUT_DEFAULT and any value that matches no
		// case are shown as 20 seconds.
		switch(timeout) {
			case 10000:
				// 10 seconds
				dt.setSummary(R.string.settings_drive_timeout_10s);
				break;
			case 30000:
				// 30 seconds
				dt.setSummary(R.string.settings_drive_timeout_30s);
				break;
			case 60000:
				// 1 minute
				dt.setSummary(R.string.settings_drive_timeout_1m);
				break;
			case 300000:
				// 5 minutes
				dt.setSummary(R.string.settings_drive_timeout_5m);
				break;
			case Settings.DRIVE_TIMEOUT_DEFAULT:
			default:
				// 20 seconds
				dt.setSummary(R.string.settings_drive_timeout_20s);
				break;
		}
	}// setDriveTimeoutSummary

	private void setColsSummary(ListPreference lp, int cols) {
		// Any column count other than 2, 3 or 4, including 0 or a negative number, gets the
		// one-column summary.
		switch(cols) {
			case 2:
				lp.setSummary(R.string.settings_summary_grid_cols2);
				break;
			case 3:
				lp.setSummary(R.string.settings_summary_grid_cols3);
				break;
			case 4:
				lp.setSummary(R.string.settings_summary_grid_cols4);
				break;
			case 1:
			default:
				lp.setSummary(R.string.settings_summary_grid_cols1);
				break;
		}
	}// setColsSummary

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		int id = item.getItemId();
		switch (id) {
			// With FLAG_ACTIVITY_CLEAR_TOP, if HomeScreenActivity is already in the task, the
			// activities above it, this one included, are finished. Other item ids fall through to
			// the superclass.
			case android.R.id.home:
				// app icon in action bar clicked; go to home screen activity
				Intent intent = new Intent(this, HomeScreenActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				ret = true;
				break;
		}
		// If we did not handle it, let Android handle it
			if (!ret) {
				ret = super.onOptionsItemSelected(item);
			}// if
			return ret;
	}



}// class TL3SettingsActivity
