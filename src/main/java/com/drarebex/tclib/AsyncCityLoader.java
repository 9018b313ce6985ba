/*
 * Builds a list of map markers on a background task, one marker per city from the camera manager,
 * and announces it with a local broadcast on an action the caller names. The finished list is kept
 * in a static field. While that field is set, start broadcasts at once. Otherwise start runs at
 * most one load at a time. resetList clears the field, so the next start builds the list again.
 */
package com.drarebex.tclib;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class AsyncCityLoader extends AsyncTask<Object, Integer, Long> {
	private static final String TAG = "AsyncCityLoader";

	private static String bcastString = "";
	private static MarkerListCity markerList = null;
	private static AsyncCityLoader loading = null;
	
	public static void start(String abcastString) {
		if (markerList != null) {
			Intent intent = new Intent(abcastString);
			LocalBroadcastManager.getInstance(Util.theApp).sendBroadcast(intent);
			return;
		}
		
		// A load already running broadcasts to the latest caller when it ends.
		bcastString = abcastString;
		// loading is cleared only in onPostExecute, so a start made during a load replaces the
		// action and does not start a second task.
		if (loading == null)
			(loading = new AsyncCityLoader()).execute();
	}
	
	public static void resetList() {
		markerList = null;
	}
	
	/**
	 * Returns null before any load has filled the list, and after resetList.
	 */
	public static MarkerListCity getMarkerListCity() {
		return markerList;
	}
	
	@Override
	protected Long doInBackground(Object... params) {
		CameraManager cm = Util.getCameraManager();
		ArrayList<CityInfo> cities = cm.getCities();
		// Built in a local and published once filled, so start never answers with a partly built
		// list.
		MarkerListCity markerList = new MarkerListCity();
		for (int j = 0; j < cities.size(); j++) {
			CityInfo ci = cities.get(j);
			// Each marker is anchored at its bottom centre (0.5, 1.0) and titled with the city's
			// full name, a comma and its state code.
			MarkerInfoCity mi2 = new MarkerInfoCity(new MarkerOptions().position(new LatLng(Double.parseDouble(ci.latitude), Double.parseDouble(ci.longitude))).draggable(false).anchor(0.5f, 1.0f).title(ci.fullCityName + ", " + ci.stateCode), ci);
			
			markerList.add(mi2);
		}
		AsyncCityLoader.markerList = markerList;
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Long result){
		super.onPostExecute(result);
		// Runs on the main thread after the list is published, so a later start broadcasts at once
		// unless resetList has cleared the list.
		loading = null;
		
		Intent intent = new Intent(bcastString);
		LocalBroadcastManager.getInstance(Util.theApp).sendBroadcast(intent);
	}
}
