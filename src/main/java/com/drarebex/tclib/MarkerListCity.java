/*
 * Holds the city markers shown on a map and finds the city entry behind a tapped marker.
 */
package com.drarebex.tclib;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public class MarkerListCity extends ArrayList<MarkerInfoCity> {

	public void createMarkers (GoogleMap map) {
		for (MarkerInfoCity markerInfo: this) {
			markerInfo.createMarker (map);
		}
	}
	
	/**
	 * Each entry's marker must already be created by createMarkers. Returns null when none equals
	 * the given marker.
	 */
	public MarkerInfoCity getMarkerInfo (Marker marker) {
		MarkerInfoCity ret = null;
		
		for (MarkerInfoCity markerInfo: this) {
			if (markerInfo.marker.equals(marker)) {
				ret = markerInfo;
				break;
			}
		}
		return ret;
	}
}
