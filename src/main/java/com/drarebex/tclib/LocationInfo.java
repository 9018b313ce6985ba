package com.drarebex.tclib;

/**
 * A saved place: its name and position.
 */
public class LocationInfo {
	public String name;
	/**
	 * Boxed, so a position can be null.
	 */
	public Double lat;
	public Double lon;
	
	public LocationInfo(String name, Double lat, Double lon) {
		this.name = name;
		this.lat = lat;
		this.lon = lon;
	}
}
