/*
 * Shows Ottawa construction, events, incidents and message signs on a map and in a list, on top of
 * TrafficObjectsActivity. startLoadObjects clears four per-loader flags, opens a spinner and
 * starts four async loads that all report through bcastStringObjects. endLoadObjects sets the
 * matching flag and closes the spinner only once all four have reported. Search, listing, zoom and
 * marker lookup read each loader's cached list, gated by three show flags; the events flag covers
 * both the events and the signs lists. Each toggle handler flips one flag, updates marker
 * visibility, clears the list adapter, reruns doSearch and zooms only when the category turns on.
 */
package com.drarebex.tclib;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

// ==================================================================================
// Ottawa events, construction and incidents activity
// ==================================================================================
public class OttawaEventsActivity extends TrafficObjectsActivity {
	
	private static final String TAG = "OttawaEventsActivity";
	
	// =================================================================================
	// variables 
	// =================================================================================
	private boolean bShowEvents       = true;
	/**
	 * The show flags start true and change only in their toggle handlers; searching, listing, zoom
	 * and marker lookup all skip a category whose flag is false.
	 */
	private boolean bShowConstruction = true;
	private boolean bShowIncidents    = true;
	// the lists shown and hidden with the events: the events and the message signs
	private static final int[] EVENT_LISTS = {
		AsyncTrafficObjectsLoader.TYPE_OTTAWA_EVENTS, AsyncTrafficObjectsLoader.TYPE_OTTAWA_SIGNS };
	 
	/**
	 * Completion flags, one per loader, cleared together in startLoadObjects and set one at a time
	 * in endLoadObjects.
	 */
	private boolean bEventsLoaded       = false;
	private boolean bConstructionLoaded = false;
	private boolean bIncidentsLoaded    = false;
	private boolean bSignsLoaded        = false;
	// ==================================================================================
	// onCreate - set up the view
	// ==================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Set the activity type before creating activity
    	type = TYPE_BOTH;
        // With type set to TYPE_BOTH, the toggle handlers below also clear the list adapter before
        // each new search.
        super.onCreate(savedInstanceState);
    }   

	@Override
	protected int getOptionsMenuId() {
    	return R.menu.ottawa_events;
	}
	@Override
	protected int getHelpId() {
		return Util.HELP_CONTEXT_OTTAWA_EVENTS;
	}
	@Override
	protected boolean getAllMarkersLoaded() {
		// The progress dialog stays up until all four loads have reported back; a single finished
		// loader is not enough.
		return bConstructionLoaded && bEventsLoaded && bIncidentsLoaded && bSignsLoaded;
	}
	
	// ==================================================================================
	// start loading objects
	// ==================================================================================
	@Override
	protected void startLoadObjects(boolean bRemoveMarkers, boolean bForce) {
		// Clearing the flags before any loader starts keeps a true value left from an earlier
		// round from letting the first report of this round close the new dialog.
		bEventsLoaded       = false;
		bConstructionLoaded = false;
		bIncidentsLoaded    = false;
		bSignsLoaded        = false;
		
		// create dialog for waiting
		progressDlg = new ProgressDialog(this);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		String pstr = context.getResources().getString(R.string.traffic_events_progress);
		progressDlg.setMessage(pstr);
		progressDlg.show();
		
		// construction
		AsyncTrafficObjectsLoader.start(
				AsyncTrafficObjectsLoader.TYPE_OTTAWA_CONSTRUCTION,
				bcastStringObjects, 
				bRemoveMarkers,
				bForce);
		
		// events
		AsyncTrafficObjectsLoader.start(
				AsyncTrafficObjectsLoader.TYPE_OTTAWA_EVENTS,
				bcastStringObjects, 
				bRemoveMarkers,
				bForce);
		
		// incidents
		AsyncTrafficObjectsLoader.start(
				AsyncTrafficObjectsLoader.TYPE_OTTAWA_INCIDENTS,
				bcastStringObjects, 
				bRemoveMarkers,
				bForce);
		
		// message signs, shown and hidden with the events
		AsyncTrafficObjectsLoader.start(
				AsyncTrafficObjectsLoader.TYPE_OTTAWA_SIGNS,
				bcastStringObjects, 
				bRemoveMarkers,
				bForce);
	}
	// ==================================================================================
	// one object type has been loaded - dismiss progress when all are loaded
	// ==================================================================================
	@Override
	protected void endLoadObjects(int type) {
		// Any other loader type returns early and leaves the dialog open.
		switch (type) {
		// The cases are the loader type constants passed to start, one per list, so each loader
		// can set only its own flag.
		case AsyncTrafficObjectsLoader.TYPE_OTTAWA_CONSTRUCTION:
			bConstructionLoaded = true;
			break;
		case AsyncTrafficObjectsLoader.TYPE_OTTAWA_EVENTS:
			bEventsLoaded = true;
			break;
		case AsyncTrafficObjectsLoader.TYPE_OTTAWA_INCIDENTS:
			bIncidentsLoaded = true;
			break;
		case AsyncTrafficObjectsLoader.TYPE_OTTAWA_SIGNS:
			bSignsLoaded = true;
			break;
		default:
			return;
		}
		// Example: after construction, events and incidents have reported but signs have not, this
		// is false and the spinner stays up; the signs report completes the set.
		if (getAllMarkersLoaded()) {
			// After a dismiss the field is null, so a later report that again finds all four flags
			// set does nothing.
			if (progressDlg != null) {
				progressDlg.dismiss();
				progressDlg = null;
			}
		}
	}
	// ==================================================================================
	// Utils - search for element
	// ==================================================================================
	private TrafficObjectInfo searchObjectsType(String regexp,int type) {
		// Returns the first object in one loader list whose lowercased description or message
		// matches regexp; a null list, meaning nothing is cached for that type, gives null.
		TrafficObjectInfoList il = AsyncTrafficObjectsLoader.getObjectsInfo(type);
		if (il != null) {
			for (TrafficObjectInfo info : il) {
				// matches() has to cover the whole string, so a substring search needs wildcards:
				// ".*bank.*" finds "Bank St closed" once it is lowercased to "bank st closed".
				if (info.to.getDescription().toLowerCase().matches(regexp) ||
					info.to.getMessage().toLowerCase().matches(regexp)) {
					return info;
				}
			}
		}
		
		return null;
	}
	// ==================================================================================
	// Search for object - interface
	// ==================================================================================
	@Override
	protected TrafficObjectInfo searchObjects(String regexp) {
		
		TrafficObjectInfo m;
		
		// Lists are searched in the order events and signs, construction, incidents, and the first
		// hit wins; hidden categories are skipped.
		if (bShowEvents) {
			m = searchObjectsType(regexp,AsyncTrafficObjectsLoader.TYPE_OTTAWA_EVENTS);
			// Signs are searched only when no event matched, and only under the events flag.
			if (m == null) {
				m = searchObjectsType(regexp,AsyncTrafficObjectsLoader.TYPE_OTTAWA_SIGNS);
			}
			if (m != null) {
				return m;
			}
		}
		
		if (bShowConstruction) {
			m = searchObjectsType(regexp,AsyncTrafficObjectsLoader.TYPE_OTTAWA_CONSTRUCTION);
			if (m != null) {
				return m;
			}
		}
		
		if (bShowIncidents) {
			m = searchObjectsType(regexp,AsyncTrafficObjectsLoader.TYPE_OTTAWA_INCIDENTS);
			if (m != null) {
				return m;
			}
		}
		
		return null;
	}
	// ==================================================================================
	// Get All objects - interface
	// ==================================================================================
	@Override
	protected TrafficObjectInfoList getAllObjects(String regexp) {
		// Result order is construction, then events and signs, then incidents; the list may be
		// empty but is never null.
		TrafficObjectInfoList il = new TrafficObjectInfoList();
		TrafficObjectInfoList ilc;
		
		if (bShowConstruction) {
			ilc = AsyncTrafficObjectsLoader.getObjectsInfo(AsyncTrafficObjectsLoader.TYPE_OTTAWA_CONSTRUCTION);
			if (ilc != null) {
				// An empty pattern means no filter; matches("") would keep only objects whose text
				// is empty.
				if (regexp.isEmpty()) {
					il.addAll(ilc);
				} else {
					for (TrafficObjectInfo omi : ilc) {
						if (omi.to.getDescription().toLowerCase().matches(regexp) ||
							omi.to.getMessage().toLowerCase().matches(regexp)) {
							il.add(omi);
						}
					}					
				}
			}			
		}
		// Both lists in EVENT_LISTS sit under the events flag, so hiding events also drops signs
		// from the results.
		if (bShowEvents) for (int events : EVENT_LISTS) {
			ilc = AsyncTrafficObjectsLoader.getObjectsInfo(events);
			if (ilc != null) {
				if (regexp.isEmpty()) {
					il.addAll(ilc);
				} else {
					for (TrafficObjectInfo omi : ilc) {
						if (omi.to.getDescription().toLowerCase().matches(regexp) ||
							omi.to.getMessage().toLowerCase().matches(regexp)) {
							il.add(omi);
						}
					}					
				}
			}
		}
		
		if (bShowIncidents) {
			ilc = AsyncTrafficObjectsLoader.getObjectsInfo(AsyncTrafficObjectsLoader.TYPE_OTTAWA_INCIDENTS);
			if (ilc != null) {
				if (regexp.isEmpty()) {
					il.addAll(ilc);
				} else {
					for (TrafficObjectInfo omi : ilc) {
						if (omi.to.getDescription().toLowerCase().matches(regexp) ||
							omi.to.getMessage().toLowerCase().matches(regexp)) {
							il.add(omi);
						}
					}					
				}
			}
		}		
		
		return il;
	}	
	// ===================================================================================
	// Move into view all objects of interests
	// ===================================================================================
	@Override
	protected void bringAllObjectsIntoView() {
		// Nothing can move until the map exists and the base class has marked it initialized.
		if ((googleMap == null) || !bMapInitialized) {
			return;
		}
		int count = 0;
		// The builder widens to cover every included position across all shown lists; count
		// records whether any position was added.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		
		if (bShowConstruction) {
			TrafficObjectInfoList il = AsyncTrafficObjectsLoader.getObjectsInfo(AsyncTrafficObjectsLoader.TYPE_OTTAWA_CONSTRUCTION);
			if (il != null) {
				for (TrafficObjectInfo omi : il) {
					builder.include(omi.mo.getPosition());
					count++;
				}
			}
		}
		
		if (bShowEvents) for (int events : EVENT_LISTS) {
			TrafficObjectInfoList il = AsyncTrafficObjectsLoader.getObjectsInfo(events);
			if (il != null) {
				for (TrafficObjectInfo omi : il) {
					builder.include(omi.mo.getPosition());
					count++;
				}
			}
		}
		
		if (bShowIncidents) {
			TrafficObjectInfoList il = AsyncTrafficObjectsLoader.getObjectsInfo(AsyncTrafficObjectsLoader.TYPE_OTTAWA_INCIDENTS);
			if (il != null) {
				for (TrafficObjectInfo omi : il) {
					builder.include(omi.mo.getPosition());
					count++;
				}
			}
		}
		
		// LatLngBounds.Builder.build throws IllegalStateException when nothing was included; with
		// all three flags off, count stays 0 and the camera is not moved.
		if (count > 0) {
			LatLngBounds bounds = builder.build();
			int padding = 10; // offset from edges of the map in pixels
			// Animates for 100 ms to the bounds inset by the padding; the null argument means no
			// completion callback.
			googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding), 100, null);
		}
	}
	// ===================================================================================
	// return Traffic object info
	// ===================================================================================
	@Override
	protected TrafficObjectInfo findObjectInfo(Marker marker) {
		// The lookup runs over shown categories only, in the order construction, events, signs,
		// incidents, so a marker from a hidden category gives null.
		if (googleMap == null) {
			return null;
		}
		
		if (bShowConstruction) {
			TrafficObjectInfoList il = AsyncTrafficObjectsLoader.getObjectsInfo(AsyncTrafficObjectsLoader.TYPE_OTTAWA_CONSTRUCTION);
			if (il != null) {
				for (TrafficObjectInfo info : il) {
					if (info.m.equals(marker)) {
						return info;
					}
				}
			}
		}		
		
		if (bShowEvents) for (int events : EVENT_LISTS) {
			TrafficObjectInfoList il = AsyncTrafficObjectsLoader.getObjectsInfo(events);
			if (il != null) {
				for (TrafficObjectInfo info : il) {
					if (info.m.equals(marker)) {
						return info;
					}
				}
			}
		}
		
		if (bShowIncidents) {
			TrafficObjectInfoList il = AsyncTrafficObjectsLoader.getObjectsInfo(AsyncTrafficObjectsLoader.TYPE_OTTAWA_INCIDENTS);
			if (il != null) {
				for (TrafficObjectInfo info : il) {
					if (info.m.equals(marker)) {
						return info;
					}
				}
			}
		}		
		return null;
	}  	
   
	// =================================================================================
	// toggle local markers
	// =================================================================================	
	protected void toogleMarkers(int type) {
		if (googleMap != null) {
			// The argument picks which loader list to walk, and each object's own to.type picks
			// the flag, so one call never touches markers in another list.
			ArrayList<TrafficObjectInfo> mi = AsyncTrafficObjectsLoader.getObjectsInfo(type);
			if (mi != null) {
				for (TrafficObjectInfo omi : mi) {
					// Visibility depends on each object's own to.type; any type but incident and
					// construction follows the event flag.
					switch (omi.to.type) {
					case TrafficObject.TYPE_OTTAWA_INCIDENT:
						omi.m.setVisible(bShowIncidents);
						break;
					case TrafficObject.TYPE_OTTAWA_CONSTRUCTION:
						omi.m.setVisible(bShowConstruction);
						break;
					default:
						omi.m.setVisible(bShowEvents);
						break;
					}						
				}
			}
		}		
	}
	// =================================================================================
	// toggle objects on/off
	// =================================================================================	
	public void onToggleEvents(MenuItem item) {
		
		if (googleMap != null) {
			// The flag flips first so the marker update, the search and the zoom all see the new
			// state.
			bShowEvents = !bShowEvents;
			// The title names what the next tap will do: hide while shown, show while hidden.
			item.setTitle(bShowEvents ? R.string.ottawa_events_hide : R.string.ottawa_events_show);
	    	// Both event lists are updated, in line with how the events flag gates them elsewhere.
	    	toogleMarkers(AsyncTrafficObjectsLoader.TYPE_OTTAWA_EVENTS);
	    	toogleMarkers(AsyncTrafficObjectsLoader.TYPE_OTTAWA_SIGNS);
	    	
	    	// Clearing the adapter of the list screens keeps the list from holding results
	    	// of the old filter until doSearch rebuilds it.
	    	if (type == TYPE_BOTH || 
	    		type == TYPE_LIST_ONLY) {
	    		listView.setAdapter(null);
	    	}
	    	doSearch();
	    	// Hiding leaves the camera where it is; showing fits the view to all shown categories,
	    	// not only events.
	    	if (bShowEvents) {
				bringAllObjectsIntoView();
	    	}
		}
		
    }	
	
	/**
	 * Runs the same sequence as onToggleEvents, for the construction flag, list and menu titles.
	 */
	public void onToggleConstruction(MenuItem item) {
		
		if (googleMap != null) {
			bShowConstruction = !bShowConstruction;
			item.setTitle(bShowConstruction ? R.string.ottawa_construction_hide : R.string.ottawa_construction_show);
	    	toogleMarkers(AsyncTrafficObjectsLoader.TYPE_OTTAWA_CONSTRUCTION);
	    	if (type == TYPE_BOTH || 
	    		type == TYPE_LIST_ONLY) {
	    		listView.setAdapter(null);
	    	}
	    	doSearch();
	    	if (bShowConstruction) {
				bringAllObjectsIntoView();
	    	}
		}
    }
	
	/**
	 * Runs the same sequence as onToggleEvents, for the incidents flag, list and menu titles.
	 */
	public void onToggleIncidents(MenuItem item) {
		
		if (googleMap != null) {
			bShowIncidents = !bShowIncidents;
			item.setTitle(bShowIncidents ? R.string.ottawa_incidents_hide : R.string.ottawa_incidents_show);
	    	toogleMarkers(AsyncTrafficObjectsLoader.TYPE_OTTAWA_INCIDENTS);
	    	if (type == TYPE_BOTH || 
	    		type == TYPE_LIST_ONLY) {
	    		listView.setAdapter(null);
	    	}
	    	doSearch();
	    	if (bShowIncidents) {
	    		bringAllObjectsIntoView();
	    	}
		}
    }
	
}

// ===================================================================================
// file end
// ===================================================================================
