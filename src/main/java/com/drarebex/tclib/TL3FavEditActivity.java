/*
 * Lets the user edit one favorite group: the top grid shows the group's cameras and a second grid
 * shows source cameras for the city or state picked in a side list, or every camera in city-only
 * mode. Dragging a camera onto the group grid inserts it or swaps it into place, and dragging out
 * removes it. The group is saved when each drag ends, and the settings are saved on pause. A
 * search box filters only the source grid by reloading the last picked list entry with the query.
 * While a drag runs, a repeating handler scrolls the group grid when the pointer stays near its
 * top or bottom edge.
 */
package com.drarebex.tclib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

/**
 * Editable list of cameras contained in a favorite group
 * Favorites group list
 */
public class TL3FavEditActivity extends Activity {
  private static final String TAG = "TL3FavEditActivity";
  
  /**
   * First item of the inflated menu; setGroupRename dereferences it, so that method must not run
   * before onCreateOptionsMenu.
   */
  private MenuItem miRename;
  private MenuItem searchMenuItem = null;
  private SearchView searchView = null;
  private TextView cityLabel;
  private TLCityListView clv;
  private TLCityListAdapter clva;
  private GridView lv;
  private GridView lvcity;
  private Settings settings;
  private Context context;
  private TL4GridArrayAdapter gaa;
  private TL4GridArrayAdapter gaacity;
  
  private String code;
  private String favName;
  private String renameName;
  private String renameHint;
  /**
   * True when the rename action targets the whole group, false when it targets one camera.
   */
  private boolean isGroupRename = true;
  /**
   * Captured at drag start so the exit branch can tell a camera that was in the group before the
   * drag from one inserted during it.
   */
  private boolean isAlreadyInFav = false;
  private boolean bIsCityOnly = false;
  /**
   * List position the source grid currently shows; applySearch reloads this position with the
   * query.
   */
  private int lastCityPosition;
  /**
   * Band height, in the drag event's y units, at the top and bottom of the group grid where
   * dragging scrolls instead of editing.
   */
  private int scrollOffset = 100;
  private int MSG_DRAG_SCROLL = 1;
  private int scrollPos;
  /**
   * Delay in milliseconds between drag-scroll handler ticks.
   */
  private int scrollTime = 100;
  /**
   * 1 scrolls the group grid up, -1 scrolls it down, 0 leaves it still.
   */
  private int scrollDirection = 0;
  private DragScrollHandler scrollHandler;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    context = this;
    // The theme has to be set before setContentView inflates the layout.
    setTheme(android.R.style.Theme_Holo);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tl3_fav_edit);
    
    bIsCityOnly = Util.theApp.isCityOnly();
    // City-only mode hides the side list and leaves orientation unspecified.
    if (bIsCityOnly) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      LinearLayout ll = (LinearLayout) findViewById(R.id.CITY_LIST_WRAPPER);
      ll.setVisibility(View.GONE);
    }
  
    settings = Util.getSettings();
    
    cityLabel = (TextView) findViewById(R.id.CITY_LABEL);
    
    lv = (GridView) findViewById(R.id.FAV_EDIT_GRID);
    lv.setOnDragListener(new myDragEventListener());
    
    ActionBar ab = getActionBar();
    ab.setDisplayHomeAsUpEnabled(true);

    // The launching intent must carry extras "id" (the group code) and "name"; getExtras is
    // dereferenced without a check.
    Bundle bundle = getIntent().getExtras();
    code = bundle.getString("id");
    favName = bundle.getString("name");
    ab.setTitle(favName);
    
    if (Util.theApp.isTrafficLand())
      ab.setSubtitle(R.string.courtesy);

    // Group grid adapter, keyed by the group code and never filtered.
    gaa = new TL4GridArrayAdapter(CameraManager.TYPE_FAV, this, "", code);
    lv.setAdapter(gaa);
    
    lvcity = (GridView) findViewById(R.id.CITY_EDIT_GRID);
    if (bIsCityOnly) {
      // In city-only mode the position argument is ignored, so 0 is only a placeholder for
      // lastCityPosition.
      loadCityCameras(0, "");
      lastCityPosition = 0;
    }
    else {
      clv = (TLCityListView) findViewById(R.id.CITY_LIST_VIEW);
      clv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView <?>a, View v, int position, long id) {
          // Collapsing the search fires the collapse listener, which reloads the old position
          // unfiltered; the load below then replaces it with the clicked entry.
          if (searchMenuItem != null)
            searchMenuItem.collapseActionView();
          loadCityCameras(position, "");
          lastCityPosition = position;
        }
      });
      clva = new TLCityListAdapter(clv, 1, this, "");
      // The first load shows the adapter's first city, which a search run before any list click
      // searches too.
      loadCityCameras(clva.getFirstCityPosition(), "");
      lastCityPosition = clva.getFirstCityPosition();
    }
  }
  
  @Override
  protected void onResume() {
    // Pending image loads are dropped before the adapters resume and queue new ones.
    LoadImageTask.clearImageTaskQueue();
    super.onResume();
    
    if (gaacity != null)
      gaacity.resume();
    if (gaa != null)
      gaa.resume();
  }
  
  @Override
  protected void onPause() {
    // If the search is open, collapsing it rebuilds the source grid unfiltered before the pause
    // below, so the rebuilt adapter is the one paused.
    if (searchMenuItem != null)
      searchMenuItem.collapseActionView();
    LoadImageTask.clearImageTaskQueue();
    
    if (gaacity != null)
      gaacity.pause();
    if (gaa != null)
      gaa.pause();
    
    // Writes the in-memory favorites, including group names changed by renameGroupOrCamera.
    settings.saveFavorites();
    
    super.onPause();
  }
  
  /**
   * Chooses the rename target: with selected true the group's current name and an empty hint,
   * otherwise the camera name and hint given by the caller. The menu title follows the choice.
   */
  public void setGroupRename(boolean selected, String name, String hint) {
    isGroupRename = selected;
    if (isGroupRename) {
      renameName = favName;
      renameHint = "";
  } else {
      renameName = name;
      renameHint = hint;
    }
    miRename.setTitle(isGroupRename ? R.string.fav_edit_action_rename_group :
                      R.string.fav_edit_action_rename_camera);
  }

  /**
   * For a group, the title and the FavoriteList name in settings change at once and are written
   * out by saveFavorites in onPause. For a camera, the new name goes to the group grid adapter.
   */
  public void renameGroupOrCamera(String newName) {
    if (isGroupRename) {
      favName = newName;
      ActionBar ab = getActionBar();
      ab.setTitle(favName);
      FavoriteList favList = settings.getFavorite(code);
      favList.name = newName;
    } else {
      // pass renamed camera to the favorite grid adapter
      renameName = newName;
        gaa.setFavCameraName(newName);
    }    
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.tl3_fav_edit, menu);
    // The rename title is set on the first menu item, so the fav_edit_edit entry must stay first
    // in the menu resource.
    miRename = menu.getItem(0);
    
    // setup searchview
    searchMenuItem = menu.findItem(R.id.fav_edit_list_search);
    searchView = (SearchView) searchMenuItem.getActionView();
    // Every keystroke reloads the source grid; submit returns false and leaves the default
    // handling.
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      public boolean onQueryTextSubmit(String query) {
        return false;
      }
      public boolean onQueryTextChange(String newText) {
        applySearch(newText);
        return true;
      }
    });
    
    searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener(){
      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        // Closing the search clears the filter on the source grid.
        applySearch("");
        return true;
      }
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
      }
    });

    // Starts in group-rename mode now that miRename exists, which also fills renameName with the
    // group name.
    setGroupRename(true, "", "");
    
    return true;
  }
  
  /**
   * Filters only the source grid, using the last picked list entry.
   */
  private void applySearch(String query) {
    loadCityCameras(lastCityPosition, query);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      // Start Home Screen - cleaning previous activities
      Intent intent = new Intent(this, HomeScreenActivity.class);
      // CLEAR_TOP reuses an existing home screen and finishes the activities above it.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    }
    else if (itemId == R.id.fav_edit_edit)
      Util.renameFavGroupOrCamera(isGroupRename, this, renameName, renameHint);
    else if (itemId == R.id.menu_item_settings)
      Util.startSettingsActivity(this);
    else if (itemId == R.id.menu_item_favorites) {
      // switch to Favorites activity
        Intent intent = new Intent(this, TL3FavListActivity.class);
        startActivity(intent);
    }
    else if (itemId == R.id.menu_item_share)
      Util.shareAppLink(this);
    else if (itemId == R.id.menu_item_feedback)
      Util.sendFeedback(this);
    else if (itemId == R.id.menu_item_rate) 
      Util.rateApp(this);
    else if (itemId == R.id.menu_item_help)
      Util.getHelp(this, Util.HELP_CONTEXT_EDIT_GROUP);
    
    else
        result = super.onOptionsItemSelected(item);
    return result;
  }
  
  public void resetFavListSelection() {
    gaa.resetSelection();
  }
  
  //------------------------------------------------------------------------
  private void loadCityCameras(int position, String query) {
    // Replaces the source grid's adapter with one built for the given list entry and query.
    if (bIsCityOnly) {
      gaacity = new TL4GridArrayAdapter(CameraManager.TYPE_CITY_ONLY, context, query, "");
      lvcity.setAdapter(gaacity);
      cityLabel.setText(R.string.fav_edit_all_cameras);
    } else {
        // The side list yields null, a CityInfo or a StateInfo; any other type fails the cast
        // below.
        Object o = clva.getItem(position);
        // The old adapter is paused before it is dropped so it stops its image work.
        if (gaacity != null)
          gaacity.pause();
        gaacity = null;
        
        if (o == null) {
        lvcity.setAdapter(null);
        cityLabel.setText("");
        } else if (o instanceof CityInfo) {
        CityInfo ci = (CityInfo)o;
        // A city with no cameras shows an empty grid under its name.
        if (ci.count != 0)
          gaacity = new TL4GridArrayAdapter(CameraManager.TYPE_CITY, context, query, ci.code);
        // gaacity is still null for a city with no cameras, which clears the grid.
        lvcity.setAdapter(gaacity);
        cityLabel.setText(ci.fullCityName);
        } else {
        StateInfo si = (StateInfo)o;
        // Unlike cities, a state always gets an adapter, whatever its count.
        gaacity = new TL4GridArrayAdapter(CameraManager.TYPE_STATE, context, query, si.code);
        lvcity.setAdapter(gaacity);
          cityLabel.setText(si.name);
      }
    }
  }
  
  //------------------------------------------------------------------------
  // Drag listener for the group
  protected class myDragEventListener implements View.OnDragListener {
    /**
     * The handler returns true for every known action so this view keeps getting the later events
     * of the drag.
     */
    public boolean onDrag(View v, DragEvent event) {
      // Handles each of the expected events
      boolean result = true;
      int action = event.getAction();
      // get camera webid from drag extra data
      TL4GridArrayAdapter.DragItemInfo dif = (TL4GridArrayAdapter.DragItemInfo) event.getLocalState();
      switch (action) {
      case DragEvent.ACTION_DRAG_STARTED:
        // remember whether the dragged camera is already in this group
        isAlreadyInFav = -1 != gaa.getPositionFromCctvid(dif.webid);
        // One handler per drag, ticking every scrollTime ms until the drag ends.
        scrollHandler = new DragScrollHandler();
        scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(MSG_DRAG_SCROLL), scrollTime); 
        break;
      case DragEvent.ACTION_DRAG_ENTERED:
        break;
      case DragEvent.ACTION_DRAG_LOCATION:
        int x = (int) event.getX();
        int y = (int) event.getY();
        int pos = lv.pointToPosition(x, y);
        lv.smoothScrollToPosition(pos);  // scroll as needed
        // With the default offset 100 and a grid 800 high, y 40 sets direction 1, y 750 sets -1,
        // and y 400 edits the list.
        if (y < scrollOffset) {
          scrollDirection = 1;
          scrollPos = pos;
        } else if (y > (lv.getHeight() - scrollOffset)) {
          scrollDirection = -1;
          scrollPos = pos;
        } else {
          scrollDirection = 0;
          // In the middle band, an absent camera is inserted at the pointer's item, and a present
          // one is swapped with it, so it moves one item per location event.
          int dragpos = gaa.getPositionFromCctvid(dif.webid);
          if (dragpos == -1)
            // webcamera not yet in favorite list, add it
            gaa.insertFavorite(dif.webid, dif.name, pos);
          else if (pos != dragpos)
            gaa.exchangeCameras(pos,dragpos);
        }
        break;
      case DragEvent.ACTION_DRAG_EXITED:
        // dragged out of the group: remove the camera, unless it comes from
        // the city list and was already in the group before the drag
        if (dif.bFav || !isAlreadyInFav)
          gaa.removeFavorite(dif.webid);
        break;
      case DragEvent.ACTION_DROP:
        break;
      case DragEvent.ACTION_DRAG_ENDED:
        // Turns off any color tints and 
        // saves any changes done to the favorite list
        if (scrollHandler != null) {
          // Stops the repeating tick; without this the handler would keep reposting itself.
          scrollHandler.removeMessages(MSG_DRAG_SCROLL);
          scrollHandler = null;
        }
          gaa.resetSelection();
          if (gaacity != null)
          gaacity.resetSelection();
          gaa.saveFavorite();
          break;
        default:
          // Unknown actions return false.
          result = false;
      }
      return result;
    }
  };

  //------------------------------------------------------------------------
  // handler for drag-guided browsing
  private class DragScrollHandler extends Handler {
    @Override
    public void handleMessage(android.os.Message msg) {
      // Each tick scrolls one item beyond the last pointer position in the chosen direction, then
      // reposts itself, so it keeps running while the direction is 0.
      if (msg.what == MSG_DRAG_SCROLL) {
        switch (scrollDirection) {
        case 1:
          lv.smoothScrollToPosition(scrollPos - 1);
          break;
        case -1:
          lv.smoothScrollToPosition(scrollPos + 1);
          break;
        }
        sendMessageDelayed(obtainMessage(MSG_DRAG_SCROLL), scrollTime);
      }
    }
  }
}
