/*
 * Shows traffic cameras two ways: as markers on a Google map and as cells in a grid. The action
 * bar's list navigation switches between grid only, map only and, on wide enough screens, a
 * combined view. onCreate reads the launch type and code from the intent extras and wires up the
 * map. Loading starts in onMapLoaded, or in onResume when the map is hidden; for TYPE_MY_LOCATION
 * it first waits for the location client. The loader's broadcast on bcastStringMarkers runs
 * initMap and initList. Marker selection goes through selectCamera and offsetCamera, which open
 * the info window and start a timed image refresh. manageActionMode merges the info-window and
 * grid selections into one action mode that can add favorites or open a full-size WebView overlay.
 */
package com.drarebex.tclib;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.ShareActionProvider;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TL4GridMapActivity extends Activity
    implements GooglePlayServicesClient.ConnectionCallbacks,
               GooglePlayServicesClient.OnConnectionFailedListener,
               GoogleMap.OnMapLoadedCallback, 
               GoogleMap.OnMarkerClickListener, 
               GoogleMap.InfoWindowAdapter,
               GoogleMap.CancelableCallback,
               GoogleMap.OnInfoWindowClickListener,
			   GoogleMap.OnMapClickListener,
			   GoogleApiClient.ConnectionCallbacks,
               GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "TL4GridMapActivity";
	
    /**
     * Both fields stay null until onCreateOptionsMenu runs, so changeViews and onPause check for
     * null before using them.
     */
    private MenuItem searchMenuItem = null;
    private SearchView searchView = null;
    
    /**
     * Created and shown only when the map is available; initMap dismisses it once the first marker
     * list has been handled.
     */
    private ProgressDialog progressDlg;
    /**
     * Stays true until initMap has processed the first marker list; onResume only re-runs initList
     * and initMap after that point.
     */
    private boolean bFromCreate = true;
    /**
     * Set in onPause and cleared in onResume; the image loop, the redraw handler, the drive
     * handler and infoWindowReceiver all check it, so nothing reloads while the activity is in the
     * background.
     */
    private boolean bPaused = false;
    /**
     * Set by onConfigurationChanged just before changeViews(-1) and cleared at the end of
     * changeViews. While it is set, a rebuilt navigation spinner does not close the zoom overlay.
     */
    private boolean bConfigChanged = false;
    /**
     * Read by the navigation listener. A false value skips zoomIn for exactly one callback, after
     * which it is set back to true.
     */
    private boolean bDoZoomIn = false;

    /**
     * Launch type from the "type" extra. It decides the title, the first view, the loader's
     * arguments and which starting camera initMap picks.
     */
    private int type = CameraManager.TYPE_MY_LOCATION;
    /**
     * Holds the favorite id, state code or city code, depending on type; it stays empty for
     * my-location, place and city-only launches and is passed to both the loader and the grid
     * adapter.
     */
    private String code = "";
    private String favName;
    private String stateName;
    private String cityName;
    private String placeName;
    private Double placeLat;
    private Double placeLon;
    
    /**
     * A random action string per activity instance. It is handed to AsyncCameraLoader.start and
     * matched in markersReceiver, so only this instance's load broadcasts are accepted.
     */
    public String bcastStringMarkers = UUID.randomUUID().toString();

    /**
     * bDrivingMode survives onPause, while driveHandler is dropped there; onResume rebuilds the
     * handler when the mode is still on.
     */
    private boolean bDrivingMode = false;
    private Handler driveHandler = null;
    /**
     * The current contextual action mode, or null when none is open; onDestroyActionMode resets it
     * to null.
     */
    private ActionMode am = null;
    
    /**
     * Widths in dp. minListWidth decides whether the combined view fits at all; maxListWidth caps
     * the list width inside it.
     */
    private static final int minListWidth = 200;
    private static final int maxListWidth = 400;
    
    
	private AdView adView = null;
    private Context context;
    private Settings settings;
    /**
     * The camera grid. Its adapter is null until initList or applySearch sets one, which is why
     * every user of it checks the adapter first.
     */
    private GridView lv; 

    /**
     * Fused-location client, connected in onResume and disconnected in onPause; getLastLocation
     * yields nothing while it is disconnected.
     */
    private GoogleApiClient mGoogleApiClient = null;
    
    private MapView mapView;    
    private GoogleMap googleMap = null;
    /**
     * bLocationClientConnected is set by onConnected. bLoadWhenLocationConnected records that
     * onMapLoaded deferred the load until then. bLoadStarted keeps the load from starting twice.
     */
    private boolean bLocationClientConnected = false;
    private boolean bLoadWhenLocationConnected = false;
    private boolean bLoadStarted = false;

    /**
     * The marker that offsetCamera centres on and opens; selectCamera sets it before calling
     * offsetCamera, directly or through onFinish.
     */
    private MarkerInfo infoMarkerInfo;
    /**
     * The marker whose info window counts as open. infoWindowCameraIndex picks one of its cameras
     * and cycles when the same marker is selected again.
     */
    private MarkerInfo infoWindowMarkerInfo = null;
    private int infoWindowCameraIndex = 0;

    private TextView zoomImageTitle;
    private TextView zoomImageOrientation;
    private TextView zoomImageProvider;
    private WebView  zoomWebView;
    private FrameLayout zoomMainLayout;    

    /**
     * Re-shows the open info window and restarts the image loop. It is posted 200 ms after a view
     * change, so the window is redrawn once the new layout is in place.
     */
    private class RedrawInfoWindowHandler extends Handler {
    	public RedrawInfoWindowHandler() {
    		super();
    	}
    	@Override
    	public void handleMessage(Message msg) {
    		boolean shown = infoWindowMarkerInfo != null && infoWindowMarkerInfo.marker.isInfoWindowShown();
        	if (bPaused == false && shown) {
        		infoWindowMarkerInfo.marker.showInfoWindow();        	
       			loadImage();
        	}
    	}
    };

    private RedrawInfoWindowHandler mIWHandler = new RedrawInfoWindowHandler();
    /**
     * MSG_REDRAW_INFO_WINDOW and MSG_LOAD_IMAGE are both 1, but they go to different handlers, so
     * removing one never cancels the other.
     */
    private int MSG_REDRAW_INFO_WINDOW = 1;
    
    /**
     * Each message calls loadImage, which queues the next message itself; this forms a repeating
     * refresh loop for the info window image.
     */
    private class ImageViewHandler extends Handler {
    	public ImageViewHandler() {
    		super();
    	}
    	@Override
    	public void handleMessage(Message msg) {
       		loadImage();
    	}
    };
    
    private ImageViewHandler mHandler = new ImageViewHandler();
    private int MSG_LOAD_IMAGE = 1;
    
    // The infoWindowSelected parameter remembers the selection of
    // the current marker, if the info window and the list are both
    // selected. This lets us have a selection of a main marker in map,
    // and a few in the list.
    private boolean infoWindowSelected = false;
    
    // Keep last camera to restore selection in list.
    private String lastCctvid = "";

    
    @SuppressLint("NewApi")
	private void loadImage() {
    	mHandler.removeMessages(MSG_LOAD_IMAGE);

    	boolean shown = infoWindowMarkerInfo != null && infoWindowMarkerInfo.marker.isInfoWindowShown();
    	if (bPaused == false && shown) {
    		CameraInfo ci = infoWindowMarkerInfo.cameras.get(infoWindowCameraIndex);
    		LoadImageTask.addRequest(new LoadImageTaskParams(ci.webid));
    		int refreshSettings = settings.getAutoRefresh(); // seconds 
    		if (refreshSettings != Settings.AUTO_REFRESH_DISABLED) {
    			// refreshRate is a string that must parse as an int; anything else throws here.
    			int refreshValue = Integer.parseInt(ci.refreshRate); // milliseconds
    			if (refreshSettings > 0 && refreshSettings*1000 > refreshValue) { 
   					refreshValue = refreshSettings*1000;
   				}
   				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOAD_IMAGE), refreshValue);
			}
    	}
	}

    

    @SuppressLint("SetJavaScriptEnabled")
	private void loadWebViewImage() {
    	if (bPaused == false) {
	    	if (zoomWebView.isShown() && zoomCamera != null) {
	    		int refreshValue = 0;
	    		int refreshSettings = settings.getAutoRefresh(); // seconds 
	    		if (refreshSettings != Settings.AUTO_REFRESH_DISABLED) {
					refreshValue = Integer.parseInt(zoomCamera.refreshRate); // milliseconds
	    			if (refreshSettings > 0 && refreshSettings*1000 > refreshValue) { 
	   					refreshValue = refreshSettings*1000;
	   				}
				}
	
	    		String loadwebimage;
				loadwebimage = 
			    		"<!DOCTYPE html>" +
			    		"<html lang='en' xmlns='http://www.w3.org/1999/xhtml'>" +
			        	"<head>" +
			        	"<meta charset='utf-8' />" +
					    "<meta name='viewport' content='width=device-width, minimum-scale=0.5, maximum-scale=3'/>" +
			    		"<style> html, body {margin:0; padding:0; background-color: black;}" + 
			    		"</style>" +
			        	"</head>" +
			        
			        	"<body>" +
			        	"<div style='width:100%; height:100%; text-align:center;'>" + 
					    "<img id='zoomimage'/>" + 
			        	"</div>" +
			    		"<script>" +
			    		"function refreshImage() {" + 
			    		"var timestamp = new Date().getTime();" +
			    		"zoomimage.src = '" + zoomCamera.getImagePathForWebView() + "' + 'timestamp=' + timestamp;" +
			    		"}" +
			    		"refreshImage();" +
			    		(refreshValue == 0 ? "" : "setInterval(refreshImage, " + refreshValue + ");") + 
			    		"</script>" +
			        	"</body>" + 
			        	"</html>";
	
				// The page depends on the JavaScript setting enabled in onCreate; without it the
				// img element never receives a source.
				zoomWebView.loadData(loadwebimage, "text/html", null);
	    	}
    	}
	}
    
    /**
     * Manual refresh from the menu. It queues one fetch for the open info window camera, refreshes
     * the grid adapter and rebuilds the zoom page; the handler loop's timing is left unchanged.
     */
    private void refreshImage() {
    	boolean shown = infoWindowMarkerInfo != null && infoWindowMarkerInfo.marker.isInfoWindowShown();
    	if (bPaused == false && shown) {
    		CameraInfo ci = infoWindowMarkerInfo.cameras.get(infoWindowCameraIndex);
    		LoadImageTask.addRequest(new LoadImageTaskParams(ci.webid));
    	}
	    TL4GridArrayAdapter gaa = (TL4GridArrayAdapter) lv.getAdapter();
	    if (gaa != null) {
	    	gaa.refresh();
	    }
	    loadWebViewImage();
    }
    
    // getLastLocation returns null when the location client is not connected
    private Location getLastLocation() {
        Location location = null;
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
        	location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		}
        return location;
    }

    @Override
    protected void onStop() {
        super.onStop();        
    }
            
    @Override
    protected void onRestart() {
        super.onRestart();        
    }    
    
    /**
     * Shows or hides every camera marker in the loader's list; callers store the choice in
     * settings themselves.
     */
    private void toogleCamera(boolean selected) {
        if (googleMap != null) {
	        MarkerList markerList = AsyncCameraLoader.getMarkerList();
	        for ( MarkerInfo mi : markerList) {
	        	mi.marker.setVisible(selected);
	        }        	
        }
    }

    /**
     * Turns the map's traffic layer on or off; it does nothing when no map is available.
     */
    private void toogleSpeed(boolean selected) {
        if (googleMap != null) {
            googleMap.setTrafficEnabled(selected);
        }
    }
    
    /**
     * The combined view needs the screen width to be at least 2.5 list minimums. Example: at
     * density 2.0, 200 dp is 400 px, so 1000 px are needed; a 720 px screen disallows it and a
     * 1080 px screen allows it.
     */
    private boolean allowCombView() {
    	boolean allowComb = true;
    	
        // to show the combination view, display.width >= 2.5 * minListWidth
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        
        int listWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minListWidth, getResources().getDisplayMetrics());
        if (listWidth*2.5 > displaymetrics.widthPixels) {
        	allowComb = false;
        }
        
		return allowComb;
    }

    /**
     * The type is a navigation index. The spinner has 3 items when the combined view fits and 2
     * otherwise. If the count already matches, the selection is set and visibility is applied
     * here. Otherwise a new adapter and listener are installed, and the listener applies
     * visibility. With search or an action mode open, visibility is applied at the end instead.
     */
    private void changeViews(int type) {
    	int newCount = 2;
    	ActionBar ab = getActionBar();
	    int index = ab.getSelectedNavigationIndex();
	    
	    // type = -1 from onConfigurationChanged, keep the existing selection
    	if (-1 == type) {
    		type = index;
    	}

	    boolean allowComb = allowCombView();
	    
	    // if shrunk, fall back to map only
	    if (type == Settings.GM_VIEW_COMB && allowComb == false) {
	    	type = Settings.GM_VIEW_MAP;
	    }
	    
	    if (allowComb) {
	    	newCount = 3;
	    }
	    
	    boolean spinnerSet = false;
	    if (ab.getNavigationItemCount() == newCount) {
    		ab.setSelectedNavigationItem(type);
		    if ((searchView == null || !searchView.isShown()) && am == null) {
		    	changeViewsVisibility(type);
		    }
	    } else {
	    	// After a configuration change, the first navigation callback must not close an open
	    	// zoom overlay.
	    	bDoZoomIn = !bConfigChanged;
			SpinnerAdapter mSpinnerAdapter = ArrayAdapter.createFromResource(
				this,
				allowComb ? R.array.grid_map_action_list_comb : R.array.grid_map_action_list_simple, 
				android.R.layout.simple_spinner_dropdown_item);
			
			ab.setListNavigationCallbacks(mSpinnerAdapter, new ActionBar.OnNavigationListener() {
		        @Override
		            public boolean onNavigationItemSelected(int position, long itemId) {	
		        	// Switching views by hand closes the zoom overlay; the flag is then re-armed
		        	// for later selections.
		        	if (bDoZoomIn) {
		        		zoomIn();
		        	}
		        	bDoZoomIn = true;
					changeViewsVisibility(position);
					// The info window is re-shown after the views are resized.
					mIWHandler.sendMessageDelayed(mIWHandler.obtainMessage(MSG_REDRAW_INFO_WINDOW), 200);
		            return true;
		        }
		    });
			ab.setSelectedNavigationItem(type);
			spinnerSet = true;
	    }
	    
	    if ((searchView != null && searchView.isShown()) || am != null) {
	    	changeViewsVisibility(type);
    	} 
	    
	    bConfigChanged = false;
	    
	    if (spinnerSet == false) {
	    	// the spinner was not reset, redraw the info window
	    	mIWHandler.sendMessageDelayed(mIWHandler.obtainMessage(MSG_REDRAW_INFO_WINDOW), 200);
	    }
    }
    
    /**
     * Any index but list only and map only is the combined view. Pending image loads are cleared
     * because the visible cells change.
     */
    private void changeViewsVisibility(int type) {
		boolean bShowInfoWindow = false;
		
		LoadImageTask.clearImageTaskQueue();
		
    	switch (type) {
			case Settings.GM_VIEW_GRID:
		        lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				lv.setVisibility(View.VISIBLE);            
		        mapView.setVisibility(View.GONE);
				break;
	
			case Settings.GM_VIEW_MAP:
				lv.setVisibility(View.GONE);            
		        mapView.setVisibility(View.VISIBLE);
				break;
			default: // combined view
				// the list takes at most a third of the width, capped at maxListWidth
        		DisplayMetrics displaymetrics = new DisplayMetrics();
        		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				// Example: 400 dp at density 2.0 is 800 px; on a 1200 px wide screen the list gets
				// min(400, 800) = 400 px.
				int listWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxListWidth, getResources().getDisplayMetrics());
		        lv.setLayoutParams(new LinearLayout.LayoutParams(Math.min(displaymetrics.widthPixels/3, listWidth), LinearLayout.LayoutParams.MATCH_PARENT));
				lv.setVisibility(View.VISIBLE);            
		        mapView.setVisibility(View.VISIBLE);
				break;
    	}
    	
    	// Persisting the index lets onCreate reopen the same view next time, for types that do not
    	// force the map.
    	settings.setGridMapView(type);
    	
	    TL4GridArrayAdapter gaa = (TL4GridArrayAdapter) lv.getAdapter();
	    if (gaa != null) {
	    	setColumns();
	    	gaa.notifyDataSetChanged();
	    	lv.invalidate();
	    	
	    	// restore selection
	    	if (lv.getVisibility() == View.VISIBLE) {
	        	// In grid-only mode there is no info window to follow, so the last camera is kept.
	        	// Otherwise the open info window's camera is preferred.
	        	if (type == Settings.GM_VIEW_GRID) {
        			setListSelectionSmooth(lastCctvid);
	        	} else {
	        		bShowInfoWindow = infoWindowMarkerInfo != null && infoWindowMarkerInfo.marker.isInfoWindowShown();
        			if (bShowInfoWindow) {
        				CameraInfo ci = infoWindowMarkerInfo.cameras.get(infoWindowCameraIndex);
        				setListSelectionSmooth(ci.webid);
        			} else {
        				setListSelectionSmooth(lastCctvid);
        			}
	        	}
	    	}
	    }
    }
    
    // number of grid columns for the current view and orientation
    private int getConfigColumns() {
    	int columns;
    	ActionBar ab = getActionBar();
	    int index = ab.getSelectedNavigationIndex();
	    if (index == Settings.GM_VIEW_COMB) {
	    	columns = 1;
	    } else {
	    	columns = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 
			    	settings.getGridLandHorzCells() : 
			    	settings.getGridPortHorzCells();
	    }
    	return columns;
    }
    
    // set the number of columns
    private void setColumns() {
    	int numColumns = getConfigColumns(); 
    	lv.setNumColumns(numColumns);
    }
    
    @SuppressLint("NewApi")
    public int getViewType() {
    	int viewType;
    	ActionBar ab = getActionBar();
	    viewType = ab.getSelectedNavigationIndex();
	    return viewType;
    }
    
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	context = this;

		setTheme(android.R.style.Theme_Holo); 
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tl4_grid_map);

		settings = Util.getSettings();
    	
        mapView = (MapView) findViewById(R.id.MAP_VIEW);
        mapView.onCreate(savedInstanceState);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API)
        .build();
        
        MapsInitializer.initialize(this);
        googleMap = mapView.getMap();
		if (googleMap != null) {
            // assign a spinner to the progress dialog
            progressDlg = new ProgressDialog(context);
            progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            
            String pstr = context.getResources().getString(R.string.map_progress); 
            progressDlg.setMessage(pstr);
            progressDlg.show();

            googleMap.setOnMapLoadedCallback(this);
            googleMap.setOnMarkerClickListener(this);
            googleMap.setInfoWindowAdapter(this);
            googleMap.setOnInfoWindowClickListener(this);
            googleMap.setOnMapClickListener(this);
            googleMap.setMyLocationEnabled(true);
			UiSettings uis = googleMap.getUiSettings();
			uis.setCompassEnabled(true);
			uis.setMapToolbarEnabled(true);
			uis.setMyLocationButtonEnabled(true);
			uis.setZoomControlsEnabled(true);
			uis.setAllGesturesEnabled(true);
            uis.setIndoorLevelPickerEnabled(false); 
            
			googleMap.setMyLocationEnabled(true);
			
            // set map type
			int mt = settings.getGridMapMapType();
			switch (mt) {
			case Settings.MAP_TYPE_TERRAIN: googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN); break;
			case Settings.MAP_TYPE_SATELLITE: googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE); break;
			case Settings.MAP_TYPE_HYBRID: googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID); break;
			default: googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL); break;
			}
		} else {
			Util.noMapMessage();
		}
		
    	lv = (GridView) findViewById(R.id.GRID_LIST_VIEW);            
        
        zoomMainLayout = (FrameLayout) findViewById(R.id.zoom_main_layout);
        // Tapping anywhere on the zoom overlay closes it.
        zoomMainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomIn();
			}
		});
        
        zoomImageTitle = (TextView) findViewById(R.id.ZOOM_IMAGE_TITLE);
        zoomImageOrientation = (TextView) findViewById(R.id.ZOOM_IMAGE_ORIENTATION);
        zoomImageProvider = (TextView) findViewById(R.id.ZOOM_IMAGE_PROVIDER);
        zoomWebView = (WebView) findViewById(R.id.ZOOM_WEB_VIEW);        
        zoomWebView.setScrollbarFadingEnabled(true);
        WebSettings ws = zoomWebView.getSettings();
	    // No caching and JavaScript on: the generated page refetches its image by script on a
	    // timer.
	    ws.setCacheMode(WebSettings.LOAD_NO_CACHE);                
	    ws.setBuiltInZoomControls(true);
	    ws.setDisplayZoomControls(false); // onscreen zoom controls
	    ws.setJavaScriptEnabled(true);

	    ws.setLoadWithOverviewMode(true);
	    ws.setUseWideViewPort(true);
	        	        	        	        	                                
        // set action bar title and subtitle
        ActionBar ab = getActionBar();

        ab.setDisplayHomeAsUpEnabled(true);
        if (Util.theApp.isTrafficLand()) {
        	ab.setSubtitle(R.string.courtesy); 
        }

        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST); 
        
		// Assumes the launching intent carries extras. The initial view is chosen before the
		// switch below, which reads the remaining extras.
		Bundle bundle = getIntent().getExtras();
		type = bundle.getInt("type");
		// Location and place views always open on the map. Other types restore the last
		// saved view.
		changeViews(CameraManager.TYPE_MY_LOCATION == type || CameraManager.TYPE_PLACE == type ? Settings.GM_VIEW_MAP : settings.getGridMapView());

		CameraManager cm = Util.getCameraManager();
		// Types that are not listed, city launches among them, take the city code from the "city"
		// extra.
		switch (type) {
		case CameraManager.TYPE_FAV:
			code = bundle.getString("id");
			favName = bundle.getString("name");
			ab.setTitle(favName);
			break;
		case CameraManager.TYPE_STATE:
			// State code
			code = bundle.getString("state");
			stateName = StateInfo.getName(code);
			ab.setTitle(stateName);
			break;
		case CameraManager.TYPE_MY_LOCATION:
			ab.setTitle(R.string.my_location);
			break;
		case CameraManager.TYPE_PLACE:
			placeName = bundle.getString("name");
			// Bundle.getDouble returns 0.0 when the key is absent, so a place launched without
			// coordinates points at 0,0.
			placeLat = bundle.getDouble("lat");
			placeLon = bundle.getDouble("lon");
			ab.setTitle(placeName);
			break;
		case CameraManager.TYPE_CITY_ONLY:
			ab.setTitle(R.string.all_cameras);
			break;
		default: 
			// City code
			code = bundle.getString("city");
			cityName = cm.getFullCityName(code);
			ab.setTitle(cityName);
			break;
		}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
		// Remember last selection
	    TL4GridArrayAdapter gaa = (TL4GridArrayAdapter) lv.getAdapter();
	    if (gaa != null) {
	    	// The point 20,20 picks the cell near the top-left corner. pointToPosition gives -1
	    	// when no cell is there, which the range check filters out.
	    	int pos = lv.pointToPosition(20, 20);
	    	// the position may be invalid
	    	if (pos >= 0 && pos < gaa.getCount()) {
				lastCctvid = gaa.getCctvidFromPosition(pos);
	    	}
	    }
        
	    // Rebuild the views for the new configuration
        bConfigChanged = true;
        changeViews(-1);
        
        if (adView != null) {
    		adView.destroy();
    		adView = null;
    	}
		adView = Util.initAd(this, getResources().getConfiguration().orientation, false);
    }
    
    /**
     * Only the first call, right after markers arrive, creates markers, picks the starting camera
     * for the type, warns when the list is empty and dismisses the progress dialog. Later calls
     * from onResume or repeated broadcasts only show the interstitial. Every call reapplies
     * traffic and marker visibility from settings.
     */
    public void initMap() {
        MarkerList markerList = AsyncCameraLoader.getMarkerList();
		if (markerList != null) {
	    	
			if (bFromCreate) {
				loadMarkers();
				switch (type) {
				case CameraManager.TYPE_CITY:
					setCity();
					break;
				case CameraManager.TYPE_STATE:
					setState(); 
					break;
				case CameraManager.TYPE_MY_LOCATION:
					setMyLocation();
					break;
				case CameraManager.TYPE_PLACE:
					setMyPlace();
					break;
				case CameraManager.TYPE_CITY_ONLY:
					setCityOnly();
					break;
				default: 
					// Favorites and any other type not listed select the first marker in the list.
					if (markerList.size() > 0) {
						selectCamera(markerList.get(0), true, "");
					}
					break;
				}
				
				if (AsyncCameraLoader.getMarkerList().size() == 0) {
					Toast warning = Toast.makeText(this, R.string.warning_no_cameras, Toast.LENGTH_LONG);
					warning.setGravity(Gravity.CENTER, 0, 0);
					warning.show();
				} else {
					Util.displayInterstitial();
				}
				
				progressDlg.dismiss();
				bFromCreate = false;
			} else {
				Util.displayInterstitial();
			}
        	
            toogleSpeed(settings.getMapSpeed());
            toogleCamera(settings.getMapCamera());
		}	        
	}

    /**
     * Zooms to level 15 at the last known fix; nothing moves when there is no fix yet.
     */
    public void setMyLocation() {
    	if (googleMap != null) {
            Location location = getLastLocation();
            if (location != null) {
		        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
		        	new LatLng(location.getLatitude(), location.getLongitude()), 15));
            }
        }
    }
    
    /**
     * Adds a marker on every call; onMyLocation calls this again. The place marker is not in the
     * loader's marker list, so onMarkerClick treats it as a non-camera marker.
     */
    public void setMyPlace() {	
    	if (googleMap != null) {
            // Create marker
            googleMap.addMarker(new MarkerOptions()
            	.position(new LatLng(placeLat, placeLon))
                .draggable(false)
                .anchor(0.5f, 1.0f)
                .title(placeName));
            
            // Set camera
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                     new LatLng(placeLat, placeLon), 15));
    	}
    }

    public void setCity() {
    	selectBoundCamera();
    }

    public void setCityOnly() {
    	selectBoundCamera();
    }

    /**
     * With one marker, it is selected directly; with none, nothing happens. Example: markers at
     * latitudes 40 and 42 give a centre of 41, and the camera closest to that point is selected.
     */
    public void selectBoundCamera() {
    	// select the camera closest to the center of all markers
        MarkerList markerList = AsyncCameraLoader.getMarkerList();
		if (markerList.size() != 0) {
			if (markerList.size() == 1) {
				selectCamera(markerList.get(0), true, "");
			} else {
	            LatLngBounds.Builder builder = new LatLngBounds.Builder();
	            for (MarkerInfo mi : markerList) {
	                builder.include(mi.marker.getPosition());
	            }
	            LatLngBounds bounds = builder.build();
		        LatLng ll = bounds.getCenter();
		        selectClosestCamera(ll.latitude, ll.longitude);
			}
		}
	}

    public void setState() {
    	selectBoundCamera();
	}	
    
    /**
     * bPaused is cleared first so the loops started below are not blocked. The map lifecycle is
     * forwarded after super, and the location client reconnects. Receivers are registered before
     * onMapLoaded may be called, so the loader's broadcast cannot arrive unheard. The final
     * loadImage restarts the refresh loop if an info window is still open.
     */
    @Override
    protected void onResume()
    {
    	bPaused = false;
    	LoadImageTask.clearImageTaskQueue();

    	super.onResume();
        mapView.onResume();
        mGoogleApiClient.connect();

		// after the first load, refresh the list and the map
        if (bFromCreate == false) {
        	initList();
        	initMap();
		}

		if (bDrivingMode) {
			createDriveHandler();
		}
        
        if (adView == null) {
        	adView = Util.initAd(this, getResources().getConfiguration().orientation, false);
        } else {
        	adView.resume();
        }
		Util.getMetadata(this, true, false);
		
	    LocalBroadcastManager.getInstance(this).registerReceiver(markersReceiver, new IntentFilter(bcastStringMarkers));
	    LocalBroadcastManager.getInstance(this).registerReceiver(infoWindowReceiver, new IntentFilter(bcastStringInfoWindow));
	    // A map hidden by the list view never reports loaded, so the first load starts here, once
	    // markersReceiver listens.
	    if (googleMap != null && mapView.getVisibility() == View.GONE) {
	    	onMapLoaded();
	    }

	    loadImage();
    }

    /**
     * Hands the map to the loader's MarkerList, which creates the map markers itself.
     */
    private void loadMarkers() {
    	if (googleMap != null) {
	        MarkerList markerList = AsyncCameraLoader.getMarkerList();
	        markerList.createMarkers(googleMap);
		}
    }

    /**
     * Selecting the marker whose window is already open steps to its next camera. Example: with 3
     * cameras, index 2 wraps to 0. Otherwise the previous marker gets its unselected icon back and
     * the index resets to 0. A non-empty webid overrides the index. With zoom and a level other
     * than 15, the animation's onFinish runs offsetCamera. A cancelled animation ends in the empty
     * onCancel, so no offset follows. Null marker or map means no change.
     */
    private void selectCamera(MarkerInfo mi, boolean bZoom, String webid) {
		// set selection
        if (mi != null && googleMap != null) {
        	// check info window was open for this marker
        	if (mi.equals(infoWindowMarkerInfo) && mi.marker.isInfoWindowShown()) {
        		// increment camera index to see next camera
        		infoWindowCameraIndex = (infoWindowCameraIndex + 1) % mi.cameras.size();
        	} else {
    			// unselect marker
    			if (infoWindowMarkerInfo != null) {
    				infoWindowMarkerInfo.marker.setIcon(MarkerInfo.getMarkerIcon(infoWindowMarkerInfo, false));
    			}
    			
        		infoWindowCameraIndex = 0;
	        	infoWindowMarkerInfo = mi;
        	}
        	
        	if (webid.isEmpty() == false) {
        		infoWindowCameraIndex = mi.getCameraIndex(webid); 
        	}
        	
        	infoMarkerInfo = mi;

			if (bZoom) {
	            if (googleMap.getCameraPosition().zoom != 15) {
	            	// this will be followed by onfinish, which will call offsetCamera
		    		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
		    			infoMarkerInfo.marker.getPosition(), 15f), 500, this);
	            } else {
	            	// onfinish not called, we need to offset
	            	offsetCamera();
	            }
			} else {
            	offsetCamera();
			}
		}
    }    
    
    @Override
    protected void onPause()
    {
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(infoWindowReceiver);
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(markersReceiver);
		
    	if (adView != null) {
    		adView.pause();
    	}

    	bPaused = true;
        removeDriveHandler();
        
        if (searchMenuItem != null) {
        	searchMenuItem.collapseActionView();
        }

        if (am != null) {
        	am.finish();
        }
        
        LoadImageTask.clearImageTaskQueue();
        TL4GridArrayAdapter gaa = (TL4GridArrayAdapter) lv.getAdapter();
        if (gaa != null) {
        	gaa.pause();
        }
        
        if (mGoogleApiClient.isConnected()) {
	        mGoogleApiClient.disconnect();
        }
        
        mapView.onPause();
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	if (adView != null) {
    		adView.destroy();
    		adView=null;
    	}
    	
		mapView.onDestroy();
		
		super.onDestroy();
    }
    
    /**
     * Makes camera markers visible and saves that choice, then selects the marker holding cctvid
     * without zooming and with that camera as the current one. An unknown id only changes the
     * visibility.
     */
    protected void loadCurrentCamera(String cctvid) {

    	// show camera markers
		boolean sel = settings.getMapCamera();
        if (sel == false) {
			settings.setMapCamera(true);
			toogleCamera(true);
        } 

    	MarkerInfo mi = AsyncCameraLoader.getMarkerList().getMarkerInfoFromId(cctvid);
    	if (mi != null) {
    		selectCamera(mi, false, cctvid);
    	}
    }
    
    /**
     * With an adapter already set, it re-lays out the grid, scrolls back to the camera at the
     * first visible position and resumes the adapter. Otherwise it creates an unfiltered adapter
     * from the loader's camera list.
     */
    public void initList() {  
	    TL4GridArrayAdapter gaa = (TL4GridArrayAdapter) lv.getAdapter();
	    if (gaa != null) {
    		setColumns();
	    	gaa.notifyDataSetChanged();
	    	lv.invalidate();

	    	// restore position
	    	int lastPos = lv.getFirstVisiblePosition();
    		setListSelectionSmooth(gaa.getCctvidFromPosition(lastPos));
    		gaa.resume();
	    } else {
    		setColumns();
    		TL4GridArrayAdapter newAdapter = new TL4GridArrayAdapter(
    			TL4GridMapActivity.this, 
    			"",  // query 
    			code,  // code
    			AsyncCameraLoader.getListCameras()); 
				    		
    		lv.setAdapter(newAdapter);
	    }
    }

	/**
	 * Repeating the current query does nothing. The old adapter is paused before a new filtered
	 * one replaces it. A non-empty query with matches stores the first match in Util.multiCctivid
	 * and selects it on the map; an empty query just lists every camera.
	 */
	private void applySearch(String query) {
	    TL4GridArrayAdapter gaa = (TL4GridArrayAdapter) lv.getAdapter();
	    if (gaa != null) {
	    	// list already contains this query
	    	if (gaa.getQuery().equals(query)) {
	    		return;
	    	}

	    	gaa.pause();
	    }
    	
		TL4GridArrayAdapter newAdapter = new TL4GridArrayAdapter(
			TL4GridMapActivity.this, 
			query,  // query, if not set, all items are displayed 
			code, // code
			AsyncCameraLoader.getListCameras()); 

		lv.setAdapter(newAdapter);
		
		// select first camera
		if (!query.isEmpty()) {
			ArrayList<String> ids = newAdapter.getWebids();
			if (ids.size() > 0) {
				Util.multiCctivid = ids.get(0);
				loadCurrentCamera(ids.get(0));
			}
		}
	}
	
    // camera id to scroll to when the delayed selection runs
	private String saveCctvid = "";
    /**
     * Ignores an empty id. It waits 100 ms so the grid has laid out, and scrolls only when the
     * camera is outside the visible range. Each call overwrites saveCctvid, so all pending
     * runnables scroll to the most recent id.
     */
    public void setListSelectionSmooth(String cctvid) {
    	if (cctvid.length() != 0) {
    		saveCctvid = cctvid;
			lv.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	int first = lv.getFirstVisiblePosition();
	            	int last  = lv.getLastVisiblePosition();
	            	TL4GridArrayAdapter gaa = (TL4GridArrayAdapter) lv.getAdapter();
	            	int position = gaa.getPositionFromCctvid(saveCctvid);
	            	if (position < first || position > last) {
	            		lv.setSelection(position);
	            	}
	            }
	    	}, 100);
    	}
    }
    
    @SuppressLint("NewApi")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tl3_grid_map_list, menu);

        searchMenuItem = menu.findItem(R.id.grid_map_list_search);
        searchView = (SearchView) searchMenuItem.getActionView();

        MenuItem refreshMenuItem = menu.findItem(R.id.grid_map_refresh);
        refreshMenuItem.setVisible(Util.theApp.isTrafficLand() == false);
        
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
            	zoomIn();
    			applySearch(newText);
                return true;
            }

			@Override
			public boolean onQueryTextSubmit(String query) {
            	zoomIn();
				return false;
			}
        });

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
        	@Override
        	public boolean onMenuItemActionCollapse(MenuItem item) {
            	zoomIn();
    			applySearch("");
        	    return true; // Return true to collapse action view
        	}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
            	zoomIn();
				return true; // Return true to expand action view
			}            	
        	});

        return true;
    }
    
    @SuppressLint("NewApi")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        zoomIn();

        MenuItem locationMenu = menu.findItem(R.id.grid_map_my_location);
        MenuItem trafficMenu = menu.findItem(R.id.grid_map_traffic);
        trafficMenu.setTitle(settings.getMapSpeed() ? R.string.action_traffic_hide : R.string.action_traffic_show);
        MenuItem camerasMenu = menu.findItem(R.id.grid_map_cameras);
        camerasMenu.setTitle(settings.getMapCamera() ? R.string.action_cameras_hide : R.string.action_cameras_show);
		MenuItem driveMenu = menu.findItem(R.id.menu_item_drive_mode);
		driveMenu.setTitle(bDrivingMode ? R.string.action_drive_off : R.string.action_drive_on);

		boolean showMapItems = getViewType() != Settings.GM_VIEW_GRID;
        locationMenu.setVisible(showMapItems && type == CameraManager.TYPE_PLACE);
        trafficMenu.setVisible(showMapItems);
        camerasMenu.setVisible(showMapItems);

		MenuItem mapType = menu.findItem(R.id.menu_item_map_type);
		mapType.setVisible(showMapItems);
		if (showMapItems) {
			int selectedTitleId, selectedMenuId;
			int mt = settings.getGridMapMapType();
			switch (mt) {
			case Settings.MAP_TYPE_TERRAIN: 	
				selectedTitleId = R.string.map_type_title_terrain;
				selectedMenuId = R.id.menu_item_map_type_terrain;
				break;
			case Settings.MAP_TYPE_SATELLITE: 	
				selectedTitleId = R.string.map_type_title_satellite;
				selectedMenuId = R.id.menu_item_map_type_satellite;
				break;
			case Settings.MAP_TYPE_HYBRID: 	
				selectedTitleId = R.string.map_type_title_hybrid;
				selectedMenuId = R.id.menu_item_map_type_hybrid;
				break;
			default: 	
				selectedTitleId = R.string.map_type_title_normal;
				selectedMenuId = R.id.menu_item_map_type_normal;
				break;
			}
			
			mapType.setTitle(selectedTitleId);
			MenuItem selectedSubMenu = mapType.getSubMenu().findItem(selectedMenuId);
			selectedSubMenu.setChecked(true);
		}

    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	
        int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			Intent intent = new Intent(TL4GridMapActivity.this, HomeScreenActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);		
		} else if (itemId == R.id.menu_item_settings) {
	        Util.startSettingsActivity(this);
		} else if (itemId == R.id.menu_item_share) {
	        Util.shareAppLink(this);
		} else if (itemId == R.id.menu_item_feedback) {
	        Util.sendFeedback(this);
		} else if (itemId == R.id.menu_item_rate) {
	        Util.rateApp(this);
		} else if (itemId == R.id.menu_item_help) {
	        Util.getHelp(this, Util.HELP_CONTEXT_MAP_GRID);
		} else if (itemId == R.id.menu_item_drive_mode) {
			bDrivingMode = !bDrivingMode;
			if (bDrivingMode) {
				createDriveHandler();
			} else {
				removeDriveHandler();
			}
        } else {
        	result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    @SuppressLint("NewApi")
	private void selectClosestCameraTracking(Double lat, Double lon) {
    	selectClosestCamera(lat, lon);
	    
		Toast toast = Toast.makeText(this, R.string.drive_toast, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.LEFT, 3, getActionBar().getHeight());
		toast.show();
    }
    
    /**
     * getClosestMarkerInfo may give null; selectCamera then leaves the selection unchanged.
     */
    private void selectClosestCamera(Double lat, Double lon) {
        MarkerInfo mi = AsyncCameraLoader.getMarkerList().getClosestMarkerInfo(lat, lon);
        selectCamera(mi, true, "");
    }
    
	/**
	 * Replaces any existing handler, selects the closest camera right away, then repeats every
	 * getMapDriveTimeout ms. Each run reschedules itself only while not paused and while
	 * driveHandler is still set, so removeDriveHandler or onPause ends the loop.
	 */
	private void createDriveHandler() {
		if (driveHandler != null) {
			removeDriveHandler();
		}
		
        driveHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
	        	if (bPaused == false && driveHandler != null) {
	        		Location location = getLastLocation();
	        		if (location != null) {
	    				selectClosestCameraTracking(location.getLatitude(), location.getLongitude());
	        		}
	        		
	        		driveHandler.sendEmptyMessageDelayed(1, settings.getMapDriveTimeout());
	        	}
	        	
				return false;
			}
		});

        // select the closest camera right away
		{
    		Location location = getLastLocation();
    		if (location != null) {
        		selectClosestCameraTracking(location.getLatitude(), location.getLongitude());
    		}
		}
        
		driveHandler.sendEmptyMessageDelayed(1, settings.getMapDriveTimeout());
	}
	
	/**
	 * Drops every pending tick before clearing the reference, so a message already queued cannot
	 * select another camera.
	 */
	private void removeDriveHandler() {
		if (driveHandler != null) {
	        driveHandler.removeCallbacksAndMessages(null);
	        driveHandler = null;
		}
	}

    public void onFavorites(MenuItem item) {
    	Intent intent = new Intent(this, TL3FavListActivity.class);
    	startActivity(intent);
    }

    public void onMyLocation(MenuItem item) {
    	setMyPlace();	
    }
    
    public void onRefresh(MenuItem item) {
    	refreshImage();
    }
    
    /**
     * Flips and saves the setting, then applies it to the map; onCameras below follows the same
     * pattern for markers.
     */
    public void onTraffic(MenuItem item) {
		boolean sel = settings.getMapSpeed();
        settings.setMapSpeed(!sel);
        toogleSpeed(!sel);
    }

    public void onCameras(MenuItem item) {
		boolean sel = settings.getMapCamera();
        settings.setMapCamera(!sel);
        toogleCamera(!sel);
    }

    /**
     * Each map-type handler saves the type, checks the chosen item and applies it; nothing changes
     * when the map is missing.
     */
    public void onMapNormal(MenuItem item) {
    	if (googleMap != null) {
    		settings.setGridMapMapType(Settings.MAP_TYPE_NORMAL);
    		item.setChecked(true);
    		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    	}
    }

    public void onMapTerrain(MenuItem item) {
    	if (googleMap != null) {
    		settings.setGridMapMapType(Settings.MAP_TYPE_TERRAIN);
    		item.setChecked(true);
    		googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
    	}
    }

    public void onMapSatellite(MenuItem item) {
    	if (googleMap != null) {
    		settings.setGridMapMapType(Settings.MAP_TYPE_SATELLITE);
    		item.setChecked(true);
    		googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    	}
    }

    public void onMapHybrid(MenuItem item) {
    	if (googleMap != null) {
    		settings.setGridMapMapType(Settings.MAP_TYPE_HYBRID);
    		item.setChecked(true);
    		googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    	}
    }

    /**
     * Counts selected grid cells plus one when the info window is selected. Zero finishes the
     * action mode; any other count starts it if needed and updates the title and share intent. The
     * title count is not de-duplicated, while the shared list drops a camera already in the grid
     * selection. A null share intent leaves the provider's previous intent in place.
     */
    public void manageActionMode() {
		int selectedItems = 0;
		TL4GridArrayAdapter gaa = (TL4GridArrayAdapter) lv.getAdapter();
		if (gaa != null) {
			selectedItems += gaa.getSelectedCount();
		}

		if (infoWindowSelected) {
			selectedItems++;
		}
		
		if (selectedItems == 0) {
			if (am != null) {
				am.finish();
			}
		} else {
			if (am == null) {
				am = startActionMode(mActionModeCallback);
			}
			
			if (selectedItems == 1) {
				am.setTitle(getResources().getString(R.string.action_mode_title_1)); 
			} else {
				am.setTitle(getResources().getString(R.string.action_mode_title_multi, selectedItems)); 
			}

			// set the shareIntent property if available
			Menu menu = am.getMenu();
		    MenuItem item = menu.findItem(R.id.grid_map_action_menu_share);
		    ShareActionProvider mShareActionProvider = (ShareActionProvider) item.getActionProvider();
		    ArrayList<CameraInfo> cis = getSelectedCameraInfo();
		    Intent share;
		    if (cis.size() == 1) {
		        share = Util.getSnapshotShareIntentSingle(context, cis.get(0));
		    } else {
		        share = Util.getSnapshotShareIntent(context, cis);
		    }
		    if (share != null) {
		    	mShareActionProvider.setShareIntent(share);
		    }	        
		}
    }
    
    /**
     * Counts the info window only while it is actually shown; onCreateActionMode uses this count
     * to pick the single-info-window menu.
     */
    private int getSelectedCameraCount() {
		int result = 0;
		
		if (infoWindowSelected && infoWindowMarkerInfo != null && infoWindowMarkerInfo.marker.isInfoWindowShown()) {
			result++;
		}
		TL4GridArrayAdapter gaa = (TL4GridArrayAdapter) lv.getAdapter();
		if (gaa != null) {
			result += gaa.getSelectedCount();
		}
		
		return result;
    }
    
    /**
     * Grid selections come first. The info window camera is appended only if no selected camera
     * has the same webid.
     */
    private ArrayList<CameraInfo> getSelectedCameraInfo() {
    	ArrayList<CameraInfo> ci = new ArrayList<CameraInfo>();
    	
		TL4GridArrayAdapter gaa = (TL4GridArrayAdapter) lv.getAdapter();
		if (gaa != null) {
			ci.addAll(gaa.getSelectedCameras());
		}
		
		if (infoWindowSelected && infoWindowMarkerInfo != null && infoWindowMarkerInfo.marker.isInfoWindowShown()) {
			CameraInfo cameraInfoWindow = infoWindowMarkerInfo.cameras.get(infoWindowCameraIndex);

			boolean found = false;
			for (CameraInfo c : ci) {
				if (c.webid.equals(cameraInfoWindow.webid)) {
					found = true;
					break;
				}
			}
			
			if (found == false) {
				ci.add(cameraInfoWindow);
			}
		}
		
		return ci;
    }
    
	/**
	 * The menu is chosen once, when the mode is created, so its items do not change as the
	 * selection grows.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        MenuInflater inflater = getMenuInflater();
	        if (infoWindowSelected && 1 == getSelectedCameraCount()) {
	        	inflater.inflate(R.menu.tl3_grid_map_action_menu_info_window, menu);
	        } else {
	        	inflater.inflate(R.menu.tl3_grid_map_action_menu, menu);
	        }
	        return true;
	    }

	    // Called each time the action mode is shown. Always called after
	    // onCreateActionMode, but may be called multiple times if the mode
	    // is invalidated.
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        return false; // Return false if nothing is done
	    }

	    // Called when the user selects a contextual menu item
	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = true;
			
			if (item.getItemId() == R.id.grid_map_action_add_fav) {
				Util.addToFavoriteMulti(context, getSelectedCameraInfo());
			} else if (item.getItemId() == R.id.grid_map_action_menu_zoom) {
				onZoom();
			} else {
				result = false;
			}
	        return result;
	    }

	    // Called when the user exits the action mode
	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
			TL4GridArrayAdapter gaa = (TL4GridArrayAdapter) lv.getAdapter();
			if (gaa != null) {
				gaa.resetSelection();
			}

			if (infoWindowSelected) {
				infoWindowSelected = false;
				if (infoWindowMarkerInfo != null && infoWindowMarkerInfo.marker.isInfoWindowShown()) {
					infoWindowMarkerInfo.marker.showInfoWindow();
				}
			}
	        am = null;
	    }
	};    
	
	/**
	 * The camera shown in the zoom overlay, or null when the overlay is closed; loadWebViewImage
	 * needs it to be set.
	 */
	private CameraInfo zoomCamera = null;
	/**
	 * The info window camera takes priority over grid selections; among grid selections only the
	 * first is shown. Each path passes zoomOut a new CameraInfo built from the chosen camera. The
	 * action mode closes afterwards.
	 */
	public void onZoom() {
		if (infoWindowSelected && infoWindowMarkerInfo != null && infoWindowMarkerInfo.marker.isInfoWindowShown()) {
			CameraInfo ci = infoWindowMarkerInfo.cameras.get(infoWindowCameraIndex);
			zoomOut(new CameraInfo(ci));
		} else {
			TL4GridArrayAdapter gaa = (TL4GridArrayAdapter) lv.getAdapter();
			if (gaa != null) {
				ArrayList<CameraInfo> ci = gaa.getSelectedCameras();
				if (ci != null && ci.size() > 0) {
					zoomOut(new CameraInfo(ci.get(0)));
				}
			}
		}
		
		if (am != null) {
			am.finish();
		}
	}
	
    @SuppressLint("SetJavaScriptEnabled")
	public void zoomOut(CameraInfo ci) {
    	zoomCamera = ci;
    	
    	ci.setImageSize(CameraInfo.CI_IMAGE_HUGE);

    	zoomImageTitle.setText(ci.name);
	    Integer refresh = Integer.parseInt(ci.refreshRate) / 1000;
	    if (ci.provider.length() > 0) {
	    	zoomImageProvider.setText(String.format(
	    		context.getResources().getString(R.string.info_window_provider_refresh), 
	    		ci.provider, 
	    		refresh));
	    } else {
	    	zoomImageProvider.setText(String.format(
	    		context.getResources().getString(R.string.info_window_refresh), 
	    		refresh));
	    }
	    
	    zoomImageOrientation.setVisibility(ci.orientation.length() > 0 ? View.VISIBLE : View.GONE);
	    zoomImageOrientation.setText(ci.getOrientationString());
        
	    zoomMainLayout.setVisibility(View.VISIBLE);
	    
		loadWebViewImage();
    }
    
    /**
     * Clearing zoomCamera stops loadWebViewImage from rebuilding the page; search, menu and
     * navigation events call this to close the overlay.
     */
    public void zoomIn() {
    	zoomCamera = null;
        zoomMainLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        if (zoomMainLayout.getVisibility() == View.VISIBLE) {
        	zoomIn();
        } else {
        	super.onBackPressed();
        }
    }

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnected(Bundle bundle) {
	    bLocationClientConnected = true;
	    
	    if (bLoadWhenLocationConnected) {
			bLoadWhenLocationConnected = false;
			Double lat = 0.0, lon = 0.0;
			Location location = getLastLocation();
			if (location != null) {
				lat = location.getLatitude(); 
				lon = location.getLongitude();
			}
			
			AsyncCameraLoader.start(this, bcastStringMarkers, type, code, lat, lon);
	    }
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// try to reconnect
        mGoogleApiClient.connect();
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onMapLoaded() {
		// The first load may have started already, from onResume while the map was hidden.
		if (bLoadStarted) {
			return;
		}
		bLoadStarted = true;
		Double lat = 0.0, lon = 0.0;
		
		// for the current location, wait for the location client
		// before loading the cameras
		if (type == CameraManager.TYPE_MY_LOCATION) {
			if (bLocationClientConnected == false) {
				bLoadWhenLocationConnected = true;
			} else {
				Location location = getLastLocation();
				if (location != null) {
					lat = location.getLatitude(); 
					lon = location.getLongitude();
				}
			}
		} else if (type == CameraManager.TYPE_PLACE) {
			lat = placeLat; 
			lon = placeLon;
		}
		
		if (bLoadWhenLocationConnected == false) {
			AsyncCameraLoader.start(this, bcastStringMarkers, type, code, lat, lon);
		}
	}
    
	/**
	 * initMap runs before initList, so markers and the starting selection exist before the grid is
	 * built.
	 */
	private BroadcastReceiver markersReceiver = new BroadcastReceiver() { 
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(bcastStringMarkers)) {
    			initMap();
				initList();
	        }
        }
    };    
    
// 	Google map callbacks
	@Override
	public boolean onMarkerClick(Marker marker) {		
		boolean handled = false;
		
		MarkerInfo mi = AsyncCameraLoader.getMarkerList().getMarkerInfo(marker);
        if (mi != null) {
        	selectCamera(mi, false, "");
        	handled = true;
        } else {
        	// clicked a marker that is not a camera
			infoWindowSelected = false;
			manageActionMode();
        }
		return handled;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View v = null;
		
		MarkerInfo mi = AsyncCameraLoader.getMarkerList().getMarkerInfo(marker);
        if (mi != null) {
	        CameraInfo ci = mi.cameras.get(infoWindowCameraIndex);
            LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        
            v = inflater.inflate(R.layout.marker_info_window, null, false);
			if (infoWindowSelected) {
				v.setBackgroundResource(R.drawable.iwselected);
            } else {
            	v.setBackgroundResource(R.drawable.iwnormal);
            }
			
            ImageView imageView = (ImageView) v.findViewById(R.id.IMAGE_VIEW);
            TextView title = (TextView) v.findViewById(R.id.IMAGE_TITLE);
            TextView orientation = (TextView) v.findViewById(R.id.IMAGE_ORIENTATION);
            TextView provider = (TextView) v.findViewById(R.id.IMAGE_PROVIDER);
            
            // image size relative to the map view
            double ratio;
			int orient = Util.theApp.getResources().getConfiguration().orientation;
			if (Configuration.ORIENTATION_PORTRAIT == orient) {
				ratio = 0.8;
			} else {
				ratio = 0.6;
			}

			int viewWidth = mapView.getWidth();
			int viewHeight = mapView.getHeight();
			
			FrameLayout.LayoutParams lp;
			if (viewWidth > viewHeight) {
				lp = new FrameLayout.LayoutParams(
					(int) (viewHeight*ratio / Util.theApp.getSmallImageRatio()),
					(int) (viewHeight*ratio)
					);
			} else {
				lp = new FrameLayout.LayoutParams(
					(int) (viewWidth*ratio),
					(int) (viewWidth*ratio*Util.theApp.getSmallImageRatio())
					);
			}
			imageView.setLayoutParams(lp);
			
            // draw caption if settings permit
			if (settings.getMapShowText()) {
				title.setText(ci.name);

		        Integer refresh = Integer.parseInt(ci.refreshRate) / 1000;
		        if (ci.provider.length() > 0) {
		        	provider.setText(String.format(
		        		getResources().getString(R.string.info_window_provider_refresh), 
		        		ci.provider, 
		        		refresh));
		        } else {
		        	provider.setText(String.format(
		        		getResources().getString(R.string.info_window_refresh), 
		        		refresh));
		        }
				
		        orientation.setVisibility(ci.orientation.length() > 0 ? View.VISIBLE : View.GONE);
		        orientation.setText(ci.getOrientationString());
			} else {
				title.setVisibility(View.GONE);
				orientation.setVisibility(View.GONE);
				provider.setVisibility(View.GONE);
			}

			// This is needed every time the info window is drawn
			String bmpPath = ImageCacheManager.getImagePathExists(ci.webid, ci.imageSize);
			if (bmpPath.length() > 0) {
				// read the cached image under its lock
				ReentrantReadWriteLock lockObject = ImageCacheManager.getLockObject(ci.webid);
				lockObject.readLock().lock();
				try {
					imageView.setImageURI(Uri.parse(bmpPath));
				} catch (Exception e) {
					// if setImageURI doesn't  work, I am not aware of an alternative.
				}
				lockObject.readLock().unlock();
				
				// drop the lock object when nobody waits for it
				if (lockObject.hasQueuedThreads() == false) {
					ImageCacheManager.removeLockObject(ci.webid); 
				}
			} else {
				imageView.setImageResource(R.drawable.blankcamera);
			}
        }
		
		return v;
	}

	@Override
	public void onCancel() {
	}

	/**
	 * Moves the map centre above the marker by half the info window's height, so the window fits
	 * on screen. Example: a 720x1000 portrait map with ratio 0.8 and a small-image ratio of 0.75
	 * gives 432 + 160 = 592 px, a 296 px shift. It then shows the window with the selected icon,
	 * starts the image loop and syncs the action mode, the grid and lastCctvid. It needs
	 * infoMarkerInfo to be set.
	 */
	private void offsetCamera() {
		Projection projection = googleMap.getProjection();
		LatLng markerlatlng = infoMarkerInfo.marker.getPosition();
		Point screenPosition = projection.toScreenLocation(markerlatlng);
		
		// image size relative to the map view
		double ratio;
		int orient = Util.theApp.getResources().getConfiguration().orientation;
		if (Configuration.ORIENTATION_PORTRAIT == orient) {
			ratio = 0.8;
		} else {
			ratio = 0.6;
		}

		int viewWidth = mapView.getWidth();
		int viewHeight = mapView.getHeight();
		
		int imageHeight;
		if (viewWidth > viewHeight) {
			imageHeight = (int) (viewHeight*ratio) + 160; // add 160 for the title, orientation and refresh
		} else {
			imageHeight = (int) (viewWidth*ratio*Util.theApp.getSmallImageRatio()) + 160; // add 160 for the title, orientation and refresh
		}
		
		screenPosition.set(screenPosition.x, screenPosition.y - imageHeight/2);

		googleMap.animateCamera(CameraUpdateFactory.newLatLng(projection.fromScreenLocation(screenPosition)), 500, null);
		
		// A newly opened window always starts unselected, whatever was selected before.
		infoWindowSelected = false;

		infoMarkerInfo.marker.setIcon(MarkerInfo.getMarkerIcon(infoMarkerInfo, true));			
		infoMarkerInfo.marker.showInfoWindow();
		
		loadImage();
		manageActionMode();
		
		// Show the camera in the list unless the view type is list only
		CameraInfo ci = infoMarkerInfo.cameras.get(infoWindowCameraIndex);
		if (getViewType() != Settings.GM_VIEW_GRID) {
			setListSelectionSmooth(ci.webid);
		}
		lastCctvid = ci.webid;
	}
	
	@Override
	public void onFinish() {
    	offsetCamera();
	}

	/**
	 * Vibrates only when selecting, not when clearing the selection.
	 */
	public void toggleSelection() {
		infoWindowSelected = !infoWindowSelected;
		if (infoWindowSelected) {
			Util.vibrateNotify();
		} 
		manageActionMode();
	}
    
//  Google map callbacks
	// info window click
	@Override
	public void onInfoWindowClick(Marker marker) {
		MarkerInfo mi = AsyncCameraLoader.getMarkerList().getMarkerInfo(marker);
        if (mi != null) {
        	toggleSelection();
        	mi.marker.showInfoWindow();
        	if (Settings.GM_VIEW_COMB == getViewType()) {
        		// If the info window was clicked show the camera in the list
     			CameraInfo ci = mi.cameras.get(infoWindowCameraIndex);
     			setListSelectionSmooth(ci.webid);
        	}
        }
	}
	
//  Google Map callbacks
	// map click
	@Override
	public void onMapClick(LatLng latLng) {
        if (infoWindowMarkerInfo != null) {
        	infoWindowMarkerInfo.marker.setIcon(MarkerInfo.getMarkerIcon(infoWindowMarkerInfo, false));			
        }
		infoWindowSelected = false;
		manageActionMode();
	}
	
    /**
     * Redraws the open info window when a broadcast arrives on bcastStringInfoWindow, so it picks
     * up the newest cached image; paused screens ignore it.
     */
    private BroadcastReceiver infoWindowReceiver = new BroadcastReceiver() { 
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(bcastStringInfoWindow)) {
            	boolean shown = infoWindowMarkerInfo != null && infoWindowMarkerInfo.marker.isInfoWindowShown();
            	if (bPaused == false && shown) {
            		infoWindowMarkerInfo.marker.showInfoWindow();        	
            	}
	        }
        }
    };    
    
    /**
     * Static, so it is created once per process and shared by every instance; unlike
     * bcastStringMarkers, it is public so other classes can send to it.
     */
    static public String bcastStringInfoWindow = UUID.randomUUID().toString();

}
