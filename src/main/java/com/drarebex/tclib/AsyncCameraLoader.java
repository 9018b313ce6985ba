package com.drarebex.tclib;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Loads cameras for one request in the background and keeps the result in static fields, so only
 * the latest request's data is held and getters read it after the broadcast.
 */
public class AsyncCameraLoader extends AsyncTask<Object, MarkerInfo, Long> {
	private static String bcastString = "";
	private static int type = CameraManager.TYPE_NONE;
	private static String code = "";
	private static Double lat = 0.0;
	private static Double lon = 0.0;
	private static ArrayList<CameraInfo> cameras = null;
	private static ArrayList<CameraInfo> listcameras = null;
	private static MarkerList markerList = null;
	private static AsyncCameraLoader latest = null;
	// this load's lists, published when it ends
	private ArrayList<CameraInfo> loadedCameras, loadedListCameras;
	private MarkerList loadedMarkerList;
	
	public static void start(Context context, String afilter, int atype, String acode, Double alat, Double alon) {
		// same request within one mile of the last one: reuse the loaded cameras; a group, which
		// may have been saved since, is loaded again
		if (type == atype && atype != CameraManager.TYPE_FAV && code.equalsIgnoreCase(acode)) {
			float[] dist = new float[3];
			Location.distanceBetween(alat, alon, lat, lon, dist);
			// The distance comes back in metres and 0.000621371 converts it to miles, so 1609 m
			// gives about 1.0 mile and still counts as close.
			if (dist[0] * 0.000621371 <= 1.0) {
				Intent intent = new Intent(afilter);
				LocalBroadcastManager.getInstance(Util.theApp).sendBroadcast(intent);
				return;
			}
		}

		// State is replaced and the lists cleared before the task starts, so getters return empty
		// lists instead of stale ones until loading finishes.
		bcastString = afilter;
		type = atype;
		code = acode;
		lat = alat;
		lon = alon;
		cameras = null;
		listcameras = null;
		markerList = null;
		(latest = new AsyncCameraLoader()).execute();
	}
	
	/**
	 * TYPE_NONE and an empty code never match a real request, so the next start always reloads.
	 */
	public static void resetList() {
		type = CameraManager.TYPE_NONE;
		cameras = null;
		listcameras = null;
		markerList = null;
		code = "";
		lat = 0.0;
		lon = 0.0;
		bcastString = "";
	}
	
	/**
	 * Never returns null; before loading, or after a reset, callers get a fresh empty list.
	 */
	public static ArrayList<CameraInfo> getCameras() {
		if (cameras == null)
			return new ArrayList<CameraInfo>();
		return cameras;
	}

	public static ArrayList<CameraInfo> getListCameras() {
		if (listcameras == null)
			return new ArrayList<CameraInfo>();
		return listcameras;
	}
	
	public static MarkerList getMarkerList() {
		if (markerList == null)
			return new MarkerList();
		return markerList;
	}
	
	@Override
	protected Long doInBackground(Object... params) {
		// The lists are built in locals, as a newer start clears the shared ones meanwhile.
		ArrayList<CameraInfo> cameras = null, listcameras = null;
		MarkerList markerList;
		int loadType = CameraManager.TYPE_NONE;
		CameraManager cm = Util.getCameraManager();
		// Only the city, all, state and group types keep their value; any other type leaves loadType
		// at TYPE_NONE and falls to the location search.
		if (type == CameraManager.TYPE_CITY)
			loadType = type;
		else if (type == CameraManager.TYPE_CITY_ONLY)
			loadType = type;
		else if (type == CameraManager.TYPE_STATE)
			loadType = type;
		else if (type == CameraManager.TYPE_FAV) {
			// Favorites show only the saved cameras in the list, while the map also gets the
			// cameras around them.
			listcameras = cm.getFavoriteCameras(Util.getSettings().getFavorite(code));
			ArrayList<String> webids = new ArrayList<String>();
			for (CameraInfo ci : listcameras) {
				webids.add(ci.webid);
			}
			cameras = cm.getCamerasFromWebidsAndAround(webids);
			loadType = type;
		}

		switch (loadType) {
		case CameraManager.TYPE_CITY:
			cameras = cm.getCityCameras(code);
			listcameras = cameras;
			break;
			
		case CameraManager.TYPE_CITY_ONLY:
			cameras = cm.getAllCameras();
			listcameras = cameras;
			break;
			
		case CameraManager.TYPE_STATE:
			cameras = cm.getStateCameras(code);
			listcameras = cameras;
			break;
			
		case CameraManager.TYPE_FAV:
			break;
			
		default:
			cameras = Util.getCameraManager().getMyLocationCameras(lat, lon);
			listcameras = cameras;
			break;
		}
		
		// Groups cameras into one marker per location; the quadratic scan is acceptable for the
		// list sizes loaded here.
		markerList = new MarkerList();
		int j = 0;
		while (j < cameras.size()) {
			CameraInfo ci = cameras.get(j);
			boolean bfound = false;
			for (MarkerInfo mi : markerList) {
				// SAME_LOCATION means this marker takes the camera; SAME_CAMERA means the camera is
				// already covered, so no new marker is made.
				switch (mi.sameLocation(ci)) {
				case MarkerInfo.SAME_LOCATION:
					bfound = true;
					mi.addCamera(ci);
					break;
					
				case MarkerInfo.SAME_CAMERA:
					bfound = true;
					break;
				}
			}

			if (bfound == false) {
				MarkerInfo mi2 = new MarkerInfo(new MarkerOptions().position(new LatLng(Double.parseDouble(ci.latitude), Double.parseDouble(ci.longitude))).draggable(false).anchor(0.5f, 0.5f));
				mi2.addCamera(ci);
				markerList.add(mi2);
			}
		
			j++;
		}
		
		// Icons are set only after grouping, because each icon depends on how many cameras the
		// marker ended up with.
		for (MarkerInfo mi : markerList) {
			mi.markerOptions.icon(MarkerInfo.getMarkerIcon(mi, false));
		}
		
		loadedCameras = cameras;
		loadedListCameras = listcameras;
		loadedMarkerList = markerList;
		return null;
	}
	
	@Override
	protected void onPostExecute(Long result){
		super.onPostExecute(result);
		// A load that a newer start has replaced publishes nothing; the newer one broadcasts.
		if (this != latest)
			return;
		cameras = loadedCameras;
		listcameras = loadedListCameras;
		markerList = loadedMarkerList;
		
		Intent intent = new Intent(bcastString);
		LocalBroadcastManager.getInstance(Util.theApp).sendBroadcast(intent);
	}
}
