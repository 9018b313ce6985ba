/*
 * Holds one camera's descriptive fields as strings and derives a display label and image addresses
 * from them, according to the app's city mode. getOrientationString maps the raw orientation to a
 * localized label, with separate vocabularies for the TrafficLand and Vancouver modes.
 * getImagePath and getImagePathForWebView build the image address per city; the web-view form ends
 * each address with ? or & so further parameters can follow directly. In the default mode the
 * address is read from the database, and when that returns empty it is fetched through
 * AsyncDataLoader and saved back.
 */
package com.drarebex.tclib;

import android.content.res.Resources;

public class CameraInfo {

	public static final String CI_IMAGE_FULL = "full";
	public static final String CI_IMAGE_HUGE  = "huge";
	public static final String CI_IMAGE_HALF = "half";
	
	public String webid = "";
	public String name = "";
	public String orientation = "";
	public String tempdis = "";
	public String refreshRate = "";
	public String cityCode = "";
	public String provider = "";
	public String latitude = "";
	public String longitude = "";
	public String zipCode = "";
	public String fullimage = "";
	/**
	 * Set to the name given to the field constructor and carried over by the copy constructor, so
	 * it keeps that first name even if name later changes.
	 */
	public String originalname = "";
	public String imageSize = CI_IMAGE_FULL;		// CI_IMAGE_FULL, CI_IMAGE_HUGE, or CI_IMAGE_HALF

	/**
	 * Copies every field as it is, including originalname and imageSize, whereas the other
	 * constructor resets both.
	 */
	public CameraInfo(CameraInfo ci){
	
		 webid = ci.webid;
		 name = ci.name;
		 orientation = ci.orientation;
		 tempdis = ci.tempdis;
		 refreshRate = ci.refreshRate;
		 cityCode = ci.cityCode;
		 provider = ci.provider;
		 latitude = ci.latitude;
		 longitude = ci.longitude;
		 zipCode = ci.zipCode;
		 fullimage = ci.fullimage;
		 originalname = ci.originalname;
		 imageSize = ci.imageSize;
	}
	
	/**
	 * originalname starts equal to name, and imageSize always starts at CI_IMAGE_FULL.
	 */
	public CameraInfo(	String _webid, String _name, String _orientation, String _tempdis,
						String _refreshRate, String _cityCode, String _provider, 
						String _latitude, String _longitude, String _zipCode, String _fullimage){

		webid = _webid;
		name = _name;
		orientation = _orientation;
		tempdis = _tempdis;
		refreshRate = _refreshRate;			
		cityCode = _cityCode;
		provider = _provider;
		latitude = _latitude;
		longitude = _longitude;
		zipCode = _zipCode;
		fullimage = _fullimage;
		originalname = _name;
		imageSize = CI_IMAGE_FULL;
	}
	
	/**
	 * No check is made, so any string is stored, not only the three constants.
	 */
	public void setImageSize(String size) {
		imageSize = size;
	}
	
	/**
	 * Matching ignores case. In TrafficLand mode, Unknown or empty gives orientation_unknown and
	 * any unlisted value is formatted into orientation_all. In Vancouver mode the compass
	 * abbreviations map to labels and anything else is returned unchanged. Other modes return the
	 * raw value. Example: Vancouver with "ne" gives orientation_vancouver_north_east.
	 */
	public String getOrientationString() {
		Resources res = Util.theApp.getResources();
		
		String ori = "";
		if( Util.theApp.isTrafficLand()) {
			if( orientation.equalsIgnoreCase("East") ) ori = res.getString(R.string.orientation_east);
			else if( orientation.equalsIgnoreCase("West") ) ori = res.getString(R.string.orientation_west);
			else if( orientation.equalsIgnoreCase("South") ) ori = res.getString(R.string.orientation_south);
			else if( orientation.equalsIgnoreCase("North") ) ori = res.getString(R.string.orientation_north);
			else if( orientation.equalsIgnoreCase("Westbound") ) ori = res.getString(R.string.orientation_westbound);
			else if( orientation.equalsIgnoreCase("Southbound") ) ori = res.getString(R.string.orientation_southbound);
			else if( orientation.equalsIgnoreCase("Northbound") ) ori = res.getString(R.string.orientation_northbound);
			else if( orientation.equalsIgnoreCase("Eastbound") ) ori = res.getString(R.string.orientation_eastbound);
			else if( orientation.equalsIgnoreCase("Median") ) ori = res.getString(R.string.orientation_median);
			else if( orientation.equalsIgnoreCase("Unknown") || orientation.isEmpty() ) ori = res.getString(R.string.orientation_unknown);
			else ori = String.format(res.getString(R.string.orientation_all), orientation);
		} else if( Util.theApp.isVancouver()) {
			if( orientation.equalsIgnoreCase("E") ) ori = res.getString(R.string.orientation_vancouver_east);
			else if( orientation.equalsIgnoreCase("W") ) ori = res.getString(R.string.orientation_vancouver_west);
			else if( orientation.equalsIgnoreCase("S") ) ori = res.getString(R.string.orientation_vancouver_south);
			else if( orientation.equalsIgnoreCase("N") ) ori = res.getString(R.string.orientation_vancouver_north);
			else if( orientation.equalsIgnoreCase("NE") ) ori = res.getString(R.string.orientation_vancouver_north_east);
			else if( orientation.equalsIgnoreCase("NW") ) ori = res.getString(R.string.orientation_vancouver_north_west);
			else if( orientation.equalsIgnoreCase("SE") ) ori = res.getString(R.string.orientation_vancouver_south_east);
			else if( orientation.equalsIgnoreCase("SW") ) ori = res.getString(R.string.orientation_vancouver_south_west);
			else ori = orientation;
		} else {
			ori = orientation;
		}
		return ori;
	}
	
	/**
	 * Counter appended to the shortened device id in the addresses built for Ottawa cameras, so
	 * successive addresses differ. It starts at 0 in each process and is shared by all instances.
	 */
	private static int oinc = 0;
	private static int getOttawaIncrement() {
		return oinc++;
	}
	
	/**
	 * Chooses the mode in this order: London, Vancouver, Ottawa, Quebec, then the database-backed
	 * default. The Ottawa-style address uses the device id cut to its first 10 characters,
	 * followed by the counter. For example, an id of 16 characters with the counter at 3 gives
	 * those 10 characters followed by 3. Each such call advances the counter.
	 */
	public String getImagePath(){
		String qurl = "";
		if ( Util.theApp.isLondon() )
			qurl = Util.getDbHandler().getLondonRoot() + fullimage;
		else if ( Util.theApp.isVancouver() )
			qurl = fullimage;
		else if ( Util.theApp.isOttawa() ) {
			String ourl = "http://traffic.ottawa.ca/opendata/camera?certificate=YOUR_CERTIFICATE&";
			String id = Util.GetAndroidId();
			if( id.length() > 10 ) id = id.substring(0, 10);
			id += getOttawaIncrement();
			qurl = ourl + "c=" + webid + "&id=" + id;
		} else if ( Util.theApp.isQuebec() ) {
			// A Quebec webid containing quebec uses fullimage directly; any other is addressed
			// like an Ottawa camera.
			if( webid.contains("quebec") ) qurl = fullimage;
			else {
				String ourl = "http://traffic.ottawa.ca/opendata/camera?certificate=YOUR_CERTIFICATE&";
				String id = Util.GetAndroidId();
				if( id.length() > 10 ) id = id.substring(0, 10);
				id += getOttawaIncrement();
				qurl = ourl + "c=" + webid + "&id=" + id;
			}
		} else {
			// An empty result from the database means no address is saved yet; the fetched address
			// is stored, so later calls can read it from the database.
			qurl = Util.getDbHandler().getTLUrl(webid);
			if( qurl.isEmpty() ) {
				qurl = AsyncDataLoader.getTLUrl(webid);
				Util.getDbHandler().setTLUrl(webid, qurl);
			}
		}
		
		return qurl;
	
	}
	/**
	 * Chooses the same way as getImagePath and also advances the counter for Ottawa-style
	 * addresses, but ends each result with ? or &; in the default mode & is appended to the saved
	 * or fetched address.
	 */
	public String getImagePathForWebView(){
		String qurl = "";
		if ( Util.theApp.isLondon() )
			qurl = Util.getDbHandler().getLondonRoot() + fullimage + "?";
		else if ( Util.theApp.isVancouver() )
			qurl = fullimage + "?";
		else if ( Util.theApp.isOttawa() ) {
			String ourl = "http://traffic.ottawa.ca/opendata/camera?certificate=YOUR_CERTIFICATE&";
			String id = Util.GetAndroidId();
			if( id.length() > 10 ) id = id.substring(0, 10);
			id += getOttawaIncrement();
			qurl = ourl + "c=" + webid + "&id=" + id + "&";
		} else if ( Util.theApp.isQuebec() ) {
			if( webid.contains("quebec") ) qurl = fullimage + "?";
			else {
				String ourl = "http://traffic.ottawa.ca/opendata/camera?certificate=YOUR_CERTIFICATE&";
				String id = Util.GetAndroidId();
				if( id.length() > 10 ) id = id.substring(0, 10);
				id += getOttawaIncrement();
				qurl = ourl + "c=" + webid + "&id=" + id + "&";
			}
		} else {
			String url = Util.getDbHandler().getTLUrl(webid);
			if( url.isEmpty() ) {
				url = AsyncDataLoader.getTLUrl(webid);
				Util.getDbHandler().setTLUrl(webid, url);
			}
			qurl = url + "&";
		}
		
		return qurl;
	
	}
	
	
	/**
	 * Reads the cameras time stamp from the database handler; the value does not depend on any
	 * instance.
	 */
	public static long getTimeStamp(){
		DbHandler dbh = Util.getDbHandler();
		return dbh.getCamerasTimeStamp();
	}
}
