/*
 * Holds the camera marker groups shown on a map and finds a group by map marker, by camera id or
 * by nearest position.
 */
package com.drarebex.tclib;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public class MarkerList extends ArrayList<MarkerInfo> {

	public void createMarkers (GoogleMap map) {
		for (MarkerInfo markerInfo: this) {
			markerInfo.createMarker(map);
		}
	}
	/**
	 * Returns null on an empty list. Otherwise it does a linear scan of each group's first camera,
	 * converting degrees to radians before Util.getDistance. The comparison is strict, so on a tie
	 * the earlier group wins.
	 */
	public MarkerInfo getClosestMarkerInfo (Double latConst, Double lonConst) {
		MarkerInfo ret = null;
		if (isEmpty()) {
			ret = null;
		} else {
			ret = this.get(0);
			CameraInfo ci = ret.cameras.get(0);
			double lat = Math.toRadians(latConst), lon = Math.toRadians(lonConst);
			double distance = Util.getDistance(lat, lon, Math.toRadians(Double.parseDouble(ci.latitude)), Math.toRadians(Double.parseDouble(ci.longitude)));
			for (int i = 1; i < this.size(); i++) {
				MarkerInfo mi = this.get(i);
				ci = mi.cameras.get(0);
				double dtemp = Util.getDistance(lat, lon, Math.toRadians(Double.parseDouble(ci.latitude)), Math.toRadians(Double.parseDouble(ci.longitude)));
				if (dtemp < distance) {
					distance = dtemp;
					ret = mi;
				}
			}
		}
		return ret;
	}
	/**
	 * createMarkers must run first, because each entry's marker is called with equals. Returns
	 * null when no marker matches.
	 */
	public MarkerInfo getMarkerInfo (Marker marker) {
		MarkerInfo ret = null;
		
		for (MarkerInfo markerInfo: this) {
			if (markerInfo.marker.equals(marker)) {
				ret = markerInfo;
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns the first group holding a camera whose webid matches, ignoring case, or null if none
	 * does.
	 */
	public MarkerInfo getMarkerInfoFromId (String id) {
		for (MarkerInfo markerInfo: this) {
			for (CameraInfo camera : markerInfo.cameras) {
				if (camera.webid.equalsIgnoreCase(id)) {
					return markerInfo;
				}
			}
		}
		return null;
	}
}
