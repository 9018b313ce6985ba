/*
 * Shows states and cities in a list and city markers on a map, switched by two action-bar tabs,
 * with a search box that filters cities on the map. onCreate wires the views, map, tabs and click
 * handlers. onResume registers a local broadcast receiver for a per-instance action and passes
 * that action to AsyncCityLoader.start. Each broadcast leads to loadCitiesMarkers, which adds the
 * markers to the map once. The camera fits all cities once, after both the markers exist and the
 * map has loaded, in whichever order those happen. Tapping a list row or an info window with a
 * nonzero count records it as last seen and opens TL4GridMapActivity with a type and a code.
 */
package com.drarebex.tclib;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnActionExpandListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;

import com.drarebex.tclib.TLCityListAdapter.RowTag;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class TL4CityListActivity extends Activity 
	implements OnMapLoadedCallback, OnMarkerClickListener, OnInfoWindowClickListener {
	private static final String TAG = "TL4CityListActivity";
	private static final String LIST = "list";
	private static final String MAP = "map";
	
	/**
	 * Holds this activity so the anonymous listeners can start activities and write its query
	 * field.
	 */
	private TL4CityListActivity context;
	/**
	 * Current search text; empty means no filtering, and doSearch compares it with the adapter's
	 * query so it skips rebuilding when the text is unchanged.
	 */
	private String query = "";
	private ProgressBar progress;
	private TLCityListView lv = null;
	private MapView mapView;
	private FrameLayout mapFrame;
	private TLCityListAdapter lva;
	private ListView searchList;
	
	private Settings settings;
	
	/**
	 * Random action string per instance, so the receiver only reacts to broadcasts sent under this
	 * instance's action.
	 */
	private String bcastStringCities = UUID.randomUUID().toString();

	private AdView adView = null;
	private GoogleMap googleMap = null;
	/**
	 * The camera fits all cities automatically only once; onMapLoaded and loadCitiesMarkers each
	 * check the other flag, so whichever finishes second triggers it.
	 */
	private boolean bFirstMapShow = true;
	private boolean bMapInitialized = false;
	private boolean bMarkersCreated = false;
	private String currentTab = LIST;
	
	/**
	 * Search matches that already have a marker, in the same order as the rows of searchList, so a
	 * row position is also an index here.
	 */
	private ArrayList<MarkerInfoCity> filterCities;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate and setContentView so the window and the inflated views use
		// the Holo theme.
		setTheme(android.R.style.Theme_Holo);

		super.onCreate(savedInstanceState);
		
		settings = Util.getSettings();
		context = this;
		
        setContentView(R.layout.tl4_city_list);
        lv = (TLCityListView)findViewById(R.id.TL_CITY_LIST_VIEW);
		mapView = (MapView)findViewById(R.id.TL_CITY_MAP_VIEW);
		mapFrame = (FrameLayout)findViewById(R.id.TL_MAP_FRAME);
        progress = (ProgressBar) findViewById(R.id.TL_CITIES_PROGRESS);
        searchList = (ListView)findViewById(R.id.TL_CITIES_SEARCH_LIST);
        
        searchList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position indexes filterCities directly, because the adapter's strings
				// were built from it in the same order.
				searchList.setVisibility(View.GONE);
				showCity(position);
			}
        });
    
        // MapView needs the activity lifecycle forwarded to it: onCreate here, then onResume,
        // onPause and onDestroy below.
        mapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(this);
        // getMap can return null; every later use of googleMap checks for null, so without a map
        // the list and search still work.
        googleMap = mapView.getMap();
        if(googleMap != null){
        	googleMap.setOnMapLoadedCallback(this);
            googleMap.setOnMarkerClickListener(this);
            googleMap.setOnInfoWindowClickListener(this);
            googleMap.setPadding(30, 30, 30, 30);
            googleMap.setMyLocationEnabled(true);
            UiSettings uis = googleMap.getUiSettings();
            uis.setCompassEnabled(true);
            uis.setMapToolbarEnabled(true);
            uis.setMyLocationButtonEnabled(true);
            uis.setZoomControlsEnabled(true);
            uis.setIndoorLevelPickerEnabled(false);
            uis.setAllGesturesEnabled(true);

            // Unknown stored values fall back to the normal type; onPrepareOptionsMenu uses the
            // same mapping to check the matching submenu item.
            switch(settings.getCitiesMapType()){
            case Settings.MAP_TYPE_TERRAIN:
            	googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            	break;
            case Settings.MAP_TYPE_SATELLITE:
            	googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            	break;
            case Settings.MAP_TYPE_HYBRID:
            	googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            	break;
            default:
            	googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            	break;
            }
        } else {
        	Util.noMapMessage();
        }
        
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        if(Util.theApp.isTrafficLand())
        	ab.setSubtitle(R.string.powered_by);

        // In tab mode the first tab added becomes selected, so onTabSelected runs for the list tab
        // and shows the list at start.
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        TabListener tabListener = new TabListener(){
			@Override
			public void onTabSelected(Tab tab, FragmentTransaction ft) {
				// Compares by reference, which holds because the tabs were tagged with these same
				// constants.
				if(LIST == tab.getTag()){
					lv.setVisibility(View.VISIBLE);
					mapFrame.setVisibility(View.GONE);
					currentTab = LIST; 
				} else {
					mapFrame.setVisibility(View.VISIBLE);
					lv.setVisibility(View.GONE);
					currentTab = MAP;
				}
				// Rebuilds the menu so onPrepareOptionsMenu can show or hide the items that only
				// apply to the map tab.
				invalidateOptionsMenu();
			}

			@Override
			public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(Tab tab, FragmentTransaction ft) {
			}
        };
        
        ab.addTab(ab.newTab().setText(R.string.city_list_list).setTabListener(tabListener).setTag(LIST));
        ab.addTab(ab.newTab().setText(R.string.city_list_map).setTabListener(tabListener).setTag(MAP));
        
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    // The row tag says whether the row is a state or a city and carries its code; the
			    // adapter item is cast to match.
			    RowTag rt = (RowTag)view.getTag();
				if(rt.isState){
					StateInfo si = (StateInfo)lva.getItem(position);
					// Rows with a count of zero are ignored, with no last-seen entry and no
					// navigation.
					if(si.count != 0){
						settings.addLastSeen(LastSeenInfo.LAST_SEEN_STATE, rt.code);
						
						Intent intent = new Intent(context, TL4GridMapActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("type", CameraManager.TYPE_STATE);
						bundle.putString("state", rt.code);
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				} else {
					CityInfo ci = (CityInfo)lva.getItem(position);
					if(ci.count != 0){
						settings.addLastSeen(LastSeenInfo.LAST_SEEN_CITY, rt.code);
						
						Intent intent = new Intent(context, TL4GridMapActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("type", CameraManager.TYPE_CITY);
						bundle.putString("city", rt.code);
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				}
			}
        });
		
        query = "";
        
        // lv has no adapter yet, so this builds the first, unfiltered adapter and hides the search
        // list.
        doSearch();
	}
	/**
	 * Runs on each loader broadcast but creates markers only once. If the map has already loaded,
	 * it also does the one-time fit of all cities.
	 */
	private void loadCitiesMarkers(){
		if(googleMap != null){
			MarkerListCity cityMarkers = AsyncCityLoader.getMarkerListCity();
		    if(!bMarkersCreated){
				cityMarkers.createMarkers(googleMap);
				bMarkersCreated = true;
				if(bFirstMapShow && bMapInitialized){
	        		bFirstMapShow = false;
	        		showAllCities();
	        	}
		    }
		}
	}
	private void showAllCities(){
		if(googleMap != null){
	        MarkerListCity markerList = AsyncCityLoader.getMarkerListCity();
	        // Guards the empty case, since building LatLngBounds with no points included throws
	        // IllegalStateException.
	        if(markerList.size() > 0){
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				Iterator<MarkerInfoCity> iter = markerList.iterator();
				while(iter.hasNext()){
					MarkerInfoCity mi = iter.next();
					// the options' position, as the marker is made only once the list reaches the map
					builder.include(mi.markerOptions.getPosition());
				}
				LatLngBounds bounds = builder.build();
				// Fits every city position with 10 pixels of padding, animated over 100 ms.
				googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10), 100, null);
	        }
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    if(adView != null){
	    	adView.destroy();
	    	adView = null;
	    }
	    // The ad is rebuilt for the new orientation, with any old one destroyed first.
	    adView = Util.initAd(this, newConfig.orientation, false);
	}	
	@Override
	public void onResume()
	{
		super.onResume();
		// The receiver is registered on each resume and unregistered in onPause, so marker
		// broadcasts are handled only while the activity is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(citiesMarkerReceiver, new IntentFilter(bcastStringCities));
		AsyncCityLoader.start(bcastStringCities);
		// Resume the adView.
		mapView.onResume();
    	if(adView == null)
    		adView = Util.initAd(this, getResources().getConfiguration().orientation, false);
    	else
    		adView.resume();
		// Metadata is requested on every resume, after the loader and the ad.
		Util.getMetadata(this, true, false);
	}
	@Override
	public void onPause(){
		// Pause the adView.
		if(adView != null)
			adView.pause();
		mapView.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(citiesMarkerReceiver);
		super.onPause();
	}
	@Override
	public void onDestroy(){
		// Destroy the adView.
		if(adView != null){
			adView.destroy();
			adView = null;
		}
		mapView.onDestroy();
	    super.onDestroy();
	}

	/**
	 * Reuses the current adapter when its query matches. Otherwise it builds a new
	 * TLCityListAdapter for the query and, for a non-empty query, fills filterCities and the
	 * search list.
	 */
	private void doSearch(){
		lva = (TLCityListAdapter)lv.getAdapter();
		if(lva == null || !lva.getQuery().equals(query)){
			lva = new TLCityListAdapter(lv, 1, context, query);
			if(!query.isEmpty()){
		        filterCities = new ArrayList<MarkerInfoCity>();
				// The regexp from Util is matched against each lowercased city name with
				// String.matches, so it must match the whole name.
				String regexp = Util.getSearchRegexp(query);
				MarkerListCity markerList = AsyncCityLoader.getMarkerListCity();
				Iterator<MarkerInfoCity> iter = markerList.iterator();
				while(iter.hasNext()){
					MarkerInfoCity mic = iter.next();
					// Cities without a marker yet are skipped, because showCity needs mic.marker.
					if((mic.marker != null) && (mic.city.name.toLowerCase().matches(regexp)))
						filterCities.add(mic);
				}
				String[] strings = new String[filterCities.size()];
				for(int i = 0; i < filterCities.size(); i++){
					MarkerInfoCity mic = filterCities.get(i);
					strings[i] = mic.city.name;
				}
				searchList.setVisibility(View.VISIBLE);
				searchList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, strings));
				// Jumps to the first match at once; with no matches index 0 is out of range and
				// showCity does nothing.
				showCity(0);
			} else {
				searchList.setVisibility(View.GONE);
			}
		}
	}
	private void showCity(int index){
		// Example: with 3 matches, indexes 0 to 2 pass and index 3 is rejected; a null map or list
		// is also a no-op.
		if((googleMap != null) && (filterCities != null) && (filterCities.size() > 0) && ((index >= 0) && (index < filterCities.size()))){
			MarkerInfoCity mic = filterCities.get(index);
			mic.marker.showInfoWindow();
			// Opens the marker's info window and zooms to level 7 at its position over 500 ms.
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mic.marker.getPosition(), 7), 500, null);
		}
	}
	private BroadcastReceiver citiesMarkerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores any intent whose action is not this instance's broadcast string.
			if(intent.getAction().equalsIgnoreCase(bcastStringCities)){
				loadCitiesMarkers();
			 }
		}
	};
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar
		// if it is present.
		getMenuInflater().inflate(R.menu.tl3_city_list, menu);
		MenuItem searchMenuItem = menu.findItem(R.id.city_list_search);
		SearchView searchView = (SearchView)searchMenuItem.getActionView();
    	searchView.setOnQueryTextListener(new OnQueryTextListener() {
    		@Override
    		public boolean onQueryTextSubmit(String query) {
    			// Submit is left to default handling; filtering already happens on every text
    			// change.
    			return false;
    		}
    		@Override
    		public boolean onQueryTextChange(String newText) {
    			// Each keystroke stores the text and reruns doSearch, which rebuilds only when the
    			// text differs from the adapter's query.
    			context.query = newText;
    			doSearch();
    			return true;
    		}
    	});
    	searchMenuItem.setOnActionExpandListener(new OnActionExpandListener() {
    		@Override
    		public boolean onMenuItemActionCollapse(MenuItem item) {
    			// Closing the search clears the query, so doSearch hides the search list.
    			context.query = "";
    			doSearch();
    			return true;
    		}
    		@Override
    		public boolean onMenuItemActionExpand(MenuItem item) {
    			return true;
    		}
		});
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem allCitiesMenuItem = menu.findItem(R.id.menu_item_bring_cities_to_view);
        // The map-only items are shown only on the map tab; currentTab is set before
        // invalidateOptionsMenu triggers this.
        allCitiesMenuItem.setVisible(MAP.equalsIgnoreCase(currentTab));
        
        MenuItem mapType = menu.findItem(R.id.menu_item_map_type);
        mapType.setVisible(MAP.equalsIgnoreCase(currentTab));
        if(MAP.equalsIgnoreCase(currentTab)){
        	int titleId;
        	int itemId;
            switch(settings.getCitiesMapType()){
            case Settings.MAP_TYPE_TERRAIN:
            	titleId = R.string.map_type_title_terrain;
            	itemId = R.id.menu_item_map_type_terrain;
               	break;
            case Settings.MAP_TYPE_SATELLITE:
            	titleId = R.string.map_type_title_satellite;
            	itemId = R.id.menu_item_map_type_satellite;
            	break;
            case Settings.MAP_TYPE_HYBRID:
            	titleId = R.string.map_type_title_hybrid;
            	itemId = R.id.menu_item_map_type_hybrid;
            	break;
            default:
            	titleId = R.string.map_type_title_normal;
            	itemId = R.id.menu_item_map_type_normal;
            	break;
            }
        	// The menu title and checked submenu item follow the saved map type, not the map's
        	// current state.
        	mapType.setTitle(titleId);
        	MenuItem mapTypeSub = mapType.getSubMenu().findItem(itemId);
        	mapTypeSub.setChecked(true);
        }
        return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();
    	boolean bHandled = true;
		// Handle action bar item clicks here.
    	if(id == android.R.id.home){
    		Intent intent = new Intent(this, HomeScreenActivity.class);
    		// CLEAR_TOP returns to an existing home screen instance and removes the activities
    		// above it.
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    	} else if(id == R.id.menu_item_settings){
    		Util.startSettingsActivity(this);
    	} else if (id == R.id.menu_item_share) {
	    	Util.shareAppLink(this);
    	} else if (id == R.id.menu_item_favorites) {
    		Intent intent = new Intent(this, TL3FavListActivity.class);
    		startActivity(intent);
    	} else if (id == R.id.menu_item_feedback) {
    		Util.sendFeedback(this);
    	} else if (id == R.id.menu_item_rate) {
    		Util.rateApp(this);
    	} else if (id == R.id.menu_item_help) {
    		// Help opens in the context of the visible tab.
    		Util.getHelp(this, MAP.equalsIgnoreCase(currentTab) ? Util.HELP_CONTEXT_CITY_MAP : Util.HELP_CONTEXT_CITY_LIST);
    	} else if (id == R.id.menu_item_bring_cities_to_view) {
    		showAllCities();
    	} else {
    		// Ids not listed here go to the superclass, whose result is returned.
    		bHandled = super.onOptionsItemSelected(item);
    	}
    	return bHandled;
    }
	/**
	 * Saves the choice to settings, checks the item and applies the type; without a map nothing is
	 * saved.
	 */
	public void onMapNormal(MenuItem item){
		if(googleMap != null){
			settings.setCitiesMapType(Settings.MAP_TYPE_NORMAL);
			item.setChecked(true);
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
	}
	public void onMapTerrain(MenuItem item){
		if(googleMap != null){
			settings.setCitiesMapType(Settings.MAP_TYPE_TERRAIN);
			item.setChecked(true);
			googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		}
	}
	public void onMapSatellite(MenuItem item){
		if(googleMap != null){
			settings.setCitiesMapType(Settings.MAP_TYPE_SATELLITE);
			item.setChecked(true);
			googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		}
	}	
	public void onMapHybrid(MenuItem item){
		if(googleMap != null){
			settings.setCitiesMapType(Settings.MAP_TYPE_HYBRID);
			item.setChecked(true);
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		}
	}	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the map's default marker behaviour of centering the marker and
		// showing its info window.
		return false;
	}
	@Override
	public void onMapLoaded() {
		// Marks the map as loaded; if markers already exist, this is the second event and does the
		// one-time fit.
		bMapInitialized = true;
		if(bFirstMapShow && bMarkersCreated){
    		bFirstMapShow = false;
    		showAllCities();
    	}
	}
	@Override
	public void onInfoWindowClick(Marker marker) {
		MarkerListCity markerList = AsyncCityLoader.getMarkerListCity();
		// Looks up the city behind the tapped marker; an unknown marker gives null and is ignored.
		MarkerInfoCity mi = markerList.getMarkerInfo(marker);
		if(mi != null){
			CityInfo ci = mi.city;
			// Cities with a zero count do not open the grid map, matching the list's rule.
			if(ci.count != 0){
				settings.addLastSeen(LastSeenInfo.LAST_SEEN_CITY, ci.code);
				Intent intent = new Intent(context, TL4GridMapActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", CameraManager.TYPE_CITY);
				bundle.putString("city", ci.code);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		}
	}
}
