/*
 * Shows two action-bar tabs: a list of favorite groups and a Google map of saved places. On the
 * groups tab, tapping a row opens the grid map for that favorite, and checked rows drive a
 * contextual action mode to edit or delete favorites. On the places tab, markers come from the
 * stored locations; a long press or a picked search result asks for a name and saves a new place,
 * and tapping a marker starts an action mode to rename or delete it. The search box sends the
 * address to the Geocoding web service in GetAddressTask, whose results fill a list over the map.
 * currentTab, am and currentMarker are shared by the tab listener, the map listeners and the
 * action mode callback, and onDestroyActionMode resets them.
 */
package com.drarebex.tclib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own map listener for clicks, long clicks, marker clicks, info window clicks
 * and map loading; onCreate registers it only when a map was obtained.
 */
public class TL3FavListActivity extends Activity
    implements
    GoogleMap.OnMapLongClickListener,
    GoogleMap.OnMapClickListener,
    GoogleMap.OnInfoWindowClickListener,
    GoogleMap.OnMapLoadedCallback,
    GoogleMap.OnMarkerClickListener
{
  /**
   * Holds this activity so the anonymous listeners and the dialog code can pass it as a Context.
   */
  private Context      context;
  private Settings     settings;
  private MapView      mapView;
  private FrameLayout  mapFrame;
  private ListView     searchList;
  private ProgressBar  progress;
  private SearchView   searchView;
  private MenuItem     searchMenuItem;
  /**
   * Last geocoding results, set by GetAddressTask.onPostExecute; index i is row i of searchList,
   * which the search list click handler relies on.
   */
  private ArrayList<LocationInfo> liArray;
  /**
   * Groups list adapter, replaced by doSearch and read by the action mode callback to map checked
   * positions to favorites.
   */
  private TL3FavListAdapter lva;
  private ListView     lv;
  /**
   * Compared with the adapter's query in doSearch; the submit callback's parameter of the same
   * name shadows it, so a place search does not change this field.
   */
  private String       query = "";
  /**
   * One action mode shared by both tabs; non-null only while a mode is open, since
   * onDestroyActionMode sets it back to null.
   */
  private ActionMode   am = null;
  private AdView       adView = null;
  private GoogleMap    googleMap = null;
  private static final String GROUPS = "groups";
  private static final String PLACES = "places";
  private static final String TAG    = "TL3FavListActivity";
  /**
   * Always one of the two constants below, so the reference comparison in onTabSelected and the
   * equalsIgnoreCase checks agree.
   */
  private String       currentTab = GROUPS;
  /**
   * Marker that the place action mode renames or deletes; null when no place is selected.
   */
  private Marker       currentMarker = null;
  /**
   * Saved by onCreateOptionsMenu; until then prepareSearchMenu does nothing.
   */
  private Menu         optionsMenu = null;

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Set first because every listener created below uses it.
    context = this;
    // The theme is set before super.onCreate so the window is built with it.
    setTheme(android.R.style.Theme_Holo);
    super.onCreate(savedInstanceState);

    settings = Util.getSettings();

    setContentView(R.layout.tl3_fav_list);

    mapFrame = (FrameLayout) findViewById(R.id.TL3_MAP_FRAME);
    mapView = (MapView) findViewById(R.id.TL3_PLACES_MAP_VIEW);
    progress = (ProgressBar) findViewById(R.id.TL3_PLACES_PROGRESS);
    searchList = (ListView) findViewById(R.id.TL3_PLACES_SEARCH_LIST);
    searchList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
	  @Override
	  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	  {
        // The results list is hidden on any tap, even one outside the result range.
        searchList.setVisibility(View.GONE);
        if ((liArray.size() > 0) && (position >= 0) && (position < liArray.size()))
        {
          // Collapsing the search view also runs its collapse listener, which hides the list
          // again.
          searchMenuItem.collapseActionView();
          LocationInfo li = liArray.get(position);
          // A chosen result is offered for saving with its address as the default name, and the
          // camera zooms in on it.
          createNewLocation(new LatLng(li.lat, li.lon), li.name, true);
        }
	  }
    });
    // MapView needs each lifecycle call forwarded; onResume, onPause and onDestroy pass on the
    // rest.
    mapView.onCreate(savedInstanceState);
    MapsInitializer.initialize(this);
    // getMap is deprecated, hence the suppressed warning, and may return null; every later map use
    // checks googleMap first.
    googleMap = mapView.getMap();
    if (googleMap != null)
    {
      googleMap.setOnMapLongClickListener(this);
      googleMap.setOnInfoWindowClickListener(this);
      googleMap.setOnMapLoadedCallback(this);
      googleMap.setOnMarkerClickListener(this);
      googleMap.setOnMapClickListener(this);
      // Keeps 30 pixels clear on each side, so the map controls and the framed places sit inside
      // the edges.
      googleMap.setPadding(30, 30, 30, 30);
      googleMap.setMyLocationEnabled(true);

      UiSettings uis = googleMap.getUiSettings();
      uis.setCompassEnabled(true);
      uis.setMapToolbarEnabled(true);
      uis.setMyLocationButtonEnabled(true);
      uis.setZoomControlsEnabled(true);
      uis.setIndoorLevelPickerEnabled(false);
      uis.setAllGesturesEnabled(true);
      // Any other stored map type means normal, as in onPrepareOptionsMenu.
      switch (settings.getPlacesMapType())
      {
        case Settings.MAP_TYPE_TERRAIN:   googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                  break;
        case Settings.MAP_TYPE_SATELLITE:   googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                  break;
        case Settings.MAP_TYPE_HYBRID:   googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                  break;
        default:  googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      }
    }
    else
    {
      Util.noMapMessage();
    }

    lv = (ListView) findViewById(R.id.TL3_FAV_LIST_VIEW);
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // Clears checks and ends any selection mode, so a plain tap opens the group instead of
        // adding to a selection.
        lv.clearChoices();
        if (am != null) am.finish();
        TL3FavListAdapter.RowTag rt = (TL3FavListAdapter.RowTag) view.getTag();
        // The row tag carries the favorite's code; it is logged as last seen before the grid map
        // opens for it.
        settings.addLastSeen(LastSeenInfo.LAST_SEEN_FAV, rt.code);
        Intent intent = new Intent(context, TL4GridMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", CameraManager.TYPE_FAV);
        bundle.putString("id", rt.code);
        // The title passed on is the text shown in the row.
        bundle.putString("name",  rt.tv.getText().toString());
        intent.putExtras(bundle);
        context.startActivity(intent);
      }
    });
    ActionBar ab = getActionBar();
    ab.setDisplayHomeAsUpEnabled(true);
    if (Util.theApp.isTrafficLand()) ab.setSubtitle(R.string.powered_by);
    ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    ActionBar.TabListener tabListener = new ActionBar.TabListener()
    {
      @Override
      public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
      {
      }

      @Override
      public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
      {
        if (am != null) am.finish();
        // Reference comparison works because each tab's tag is one of the same constant objects.
        if (GROUPS == tab.getTag())
        {
          currentTab = GROUPS;
          lv.setVisibility(View.VISIBLE);
          // The groups tab hides both the map and any open search results; the places tab leaves
          // searchList as it was.
          mapFrame.setVisibility(View.GONE);
          searchList.setVisibility(View.GONE);
        }
        else
        {
          currentTab = PLACES;
          mapFrame.setVisibility(View.VISIBLE);
          lv.setVisibility(View.GONE);
        }
        // Rebuilds the options menu for the tab just chosen.
        prepareSearchMenu();
      }

      @Override
      public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
      {
      }
    };
    ab.addTab(ab.newTab().setText(R.string.groups_groups).setTabListener(tabListener).setTag(GROUPS));
    ab.addTab(ab.newTab().setText(R.string.groups_places).setTabListener(tabListener).setTag(PLACES));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Kept so prepareSearchMenu can swap menus when the tab changes.
    optionsMenu = menu;
    getMenuInflater().inflate(R.menu.tl3_fav_list, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // findItem returns null when the inflated menu lacks the map type item, and then this step is
    // skipped.
    MenuItem mapType = menu.findItem(R.id.menu_item_map_type);
    if (mapType != null)
    {
      // The title names the stored map type and the matching submenu entry is checked; unknown
      // stored values show as normal, matching onCreate.
      int titleRes, subItemId;
      switch (settings.getPlacesMapType())
      {
        case Settings.MAP_TYPE_TERRAIN:   titleRes = R.string.map_type_title_terrain;
                  subItemId = R.id.menu_item_map_type_terrain;
                  break;
        case Settings.MAP_TYPE_SATELLITE:   titleRes = R.string.map_type_title_satellite;
                  subItemId = R.id.menu_item_map_type_satellite;
                  break;
        case Settings.MAP_TYPE_HYBRID:   titleRes = R.string.map_type_title_hybrid;
                  subItemId = R.id.menu_item_map_type_hybrid;
                  break;
        default:  titleRes = R.string.map_type_title_normal;
                  subItemId = R.id.menu_item_map_type_normal;
      }
      mapType.setTitle(titleRes);
      MenuItem mapTypeSub = mapType.getSubMenu().findItem(subItemId);
      mapTypeSub.setChecked(true);
    }
    return true;
  }

  private void prepareSearchMenu()
  {
    if (optionsMenu != null)
    {
      // The menu is cleared and inflated again, since each tab has its own menu resource.
      optionsMenu.clear();
      getMenuInflater().inflate((PLACES.equalsIgnoreCase(currentTab) ? R.menu.tl3_places_list : R.menu.tl3_fav_list), optionsMenu);
      if (PLACES.equalsIgnoreCase(currentTab))
      {
        // The search item and its listeners are wired only for the places menu.
        searchMenuItem = optionsMenu.findItem(R.id.place_list_search);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
          @Override
          public boolean onMenuItemActionCollapse(MenuItem item)
          {
            // Closing the search view hides any result list it produced.
            searchList.setVisibility(View.GONE);
            return true;
          }

          @Override
          public boolean onMenuItemActionExpand(MenuItem item)
          {
            // Returning true lets the view expand.
            return true;
          }
        });
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setQueryHint(getResources().getText(R.string.place_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
          @Override
          public boolean onQueryTextSubmit(String query)
          {
            // The spinner stays visible until onPostExecute hides it.
            progress.setVisibility(View.VISIBLE);
            String url = "https://maps.googleapis.com/maps/api/geocode/json?";
            // The text is URL-encoded, for example "New York" becomes "New+York"; if encoding
            // fails the raw text is sent.
            try {query = URLEncoder.encode(query, "utf-8");} catch (UnsupportedEncodingException e) {}
            String address = "address=" + query;
            String sensor = "sensor=false";
            // The request is the geocode URL with address and sensor parameters joined by an
            // ampersand.
            url = url + address + "&" + sensor;
            // The download and parsing run off the UI thread; the results come back in
            // onPostExecute.
            new GetAddressTask(context).execute(url);
            return true;
          }

          @Override
          public boolean onQueryTextChange(String newText)
          {
            // Returning false leaves typing to the default behavior; searching happens only on
            // submit.
            return false;
          }
        });
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Every id listed here is reported as handled; any other id goes to the superclass.
    boolean bHandled = true;
    int id = item.getItemId();
    if (id == android.R.id.home)
    {
      Intent intent = new Intent(this, HomeScreenActivity.class);
      // CLEAR_TOP removes activities above an existing home screen instead of stacking a new one.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    }
    else if (id == R.id.fav_list_menu_new)
    {
      Util.createNewGroup(this, "");
    }
    else if (id == R.id.menu_item_settings)
    {
      Util.startSettingsActivity(this);
    }
    else if (id == R.id.menu_item_feedback)
    {
      Util.sendFeedback(this);
    }
    else if (id == R.id.menu_item_rate)
    {
      Util.rateApp(this);
    }
    else if (id == R.id.menu_item_help)
    {
      Util.getHelp(this, (PLACES.equalsIgnoreCase(currentTab) ? Util.HELP_CONTEXT_PLACES : Util.HELP_CONTEXT_GROUPS));
    }
    else if (id == R.id.menu_item_share)
    {
      Util.shareAppLink(this);
    }
    else if (id == R.id.menu_item_bring_places_to_view)
    {
      // Only reframes the camera; markers are not added again, since onMapLoaded already did that.
      showPlaces(false);
    }
    else
    {
      bHandled = super.onOptionsItemSelected(item);
    }
    return bHandled;
  }

  public void onMapNormal(MenuItem item)
  {
    if (googleMap != null)
    {
      // The choice is stored before the map changes, so onPrepareOptionsMenu and the next onCreate
      // show the same type; nothing happens without a map.
      settings.setPlacesMapType(Settings.MAP_TYPE_NORMAL);
      item.setChecked(true);
      googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }
  }

  public void onMapTerrain(MenuItem item)
  {
    if (googleMap != null)
    {
      settings.setPlacesMapType(Settings.MAP_TYPE_TERRAIN);
      item.setChecked(true);
      googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
    }
  }

  public void onMapSatellite(MenuItem item)
  {
    if (googleMap != null)
    {
      settings.setPlacesMapType(Settings.MAP_TYPE_SATELLITE);
      item.setChecked(true);
      googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    }
  }

  public void onMapHybrid(MenuItem item)
  {
    if (googleMap != null)
    {
      settings.setPlacesMapType(Settings.MAP_TYPE_HYBRID);
      item.setChecked(true);
      googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }
  }

  @Override
  public void onResume()
  {
    // Pending image loads are dropped before this screen takes over.
    LoadImageTask.clearImageTaskQueue();
    super.onResume();
    mapView.onResume();
    // A forced search always builds a new groups adapter, which picks up changes made while the
    // activity was paused.
    doSearch(true);
    if (adView == null)
    {
      // The ad is created once for the current orientation and only resumed after that.
      adView = Util.initAd(this, getResources().getConfiguration().orientation, false);
    }
    else
    {
      adView.resume();
    }
  }

  @Override
  public void onPause()
  {
    if (adView != null) adView.pause();
    // Ending the action mode also clears list checks and the selected marker through
    // onDestroyActionMode.
    if (am != null) am.finish();
    LoadImageTask.clearImageTaskQueue();
    mapView.onPause();
    // Places added, renamed or removed on the map are written out whenever the activity pauses.
    settings.saveLocations();
    super.onPause();
  }

  @Override
  public void onDestroy()
  {
    if (adView != null) {adView.destroy(); adView = null;}
    mapView.onDestroy();
    super.onDestroy();
  }
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Without forcing, the current adapter is kept when its query still matches.
    doSearch(false);
    // The ad is destroyed and built again for the new orientation.
    if (adView != null) {adView.destroy(); adView = null;}
    adView = Util.initAd(this, newConfig.orientation, false);
  }

  private void doSearch(boolean forceUpdate)
  {
    // When not forced, the list's current adapter is reused if it was built for the same query.
    if (!forceUpdate)
    {
      lva = (TL3FavListAdapter) lv.getAdapter();
      if ((lva != null) && (lva.getQuery().equals(query))) return;
    }
    // The new adapter is given the list view and this activity; this method sets nothing on lv
    // itself.
    lva = new TL3FavListAdapter(lv, this, query);
  }

  private void resetListChecks()
  {
    // The array can hold positions whose value is false; unchecking them again is harmless.
    SparseBooleanArray ba = lv.getCheckedItemPositions();
    for (int i = 0; i < ba.size(); i++)
    {
      lv.setItemChecked(ba.keyAt(i), false);
    }
    // Rows are redrawn so their checked look clears at once.
    lv.invalidateViews();
  }

  public void manageActionMode(int selectedItems)
  {
    // Zero selected rows ends the mode; otherwise the mode is started once and its title updated,
    // for example "3 selected".
    if (selectedItems == 0)
    {
      if (am != null) {am.finish();}
    }
    else
    {
      if (am == null)
      {
        am = startActionMode(mActionModeCallback);
      }
      am.setTitle(selectedItems + " selected");
     }
  }

  public void managePlaceActionMode(String name)
  {
    // An empty name ends the mode; any other name starts it if needed and shows that place's name
    // as the title.
    if (name.isEmpty())
    {
      if (am != null) {am.finish();}
    }
    else
    {
      if (am == null)
      {
        am = startActionMode(mActionModeCallback);
      }
      am.setTitle(name);
    }
  }

  private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
  {
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
      MenuInflater inflater = getMenuInflater();
      // The menu is chosen from the tab when the mode starts; tab changes end the mode, so it
      // always matches the visible tab.
      inflater.inflate(GROUPS.equalsIgnoreCase(currentTab) ? R.menu.tl3_fav_action_menu : R.menu.tl3_place_action_menu, menu);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
      // False tells the framework the menu was not changed.
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
      // Returns true only when an action ran; edit with no checked row and delete with an empty
      // array return false.
      boolean bActionMode = false;
      if (item.getItemId() == R.id.fav_list_action_menu_edit)
      {
        SparseBooleanArray ba = lv.getCheckedItemPositions();
        // The array also keeps rows unchecked again, as false.
        if (ba.indexOfValue(true) >= 0)
        {
          // Only the first checked row is edited: for {2: false, 5: true}, indexOfValue(true) is 1
          // and keyAt(1) is 5, so row 5 opens.
          FavoriteInfo fi = (FavoriteInfo) lva.getItem(ba.keyAt(ba.indexOfValue(true)));
          Intent intent = new Intent(context, TL3FavEditActivity.class);
          Bundle bundle = new Bundle();
          bundle.putInt("type", CameraManager.TYPE_FAV);
          bundle.putString("id", fi.id);
          bundle.putString("name", fi.name);
          intent.putExtras(bundle);
          context.startActivity(intent);
          bActionMode = true;
        }
      }
      else if (item.getItemId() == R.id.fav_list_action_menu_delete)
      {
        SparseBooleanArray ba = lv.getCheckedItemPositions();
        if (ba.size() != 0)
        {
          for (int i = 0; i < ba.size(); i++)
          {
            // Each recorded position is read as a favorite, but only those still marked true are
            // removed.
            FavoriteInfo fi = (FavoriteInfo) lva.getItem(ba.keyAt(i));
            if (ba.valueAt(i))
              settings.removeFavorite(fi.id);
          }
          // The mode ends first, which clears the checks, and then the list is rebuilt without the
          // removed favorites.
          manageActionMode(0);
          doSearch(true);
          bActionMode = true;
        }
      }
      else if (item.getItemId() == R.id.place_action_menu_delete)
      {
        if (currentMarker != null)
        {
          // The marker title is the name the place is stored under, so it identifies the place to
          // remove.
          settings.removeLocation(currentMarker.getTitle());
          currentMarker.remove();
        }
        // The mode is closed whether or not a marker was selected.
        managePlaceActionMode("");
        bActionMode = true;
      }
      else if (item.getItemId() == R.id.place_action_menu_edit)
      {
        // The mode stays open; the rename dialog updates its title on Ok.
        renameLocation();
        bActionMode = true;
      }
      return bActionMode;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
      // Ending the mode drops the place selection and the list checks together, so the next
      // selection on either tab starts clean.
      if (currentMarker != null) currentMarker.hideInfoWindow();
      currentMarker = null;
      resetListChecks();
      am = null;
     }
  };

  private void createNewLocation(LatLng location, String defaultName, boolean bZoom)
  {
    // Final copies for the dialog's click listener.
    final Double lat = location.latitude;
    final Double lon = location.longitude;
    final boolean zoom = bZoom;
    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    alert.setTitle(R.string.new_location_title);

    // Set an EditText view to get user input
    final EditText input = new EditText(this);
    // A default name is filled in so Ok can be pressed at once; with none, only a hint shows.
    if (defaultName.isEmpty())
    {
      input.setHint(R.string.new_location_hint);
    }
    else
    {
      input.setText(defaultName);
    }
    input.setSingleLine(true);
    alert.setView(input);
    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        String newName = input.getText().toString();
        // An empty name, or no map, saves nothing.
        if ((newName.length() > 0) && (googleMap != null))
        {
          // The stored place returned by settings gives the marker its position and title.
          currentMarker = addLocationMarker(settings.addLocation(newName, lat, lon)); 
          if (currentMarker != null)
          {
            if (zoom)
            {
              // Search picks zoom to level 11 over half a second; long-press places only pan,
              // keeping the zoom.
              googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 11), 500, null);
            }
            else
            {
              googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)), 500, null);
            }
            currentMarker.showInfoWindow();
            // Selects the new marker as a tap would, opening the place action mode with its name.
            onMarkerClick(currentMarker);
          }
        }
      }
    });

    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        // Canceled.
      }
    });

    alert.show();
  }

  private void renameLocation()
  {
    if (currentMarker != null)
    {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setTitle(R.string.rename_location_title);

      // Set an EditText view to get user input
      final EditText input = new EditText(this);
      // The dialog starts with the current name.
      input.setText(currentMarker.getTitle());
      input.setSingleLine(true);
      alert.setView(input);
      alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          String newName = input.getText().toString();
          if (newName.length() > 0)
          {
            // Settings is renamed under the old title before the marker's title changes; the other
            // order would pass the new name as the old key.
            settings.renameLocation(currentMarker.getTitle(), newName);
            currentMarker.setTitle(newName);
            currentMarker.showInfoWindow();
            // Reselecting updates the action mode title to the new name.
            onMarkerClick(currentMarker);
          }
        }
      });

      alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          // Canceled.
        }
      });

      alert.show();
    }
  }

  private Marker addLocationMarker(LocationInfo li)
  {
    // Returns null without a map; the bottom-center anchor puts the pin's tip on the coordinate.
    return (googleMap == null) ? null :
           googleMap.addMarker(new MarkerOptions().position(new LatLng(li.lat, li.lon)).draggable(false).anchor(0.5f, 1.0f).title(li.name));
  }

  private void loadMarkers()
  {
    // One marker per stored place; showPlaces calls this only when its flag is true, which the
    // shown code does only from onMapLoaded.
    ArrayList<LocationInfo> locationsList = settings.getLocations();
    for (LocationInfo li : locationsList)
    {
      addLocationMarker(li);
    }
  }

  @Override
  public void onMapLongClick(LatLng location)
  {
    // Any selected marker is dropped and the place mode ended before the naming dialog opens.
    if (currentMarker != null) {currentMarker.hideInfoWindow();}
    currentMarker = null;
    managePlaceActionMode("");
    createNewLocation(location, "", false);
  }

  @Override
  public void onInfoWindowClick(Marker marker)
  {
    String title = marker.getTitle();
    LatLng ll = marker.getPosition();
    // The place is logged as last seen under its title, then opened at the marker's position.
    settings.addLastSeen(LastSeenInfo.LAST_SEEN_PLACE, title);
    Util.showPlaceOnMap(context, title, ll.latitude, ll.longitude);
  }

  @Override
  public void onMapLoaded()
  {
    // Markers are added only once the map has loaded, then the camera frames them.
    showPlaces(true);
  }

  private void showPlaces(boolean bLoadMarkers)
  {
    ArrayList<LocationInfo> locationsList = settings.getLocations();
    // With no places a centered toast is shown and the camera stays where it is.
    if (locationsList.size() == 0)
    {
      Toast wm = Toast.makeText(context, R.string.warning_no_locations, Toast.LENGTH_LONG);
      wm.setGravity(Gravity.CENTER, 0, 0);
      wm.show();
    }
    else if (googleMap != null)
    {
      if (bLoadMarkers) loadMarkers();
      LatLngBounds.Builder builder = new LatLngBounds.Builder();
      // The bounds grow to include every stored place.
      for (LocationInfo li : locationsList) {builder.include(new LatLng(li.lat, li.lon));}
      LatLngBounds bounds = builder.build();
      // 100 pixels of padding around the bounds, animated over 100 ms.
      googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100), 100, null);
    }
  }

  @Override
  public boolean onMarkerClick(Marker marker)
  {
    // Records the marker for the action mode's rename and delete.
    currentMarker = marker;
    managePlaceActionMode(marker.getTitle());
    // Returning false keeps the map's default marker tap behavior, centering it and showing its
    // info window.
    return false;
  }

  @Override
  public void onMapClick(LatLng point)
  {
    // A tap on empty map ends the place action mode.
    managePlaceActionMode("");     
  }

  /**
   * Downloads the geocode response for the URL in params[0] and turns each result into a
   * LocationInfo with its formatted address and coordinates.
   */
  private class GetAddressTask extends AsyncTask<String, Void, ArrayList<LocationInfo>>
  {
    Context mContext;

    public GetAddressTask(Context context)
    {
      super();
      mContext = context;
    }

    @Override
    protected ArrayList<LocationInfo> doInBackground(String... params)
    {
      // If the download fails, data stays empty, parsing throws JSONException, and an empty list
      // comes back.
      String data = "";
      HttpURLConnection urlConnection = null;
      try
      {
        URL url = new URL(params[0]);
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.connect();
        InputStream iStream = urlConnection.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
        StringBuffer sb = new StringBuffer();
        String line = "";
        while ((line = br.readLine()) != null)
        {
          sb.append(line);
        }
        // Lines are joined without separators, which leaves JSON parsing unchanged.
        data = sb.toString();
        br.close();
        iStream.close();
      }
      catch (IOException e)
      {
        Log.d("Exception while downloading url", e.toString());
      }
      finally
      {
        urlConnection.disconnect();
      }
      ArrayList<LocationInfo> liArray = new ArrayList<LocationInfo>();
      try
      {
        JSONObject jObject = new JSONObject(data);
        // Expects a "results" array; each entry gives formatted_address and geometry.location lat
        // and lng.
        JSONArray jPlaces = jObject.getJSONArray("results");
        if (jPlaces != null)
        {
          if (jPlaces.length() > 0)
          {
            for (int i = 0; i < jPlaces.length(); i++)
            {
              JSONObject jPlace = jPlaces.getJSONObject(i);
              String formatted_address = jPlace.getString("formatted_address");
              Double lat = jPlace.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
              Double lon = jPlace.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
              // An error part way through keeps the entries already added and drops the rest.
              liArray.add(new LocationInfo(formatted_address, lat, lon));
            }
          }
        }
      }
      catch (JSONException ex)
      {
      }
      return liArray;
    }

    @Override
    protected void onPostExecute(ArrayList<LocationInfo> liArray)
    {
      ((TL3FavListActivity)mContext).liArray = liArray;
      // The results were just stored in the activity so a later tap on row i finds entry i.
      if (liArray.size() > 0)
      {
        // The list shows only the names, in the same order as liArray.
        String[] strings = new String[liArray.size()];
        for (int i = 0; i < liArray.size(); i++)
        {
          LocationInfo li = liArray.get(i);
          strings[i] = li.name;
        }
        searchList.setVisibility(View.VISIBLE);
        searchList.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, strings));
      }
      else
        searchList.setVisibility(View.GONE);
      // The spinner is hidden whether or not anything was found.
      progress.setVisibility(View.GONE);
    }
  }
}
