/*
 * Shows Ottawa parking lots, park and ride lots and red light cameras on a map, all from a single
 * loader list (TYPE_OTTAWA_PARKING). The objects are split into categories by their to.type.
 * startLoadObjects opens a spinner and starts the one load, and endLoadObjects marks it done and
 * closes the spinner. Search, zoom and marker lookup keep only objects of shown categories;
 * getAllObjects does the same unless the pattern is empty. Each toggle handler flips one flag,
 * updates that category's markers, reruns doSearch and zooms when the category is turned back on.
 */
package com.drarebex.tclib;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

// ==================================================================================
// Ottawa parking, park and ride and red light camera activity
// ==================================================================================
public class OttawaParkingActivity extends TrafficObjectsActivity {
	
	private static final String TAG = "OttawaParkingActivity";

	// =================================================================================
	// variables 
	// =================================================================================
	private boolean bShowParking       = true;
	/**
	 * The show flags start true, change only in their toggle handlers, and are checked together
	 * with to.type in every filter below.
	 */
	private boolean bShowParkAndRide   = true;
	private boolean bShowRedLightCamera= true;
	 
	/**
	 * One loader supplies all three categories, so a single flag tracks loading.
	 */
	private boolean bLoaded = false;
	// ==================================================================================
	// onCreate - set up the view
    // ==================================================================================
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Set the activity type before creating activity
    	type = TYPE_MAP_ONLY;
        // type must be set before super.onCreate so the base class sees it during setup.
        super.onCreate(savedInstanceState);
    }   

	
	@Override
	protected int getOptionsMenuId() {
    	return R.menu.ottawa_parking;
	}
	@Override
	protected int getHelpId() {
		return Util.HELP_CONTEXT_OTTAWA_PARKING;
	}
	@Override
	protected boolean getAllMarkersLoaded() {
		// True from the first endLoadObjects after a startLoadObjects until the next load starts.
		return bLoaded;
	}

	// ==================================================================================
	// start loading objects
	// ==================================================================================
	@Override
	protected void startLoadObjects(boolean bRemoveMarkers, boolean bForce) {
		// Cleared first so getAllMarkersLoaded reports false while the new load is running.
		bLoaded = false;
		// create dialog for waiting
		progressDlg = new ProgressDialog(this);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		String pstr = context.getResources().getString(R.string.parking_progress);
		progressDlg.setMessage(pstr);
		progressDlg.show();
		
		// The parking loader returns parking, park and ride and red light camera objects together;
		// their to.type splits them into categories.
		AsyncTrafficObjectsLoader.start(
				AsyncTrafficObjectsLoader.TYPE_OTTAWA_PARKING,
				bcastStringObjects, 
				bRemoveMarkers,
				bForce);
	}
	
	@Override
	protected void endLoadObjects(int type) {
		// The type argument is not checked; with a single loader started, its report alone
		// completes loading.
		bLoaded = true;
		
		// The field is null after a dismiss, so a second report does not dismiss again.
		if (progressDlg != null) {
			progressDlg.dismiss();
			progressDlg = null;
		}
	}
	// ==================================================================================
	// Search for object - interface
	// ==================================================================================
	@Override
	protected TrafficObjectInfo searchObjects(String regexp) {
		
		// Returns the first matching object in loader order. Example: with red light cameras
		// hidden, a camera whose text matches ".*camera.*" is skipped and the search moves on.
		TrafficObjectInfoList il = AsyncTrafficObjectsLoader.getObjectsInfo(
				AsyncTrafficObjectsLoader.TYPE_OTTAWA_PARKING);
		if (il != null) {
			for (TrafficObjectInfo info : il) {
				// A match needs the text test and a shown category; objects of any other
				// type are never returned.
				if ((info.to.getDescription().toLowerCase().matches(regexp) ||
					info.to.getMessage().toLowerCase().matches(regexp)) &&
					((bShowParking && info.to.type == TrafficObject.TYPE_OTTAWA_PARKING) ||
					(bShowParkAndRide && info.to.type == TrafficObject.TYPE_OTTAWA_PARK_AND_RIDE) ||
					(bShowRedLightCamera && info.to.type == TrafficObject.TYPE_OTTAWA_RED_LIGHT_CAMERA)) ) {
					return info;
				}
			}
		}
		return null;
	}
	// ==================================================================================
	// Get All objects - interface
	// ==================================================================================
	@Override
	protected TrafficObjectInfoList getAllObjects(String regexp) {
		// Always returns a new list, possibly empty.
		TrafficObjectInfoList ilret = new TrafficObjectInfoList();
		TrafficObjectInfoList il = AsyncTrafficObjectsLoader.getObjectsInfo(AsyncTrafficObjectsLoader.TYPE_OTTAWA_PARKING);
		if (il != null) {
			// An empty pattern copies the whole list, every category whatever the show flags; a
			// non-empty pattern needs both a full text match and a shown category.
			if (regexp.isEmpty()) {
				ilret.addAll(il);
			} else {
				for (TrafficObjectInfo omi : il) {
					if ((omi.to.getDescription().toLowerCase().matches(regexp) ||
						omi.to.getMessage().toLowerCase().matches(regexp)) &&
						((bShowParking && omi.to.type == TrafficObject.TYPE_OTTAWA_PARKING) ||
						(bShowParkAndRide && omi.to.type == TrafficObject.TYPE_OTTAWA_PARK_AND_RIDE) ||
						(bShowRedLightCamera && omi.to.type == TrafficObject.TYPE_OTTAWA_RED_LIGHT_CAMERA)) ) {
						ilret.add(omi);
					}
				}					
			}
		}	
		
		return ilret;
	}	
	// ===================================================================================
	// Move into view all objects of interests
	// ===================================================================================
	@Override
	protected void bringAllObjectsIntoView() {
		if ((googleMap == null) || !bMapInitialized) {
			return;
		}
		int count = 0;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// Only shown categories widen the bounds; with only park and ride shown, the view fits
		// just those lots.
		TrafficObjectInfoList il = AsyncTrafficObjectsLoader.getObjectsInfo(AsyncTrafficObjectsLoader.TYPE_OTTAWA_PARKING);
		if (il != null) {
			for (TrafficObjectInfo omi : il) {
				if ((bShowParking && omi.to.type == TrafficObject.TYPE_OTTAWA_PARKING) ||
					(bShowParkAndRide && omi.to.type == TrafficObject.TYPE_OTTAWA_PARK_AND_RIDE) ||
					(bShowRedLightCamera && omi.to.type == TrafficObject.TYPE_OTTAWA_RED_LIGHT_CAMERA) ) {
					builder.include(omi.mo.getPosition());
					count++;
				}
			}
		}

		
		// build() throws when no position was included, so with all three flags off the camera
		// stays put.
		if (count > 0) {
			LatLngBounds bounds = builder.build();
			int padding = 10; // offset from edges of the map in pixels
			googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding), 100, null);
		}
	}
	// ===================================================================================
	// return Traffic object info
	// ===================================================================================
	@Override
	protected TrafficObjectInfo findObjectInfo(Marker marker) {
		if (googleMap == null) {
			return null;
		}
		
		// Only shown categories are compared, so a marker whose category is hidden gives null.
		TrafficObjectInfoList il = AsyncTrafficObjectsLoader.getObjectsInfo(AsyncTrafficObjectsLoader.TYPE_OTTAWA_PARKING);
		if (il != null) {
			for (TrafficObjectInfo info : il) {
				if ((bShowParking && info.to.type == TrafficObject.TYPE_OTTAWA_PARKING) ||
					(bShowParkAndRide && info.to.type == TrafficObject.TYPE_OTTAWA_PARK_AND_RIDE) ||
					(bShowRedLightCamera && info.to.type == TrafficObject.TYPE_OTTAWA_RED_LIGHT_CAMERA) ) {
					if (info.m.equals(marker)) {
						return info;
					}
				}
			}
		}
		return null;
	}
	
	
	// =================================================================================
	// toggle markers of given type
	// =================================================================================
	protected void toogleMarkers(int type) {
		if (googleMap != null) {
			// Only objects whose to.type equals the argument change; the default branch therefore
			// applies only to parking here.
			ArrayList<TrafficObjectInfo> mi = AsyncTrafficObjectsLoader.getObjectsInfo(AsyncTrafficObjectsLoader.TYPE_OTTAWA_PARKING);
			if (mi != null) {
				for (TrafficObjectInfo omi : mi) {
					// Unlike the events screen, the argument here is a TrafficObject type compared
					// with each object, not a loader list.
					if (type == omi.to.type) {
						switch (omi.to.type) {
						case TrafficObject.TYPE_OTTAWA_PARK_AND_RIDE:
							omi.m.setVisible(bShowParkAndRide);
							break;
						case TrafficObject.TYPE_OTTAWA_RED_LIGHT_CAMERA:
							omi.m.setVisible(bShowRedLightCamera);
							break;
						default:
							omi.m.setVisible(bShowParking);
							break;
						}	
					}					
				}
			}
		}		
	}
	// =================================================================================
	// toggle objects on/off
	// =================================================================================	
	public void onToggleCityParking(MenuItem item) {
		
		if (googleMap != null) {
			// The flag flips first so the marker update, search and zoom all use the new value.
			bShowParking = !bShowParking;
			item.setTitle(bShowParking ? R.string.ottawa_city_parking_hide : R.string.ottawa_city_parking_show);
	    	// Only parking markers change; the other two categories keep their visibility.
	    	toogleMarkers(TrafficObject.TYPE_OTTAWA_PARKING);
	    	// This screen is map only, so the adapter is not cleared here and doSearch alone
	    	// refreshes the results.
	    	if (type == TYPE_BOTH || 
	    		type == TYPE_LIST_ONLY) {
	    		listView.setAdapter(null);
	    	}
	    	// Reruns the search so the results follow the new flag.
	    	doSearch();
	    	// The view is refit only when parking becomes visible; hiding leaves the camera
	    	// unchanged.
	    	if (bShowParking) {
				bringAllObjectsIntoView();
	    	}
		}
    }	
	
	/**
	 * Runs the same sequence as onToggleCityParking for the park and ride flag, markers and
	 * titles.
	 */
	public void onToggleParkAndRide(MenuItem item) {
		
		if (googleMap != null) {
			bShowParkAndRide = !bShowParkAndRide;
			item.setTitle(bShowParkAndRide ? R.string.ottawa_park_and_ride_hide : R.string.ottawa_park_and_ride_show);
	    	toogleMarkers(TrafficObject.TYPE_OTTAWA_PARK_AND_RIDE);
	    	if (type == TYPE_BOTH || 
	    		type == TYPE_LIST_ONLY) {
	    		listView.setAdapter(null);
	    	}
	    	doSearch();
	    	if (bShowParkAndRide) {
				bringAllObjectsIntoView();
	    	}
		}
    }
	
	/**
	 * Runs the same sequence as onToggleCityParking for the red light camera flag, markers and
	 * titles.
	 */
	public void onToggleRedLightCameras(MenuItem item) {
		
		if (googleMap != null) {
			bShowRedLightCamera = !bShowRedLightCamera;
			item.setTitle(bShowRedLightCamera ? R.string.ottawa_red_light_cameras_hide : R.string.ottawa_red_light_cameras_show);
	    	toogleMarkers(TrafficObject.TYPE_OTTAWA_RED_LIGHT_CAMERA);
	    	if (type == TYPE_BOTH || 
	    		type == TYPE_LIST_ONLY) {
	    		listView.setAdapter(null);
	    	}
	    	doSearch();
	    	if (bShowRedLightCamera) {
	    		bringAllObjectsIntoView();
	    	}
		}
    }


}

// ===================================================================================
// file end
// ===================================================================================
