/*
 * Groups the cameras that share one map marker, keeps the options used to build that marker and
 * picks its icon. Callers add cameras with addCamera, use sameLocation to decide whether a new
 * camera joins an existing group, and call createMarker once a map is ready; marker stays null
 * until then. getMarkerIcon and other lookups read cameras.get(0), so a group is expected to hold
 * at least one camera.
 */
package com.drarebex.tclib;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class MarkerInfo  {
	public Marker marker;
	public MarkerOptions markerOptions;
	public ArrayList<CameraInfo> cameras = new ArrayList<CameraInfo>();
	
	/**
	 * Result codes returned by sameLocation.
	 */
	public static final int DIFFERENT_CAMERA = 0;
	public static final int SAME_LOCATION = 1;
	public static final int SAME_CAMERA = 2;
	
	public MarkerInfo(MarkerOptions mIn) {
		super();
		markerOptions = mIn;
	}
	
	/**
	 * Throws on an empty cameras list. In the isOttawa branch the first camera's webid is parsed
	 * as an int, so a non-numeric id throws NumberFormatException, and ids of 2000 or more get the
	 * mto drawables. Otherwise the icon depends on group size, e.g. three cameras give the multi
	 * icon.
	 */
	public static BitmapDescriptor getMarkerIcon (MarkerInfo mi, boolean selected) {
		BitmapDescriptor iconMarker = null;
		// create the custom traffic icons
		if (Util.theApp.isOttawa()) {
			int cctvid = Integer.parseInt (mi.cameras.get(0).webid);
			if (selected) {
				if (cctvid >= 2000) {
					iconMarker = BitmapDescriptorFactory.fromResource(R.drawable.ottawa_traffic_camera_mto_select);
				} else {
					iconMarker = BitmapDescriptorFactory.fromResource(R.drawable.ottawa_traffic_camera_select);
				}
			} else {
				if (cctvid >= 2000) {
					iconMarker = BitmapDescriptorFactory.fromResource(R.drawable.ottawa_traffic_camera_mto);
				} else {
					iconMarker = BitmapDescriptorFactory.fromResource(R.drawable.ottawa_traffic_camera);
				}
			}
		} else {
			if (selected) {
				if (mi.cameras.size() > 1) {
					iconMarker = BitmapDescriptorFactory.fromResource(R.drawable.traffic_camera_select_multi);
				} else {
					iconMarker = BitmapDescriptorFactory.fromResource(R.drawable.traffic_camera_select);
				}
			} else {
				if (mi.cameras.size() > 1) {
					iconMarker = BitmapDescriptorFactory.fromResource(R.drawable.traffic_camera_multi);
				} else {
					iconMarker = BitmapDescriptorFactory.fromResource(R.drawable.traffic_camera);
				}
			}
		}
		return iconMarker;
	}
	
	public void createMarker(GoogleMap map) {
		marker = map.addMarker(markerOptions);
	}
	public void addCamera (CameraInfo ci) {
		cameras.add(ci);
	}
	/**
	 * The match ignores case. A miss also returns 0, so a caller cannot tell an unknown id from
	 * the first camera.
	 */
	public int getCameraIndex (String webid) {
		int ret = 0;
		
		for (int i = 0; i < cameras.size (); i++) {
			CameraInfo ci = cameras.get(i);
			if (ci.webid.equalsIgnoreCase(webid)) {
				ret = i;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Latitude and longitude are compared as strings, so "45.1" and "45.10" count as different
	 * places. A camera with the same webid is skipped, so a camera never matches itself. The first
	 * hit decides: the same name gives SAME_CAMERA, another name gives SAME_LOCATION.
	 */
	public int sameLocation(CameraInfo ci) {
		int ret = DIFFERENT_CAMERA;
		for (CameraInfo camera: cameras) {
			if (camera.latitude.equalsIgnoreCase(ci.latitude) && camera.longitude.equalsIgnoreCase(ci.longitude) && !camera.webid.equalsIgnoreCase(ci.webid)) {
				// same location
				if (camera.name.equalsIgnoreCase(ci.name)) {
					ret = SAME_CAMERA;
				} else {
					ret = SAME_LOCATION;
				}
				break;
			}
		}
		return ret;
	}
}
