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
	private boolean bShowParkAndRide   = true;
	private boolean bShowRedLightCamera= true;
	 
	/**
	 * One loader, id 5, supplies all three categories, so a single flag tracks loading.
	 */
	private boolean bLoaded = false;
	// ==================================================================================
	// onCreate - set up the view
    // ==================================================================================
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Set the activity type before creating activity
    	type = 2;
        // type must be set before super.onCreate so the base class sees 2 during setup.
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
		return bLoaded;
	}

	// ==================================================================================
	// start loading objects
	// ==================================================================================
	@Override
	protected void startLoadObjects(boolean bRemoveMarkers, boolean bForce) {
		bLoaded = false;
		// create dialog for waiting
		progressDlg = new ProgressDialog(this);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		String pstr = context.getResources().getString(R.string.parking_progress);
		progressDlg.setMessage(pstr);
		progressDlg.show();
		
		// Loader 5 returns parking, park and ride and red light camera objects together; to.type
		// 1, 2 and 3 split them into categories.
		AsyncTrafficObjectsLoader.start(
				5,
				bcastStringObjects, 
				bRemoveMarkers,
				bForce);
	}
	
	@Override
	protected void endLoadObjects(int type) {
		// Any completion counts, whatever its type, because only one loader is ever started here.
		bLoaded = true;
		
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
		
		TrafficObjectInfoList il = AsyncTrafficObjectsLoader.getObjectsInfo(
				5);
		if (il != null) {
			for (TrafficObjectInfo info : il) {
				// A match needs the text test and a shown category; objects whose to.type is not
				// 1, 2 or 3 are never returned.
				if ((info.to.getDescription().toLowerCase().matches(regexp) ||
					info.to.getMessage().toLowerCase().matches(regexp)) &&
					((bShowParking && info.to.type == 1) ||
					(bShowParkAndRide && info.to.type == 2) ||
					(bShowRedLightCamera && info.to.type == 3)) ) {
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
		TrafficObjectInfoList ilret = new TrafficObjectInfoList();
		TrafficObjectInfoList il;
		il = AsyncTrafficObjectsLoader.getObjectsInfo(5);
		if (il != null) {
			// With an empty regexp every object is returned, hidden categories included; only a
			// non-empty pattern applies the visibility flags.
			if (regexp.isEmpty()) {
				ilret.addAll(il);
			} else {
				for (TrafficObjectInfo omi : il) {
					if ((omi.to.getDescription().toLowerCase().matches(regexp) ||
						omi.to.getMessage().toLowerCase().matches(regexp)) &&
						((bShowParking && omi.to.type == 1) ||
						(bShowParkAndRide && omi.to.type == 2) ||
						(bShowRedLightCamera && omi.to.type == 3)) ) {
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
		TrafficObjectInfoList il = AsyncTrafficObjectsLoader.getObjectsInfo(5);
		if (il != null) {
			for (TrafficObjectInfo omi : il) {
				// Only objects of shown categories set the bounds, so hiding a category shrinks
				// the fitted area.
				if ((bShowParking && omi.to.type == 1) ||
					(bShowParkAndRide && omi.to.type == 2) ||
					(bShowRedLightCamera && omi.to.type == 3) ) {
					builder.include(omi.mo.getPosition());
					count++;
				}
			}
		}

		
		// builder.build() throws when nothing was included; zero visible objects leaves the camera
		// unchanged.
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
		
		TrafficObjectInfoList il = AsyncTrafficObjectsLoader.getObjectsInfo(5);
		if (il != null) {
			for (TrafficObjectInfo info : il) {
				// Markers of hidden categories are never resolved, even when they are equal to the
				// one passed in.
				if ((bShowParking && info.to.type == 1) ||
					(bShowParkAndRide && info.to.type == 2) ||
					(bShowRedLightCamera && info.to.type == 3) ) {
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
			// applies only to type 1 here.
			ArrayList<TrafficObjectInfo> mi = AsyncTrafficObjectsLoader.getObjectsInfo(5);
			if (mi != null) {
				for (TrafficObjectInfo omi : mi) {
					if (type == omi.to.type) {
						switch (omi.to.type) {
						case 2:
							omi.m.setVisible(bShowParkAndRide);
							break;
						case 3:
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
			bShowParking = !bShowParking;
			item.setTitle(bShowParking ? R.string.ottawa_city_parking_hide : R.string.ottawa_city_parking_show);
	    	toogleMarkers(1);
	    	// In this activity type is 2, so the adapter is not cleared here and doSearch alone
	    	// refreshes the results.
	    	if (type == 1 || 
	    		type == 3) {
	    		listView.setAdapter(null);
	    	}
	    	doSearch();
	    	if (bShowParking) {
				bringAllObjectsIntoView();
	    	}
		}
    }	
	
	public void onToggleParkAndRide(MenuItem item) {
		
		if (googleMap != null) {
			bShowParkAndRide = !bShowParkAndRide;
			item.setTitle(bShowParkAndRide ? R.string.ottawa_park_and_ride_hide : R.string.ottawa_park_and_ride_show);
	    	toogleMarkers(2);
	    	if (type == 1 || 
	    		type == 3) {
	    		listView.setAdapter(null);
	    	}
	    	doSearch();
	    	if (bShowParkAndRide) {
				bringAllObjectsIntoView();
	    	}
		}
    }
	
	public void onToggleRedLightCameras(MenuItem item) {
		
		if (googleMap != null) {
			bShowRedLightCamera = !bShowRedLightCamera;
			item.setTitle(bShowRedLightCamera ? R.string.ottawa_red_light_cameras_hide : R.string.ottawa_red_light_cameras_show);
	    	toogleMarkers(3);
	    	if (type == 1 || 
	    		type == 3) {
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
