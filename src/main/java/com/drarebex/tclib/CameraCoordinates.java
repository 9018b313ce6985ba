/*
 * Holds a camera's web id with its latitude and longitude kept as strings.
 */
package com.drarebex.tclib;

public class CameraCoordinates {
	
	public String webid;
	public String latitude;
	public String longitude;
	
	public CameraCoordinates(String _webid, String _latitude, String _longitude){
	
		webid = _webid;
		latitude = _latitude;
		longitude = _longitude;
		
	}
	
}
