/*
 * Keeps the app's metadata in one SQLite database with five tables. Loaders write cameras, cities
 * and markers through the fill methods. Each fill empties its tables and inserts the new rows in
 * one transaction, so a failed load leaves the old rows in place. Readers return cameras and
 * markers in insertion order and cities sorted by name. tlurls holds one image URL per camera id,
 * matched without regard to case, and fillCameras empties it along with the cameras. metadata
 * holds single string values by key; times are stored as decimal text and read back as 0 when
 * missing.
 */
package com.drarebex.tclib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The metadata database: cameras, cities and parking markers as the last load left them, the
 * image URL found for each camera, and single values (timestamps, pub token, London root).
 */
public class DbHandler extends SQLiteOpenHelper {
	private static final String DB_NAME = "trafficcameras.db";
	/**
	 * Raising this runs onUpgrade, which drops every table, so all rows, URLs and stored times are
	 * lost.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * readCamera's column indexes 0 to 10, the value array in fillCameras and the CREATE TABLE all
	 * follow this order; moving one name means changing all three.
	 */
	private static final String CAMERA_COLUMNS = "webid, name, orientation, tempdis, refreshrate, citycode, provider, latitude, longitude, zipcode, fullimage";

	public DbHandler(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE cameras (" + CAMERA_COLUMNS + ")");
		// The NOCASE index serves getCamera's case-insensitive lookup by id.
		db.execSQL("CREATE INDEX cameras_webid ON cameras (webid COLLATE NOCASE)");
		db.execSQL("CREATE INDEX cameras_city ON cameras (citycode)");
		db.execSQL("CREATE TABLE cities (code, name, fullname, alert, latitude, longitude, count INTEGER, state)");
		db.execSQL("CREATE TABLE markers (type INTEGER, id, description, message, latitude, longitude)");
		// The NOCASE primary key makes "AB1" and "ab1" one row, so setTLUrl replaces rather than
		// adds, and getTLUrl finds the URL in either case.
		db.execSQL("CREATE TABLE tlurls (webid PRIMARY KEY COLLATE NOCASE, url)");
		// key is the primary key, so setValue's INSERT OR REPLACE keeps one row per key.
		db.execSQL("CREATE TABLE metadata (key PRIMARY KEY, value)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops every table, so after an upgrade getTime reads 0 and getTLUrl reads "".
		for (String table : new String[] { "cameras", "cities", "markers", "tlurls", "metadata" })
			db.execSQL("DROP TABLE IF EXISTS " + table);
		onCreate(db);
	}

	private static CameraInfo readCamera(Cursor c) {
		return new CameraInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
				c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10));
	}

	/**
	 * where is appended directly after "FROM cameras", so it must start with a space; args fill
	 * its ? marks in order. The cursor is closed in finally even when reading a row throws.
	 */
	private ArrayList<CameraInfo> queryCameras(String where, String... args) {
		ArrayList<CameraInfo> cameras = new ArrayList<CameraInfo>();
		Cursor c = getReadableDatabase().rawQuery("SELECT " + CAMERA_COLUMNS + " FROM cameras" + where, args);
		try {
			while (c.moveToNext())
				cameras.add(readCamera(c));
		} finally {
			c.close();
		}
		return cameras;
	}

	/**
	 * ORDER BY is appended after where, so where must not carry its own ordering.
	 */
	private ArrayList<CityInfo> queryCities(String where, String... args) {
		ArrayList<CityInfo> cities = new ArrayList<CityInfo>();
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT code, name, fullname, alert, latitude, longitude, count, state FROM cities" + where + " ORDER BY name COLLATE NOCASE", args);
		try {
			while (c.moveToNext())
				cities.add(new CityInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
						c.getString(4), c.getString(5), c.getInt(6), c.getString(7)));
		} finally {
			c.close();
		}
		return cities;
	}

	/**
	 * Returns null when no camera has this id.
	 */
	public CameraInfo getCamera(String webid) {
		// COLLATE NOCASE lets "abc" find a camera stored as "ABC"; if several rows match, only the
		// first is used.
		ArrayList<CameraInfo> cameras = queryCameras(" WHERE webid = ? COLLATE NOCASE", webid);
		return cameras.isEmpty() ? null : cameras.get(0);
	}

	/**
	 * The cameras in the order of the ids; unknown ids are left out.
	 */
	public ArrayList<CameraInfo> getCamerasFromWebids(ArrayList<String> webids) {
		// One query per id, so a repeated id repeats the camera in the result.
		ArrayList<CameraInfo> cameras = new ArrayList<CameraInfo>();
		for (String webid : webids) {
			CameraInfo ci = getCamera(webid);
			if (ci != null)
				cameras.add(ci);
		}
		return cameras;
	}

	public ArrayList<CameraInfo> getCityCameras(String cityCode) {
		// rowid follows the insertion order of the last fillCameras. Unlike webid, citycode is
		// compared with case.
		return queryCameras(" WHERE citycode = ? ORDER BY rowid", cityCode);
	}

	public ArrayList<CameraInfo> getStateCameras(String stateCode) {
		// Cameras whose citycode has no row in cities are never returned.
		return queryCameras(" WHERE citycode IN (SELECT code FROM cities WHERE state = ?) ORDER BY rowid", stateCode);
	}

	public ArrayList<CameraInfo> getAllCameras() {
		return queryCameras(" ORDER BY rowid");
	}

	public ArrayList<CameraCoordinates> getCamerasForMyLocation() {
		ArrayList<CameraCoordinates> coordinates = new ArrayList<CameraCoordinates>();
		Cursor c = getReadableDatabase().rawQuery("SELECT webid, latitude, longitude FROM cameras ORDER BY rowid", null);
		try {
			while (c.moveToNext())
				coordinates.add(new CameraCoordinates(c.getString(0), c.getString(1), c.getString(2)));
		} finally {
			c.close();
		}
		return coordinates;
	}

	public ArrayList<CityInfo> getCities() {
		return queryCities("");
	}

	public ArrayList<Object> getStateCities(String stateCode) {
		// Holds the same cities as queryCities, copied into a list of Object.
		return new ArrayList<Object>(queryCities(" WHERE state = ?", stateCode));
	}

	/**
	 * Returns "" for an unknown city.
	 */
	public String getFullCityName(String cityCode) {
		ArrayList<CityInfo> cities = queryCities(" WHERE code = ?", cityCode);
		// With several rows of one code, the first one sorted by name is used.
		return cities.isEmpty() ? "" : cities.get(0).fullCityName;
	}

	public ArrayList<TrafficObject> getOttawaMarkers() {
		ArrayList<TrafficObject> markers = new ArrayList<TrafficObject>();
		Cursor c = getReadableDatabase().rawQuery("SELECT type, id, description, message, latitude, longitude FROM markers ORDER BY rowid", null);
		try {
			while (c.moveToNext())
				markers.add(new TrafficObject(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)));
		} finally {
			c.close();
		}
		return markers;
	}

	/**
	 * Empties the tables and inserts the rows, all or nothing.
	 */
	private void replaceRows(String[] tables, String insert, ArrayList<Object[]> rows) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (String table : tables)
				db.delete(table, null, null);
			for (Object[] row : rows)
				db.execSQL(insert, row);
			db.setTransactionSuccessful();
		} finally {
			// Without setTransactionSuccessful, an exception in any insert rolls back the deletes
			// as well.
			db.endTransaction();
		}
	}

	/**
	 * Replaces all cameras; the image URLs found for the old ones are dropped with them.
	 */
	public void fillCameras(ArrayList<CameraInfo> cameras) {
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		for (CameraInfo ci : cameras)
			rows.add(new Object[] { ci.webid, ci.name, ci.orientation, ci.tempdis, ci.refreshRate, ci.cityCode,
					ci.provider, ci.latitude, ci.longitude, ci.zipCode, ci.fullimage });
		// tlurls is emptied in the same transaction, so an image URL has to be found again after
		// each camera reload.
		replaceRows(new String[] { "cameras", "tlurls" }, "INSERT INTO cameras (" + CAMERA_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", rows);
	}

	public void fillCities(ArrayList<CityInfo> cities) {
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		for (CityInfo ci : cities)
			rows.add(new Object[] { ci.code, ci.name, ci.fullCityName, ci.alert, ci.latitude, ci.longitude, ci.count, ci.stateCode });
		// The INSERT has no column list, so the array order must match the CREATE TABLE order of
		// cities.
		replaceRows(new String[] { "cities" }, "INSERT INTO cities VALUES (?, ?, ?, ?, ?, ?, ?, ?)", rows);
	}

	public void fillOttawaMarkers(ArrayList<TrafficObject> markers) {
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		for (TrafficObject to : markers)
			rows.add(new Object[] { to.type, to.id, to.desc, to.message, to.lat, to.lon });
		replaceRows(new String[] { "markers" }, "INSERT INTO markers VALUES (?, ?, ?, ?, ?, ?)", rows);
	}

	/**
	 * The first column of the query's first row, or "" when it has no row.
	 */
	private String queryString(String sql, String arg) {
		Cursor c = getReadableDatabase().rawQuery(sql, new String[] { arg });
		try {
			// moveToFirst is false on an empty result, which gives "".
			return c.moveToFirst() ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	/**
	 * Returns "" when no URL is stored for the camera.
	 */
	public String getTLUrl(String webid) {
		return queryString("SELECT url FROM tlurls WHERE webid = ?", webid);
	}

	public void setTLUrl(String webid, String url) {
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO tlurls VALUES (?, ?)", new Object[] { webid, url });
	}

	private String getValue(String key) {
		return queryString("SELECT value FROM metadata WHERE key = ?", key);
	}

	private void setValue(String key, String value) {
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO metadata VALUES (?, ?)", new Object[] { key, value });
	}

	/**
	 * Returns 0 when no time was stored.
	 */
	private long getTime(String key) {
		String value = getValue(key);
		// An empty value gives 0; otherwise the text is parsed, e.g. "12345" gives 12345L, and
		// non-numeric text throws NumberFormatException.
		return value.length() == 0 ? 0 : Long.parseLong(value);
	}

	public long getMetadataTimeStamp() {
		return getTime("metadata_time");
	}

	public void setMetadataTimeStamp(long time) {
		setValue("metadata_time", Long.toString(time));
	}

	public long getCamerasTimeStamp() {
		return getTime("cameras_time");
	}

	public void setCamerasTimeStamp(long time) {
		setValue("cameras_time", Long.toString(time));
	}

	public void setPubToken(String pubToken) {
		setValue("pub_token", pubToken);
	}

	public String getLondonRoot() {
		return getValue("london_root");
	}

	public void setLondonRoot(String root) {
		setValue("london_root", root);
	}
}
