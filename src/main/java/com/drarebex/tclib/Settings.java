/*
 * Holds the app's user preferences, favorite camera lists, saved locations, recently seen items
 * and home-screen widget state in memory. Each group is backed by its own SharedPreferences file,
 * opened and loaded by reload, which the constructor calls. List groups are stored as numbered
 * keys plus a count. Every save method clears its file, commits, then rewrites all keys from
 * memory and commits again. Some mutators persist at once, and some of those notify other
 * components through Util.dataChanged. Others change only memory and rely on a later save call.
 * Widget entries refer to favorite lists by id, and widget positions are bounded by the size of
 * that list.
 */
package com.drarebex.tclib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Settings {

    private static final String TAG = "tstcsettings";

    public static final int GRID_PORT_CELLS_DEFAULT = 1;
    public static final int GRID_LAND_CELLS_DEFAULT = 2;

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 2;
    public static final int MAP_TYPE_SATELLITE = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public static final int GM_VIEW_GRID = 0;
    public static final int GM_VIEW_MAP = 1;
    public static final int GM_VIEW_COMB = 2;

    /**
     * Refresh choices are intervals named by their length, such as 5M = 5 * 60 = 300.
     * AUTO_REFRESH_CAMERA is the only negative value and is the default for other_auto_refresh.
     */
    public static final int AUTO_REFRESH_DISABLED = 0;
    public static final int AUTO_REFRESH_5S = 5;
    public static final int AUTO_REFRESH_10S = 10;
    public static final int AUTO_REFRESH_30S = 30;
    public static final int AUTO_REFRESH_1M = 60;
    public static final int AUTO_REFRESH_5M = 300;
    public static final int AUTO_REFRESH_10M = 600;
    public static final int AUTO_REFRESH_CAMERA = -1;

    public static final int DRIVE_TIMEOUT_DEFAULT = 20000;

    public static final int WIDGET_REFRESH_DISABLED = 0;
    public static final int WIDGET_REFRESH_5S = 5;
    public static final int WIDGET_REFRESH_10S = 10;
    public static final int WIDGET_REFRESH_30S = 30;
    public static final int WIDGET_REFRESH_1M = 60;

    /**
     * These stay null until reload assigns them. Every load and save method dereferences them, so
     * reload must run first; the constructor guarantees this.
     */
    private SharedPreferences settings = null;
    private SharedPreferences favorites = null;
    private SharedPreferences locations = null;
    private SharedPreferences lastSeen = null;
    private SharedPreferences widgets = null;

    private boolean grid_show_text = true;                  // General setting to display text close to camera image in List mode
    private int grid_port_horz_cells = GRID_PORT_CELLS_DEFAULT;     // Number of horizontal cells in portrait mode
    private int grid_land_horz_cells = GRID_LAND_CELLS_DEFAULT;     // Number of horizontal cells in landscape mode

    private int cities_map_type = MAP_TYPE_NORMAL;                    // Google map type when viewing by city
    private int traffic_objects_map_type = MAP_TYPE_NORMAL;           // Google map type when viewing traffic objects
    private int places_map_type = MAP_TYPE_NORMAL;                    // Google map type when viewing by place

    private boolean map_show_text = true;                   // Display text close to camera image when zooming into camera image in map display
    private boolean map_speed = true;                       // Display speed
    private boolean map_camera = true;                      // Display camera location icon
    private int map_drive_timeout = DRIVE_TIMEOUT_DEFAULT;  // Timeout value when getting drive time between two locations
    private boolean map_earth = false;                      // Display Google earth if present
    private boolean map_construction = true;                // Display constructions on map
    private boolean map_incident = true;                    // Display accidents on map
    private boolean map_special = true;                     // Display special events on map

    private int grid_map_view = GM_VIEW_COMB;               // Default view type for Grid-Map data window
    private int grid_map_map_type = MAP_TYPE_NORMAL;        // Default Google Map type for Map-Grid data window

    private int other_auto_refresh = AUTO_REFRESH_CAMERA;   // Auto Refresh setting for anything other than City Data

    private boolean purchase_initialized = false;           // True if purchases are initialized
    private long purchase_date = 0;                         // Purchase date if previously purchased(0 if not purchased)

    private int widget_refresh = WIDGET_REFRESH_DISABLED;   // Widget refresh frequency
    private boolean widget_rotate = false;                  // True if widget rotate is enabled

    private int last_notice = 0;                            // Last notice shown

    /**
     * Working copies rebuilt by the load methods. getLocations and getLastSeen hand out these same
     * objects, so caller edits change the stored state but reach storage only on the matching save
     * call.
     */
    private ArrayList<FavoriteList> favoritesList = new ArrayList<FavoriteList>();
    private ArrayList<LocationInfo> locationsList = new ArrayList<LocationInfo>();
    private ArrayList<LastSeenInfo> lastSeenList = new ArrayList<LastSeenInfo>();
    private ArrayList<WidgetInfo> widgetList = new ArrayList<WidgetInfo>();

    /**
     * Reads all five preference files right away, so a new instance reflects what was last
     * committed.
     */
    public Settings(Application app) {
        reload(app);
    }

    /**
     * Each file is opened just before its loader runs, because each loader reads the field
     * assigned on the line above it. Calling this again discards any in-memory change that was not
     * saved.
     */
    public void reload(Application app) {
        settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);     // General settings
        loadSettings();
        favorites = app.getSharedPreferences("favorites", Context.MODE_PRIVATE);   // Favorites settings
        loadFavorites();
        locations = app.getSharedPreferences("locations", Context.MODE_PRIVATE);   // Locations settings
        loadLocations();
        lastSeen = app.getSharedPreferences("lastseen", Context.MODE_PRIVATE);     // Last Seen settings
        loadLastSeen();
        widgets = app.getSharedPreferences("widgets", Context.MODE_PRIVATE);       // Widget settings
        loadWidgets();
    }

    /**
     * Each default here matches the field initializer and resetToDefault. A missing key, as on
     * first launch, therefore gives the same value as a fresh object.
     */
    public void loadSettings() {
        grid_port_horz_cells = settings.getInt("grid_port_horz_cells", GRID_PORT_CELLS_DEFAULT);
        grid_land_horz_cells = settings.getInt("grid_land_horz_cells", GRID_LAND_CELLS_DEFAULT);
        grid_show_text = settings.getBoolean("grid_show_text", true);
        cities_map_type = settings.getInt("cities_map_type", MAP_TYPE_NORMAL);
        traffic_objects_map_type = settings.getInt("traffic_objects_map_type", MAP_TYPE_NORMAL);
        places_map_type = settings.getInt("places_map_type", MAP_TYPE_NORMAL);
        map_show_text = settings.getBoolean("map_show_text", true);
        map_speed = settings.getBoolean("map_speed", true);
        map_camera = settings.getBoolean("map_camera", true);
        map_earth = settings.getBoolean("map_earth", false);
        map_construction = settings.getBoolean("map_construction", true);
        map_incident = settings.getBoolean("map_incident", true);
        map_special = settings.getBoolean("map_special", true);
        map_drive_timeout = settings.getInt("map_drive_timeout", DRIVE_TIMEOUT_DEFAULT);
        grid_map_view = settings.getInt("grid_map_view", GM_VIEW_COMB);
        grid_map_map_type = settings.getInt("grid_map_map_type", MAP_TYPE_NORMAL);
        other_auto_refresh = settings.getInt("other_auto_refresh", AUTO_REFRESH_CAMERA);
        purchase_initialized = settings.getBoolean("purchase_initialized", false);
        purchase_date = settings.getLong("purchase_date", 0);
        widget_refresh = settings.getInt("widget_refresh", WIDGET_REFRESH_DISABLED);
        widget_rotate = settings.getBoolean("widget_rotate", false);
        last_notice = settings.getInt("last_notice", 0);
    }

    /**
     * The clear and commit come first so that keys no longer written do not survive. Then every
     * field is written and committed in a second commit, so the file always holds exactly the
     * current field set. Any unsaved change made through a non-saving setter is persisted here as
     * well.
     */
    public void saveSettings(boolean bDataChanged) {
        SharedPreferences.Editor editor = settings.edit();

        editor.clear();
        editor.commit();

        editor.putInt("grid_port_horz_cells", grid_port_horz_cells);
        editor.putInt("grid_land_horz_cells", grid_land_horz_cells);
        editor.putBoolean("grid_show_text", grid_show_text);
        editor.putInt("cities_map_type", cities_map_type);
        editor.putInt("traffic_objects_map_type", traffic_objects_map_type);
        editor.putInt("places_map_type", places_map_type);
        editor.putBoolean("map_show_text", map_show_text);
        editor.putBoolean("map_camera", map_camera);
        editor.putBoolean("map_speed", map_speed);
        editor.putInt("map_drive_timeout", map_drive_timeout);
        editor.putBoolean("map_earth", map_earth);
        editor.putBoolean("map_construction", map_construction);
        editor.putBoolean("map_special", map_special);
        editor.putBoolean("map_incident", map_incident);
        editor.putInt("grid_map_view", grid_map_view);
        editor.putInt("grid_map_map_type", grid_map_map_type);
        editor.putInt("other_auto_refresh", other_auto_refresh);
        editor.putBoolean("purchase_initialized", purchase_initialized);
        editor.putLong("purchase_date", purchase_date);
        editor.putInt("widget_refresh", widget_refresh);
        editor.putBoolean("widget_rotate", widget_rotate);
        editor.putInt("last_notice", last_notice);

        editor.commit();

        // Other components are notified only when the caller says the change matters.
        // resetToDefault and the map-type setters pass true.
        if(bDataChanged) {
            // There is some important data changed, inform user applications
            Util.dataChanged();
        }
    }

    /**
     * Sorts a copy so that favoritesList keeps its storage order, which saveFavorites uses for key
     * numbering. Names compare ignoring case, so "bus" and "Alpha" come back as "Alpha", "bus".
     */
    public ArrayList<FavoriteList> getFavorites() {
        ArrayList<FavoriteList> sortedFavoritesList = new ArrayList<FavoriteList>(favoritesList);
        Collections.sort(sortedFavoritesList, new Comparator<FavoriteList>() {
            @Override
            public int compare(FavoriteList c1, FavoriteList c2)
            {
                return c1.name.compareToIgnoreCase(c2.name);
            }
        });
        return sortedFavoritesList;
    }

    /**
     * Rebuilds favoritesList from the favname/favid/favs keys numbered 0 to fav_count - 1. Each
     * loaded list is marked not predefined.
     */
    public void loadFavorites() {
        favoritesList.clear();

        int favCount = favorites.getInt("fav_count", 0);
        for(int i = 0; i < favCount; i++) {
            String favid = favorites.getString("favid" + i, "");
            // Slots with an empty id are dropped, so the loaded list can be shorter than
            // fav_count.
            if (favid.length() > 0) {
                String favname = favorites.getString("favname" + i, "");
                // The favs value is a ';'-joined list of entries, each either a bare webid or
                // webid>>>encodedName<<<. Splitting on runs of ';' drops the trailing empty piece
                // left by saveFavorites. An empty value yields one empty entry, which the length
                // check below skips.
                String[] favlist = favorites.getString("favs" + i, "").split("[;]+");

                FavoriteList fl = new FavoriteList(favname, favid, false);

                for(int j = 0; j < favlist.length; j++) {
                    String webid = favlist[j];
                    String favName = "";

                    // Example: "A12>>>Main+St<<<" gives index1 = 3 and webid "A12". The closing
                    // marker is found, and the name decodes to "Main St". A marker at position 0
                    // is not taken as one, so that whole entry stays the webid.
                    int index1 = favlist[j].indexOf(">>>");
                    if(index1 > 0) {
                        webid = favlist[j].substring(0, index1);
                        int index2 = favlist[j].indexOf("<<<", index1 + 3);
                        if(index2 > 0) {
                            favName = URLDecoder.decode(favlist[j].substring(index1 + 3, index2));
                        }
                        else {
                            // Without a closing marker, everything after ">>>" is taken as the
                            // name.
                            favName = URLDecoder.decode(favlist[j].substring(index1 + 3));
                        }
                    }
                    if (webid.length() > 0) {
                        fl.add(new FavInfo(webid, favName));
                    }
                }
                favoritesList.add(fl);
            }
        }
    }

    /**
     * Writes lists in their current order, renumbered from 0 with no gaps, and fav_count is the
     * number written. Other components are always notified afterwards.
     */
    public void saveFavorites() {
        SharedPreferences.Editor editor = favorites.edit();
        editor.clear();
        editor.commit();

        int count = 0;
        for (FavoriteList fl : favoritesList) {
            editor.putString("favname" + count, fl.name);
            editor.putString("favid" + count, fl.id);

            String cctvids = "";
            for (FavInfo fi : fl) {
                String favString = fi.getWebid();
                // Names are URL-encoded so that ';', '<' and '>' inside a name become %3B, %3C and
                // %3E and cannot break the entry format read by loadFavorites. An empty name
                // writes only the webid.
                if(fi.getName().length() > 0) {
                    favString += ">>>" + URLEncoder.encode(fi.getName()) + "<<<";
                }
                cctvids += favString + ";";
            }
            editor.putString("favs" + count, cctvids);

            count++;
        }
        editor.putInt("fav_count", count);

        editor.commit();

        // Inform user applications
        Util.dataChanged();
    }

    public ArrayList<LocationInfo> getLocations() {
        return locationsList;
    }

    /**
     * A slot is loaded only when its name and both coordinates are non-empty. Double.parseDouble
     * then requires the coordinate text to be a valid number.
     */
    public void loadLocations() {
        locationsList.clear();

        int locCount = locations.getInt("loc_count", 0);
        for(int i = 0; i < locCount; i++) {
            String locname = locations.getString("locname" + i, "");
            String loclat = locations.getString("loclat" + i, "");
            String loclon = locations.getString("loclon" + i, "");
            if(!locname.isEmpty() && !loclat.isEmpty() && !loclon.isEmpty()) {
                locationsList.add(new LocationInfo(locname, Double.parseDouble(loclat), Double.parseDouble(loclon)));
            }
        }
    }

    /**
     * Coordinates are written as Double.toString text, which loadLocations reads back with
     * Double.parseDouble.
     */
    public void saveLocations() {
        SharedPreferences.Editor editor = locations.edit();
        editor.clear();
        editor.commit();

        int count = 0;
        for (LocationInfo li : locationsList) {
            editor.putString("locname" + count, li.name);
            // No coordinates are saved empty, and loadLocations skips that slot.
            editor.putString("loclat" + count, li.lat == null ? "" : li.lat.toString());
            editor.putString("loclon" + count, li.lon == null ? "" : li.lon.toString());

            count++;
        }
        editor.putInt("loc_count", count);

        editor.commit();

        // Inform user applications
        Util.dataChanged();
    }

    /**
     * Slots with an empty id are skipped. For the rest, Integer.parseInt needs lasttype to be
     * decimal text; saveLastSeen always writes the type and id of a slot together.
     */
    public void loadLastSeen() {
        lastSeenList.clear();

        int lastCount = lastSeen.getInt("last_count", 0);
        for(int i = 0; i < lastCount; i++) {
            String lastid = lastSeen.getString("lastid" + i, "");
            if(lastid.length() > 0) {
                int lasttype = Integer.parseInt(lastSeen.getString("lasttype" + i, ""));
                LastSeenInfo lsi = new LastSeenInfo(lasttype, lastid);
                lastSeenList.add(lsi);
            }
        }
    }

    /**
     * Stores the list in its current most-recent-first order, so index 0 is reloaded as the top
     * item. Unlike the favorites and locations saves, this does not call Util.dataChanged.
     */
    public void saveLastSeen() {
        SharedPreferences.Editor editor = lastSeen.edit();
        editor.clear();
        editor.commit();

        int count = 0;
        for (LastSeenInfo lsi : lastSeenList) {
            editor.putString("lasttype" + count, Integer.toString(lsi.type));
            editor.putString("lastid" + count, lsi.id);

            count++;
        }
        editor.putInt("last_count", count);

        editor.commit();
    }

    /**
     * A missing widget id reads as -1, and ids of 0 or less are skipped. A missing position falls
     * back to 0, the first favorite.
     */
    public void loadWidgets() {
        widgetList.clear();

        int widgetCount = widgets.getInt("widget_count", 0);
        for(int i = 0; i < widgetCount; i++) {
            int widgetId = widgets.getInt("widgetid" + i, -1);
            if(widgetId > 0) {
                String favId = widgets.getString("widgetfavid" + i, "");
                int pos = widgets.getInt("widgetpos" + i, 0);
                widgetList.add(new WidgetInfo(widgetId, favId, pos));
            }
        }
    }

    /**
     * Written in list order and renumbered from 0, with widget_count equal to the number of
     * entries.
     */
    public void saveWidgets() {
        SharedPreferences.Editor editor = widgets.edit();
        editor.clear();
        editor.commit();

        int count = 0;
        for (WidgetInfo wi : widgetList) {
            editor.putInt("widgetid" + count, wi.widgetId);
            editor.putString("widgetfavid" + count, wi.favId);
            editor.putInt("widgetpos" + count, wi.pos);

            count++;
        }
        editor.putInt("widget_count", count);

        editor.commit();
    }

    /**
     * Puts every general setting back to its default and persists it with a change notification.
     * The purchase fields and all lists are left as they are; saveSettings writes the purchase
     * fields back unchanged.
     */
    public void resetToDefault() {
        grid_port_horz_cells = GRID_PORT_CELLS_DEFAULT;
        grid_land_horz_cells = GRID_LAND_CELLS_DEFAULT;
        grid_show_text = true;
        cities_map_type = MAP_TYPE_NORMAL;
        traffic_objects_map_type = MAP_TYPE_NORMAL;
        places_map_type = MAP_TYPE_NORMAL;
        map_show_text = true;
        map_camera = true;
        map_speed = true;
        map_earth = false;
        map_special = true;
        map_construction = true;
        map_incident = true;
        map_drive_timeout = DRIVE_TIMEOUT_DEFAULT;
        grid_map_view = GM_VIEW_COMB;
        grid_map_map_type = MAP_TYPE_NORMAL;
        other_auto_refresh = AUTO_REFRESH_CAMERA;
        widget_refresh = WIDGET_REFRESH_DISABLED;
        widget_rotate = false;
        last_notice = 0;

        saveSettings(true);
    }

    /**
     * Tries "UL1", "UL2" and so on, and returns the first id no favorite list uses, ignoring case.
     * With existing ids UL1 and UL3 this returns UL2. The loop always ends, because the list is
     * finite and each count is new.
     */
    public String getFavNewId() {
        int count = 1;
        while(true) {
            String id = "UL" + count;

            boolean found = false;
            for (FavoriteList fl : favoritesList) {
                if (fl.id.equalsIgnoreCase(id)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return id;
            }
            count++;
        }
    }

    /**
     * Creates an empty list under a fresh id, saves favorites at once, and returns the id so the
     * caller can refer to the list.
     */
    public String addFavorite(String name) {
        String id = getFavNewId();

        favoritesList.add(new FavoriteList(name, id, false));

        saveFavorites();

        return id;
    }

    /**
     * An unknown id gives an empty name rather than null.
     */
    public String getFavoriteName(String id) {
        FavoriteList fl = getFavorite(id);
        return (fl == null) ? "" : fl.name;
    }

    /**
     * Every list whose id matches, ignoring case, is renamed, and favorites are saved once per
     * match. Nothing is saved when the id is unknown.
     */
    public void renameFavorite(String id, String newName) {
        for(FavoriteList f : favoritesList) {
            if(f.id.equalsIgnoreCase(id)) {
                f.name = newName;
                saveFavorites();
            }
        }
    }

    /**
     * Returns the stored object itself, so changes to it take effect in memory and need
     * saveFavorites to persist.
     */
    public FavoriteList getFavorite(String id) {
        for(FavoriteList f : favoritesList) {
            if(f.id.equalsIgnoreCase(id)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Builds a new list with the same name, id and predefined flag. It keeps only entries whose
     * webid CameraManager resolves to a camera, so the stored list is never modified. The result
     * is null for an unknown id and an empty list when no camera resolves.
     */
    public FavoriteList getValidFavorite(String id) {
        for(FavoriteList f : favoritesList) {
            if(f.id.equalsIgnoreCase(id)) {
                CameraManager cm = Util.getCameraManager();
                FavoriteList list = new FavoriteList(f.name, f.id, f.isPredefined);
                for(FavInfo fi : f) {
                    CameraInfo ci = cm.getCamera(fi.getWebid());
                    if(ci != null) {
                        list.add(fi);
                    }
                }
                return list;
            }
        }
        return null;
    }

    // Remove a selected favorite
    public boolean removeFavorite(String id) {
        for(int i = 0; i < favoritesList.size(); i++) {
            if(favoritesList.get(i).id.equalsIgnoreCase(id)) {
                favoritesList.remove(i);
                saveFavorites();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an existing entry when the name matches ignoring case and both coordinates are equal
     * or both null. The == test covers the both-null case before equals is tried. The same name
     * with different coordinates adds a second entry, and getLocation will keep returning the
     * first. Nothing is saved here; saveLocations must be called to persist.
     */
    public LocationInfo addLocation(String name, Double lat, Double lon) {
        LocationInfo li = null;
        boolean bFound = false;
        for(LocationInfo li2 : locationsList) {
            if(li2.name.equalsIgnoreCase(name)
                    && (li2.lat == lat || (li2.lat != null && li2.lat.equals(lat)))
                    && (li2.lon == lon || (li2.lon != null && li2.lon.equals(lon)))) {
                bFound = true;
                li = li2;
                break;
            }
        }
        if(!bFound) {
            li = new LocationInfo(name, lat, lon);
            locationsList.add(li);
        }
        return li;
    }

    /**
     * The first entry whose name matches ignoring case wins, and null means none does.
     */
    public LocationInfo getLocation(String name) {
        for(LocationInfo li : locationsList) {
            if(li.name.equalsIgnoreCase(name)) {
                return li;
            }
        }
        return null;
    }

    /**
     * Removes only the first case-insensitive name match and does not save.
     */
    public boolean removeLocation(String name) {
        for (int i = 0; i < locationsList.size(); i++) {
            LocationInfo li = locationsList.get(i);
            if(li.name.equalsIgnoreCase(name)) {
                locationsList.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Renames only the first case-insensitive match in place and does not save. The result is
     * false when no name matches.
     */
    public boolean renameLocation(String oldName, String newName) {
        for (int i = 0; i < locationsList.size(); i++) {
            LocationInfo li = locationsList.get(i);
            if(li.name.equalsIgnoreCase(oldName)) {
                li.name = newName;
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps a most-recent-first list of at most LAST_SEEN_MAX_ITEMS unique (type, id) pairs, with
     * ids compared ignoring case. Seeing an item again moves it to the front.
     */
    public void addLastSeen(int type, String id) {
        // If the id and type are already in the list, remove them
        for(int i = 0; i < lastSeenList.size(); i++) {
            LastSeenInfo lsi = lastSeenList.get(i);
            // The type must match too, so the same id seen under another type stays a separate
            // entry.
            if(lsi.id.equalsIgnoreCase(id) && lsi.type == type) {
                lastSeenList.remove(i);
                break;
            }
        }

        // Add to the top of the list, this will be the latest seen
        lastSeenList.add(0, new LastSeenInfo(type, id));

        // Trim list
        while(lastSeenList.size() > LastSeenInfo.LAST_SEEN_MAX_ITEMS) {
            lastSeenList.remove(lastSeenList.size() - 1);
        }

        // Save Last Seen list
        saveLastSeen();
    }

    public ArrayList<LastSeenInfo> getLastSeen() {
        return lastSeenList;
    }

    /**
     * Null when nothing has been seen yet. Otherwise it is the most recent entry, because
     * addLastSeen inserts at index 0.
     */
    public LastSeenInfo getTopLastSeen() {
        return (lastSeenList.size() > 0) ? lastSeenList.get(0) : null;
    }

    public int getGridPortHorzCells() {
        return grid_port_horz_cells;
    }

    /**
     * This and several other setters change memory only; saveSettings must be called afterwards to
     * keep the value.
     */
    public void setGridPortHorzCells(int cells) {
        grid_port_horz_cells = cells;
    }

    public int getGridLandHorzCells() {
        return grid_land_horz_cells;
    }

    public void setGridLandHorzCells(int cells) {
        grid_land_horz_cells = cells;
    }

    public boolean getGridShowText() {
        return grid_show_text;
    }

    public void setGridShowText(boolean show) {
        grid_show_text = show;
    }

    public int getCitiesMapType() {
        return cities_map_type;
    }

    /**
     * Saves the whole settings file at once with a change notification, so any pending unsaved
     * setting is written along with this one.
     */
    public void setCitiesMapType(int type) {
        cities_map_type = type;
        saveSettings(true);
    }

    public int getTrafficObjectsMapType() {
        return traffic_objects_map_type;
    }

    public void setTrafficObjectsMapType(int type) {
        traffic_objects_map_type = type;
        saveSettings(true);
    }

    public int getPlacesMapType() {
        return places_map_type;
    }

    public void setPlacesMapType(int type) {
        places_map_type = type;
        saveSettings(true);
    }

    public boolean getMapShowText() {
        return map_show_text;
    }

    public void setMapShowText(boolean show) {
        map_show_text = show;
    }

    public boolean getMapCamera() {
        return map_camera;
    }

    public void setMapCamera(boolean show) {
        map_camera = show;
    }

    public boolean getMapSpeed() {
        return map_speed;
    }

    public void setMapSpeed(boolean show) {
        map_speed = show;
        saveSettings(true);
    }

    public boolean getMapEarth() {
        return map_earth;
    }

    public void setMapEarth(boolean show) {
        map_earth = show;
        saveSettings(true);
    }

    public int getMapDriveTimeout() {
        return map_drive_timeout;
    }

    public void setMapDriveTimeout(int drive) {
        map_drive_timeout = drive;
    }

    public boolean getMapConstruction() {
        return map_construction;
    }

    public void setMapConstruction(boolean show) {
        map_construction = show;
    }

    public boolean getMapSpecial() {
        return map_special;
    }

    public void setMapSpecial(boolean show) {
        map_special = show;
    }

    public boolean getMapIncident() {
        return map_incident;
    }

    public void setMapIncident(boolean show) {
        map_incident = show;
    }

    public int getGridMapView() {
        return grid_map_view;
    }

    public void setGridMapView(int gmView) {
        grid_map_view = gmView;
    }

    public int getGridMapMapType() {
        return grid_map_map_type;
    }

    public void setGridMapMapType(int type) {
        grid_map_map_type = type;
        saveSettings(true);
    }

    /**
     * Reads the value stored as other_auto_refresh, which defaults to AUTO_REFRESH_CAMERA.
     */
    public int getAutoRefresh() {
        return other_auto_refresh;
    }

    public void setAutoRefresh(int auto_refresh) {
        other_auto_refresh = auto_refresh;
    }

    public boolean getPurchaseInitialized() {
        return purchase_initialized;
    }

    public void setPurchaseInitialized(boolean init) {
        purchase_initialized = init;
    }

    public long getPurchaseDate() {
        return purchase_date;
    }

    public void setPurchaseDate(long date) {
        purchase_date = date;
    }

    public int getWidgetRefresh() {
        return widget_refresh;
    }

    public void setWidgetRefresh(int widget_refresh) {
        this.widget_refresh = widget_refresh;
    }

    public boolean getWidgetRotate() {
        return widget_rotate;
    }

    public void setWidgetRotate(boolean widget_rotate) {
        this.widget_rotate = widget_rotate;
    }

    public int getLastNotice() {
        return last_notice;
    }

    /**
     * Saves immediately, unlike the other widget and purchase setters nearby.
     */
    public void setLastNotice(int last_notice) {
        this.last_notice = last_notice;
        saveSettings(true);
    }

    /**
     * Breaking right after remove ends the inner for-each before its iterator runs again, which
     * would otherwise throw ConcurrentModificationException. Ids not in the list are ignored, and
     * the file is saved once after all removals.
     */
    public void removeWidget(int[] widgetIdList) {
        for (int widgetId : widgetIdList) {
            for (WidgetInfo wi : widgetList) {
                if(wi.widgetId == widgetId) {
                    widgetList.remove(wi);
                    break;
                }
            }
        }
        saveWidgets();
    }

    /**
     * A known widget id gets the new favorite id but keeps its stored position. An unknown one is
     * appended. Saves either way.
     */
    public void addWidget(int widgetId, String favId) {
        boolean bFound = false;
        for (WidgetInfo wi : widgetList) {
            if (wi.widgetId == widgetId) {
                wi.favId = favId;
                bFound = true;
                break;
            }
        }
        if (!bFound) {
            widgetList.add(new WidgetInfo(widgetId, favId));
        }
        saveWidgets();
    }

    /**
     * An unknown widget gives an empty favorite id.
     */
    public String getWidgetFavId(int widgetId) {
        for (WidgetInfo wi : widgetList) {
            if(wi.widgetId == widgetId) {
                return wi.favId;
            }
        }
        return "";
    }

    /**
     * An unknown widget gives position 0.
     */
    public int getWidgetPos(int widgetId) {
        for (WidgetInfo wi : widgetList) {
            if(wi.widgetId == widgetId) {
                return wi.pos;
            }
        }
        return 0;
    }

    /**
     * Advances within the widget's favorite list and saves only when the position changes. With 3
     * favorites, pos goes 0 to 1 to 2. At 2 it wraps to 0 only if bRotate is set and otherwise
     * stays. An empty or missing list leaves pos untouched.
     */
    public void setWidgetNextPos(int widgetId, boolean bRotate) {
        for (WidgetInfo wi : widgetList) {
            if(wi.widgetId == widgetId) {
                FavoriteList fl = getFavorite(wi.favId);
                if(fl != null) {
                    if (wi.pos < fl.size() - 1) {
                        wi.pos++;
                        saveWidgets();
                    }
                    else if(bRotate && fl.size() > 0) {
                        wi.pos = 0;
                        saveWidgets();
                    }
                }
                break;
            }
        }
    }

    // Decrement the widget position
    // If bRotate is set and we are at the first position, wrap to the last one
    public void setWidgetPrevPos(int widgetId, boolean bRotate) {
        for (WidgetInfo wi : widgetList) {
            if(wi.widgetId == widgetId) {
                if(wi.pos > 0) {
                    wi.pos--;
                    saveWidgets();
                }
                else if(bRotate) {
                    FavoriteList fl = getFavorite(wi.favId);
                    // Wrapping needs at least two entries. With 3 favorites, pos 0 becomes 2. With
                    // one entry the target would equal the current position 0, and with none it
                    // would be -1.
                    if(fl != null && fl.size() > 1) {
                        wi.pos = fl.size() - 1;
                        saveWidgets();
                    }
                }
                break;
            }
        }
    }
}
