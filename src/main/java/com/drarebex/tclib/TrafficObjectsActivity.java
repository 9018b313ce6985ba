/*
 * Shows a set of traffic objects as a list, as a map of markers, or as both under two action bar
 * tabs, with a concrete subclass supplying the data through the abstract hooks. onResume registers
 * a local broadcast receiver keyed on a per-instance action name and asks the subclass to start
 * loading. Each broadcast then creates that type's markers once and lets the subclass finish the
 * load; on the first show it also applies the search and brings all objects into view. The
 * first-show zoom waits for both the map load and all marker groups, and whichever of onMapLoaded
 * or the receiver comes last performs it. currentObjectInfo is shared selection state: marker
 * taps, list taps and search set it, resetCurrent clears it, and the custom info window reads it.
 */
package com.drarebex.tclib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.UUID;

/**
 * onCreate registers the activity for its map callbacks only when a map was created, and registers
 * it for info window clicks only in the two-tab mode.
 */
public abstract class TrafficObjectsActivity extends Activity 
  implements GoogleMap.OnMapLoadedCallback, GoogleMap.OnMarkerClickListener, 
  GoogleMap.InfoWindowAdapter, GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener
{
  /**
   * These are the tab tags; onTabSelected compares a tab's tag with LIST by identity, which
   * matches because the list tab is tagged with this very constant.
   */
  private static final String LIST = "list";
  private static final String MAP = "map";
  
  /**
   * Stays true until the fit-all-objects zoom has run after creation or after a refresh.
   */
  protected boolean     bFirstMapShow;
  /**
   * Set only in onMapLoaded; map search in doSearch and the receiver's zoom both wait for it.
   */
  protected boolean     bMapInitialized;
  protected ListView    listView;
  protected MapView     mapView;
  /**
   * Holds one of the TYPE_ values below and decides which views, tabs, listeners and menu items
   * are used.
   */
  protected int         type;
  /**
   * Holds the raw search text; an empty string means no filter.
   */
  protected String      query;
  /**
   * A random action name is made for each activity instance, and the receiver acts only on
   * broadcasts whose action matches it, ignoring case.
   */
  protected String      bcastStringObjects;
  protected AdView      adView;
  protected GoogleMap   googleMap;
  protected Settings    settings;
  /**
   * These are the display modes for type: list and map under tabs, map only, or list only.
   */
  public final int TYPE_BOTH       = 1;
  public final int TYPE_MAP_ONLY   = 2;
  public final int TYPE_LIST_ONLY  = 3;
  /**
   * Holds the highlighted object or null; there is at most one, because every place that sets it
   * calls resetCurrent first.
   */
  protected TrafficObjectInfo currentObjectInfo;
  /**
   * Refers to this activity, so the anonymous listeners can reach its fields.
   */
  protected TrafficObjectsActivity context;
  /**
   * Dismissed and cleared in onPause, and cleared again in onResume.
   */
  protected ProgressDialog progressDlg;
  /**
   * Set when a list row opens the map, so a pending onMapLoaded skips its fit-all zoom and search
   * and the camera stays on the tapped object.
   */
  private boolean bFromListClick;
  
  /**
   * Subclasses may override this, but the layout must contain views with the MAP_VIEW and
   * LIST_VIEW ids, because onCreate casts them directly.
   */
  protected int getLayoutId()
  {
    return R.layout.traffic_objects;
  }
  
  /**
   * Subclass hooks: this one is called on the first show and from the show-all menu item;
   * findObjectInfo maps a marker to its entry or null; endLoadObjects runs after a type's markers
   * are made; getAllMarkersLoaded gates the first-show search and zoom.
   */
  protected abstract void bringAllObjectsIntoView();
  
  protected abstract TrafficObjectInfo findObjectInfo(Marker m);
  protected abstract void endLoadObjects(int type);
  protected abstract boolean getAllMarkersLoaded();
  /**
   * startLoadObjects receives bFirstMapShow and a repeat flag, which is false from onResume and
   * true from onRefresh; searchObjects receives a regexp and returns null for no match;
   * getAllObjects receives the regexp, empty when there is no query, and its list backs the
   * adapter.
   */
  protected abstract void startLoadObjects(boolean firstMapShow, boolean repeat);
  protected abstract TrafficObjectInfo searchObjects(String q);
  protected abstract TrafficObjectInfoList getAllObjects(String query);
  
  protected int getOptionsMenuId()
  {
    return R.menu.traffic_objects;
  }
  
  protected int getHelpId()
  {
    return Util.HELP_CONTEXT_TRAFFIC_OBJECTS;
  }
  
  /**
   * Starts with the first show pending, the map not loaded, both views, an empty query and a fresh
   * broadcast action.
   */
  public TrafficObjectsActivity()
  {
    bFirstMapShow         = true;
    bMapInitialized       = false;
    type                  = TYPE_BOTH;
    query                 = "";
    bcastStringObjects    = UUID.randomUUID().toString();
    adView                = null;
    googleMap             = null;
    currentObjectInfo     = null;
    progressDlg           = null;
    bFromListClick        = false;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {  
    // The theme is set before super.onCreate and setContentView, so the views are created with it.
    setTheme(android.R.style.Theme_Holo);
        
    super.onCreate(savedInstanceState);
    
    settings = Util.getSettings();
    
    context = this;

    setContentView(getLayoutId());

    mapView = (MapView)findViewById(R.id.MAP_VIEW);
    listView = (ListView)findViewById(R.id.LIST_VIEW);
    
    // MapView needs the activity's lifecycle calls passed on; this one passes the saved state, and
    // onResume, onPause and onDestroy forward the rest.
    mapView.onCreate(savedInstanceState);
    
    if (type == TYPE_MAP_ONLY)
    {
      mapView.setVisibility(View.VISIBLE);
      listView.setVisibility(View.GONE);      
    }
 
    // The Maps API is initialized before getMap, so factories such as CameraUpdateFactory can be
    // used.
    MapsInitializer.initialize(this);
    // googleMap stays null if the map cannot be made; later map code checks for null.
    googleMap = mapView.getMap();
    if (type == TYPE_BOTH || type == TYPE_MAP_ONLY)      
    {
      if (googleMap != null)
      {                
        googleMap.setOnMapLoadedCallback(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setMyLocationEnabled(true);
        googleMap.setInfoWindowAdapter(this);
        googleMap.setOnMapClickListener(this);
        // Puts 30 pixels of padding on each side, keeping the map controls and camera targets away
        // from the edges.
        googleMap.setPadding(30,30,30,30);
        UiSettings uis = googleMap.getUiSettings();
        uis.setCompassEnabled(true);
        uis.setMapToolbarEnabled(true);
        uis.setMyLocationButtonEnabled(true);
        uis.setZoomControlsEnabled(true);        
        uis.setIndoorLevelPickerEnabled(false);
        uis.setAllGesturesEnabled(true);      
        
        if (type == TYPE_BOTH)
        {
          // Info window taps jump to a list row, so they are wired only when a list tab exists.
          googleMap.setOnInfoWindowClickListener(this);          
        }
        
        // Any other stored map type falls back to normal.
        switch (settings.getTrafficObjectsMapType())
        {
          case Settings.MAP_TYPE_NORMAL:
          default:
          {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            break;
          }
          case Settings.MAP_TYPE_TERRAIN:
          {
            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            break;
          }
          case Settings.MAP_TYPE_SATELLITE:
          {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            break;
          }
          case Settings.MAP_TYPE_HYBRID:
          {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            break;
          }
        }
      }
      else
      {
        // Without a map, the map listeners stay unset, and onResume registers no receiver unless
        // the mode is list-only.
        Util.noMapMessage();
      }
    }
    
    ActionBar ab = getActionBar();
    ab.setDisplayHomeAsUpEnabled(true);
    
    if (type == TYPE_BOTH)
    {
      // Tab order matters: index 0 is the list and index 1 is the map, as the
      // setSelectedNavigationItem calls elsewhere assume.
      ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
      ActionBar.TabListener tabListener = new ActionBar.TabListener() 
      {
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) 
        {
        }
  
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) 
        {
          if (LIST == tab.getTag())
          {
            listView.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.GONE);
          }
          else
          {
            mapView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE); 
          }
        }
  
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) 
        {
        }
      };
      ab.addTab(ab.newTab().setText(R.string.city_list_list)
          .setTabListener(tabListener).setTag(LIST));
      ab.addTab(ab.newTab().setText(R.string.city_list_map)
          .setTabListener(tabListener).setTag(MAP));
    }
    
    if (type == TYPE_BOTH)
    {
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
      {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) 
        {
          // Without a map there is nothing to show the object on.
          if (googleMap == null)
            return;
          // The item comes from the current adapter, so the position refers to the possibly
          // filtered list on screen.
          TrafficObjectsListAdapter la = (TrafficObjectsListAdapter)listView.getAdapter();
          TrafficObjectInfo toi = (TrafficObjectInfo)la.getItem(position);
          
          resetCurrent();
          
          // The flag is set before switching tabs, because showing the map can lead to
          // onMapLoaded, which must see it.
          bFromListClick = true;
          
          ActionBar ab = getActionBar();
          // Index 1 selects the map tab.
          ab.setSelectedNavigationItem(1);
                                
          // Open object in map. 
          currentObjectInfo = toi;
          // The selection is set first and then highlighted with getIcon(true), because the info
          // window built by getInfoWindow reads currentObjectInfo.
          toi.m.setIcon(toi.to.getIcon(true));
          toi.m.showInfoWindow();
          // Centers the marker at zoom level 13, animated over 500 ms with no completion callback.
          googleMap.animateCamera
          (
            CameraUpdateFactory.newLatLngZoom
            (
              toi.m.getPosition(), 
              13
            ), 
            500, 
            null
          );
        }
      });
    }
    
    query = "";
  }
  
  /**
   * Does nothing without a map or when the loader returns no list for the type. Because of
   * bMarkersCreated, repeated broadcasts for the same type, such as after every onResume, add no
   * duplicate markers.
   */
  private void loadMarkers(int type)
  {
    // Create the map markers of the given object type once.
    if (googleMap != null)
    {
      TrafficObjectInfoList infoList = AsyncTrafficObjectsLoader.getObjectsInfo(type);
      if (infoList != null && !infoList.bMarkersCreated)
      {
        for (TrafficObjectInfo info : infoList)
        {
          info.createMarker(googleMap);
        }

        // The flag is set after the loop, so a list is marked only once all its entries have
        // markers.
        infoList.bMarkersCreated = true;
      }
    }    
  }
  
  /**
   * Runs on the main thread for each load broadcast while the activity is resumed; onResume
   * registers it and onPause removes it.
   */
  private BroadcastReceiver markersReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      if (intent.getAction().equalsIgnoreCase(bcastStringObjects))
      {
        // A missing type extra reads as 0.
        int type = intent.getIntExtra("type", 0);  
        // Markers are made first, so endLoadObjects and the checks below already see this type's
        // markers.
        loadMarkers(type);
        endLoadObjects(type);

        // All marker groups loaded: apply the search and show all objects.  
        if (bFirstMapShow && getAllMarkersLoaded())
        {
          // This search repeats on each broadcast until bFirstMapShow is cleared, which may wait
          // for onMapLoaded.
          doSearch();
        }
        
        // The zoom also needs a loaded map; if onMapLoaded has not run yet, it performs the zoom
        // itself when it arrives.
        if (bFirstMapShow && bMapInitialized && getAllMarkersLoaded())
        {
          bFirstMapShow = false;
          bringAllObjectsIntoView();               
        }   
      }
    }
  };

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    if (adView != null)
    {
      adView.destroy();
      adView = null;
    }

    // The ad is rebuilt for the new orientation rather than reused.
    adView = Util.initAd(this, newConfig.orientation, false);
    
    if (currentObjectInfo != null)
    {
      // Show the current info window again:
      Handler handler = new Handler();
      // The info window is reopened 100 ms later through a Handler on this thread rather than at
      // once.
      handler.postDelayed(new Runnable()
      {
        @Override
        public void run() 
        {
          currentObjectInfo.m.showInfoWindow();
        }
      }, 
      100); // ms.
    }
  }

  @Override
  public void onResume() 
  {
    super.onResume();
    mapView.onResume();
    progressDlg = null;
    
    // Loading starts only when there is somewhere to show the result: a map, or list-only mode.
    if (googleMap != null || type == TYPE_LIST_ONLY)
    {
      LocalBroadcastManager.getInstance(this).
        registerReceiver(markersReceiver, new IntentFilter(bcastStringObjects));
    
      if (adView == null)
      {  
        adView = Util.initAd(this, getResources().getConfiguration().orientation, false);
      }
      else
      {
        adView.resume();
      }
      
      Util.getMetadata(this, true, false);

      // repeat is false here; only onRefresh asks for a repeated load.
      startLoadObjects(bFirstMapShow, false);
    }
  }

  @Override
  public void onPause()
  {
    if (adView != null)
    {
      adView.pause();
    }
    
    // Unregistering is harmless even when onResume skipped registration, because
    // LocalBroadcastManager ignores receivers it does not hold.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(markersReceiver);
    
    if (progressDlg != null)
    {
      progressDlg.dismiss();
      progressDlg = null;
    }
    
    mapView.onPause();

    super.onPause();
  }

  @Override
  public void onDestroy()
  {
    if (adView != null)
    {
      adView.destroy();
      adView = null;
    }
    // The ad is destroyed before the map, and the superclass goes last.
    mapView.onDestroy();
    super.onDestroy();
  }
  
  /**
   * Puts the getIcon(false) icon back on the highlighted marker and clears the selection; does
   * nothing when no object is selected.
   */
  private void resetCurrent()
  {
    if (currentObjectInfo != null)
    {
      currentObjectInfo.m.setIcon(currentObjectInfo.to.getIcon(false));
      currentObjectInfo = null;
    }
  }
  
  /**
   * With a non-empty query, turns it into a regexp and, on a loaded map, highlights and zooms to
   * the subclass's first match. The list is rebuilt only when it is missing or was built for other
   * text: typing "ab" after "a" rebuilds it, while the same "ab" again does not.
   */
  protected void doSearch()
  {   
    resetCurrent();
    
    String regexp = "";

    if (!query.isEmpty())
    {
      regexp = Util.getSearchRegexp(query);
      
      // bMapInitialized is set only in onMapLoaded, which is registered only when googleMap
      // exists, so googleMap is non-null below.
      if (bMapInitialized && (type == TYPE_BOTH || type == TYPE_MAP_ONLY))
      {
        // Pick the first matching object.
        TrafficObjectInfo toi = searchObjects(regexp);
        if (toi != null)
        {  
          // Open object in map. 
          currentObjectInfo = toi;
          toi.m.setIcon(toi.to.getIcon(true));
          toi.m.showInfoWindow();
          googleMap.animateCamera
          (
            CameraUpdateFactory.newLatLngZoom
            (
              toi.m.getPosition(), 
              13
            ), 
            500, 
            null
          ); 
        }
      }
    }
    
    if (type == TYPE_BOTH || type == TYPE_LIST_ONLY)
    {
      TrafficObjectsListAdapter la = (TrafficObjectsListAdapter)listView.getAdapter();    
      // Compares the raw query text, not the regexp.
      if (la == null || !la.getQuery().equals(query))
      {      
        // No list or search changed?
        TrafficObjectInfoList il = getAllObjects(regexp);
        // An empty query passes an empty regexp to getAllObjects.
        listView.setAdapter(new TrafficObjectsListAdapter(this, il, query));
      }
    }
  }

  /**
   * Each change to the search text runs doSearch, and closing the search view clears the query and
   * searches again.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
    getMenuInflater().inflate(getOptionsMenuId(), menu);
    
    final MenuItem searchMenuItem = menu.findItem(R.id.search);
    SearchView searchView = (SearchView) searchMenuItem.getActionView();
     
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
    {
      @Override
      public boolean onQueryTextSubmit(String query) 
      {
        // Returning false leaves a submit to SearchView's default handling; the search already ran
        // as the text changed.
        return false;
      }
  
      @Override
      public boolean onQueryTextChange(String newText) 
      {
        context.query = newText;
        doSearch();
        
        return true;
      }
    });
    
    MenuItem.OnActionExpandListener mOnActionExpandListener = new MenuItem.OnActionExpandListener()
    {
      // On search close: reset query:
      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) 
      {
        context.query = "";
        doSearch();
        
        return true;
      }
  
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) 
      {
        return true;
      }
    };
    
    searchMenuItem.setOnActionExpandListener(mOnActionExpandListener);

    return true;
  }
  
  /**
   * Shows the stored map type in the map-type item's title and checks its submenu entry, with
   * unknown values falling back to normal as in onCreate. The map-only items are hidden in
   * list-only mode.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    int titleRes, menuItemRes;
    
    MenuItem mapType = menu.findItem(R.id.menu_item_map_type);
    if (type == TYPE_MAP_ONLY || type == TYPE_BOTH)
    {
      titleRes = R.string.map_type_title_normal;
      menuItemRes = R.id.menu_item_map_type_normal;
      switch (settings.getTrafficObjectsMapType())
      {
        case Settings.MAP_TYPE_NORMAL:
        default:
        {        
          titleRes = R.string.map_type_title_normal;
          menuItemRes = R.id.menu_item_map_type_normal;
          break;
        }
        case Settings.MAP_TYPE_TERRAIN:
        {      
          titleRes = R.string.map_type_title_terrain;
          menuItemRes = R.id.menu_item_map_type_terrain;                    
          break;
        }
        case Settings.MAP_TYPE_SATELLITE:
        {      
          titleRes = R.string.map_type_title_satellite;
          menuItemRes = R.id.menu_item_map_type_satellite;                     
          break;
        }
        case Settings.MAP_TYPE_HYBRID:
        {      
          titleRes = R.string.map_type_title_hybrid;
          menuItemRes = R.id.menu_item_map_type_hybrid;        
          break;
        }
      }
      mapType.setTitle(titleRes);
      MenuItem mapTypeSub = mapType.getSubMenu().findItem(menuItemRes);
      mapTypeSub.setChecked(true);
    }
    else
    {
      mapType.setVisible(false);  
    }
    
    MenuItem showAll = menu.findItem(R.id.menu_item_bring_objects_to_view); 
    showAll.setVisible(type == TYPE_BOTH || type == TYPE_MAP_ONLY);

    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    boolean handled = true;

    int itemId = item.getItemId();
    if  (itemId == android.R.id.home) 
    {
      Intent intent = new Intent(this, HomeScreenActivity.class);
      // CLEAR_TOP returns to an existing home screen and drops the activities above it.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    }
    else if  (itemId == R.id.menu_item_settings) 
    {
      Util.startSettingsActivity(this);
    }
    else if  (itemId == R.id.menu_item_share) 
    {
      Util.shareAppLink(this);
    }
    else if (itemId == R.id.menu_item_favorites)
    {
      Intent i = new Intent(this, TL3FavListActivity.class);
      startActivity(i);   
    }
    else if (itemId == R.id.menu_item_feedback)
    {
      Util.sendFeedback(this); 
    }
    else if (itemId == R.id.menu_item_rate)
    {
      Util.rateApp(this);     
    }
    else if (itemId == R.id.menu_item_help)
    {
      Util.getHelp(this, getHelpId());
    }
    else if (itemId == R.id.menu_item_bring_objects_to_view)
    {
      // In two-tab mode the map tab is selected first, so the result is visible.
      if (type == TYPE_BOTH)
      {
        ActionBar ab = getActionBar();
        ab.setSelectedNavigationItem(1);
      }   
      
      bringAllObjectsIntoView();   
    }  
    else
    {
      // Unknown items go to the superclass, whose result is returned.
      handled = super.onOptionsItemSelected(item);
    }
    
    return handled;
  }  
  
  /**
   * Menu click handlers; each stores the chosen map type only when a map exists.
   */
  public void onMapNormal(MenuItem item)
  {
    if (googleMap != null)
    {
      // The choice is stored, so onCreate and onPrepareOptionsMenu pick it up later.
      settings.setTrafficObjectsMapType(Settings.MAP_TYPE_NORMAL);
      item.setChecked(true);
      googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }
  }
  
  public void onMapTerrain(MenuItem item)
  {
    if (googleMap != null)
    {
      settings.setTrafficObjectsMapType(Settings.MAP_TYPE_TERRAIN);
      item.setChecked(true);
      googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
    }
  }
  
  public void onMapSatellite(MenuItem item)
  {
    if (googleMap != null)
    {
      settings.setTrafficObjectsMapType(Settings.MAP_TYPE_SATELLITE);
      item.setChecked(true);
      googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);      
    }
  }
  
  public void onMapHybrid(MenuItem item)
  {
    if (googleMap != null)
    {
      settings.setTrafficObjectsMapType(Settings.MAP_TYPE_HYBRID);
      item.setChecked(true);
      googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }
  }
  
  /**
   * Starts a full reload: it clears the selection and markers, re-arms the first-show zoom and
   * drops the adapter, so the next doSearch builds a new one whatever the query.
   */
  public void onRefresh(MenuItem item)
  {
    resetCurrent();
    
    if ((type == TYPE_BOTH || type == TYPE_MAP_ONLY) && googleMap != null)
    {
      googleMap.clear();
    }
    
    bFirstMapShow = true;
    
    if (type == TYPE_BOTH || type == TYPE_LIST_ONLY)
    {
      listView.setAdapter(null);
    }
    
    // Both flags are true, so the load is treated as a first show and marked as a repeat.
    startLoadObjects(true, true);
  }
  
  /**
   * Highlights the tapped marker's object. Returning false keeps the Maps default of centering on
   * the marker and opening its info window, which getInfoWindow then fills from currentObjectInfo.
   */
  @Override
  public boolean onMarkerClick(Marker marker) 
  {
    resetCurrent();
    
    currentObjectInfo = findObjectInfo(marker);
    if (currentObjectInfo != null)
    {
      marker.setIcon(currentObjectInfo.to.getIcon(true));
    }
    
    return false;
  }

  /**
   * Records that the map has loaded and, if every marker group has already arrived, performs the
   * pending first-show zoom and search. A list tap skips both so its own zoom stands, and that
   * branch clears bFromListClick.
   */
  @Override
  public void onMapLoaded() 
  {
    bMapInitialized = true;
  
    if (bFirstMapShow && getAllMarkersLoaded())
    {
      bFirstMapShow = false;
      
      if (!bFromListClick)
      {
        bringAllObjectsIntoView();
        doSearch();
      }
      
      bFromListClick = false;
    }
  }

  /**
   * Tapping an empty map area drops the highlight.
   */
  @Override
  public void onMapClick(LatLng latLng) 
  {
    resetCurrent();
  }

  @Override
  public View getInfoContents(Marker marker) 
  {
    // This is not consulted while getInfoWindow returns a view, because the Maps API falls back to
    // it only on null.
    return null;
  }

  /**
   * Builds the whole window from currentObjectInfo rather than from the marker argument, so the
   * selection must already point at this marker's object.
   */
  @Override
  public View getInfoWindow(Marker marker) 
  {
    LayoutInflater layoutInflater =
      (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
    
    FrameLayout fl = (FrameLayout)layoutInflater.inflate(R.layout.traffic_object_info_window, null, false);
    
    Display display = context.getWindowManager().getDefaultDisplay();
    Point pt = new Point();
    display.getSize(pt); 
    int widthDisplay = pt.x;
    
    // The width is 80% of the display, for example 864 px on a 1080 px screen, and the height
    // wraps the text.
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams
    (
      (int)(widthDisplay * 0.8),
      FrameLayout.LayoutParams.WRAP_CONTENT);   
    
    TextView desc = (TextView)fl.findViewById(R.id.TRAFFIC_OBJECT_DESC);
    desc.setText(currentObjectInfo.to.getDescription());

    TextView message = (TextView)fl.findViewById(R.id.TRAFFIC_OBJECT_MESSAGE);
    String msg = currentObjectInfo.to.getMessage();
    // An empty message hides its view, though the empty text is still set.
    if (msg.isEmpty())
    {
      message.setVisibility(View.GONE);
    }
    
    message.setText(msg);
    
    LinearLayout ll = (LinearLayout)fl.findViewById(R.id.TRAFFIC_OBJECT_LL);
    ll.setLayoutParams(lp);
    
    return fl;
  }

  /**
   * Switches to the list tab at index 0 and scrolls to the tapped marker's row. Nothing happens
   * when there is no adapter or the object is absent from the current, possibly filtered, list.
   */
  @Override
  public void onInfoWindowClick(Marker m) 
  {
    TrafficObjectsListAdapter la = (TrafficObjectsListAdapter)listView.getAdapter();
    if (la != null)
    {
      int pos = la.getItemPosition(m);
      
      if (-1 != pos)
      {
        getActionBar().setSelectedNavigationItem(0);
        listView.smoothScrollToPosition(pos);
      }
    }
  }
}
