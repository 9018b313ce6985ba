/*
 * Loads one list of traffic objects per type (events, incidents, signs, construction, parking) in
 * the background, keeps each finished list in a static slot, and announces it with a local
 * broadcast. Callers go through start, which either re-announces a list it already holds or runs a
 * new task. For types 1 to 4 the task sends a GET request and parses JSON from a per-type reader
 * obtained from ImageCacheManager; for parking it takes markers from the camera manager. It then
 * wraps each object in a TrafficObjectInfo and stores the list, and onPostExecute sends a
 * broadcast whose action is the caller's string, with the type as an extra. Receivers read the
 * list with getObjectsInfo, and resetObjectsInfo empties a slot so the next start loads it again.
 */
package com.drarebex.tclib;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The AsyncTask parameters carry nothing: start passes a one-element array that is never read, and
 * the Long result is always null.
 */
public class AsyncTrafficObjectsLoader extends AsyncTask<Object, Integer, Long> {
	private static final String TAG = AsyncTrafficObjectsLoader.class.getSimpleName();
	/**
	 * Type codes shared by start, getObjectsInfo, resetObjectsInfo and the per-type switches
	 * below; a value outside 1 to 5 matches no slot.
	 */
	public static final int TYPE_OTTAWA_EVENTS = 1;
	public static final int TYPE_OTTAWA_INCIDENTS = 2;
	public static final int TYPE_OTTAWA_SIGNS = 3;
	public static final int TYPE_OTTAWA_CONSTRUCTION = 4;
	public static final int TYPE_OTTAWA_PARKING = 5;

	/**
	 * One list per type, shared by every task and caller; null means not loaded yet or reset,
	 * which makes a non-forced start run a load.
	 */
	private static TrafficObjectInfoList	ottawaEvents = null;
	private static TrafficObjectInfoList	ottawaIncidents = null;
	private static TrafficObjectInfoList	ottawaSigns = null;
	private static TrafficObjectInfoList	ottawaConstruction = null;
	private static TrafficObjectInfoList	ottawaParking = null;
	
	private int		type;
	/**
	 * Action of the broadcast sent when this task finishes.
	 */
	private String	bcastString = "";
	
	public AsyncTrafficObjectsLoader(int _type, String _bcastString ) {
		super();
		type = _type;
		bcastString = _bcastString;
	}
	
	/**
	 * bFound is true when the type's list is already held, or when the type is unknown; in that
	 * case, unless bForce is set, only the broadcast is sent again. bRemoveMarkers clears the
	 * markers of a held list first, even when a forced reload follows. Example:
	 * start(TYPE_OTTAWA_SIGNS, s, false, false) only broadcasts while ottawaSigns is set, and runs
	 * a task while it is null.
	 */
	public static void start(int type, String bcast, boolean bRemoveMarkers, boolean bForce) {
		boolean bFound = false;
		switch( type ) {
		case TYPE_OTTAWA_EVENTS:
			if( ottawaEvents != null ) {
				if( bRemoveMarkers ) removeMarkers(ottawaEvents);
				bFound = true;
			}
			break;
		case TYPE_OTTAWA_INCIDENTS:
			if( ottawaIncidents != null ) {
				if( bRemoveMarkers ) removeMarkers(ottawaIncidents);
				bFound = true;
			}
			break;
		case TYPE_OTTAWA_SIGNS:
			if( ottawaSigns != null ) {
				if( bRemoveMarkers ) removeMarkers(ottawaSigns);
				bFound = true;
			}
			break;
		case TYPE_OTTAWA_CONSTRUCTION:
			if( ottawaConstruction != null ) {
				if( bRemoveMarkers ) removeMarkers(ottawaConstruction);
				bFound = true;
			}
			break;
		case TYPE_OTTAWA_PARKING:
			if( ottawaParking != null ) {
				if( bRemoveMarkers ) removeMarkers(ottawaParking);
				bFound = true;
			}
			break;
			
		// An unknown type counts as found, so without bForce it only gets a broadcast; with bForce
		// a task runs that stores nothing but still broadcasts.
		default:
			bFound = true;
		}
		
		if( !bForce && bFound ) {
			sendIntent(type, bcast);
		} else {
			new AsyncTrafficObjectsLoader(type, bcast).execute(new Object[1]);
		}
	}
	
	/**
	 * Keeps the list and its entries, clearing only the bMarkersCreated flag and each entry's m
	 * reference.
	 */
	public static void removeMarkers(TrafficObjectInfoList tmis) {
		tmis.bMarkersCreated = false;
		Iterator<TrafficObjectInfo> iterator = tmis.iterator();
		while( iterator.hasNext() ) {
			iterator.next().m = null;
		}
	}
	
	/**
	 * LocalBroadcastManager delivers only within this process; the type extra lets one receiver
	 * tell several types apart.
	 */
	private static void sendIntent(int type, String bcastString) {
		Intent intent = new Intent(bcastString);
		intent.putExtra("type", type);
		LocalBroadcastManager.getInstance(Util.theApp).sendBroadcast(intent);
	}
	
	/**
	 * Only nulls the slot; a list already returned by getObjectsInfo stays usable, and the next
	 * start for the type loads again.
	 */
	public static void resetObjectsInfo(int type) {
		switch( type ) {
		case TYPE_OTTAWA_EVENTS:
			ottawaEvents = null;
			break;
		case TYPE_OTTAWA_INCIDENTS:
			ottawaIncidents = null;
			break;
		case TYPE_OTTAWA_SIGNS:
			ottawaSigns = null;
			break;
		case TYPE_OTTAWA_CONSTRUCTION:
			ottawaConstruction = null;
			break;
		case TYPE_OTTAWA_PARKING:
			ottawaParking = null;
			break;
		}
	}
	
	/**
	 * Returns the stored list itself, not a copy, or null when nothing is loaded or the type is
	 * unknown.
	 */
	public static TrafficObjectInfoList getObjectsInfo(int type) {
		TrafficObjectInfoList dat = null;
		switch( type ) {
		case TYPE_OTTAWA_EVENTS:
			dat = ottawaEvents;
			break;
		case TYPE_OTTAWA_INCIDENTS:
			dat = ottawaIncidents;
			break;
		case TYPE_OTTAWA_SIGNS:
			dat = ottawaSigns;
			break;
		case TYPE_OTTAWA_CONSTRUCTION:
			dat = ottawaConstruction;
			break;
		case TYPE_OTTAWA_PARKING:
			dat = ottawaParking;
			break;
		}
		return dat;
	}

	/**
	 * Only loadObjects calls this, and only for types 1 to 4. The first RestClient argument
	 * differs per type and is passed on as it stands.
	 */
	private RestClient getRestClient() {
		RestClient restClient; 
		
		switch( type ) {
		case TYPE_OTTAWA_INCIDENTS:
			restClient = new RestClient(7, "http://traffic.ottawa.ca/map/incident_list");
			break;
		case TYPE_OTTAWA_SIGNS:
			restClient = new RestClient(8, "http://traffic.ottawa.ca/map/var_msg_signs_list");
			break;
		case TYPE_OTTAWA_CONSTRUCTION:
			restClient = new RestClient(9, "http://traffic.ottawa.ca/map/construction_list");
			break;
		default:
			// events, and any other type, use the special events list
			restClient = new RestClient(6, "http://traffic.ottawa.ca/map/special_event_list");
			break;
		}
		return restClient;
	}
	
	@Override
	protected Long doInBackground(Object... arg) {
		// This list is built even when loading fails, so a failed load stores an empty list rather
		// than null, and later non-forced starts just broadcast it.
		TrafficObjectInfoList currList = new TrafficObjectInfoList();
		ArrayList<TrafficObject> list = null;
		
		if( type == TYPE_OTTAWA_PARKING ) {
			// parking markers come from the camera manager, not from the web service
			CameraManager cm = Util.getCameraManager();
			list = cm.getOttawaMarkers();
			
		} else if( type >= TYPE_OTTAWA_EVENTS && type <= TYPE_OTTAWA_CONSTRUCTION ) {
			list = loadObjects();
		}
		if( list != null ) {
			// Each TrafficObject is wrapped in a TrafficObjectInfo, which also carries the marker
			// reference m that removeMarkers clears.
			for( int i = 0; i < list.size(); i++ ) {
				currList.add(new TrafficObjectInfo(list.get(i)));
			}
		}
		// The file is removed here, before a next load of the type can write its own, and the
		// list published only once filled, so start never reports a list still being loaded.
		removeInputStreamReader();
		switch( type ) {
		case TYPE_OTTAWA_EVENTS:
			ottawaEvents = currList;
			break;
		case TYPE_OTTAWA_INCIDENTS:
			ottawaIncidents = currList;
			break;
		case TYPE_OTTAWA_SIGNS:
			ottawaSigns = currList;
			break;
		case TYPE_OTTAWA_CONSTRUCTION:
			ottawaConstruction = currList;
			break;
		case TYPE_OTTAWA_PARKING:
			ottawaParking = currList;
			break;
		default:
			return null;
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
		sendIntent(type, bcastString);
	}

	/**
	 * Any exception, or a type with no case, yields null, which loadObjects takes as nothing to
	 * parse.
	 */
	private InputStreamReader getInputStreamReader() {
		InputStreamReader isr = null;
		
		try {
			switch( type ) {
			case TYPE_OTTAWA_EVENTS:
				isr = ImageCacheManager.getOttawaEventsMetadataReader();
				break;
			case TYPE_OTTAWA_INCIDENTS:
				isr = ImageCacheManager.getOttawaIncidentsMetadataReader();
				break;
			case TYPE_OTTAWA_SIGNS:
				isr = ImageCacheManager.getOttawaSignsMetadataReader();
				break;
			case TYPE_OTTAWA_CONSTRUCTION:
				isr = ImageCacheManager.getOttawaConstructionMetadataReader();
				break;
			case TYPE_OTTAWA_PARKING:
				isr = ImageCacheManager.getOttawaParkingMetadataReader();
				break;
			}
		} catch(Exception e) {}
		
		return isr;
	}
	/**
	 * Deletes the cached data for this type and ignores any error; doInBackground calls it after
	 * every run, whether the load succeeded or not.
	 */
	private void removeInputStreamReader() {
		try {
			switch( type ) {
			case TYPE_OTTAWA_EVENTS:
				ImageCacheManager.removeOttawaEventsMetadata();
				break;
			case TYPE_OTTAWA_INCIDENTS:
				ImageCacheManager.removeOttawaIncidentsMetadata();
				break;
			case TYPE_OTTAWA_SIGNS:
				ImageCacheManager.removeOttawaSignsMetadata();
				break;
			case TYPE_OTTAWA_CONSTRUCTION:
				ImageCacheManager.removeOttawaConstructionMetadata();
				break;
			case TYPE_OTTAWA_PARKING:
				ImageCacheManager.removeOttawaParkingMetadata();
				break;
			}
		} catch( Exception e ){}
	}
	
	/**
	 * Runs the GET, then parses what getInputStreamReader returns. Any exception in the request or
	 * the parse is swallowed and gives null. A failure partway through the array discards the
	 * objects already read, because list is assigned only when readMessagesArray returns. The
	 * JsonReader is closed in every case once it has been created.
	 */
	private ArrayList<TrafficObject> loadObjects( ) {
		JsonReader reader = null;
		ArrayList<TrafficObject> list = null;
		RestClient restClient = getRestClient();
		InputStreamReader isr;
		
		try {
			restClient.Execute( RestClient.RequestMethod.GET );
			isr = getInputStreamReader();
			if( isr != null ) {
				reader = new JsonReader(isr);
				list = readMessagesArray(type, reader);
			}
		}
		catch(Exception e){
		}
		
		if( reader != null ) try {reader.close();} catch (Exception e) {}
		return list;
	}
	
	/**
	 * Expects the top-level JSON value to be an array of objects. Entries for which readMessage
	 * returns null are dropped, so the result can be shorter than the array, or empty.
	 */
	private ArrayList<TrafficObject> readMessagesArray(int type, JsonReader reader) throws IOException {
		ArrayList<TrafficObject> list = new ArrayList<TrafficObject>();

		reader.beginArray();
		while (reader.hasNext()) {
			TrafficObject om = readMessage(type, reader);
			if( om != null ) list.add(om);
		}
		reader.endArray();
		return list;
	}
	
	/**
	 * Parking and unknown types map to 0.
	 */
	private int getOttawaMarkerType(int type) {
		int markerType = 0;
		switch( type ) {
		case TYPE_OTTAWA_EVENTS:
			markerType = TrafficObject.TYPE_OTTAWA_EVENT;
			break;
		case TYPE_OTTAWA_INCIDENTS:
			markerType = TrafficObject.TYPE_OTTAWA_INCIDENT;
			break;
		case TYPE_OTTAWA_SIGNS:
			markerType = TrafficObject.TYPE_OTTAWA_SIGN;
			break;
		case TYPE_OTTAWA_CONSTRUCTION:
			markerType = TrafficObject.TYPE_OTTAWA_CONSTRUCTION;
			break;
		}
		return markerType;
	}

	/**
	 * Reads one JSON object. The name comes from description or name, whichever key appears later;
	 * message becomes tip, and other keys are skipped. Returns null when the object is disabled or
	 * when id, name, latitude or longitude is missing or empty. nextString also accepts JSON
	 * numbers and returns their text. Example:
	 * {"id":"12","name":"A","latitude":"45.4","longitude":"-75.7"} yields an object with an empty
	 * tip.
	 */
	public TrafficObject readMessage(int type, JsonReader reader) throws IOException {
		String id = "";
		String name = "";
		String tip = "";
		String lat = "";
		String lon = "";

		String markername = "";
		boolean enabled = true;
		
		reader.beginObject();
		while (reader.hasNext()) {
			String nm = reader.nextName();
			if( nm.equals("id")) {
				id = reader.nextString();
			} else if( nm.equals("description")) {
				name = reader.nextString();
			} else if( nm.equals("name")) {
				name = reader.nextString();
			} else if( nm.equals("message")) {
				tip = reader.nextString();
			} else if( nm.equals("latitude")) {
				lat = reader.nextString();
			} else if( nm.equals("longitude")) {
				lon = reader.nextString();
			} else if( nm.equals("enabled")) {
				// enabled must be a JSON boolean; any other value throws, which makes loadObjects
				// drop the whole list.
				enabled = reader.nextBoolean();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		
		if( !enabled ) return null;
		if( id.isEmpty() ) return null;
		if( name.isEmpty() && markername.isEmpty() ) return null;
		if( lat.isEmpty() ) return null;
		if( lon.isEmpty() ) return null;
		
		// getOttawaMarkerType turns the list type into the marker type; the coordinates stay
		// strings.
		return new TrafficObject(getOttawaMarkerType(type), id, name.isEmpty() ? markername : name, tip, lat, lon);
	}
}
