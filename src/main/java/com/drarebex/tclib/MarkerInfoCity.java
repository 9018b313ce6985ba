/*
 * Pairs one city with the options for its map marker; marker stays null until createMarker adds it
 * to a map.
 */
package com.drarebex.tclib;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MarkerInfoCity  {
	public Marker marker=null;
	public MarkerOptions markerOptions;
	public CityInfo city;
	
	public MarkerInfoCity(MarkerOptions mIn, CityInfo cityIn) {
		super();
		markerOptions = mIn;
		city = cityIn;
	}
	
	public void createMarker(GoogleMap map) {
		marker = map.addMarker(markerOptions);
	} 
}
