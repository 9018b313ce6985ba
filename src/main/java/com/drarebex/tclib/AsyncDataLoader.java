/*
 * Runs one background job, chosen by the type passed to the constructor. The camera-metadata job
 * fetches camera metadata and then either city or Ottawa parking metadata. The events job posts a
 * request and parses events. The city-metadata job does no work and only broadcasts at the end.
 * After each request, the matching ImageCacheManager reader is parsed with an XML pull parser into
 * the camera manager, and that cached data is then removed. Stages are announced as local
 * broadcasts on the constructor's action, with an int "type" extra. Failures set an error flag and
 * message, which callers read through the synchronized getters.
 */
package com.drarebex.tclib;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AsyncDataLoader extends AsyncTask<Object, Object, Object> {
	private static final String TAG = "asyncdataloader";

	/**
	 * METADATA_* values pick one download inside the camera-metadata job; MOL_* values pick the
	 * job itself. The two sets share the values 1 to 3, so a value from one set must not be passed
	 * where the other is expected.
	 */
	public static final int METADATA_CAMERAS = 1;
	public static final int METADATA_CITIES = 2;
	public static final int METADATA_OTTAWA_PARKING = 3;
	public static final int MOL_NY_EVENTS = 1;
	public static final int MOL_CAMERA_METADATA = 2;
	public static final int MOL_CITY_METADATA = 3;

	/**
	 * bDone is set only in onPostExecute. bError and error are written on the background thread,
	 * and the getters read them under the object's lock.
	 */
	private boolean bDone = false;
	private String error = "";
	private boolean bError = false;
	private String bcastString;
	private int type;
	private ArrayList<String> lastWebids = null;
	
	public synchronized String getErrorMessage() {
		return error;
	}
	
	public synchronized boolean isError() {
		return bError;
	}

	public synchronized boolean isDone() {
		return bDone;
	}
	
	private synchronized void setDone() {
		bDone = true;
	}
	
	public AsyncDataLoader(String bcastString, int type) {
		this.bcastString = bcastString;
		this.type = type;
	}
	
	@Override
	public void onPreExecute() {
		super.onPreExecute();
		// These are reset on the main thread before the background work starts, so isDone reads
		// false for the whole run.
		bDone = false;
		bError = false;
		error = "";
	}
	
	public void resetLastWebids() {
		lastWebids = null;
	}
	
	/**
	 * Compares in order and ignores case: [a, B] matches [A, b] but not [b, a]. A null lastWebids
	 * never matches, and webids must not be null.
	 */
	public boolean isSameWebids(ArrayList<String> webids) {
		if (lastWebids == null) {
			return false;
		}
		
		if (webids.size() !=  lastWebids.size()) {
			return false;
		}
		
		for (int i = 0; i < lastWebids.size(); i++) {
			if (lastWebids.get(i).equalsIgnoreCase(webids.get(i)) == false) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	protected Void doInBackground(Object... params) {
		
		switch (type) {
		case MOL_CAMERA_METADATA:
			// The time stamp is read before any download so that it can be written back
			// afterwards.
			long timeStamp = Util.getDbHandler().getMetadataTimeStamp();
			if (Util.theApp.isOttawa()) {
				// The second download runs only when the first returned true; loadMetadata returns
				// false on a request or parse failure.
				if (loadMetadata(METADATA_CAMERAS)) {
					loadMetadata(METADATA_OTTAWA_PARKING);
				}
			}
			else {
				if (loadMetadata(METADATA_CAMERAS)) {
					loadMetadata(METADATA_CITIES);
				}
			}
			// A load that failed at any step does not count as a fresh one.
			if (bError)
				Util.getDbHandler().setMetadataTimeStamp(timeStamp);
			break;
			
		case MOL_NY_EVENTS:

			// get the file
			RestClient client = new RestClient(1, "https://203.0.113.51/XMLFeeds/createXML.aspx");
			client.AddParam("username", "feeduser@mail.example");
			client.AddParam("password", "PASSWORD_PLACEHOLDER");
			client.AddParam("dataType", "events");
	        
	        try {
	        	// A failed request is only logged and parsing still goes ahead; if no events
	        	// reader can be opened, the FileNotFoundException below records the error.
	        	client.Execute(RestClient.RequestMethod.POST);
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	        
	        CameraManager cm = Util.getCameraManager();
			XmlPullParserFactory factory;
			XmlPullParser xpp;
			try {
				factory = XmlPullParserFactory.newInstance();
		        xpp = factory.newPullParser();
		        xpp.setInput(ImageCacheManager.getEventsReader());
		        // A false result marks an error, but the cached events are still removed on the
		        // next line.
		        if (cm.parseEvents(xpp) == false) {
		        	bError = true;
		        	error = "Failed to parse events.";
		        }
		        // The cached events file is removed once read; a missing file leaves nothing to
		        // remove.
		        ImageCacheManager.removeEvents();
			}
			catch (XmlPullParserException e1) {
				bError = true;
				error = e1.getMessage();
			}
			catch (FileNotFoundException e1) {
				bError = true;
				error = e1.getMessage();
			}

			break;
		}

		return null;
	}
	
	@Override
	public void onPostExecute(Object result){
		super.onPostExecute(result);
		
		setDone();
		
		// The events and city-metadata jobs broadcast with no extras; only the camera-metadata job
		// adds a "type" extra.
		switch (type) {
		case MOL_NY_EVENTS:

			Intent intent = new Intent(bcastString);
			LocalBroadcastManager.getInstance(Util.theApp).sendBroadcast(intent);
			
			break;
			
		case MOL_CAMERA_METADATA:
			
			intent = new Intent(bcastString);
			Bundle metaBundle = new Bundle();
			// METADATA_LOAD_DONE tells listeners the whole camera metadata sequence has ended, after
			// the per-download start and end events.
			metaBundle.putInt("type", Util.METADATA_LOAD_DONE);
			intent.putExtras(metaBundle);
			LocalBroadcastManager.getInstance(Util.theApp).sendBroadcast(intent);
			
			break;
			
		case MOL_CITY_METADATA:

	        intent = new Intent(bcastString);
			LocalBroadcastManager.getInstance(Util.theApp).sendBroadcast(intent);
			
			break;
		}
	}

	private RestClient getRestClient(int atype) {
		RestClient client;
		// Any type other than cities or parking, METADATA_CAMERAS included, falls to the default
		// and gets the cameras endpoint.
		switch (atype) {
		default:
			client = new RestClient(2, Util.theApp.getMetadataUrl() + "/cameras.php");
			break;
			
		case METADATA_CITIES:
			client = new RestClient(3, Util.theApp.getMetadataUrl() + "/cities.php");
			break;
			
		case METADATA_OTTAWA_PARKING:
			client = new RestClient(5, Util.theApp.getMetadataUrl() + "/markers.php");
			break;
		}
		
		return client;
	}
	
	/**
	 * The start and end events of each download.
	 */
	private int getBroadcastEvent(int atype, boolean bstart) {
		int event;
		switch (atype) {
		// The default branch covers METADATA_CAMERAS. For example, (METADATA_CAMERAS, true) gives
		// METADATA_LOAD_CAMERAS_DOWNLOAD, and (METADATA_CITIES, false) gives
		// METADATA_LOAD_CITIES_LOAD.
		default:
			if (bstart)
				event = Util.METADATA_LOAD_CAMERAS_DOWNLOAD;
			else
				event = Util.METADATA_LOAD_CAMERAS_LOAD;
			break;
			
		case METADATA_CITIES:
			if (bstart)
				event = Util.METADATA_LOAD_CITIES_DOWNLOAD;
			else
				event = Util.METADATA_LOAD_CITIES_LOAD;
			break;
			
		case METADATA_OTTAWA_PARKING:
			if (bstart)
				event = Util.METADATA_LOAD_OTTAWA_PARKING_DOWNLOAD;
			else
				event = Util.METADATA_LOAD_OTTAWA_PARKING_LOAD;
			break;
		}
		
		return event;
	}
	
	private boolean loadMetadata(int atype) {
		// Returns true only if the request and the parse both succeed. A request exception returns
		// false before any broadcast is sent.
		boolean bParsed = true;

		RestClient client = getRestClient(atype);
		client.AddHeader("User-Agent", Util.theApp.getUserAgent());
		try {
	    	client.Execute(RestClient.RequestMethod.GET);
	    }
	    catch (Exception e) {
	    	bError = true;
			error = e.getMessage();
	    	e.printStackTrace();
	    	return false;
	    }
	    
		Intent intent = new Intent(bcastString);
		Bundle metaBundle = new Bundle();
		// The start event goes out after the request has completed, just before parsing begins.
		metaBundle.putInt("type", getBroadcastEvent(atype, true));
		intent.putExtras(metaBundle);
		LocalBroadcastManager.getInstance(Util.theApp).sendBroadcast(intent);
		
		CameraManager cm = Util.getCameraManager();
		XmlPullParserFactory factory;
		XmlPullParser xpp;
		try {
			factory = XmlPullParserFactory.newInstance();
	        xpp = factory.newPullParser();
	        switch (atype) {
	        default:
	        	xpp.setInput(ImageCacheManager.getCamerasMetadataReader());
	        	if (cm.parseCameraMetadata(xpp) == false) {
	        		bError = true;
	        		error = "Failed to parse cameras metadata.";
	        	}
		        // The cached file is removed even when the parser reports false; an exception
		        // thrown by the parser skips this removal.
		        ImageCacheManager.removeCamerasMetadata();
		        // bError is shared by the whole task. A step runs only after the earlier steps
		        // returned true, so here the flag reflects this step alone.
		        if (bError) {
		        	bParsed = false;
		        }
		        break;
		        
	        case METADATA_CITIES:
	        	xpp.setInput(ImageCacheManager.getCitiesMetadataReader());
	        	if (cm.parseCityMetadata(xpp) == false) {
	        		bError = true;
	        		error = "Failed to parse cities metadata.";
	        	}
		        ImageCacheManager.removeCitiesMetadata();
		        if (bError) {
		        	bParsed = false;
		        }
		        break;
		        
	        case METADATA_OTTAWA_PARKING:
	        	xpp.setInput(ImageCacheManager.getOttawaParkingMetadataReader());
	        	if (cm.parseOttawaParkingMetadata(xpp) == false) {
	        		bError = true;
	        		error = "Failed to parse ottawa parking metadata.";
	        	}
		        ImageCacheManager.removeOttawaParkingMetadata();
		        if (bError) {
		        	bParsed = false;
		        }
		        break;
	        }
		}
		catch (XmlPullParserException e) {
			bError = true;
			error = e.getMessage();
			bParsed = false;
		}
		catch (FileNotFoundException e) {
			bError = true;
			error = e.getMessage();
			bParsed = false;
		}

		// No end event is sent on failure; listeners learn the outcome from the final
		// METADATA_LOAD_DONE broadcast and isError.
		if (bParsed == false)
			return false;
		
	    intent = new Intent(bcastString);
		metaBundle = new Bundle();
		metaBundle.putInt("type", getBroadcastEvent(atype, false));
		intent.putExtras(metaBundle);
		LocalBroadcastManager.getInstance(Util.theApp).sendBroadcast(intent);
		
		return true;
	}
	
	public static boolean getPubToken() {
		// Runs synchronously on the calling thread, outside any task. It returns true only if the
		// request does not throw, a response string is present and CameraManager.getPubToken
		// accepts it. Parser exceptions are swallowed and give false.
		boolean bret = false;
		RestClient client = new RestClient(4, Util.theApp.getMetadataUrl() + "/getpubtoken.php");
		client.AddHeader("User-Agent", Util.theApp.getUserAgent());
		try {
	    	client.Execute(RestClient.RequestMethod.GET);
	    }
	    catch (Exception e) {
	    	return false;
	    }
	    
		CameraManager cm = Util.getCameraManager();
		XmlPullParserFactory factory;
		XmlPullParser xpp;
		try {
			factory = XmlPullParserFactory.newInstance();
	        xpp = factory.newPullParser();
	        
	        String response = client.getResponse();
	        if (response != null) {
	        	xpp.setInput(new StringReader(response));
	        	if (cm.getPubToken(xpp)) {
	        		bret = true;
	        	}
	        }
		}
		catch (XmlPullParserException e) {
		}

		return bret;
	}
	
	public static String getTLUrl(String webid) {
		// Runs on the calling thread, and the webid is appended to the query as given. The method
		// returns the raw response text, or an empty string when the request throws or the
		// response is null.
		RestClient client = new RestClient(10, "http://tcdata.example/php/getcamerainfo.php?webid=" + webid);
		client.AddHeader("User-Agent", Util.theApp.getUserAgent());
		String tlurl = "";
		try {
	    	client.Execute(RestClient.RequestMethod.GET);
	    }
	    catch (Exception e) {
	    	return tlurl;
	    }
	    
		tlurl = client.getResponse();
		if (tlurl == null)
			tlurl = "";
		return tlurl;
	}
}
