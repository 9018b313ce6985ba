/*
 * Loads camera, city, traffic-event and Ottawa marker data from XML pull parsers, stores them
 * through the DbHandler returned by Util.getDbHandler(), and answers queries by reading them back.
 * Parsed events are not stored in the database but kept in three in-memory lists that are swapped
 * whole under the object's lock. Camera queries either pass straight to the database or filter its
 * coordinate list by great-circle distance, in miles, from a point. parseCameraMetadata fills a
 * per-city camera count that parseCityMetadata later reads, so camera metadata has to be parsed
 * before city metadata in the same instance.
 */
package com.drarebex.tclib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds no database connection of its own; every method fetches the handler from
 * Util.getDbHandler() at call time, so the only per-instance state is the three event lists and
 * the city count map.
 */
public class CameraManager {

    private static final String TAG = "cameramanager";

    // current event lists
    private ArrayList<EventInfo> eventsIncident;
    private ArrayList<EventInfo> eventsConstruction;
    private ArrayList<EventInfo> eventsSpecial;

    /**
     * All three lists start empty, so the event getters return an empty list rather than null
     * before the first successful parseEvents call.
     */
    public CameraManager() {
        eventsIncident = new ArrayList<EventInfo>();
        eventsConstruction = new ArrayList<EventInfo>();
        eventsSpecial = new ArrayList<EventInfo>();
    }

    /**
     * Returns whatever the database lookup gives for this webid; getMyLocationCameras and
     * getFavoriteCameras treat a null result as an unknown camera and skip it.
     */
    public CameraInfo getCamera(String webid) {
        DbHandler db = Util.getDbHandler();
        return db.getCamera(webid);
    }

    public ArrayList<CameraInfo> getCamerasFromWebids(ArrayList<String> webids) {
        DbHandler db = Util.getDbHandler();
        return db.getCamerasFromWebids(webids);
    }

    /**
     * Returns the requested cameras first, followed by every other camera within AROUND_SIZE miles
     * of the centre of the requested cameras' bounding box.
     */
    public ArrayList<CameraInfo> getCamerasFromWebidsAndAround(ArrayList<String> webids) {
        DbHandler db = Util.getDbHandler();
        ArrayList<CameraInfo> cameras = db.getCamerasFromWebids(webids);
        // Returning early on an empty list keeps cameras.get(0) below from throwing and also skips
        // the radius search.
        if (cameras.size() == 0) return cameras;

        // get the center of the bounding box of all cameras
        CameraInfo c0 = cameras.get(0);
        // The first camera seeds both ends of each range, so the loop starts at index 1.
        // Coordinates are stored as strings, and a value that does not parse throws
        // NumberFormatException out of this method.
        double latMin = Double.parseDouble(c0.latitude);
        double latMax = latMin;
        double longMin = Double.parseDouble(c0.longitude);
        double longMax = longMin;

        for (int i=1; i<cameras.size(); ++i) {
            CameraInfo ci = cameras.get(i);
            double dlat = Double.parseDouble(ci.latitude);
            double dlong = Double.parseDouble(ci.longitude);
            if (dlat < latMin) latMin = dlat;
            if (dlat > latMax) latMax = dlat;
            if (dlong < longMin) longMin = dlong;
            if (dlong > longMax) longMax = dlong;
        }
        // Takes the midpoint of each range rather than an average of points; cameras at latitudes
        // 40.0 and 41.0 and longitudes -74.0 and -73.0 give a centre of 40.5, -73.5.
        double lat = (latMin + latMax) / 2.;
        double longt = (longMin + longMax) / 2.;

        // add cameras around the center point
        ArrayList<String> aroundCameras = getAroundCameraIds(lat, longt, webids);
        // getAroundCameraIds has already excluded the requested webids, so appending its result
        // adds no camera that the first query returned.
        ArrayList<CameraInfo> moreCameras = db.getCamerasFromWebids(aroundCameras);
        cameras.addAll(moreCameras);

        return cameras;
    }

    public ArrayList<CameraInfo> getCityCameras(String cityCode) {
        DbHandler db = Util.getDbHandler();
        return db.getCityCameras(cityCode);
    }

    public ArrayList<CameraInfo> getAllCameras() {
        DbHandler db = Util.getDbHandler();
        return db.getAllCameras();
    }

    public ArrayList<CityInfo> getCities() {
        DbHandler db = Util.getDbHandler();
        return db.getCities();
    }

    public String getFullCityName(String cityCode) {
        DbHandler db = Util.getDbHandler();
        return db.getFullCityName(cityCode);
    }

    public ArrayList<CameraInfo> getStateCameras(String stateCode) {
        DbHandler db = Util.getDbHandler();
        return db.getStateCameras(stateCode);
    }

    public ArrayList<Object> getStateCities(String stateCode) {
        DbHandler db = Util.getDbHandler();
        return db.getStateCities(stateCode);
    }

    /**
     * The search radius in miles, shared by getAroundCameraIds and getMyLocationCameras; a camera
     * exactly at this distance still counts because both compare with <=.
     */
    private static final double AROUND_SIZE = 50; // in miles
    /**
     * Scans every camera coordinate row in the database and collects the webids within AROUND_SIZE
     * miles of the given point, leaving out any webid already in webidsExisting.
     */
    private ArrayList<String> getAroundCameraIds(double lat, double longt, ArrayList<String> webidsExisting) {
        ArrayList<String> webids = new ArrayList<String>();

        DbHandler db = Util.getDbHandler();
        ArrayList<CameraCoordinates> cameras = db.getCamerasForMyLocation();
        // Location.distanceBetween writes the distance in metres into results[0]. The same array
        // is reused for every camera because only that slot is read before the next call
        // overwrites it.
        float[] results = new float[3];
        for (CameraCoordinates cc : cameras) {
            Double lat1 = Double.parseDouble(cc.latitude);
            Double lon1 = Double.parseDouble(cc.longitude);
            Location.distanceBetween(lat, longt, lat1, lon1, results);

            // Converts metres to miles; 80467 m gives about 49.9999 miles, which falls within the
            // 50-mile radius.
            double miles = 0.000621371 * results[0];

            if (miles <= AROUND_SIZE) {
                boolean bfound = false;
                // A linear, case-insensitive scan of the excluded ids for each nearby camera, so
                // "ABC1" and "abc1" count as the same camera.
                for(String existingWebid : webidsExisting) {
                    if (existingWebid.equalsIgnoreCase(cc.webid)) {
                        bfound = true;
                        break;
                    }
                }
                if (bfound == false) webids.add(cc.webid);
            }
        }
        return webids;
    }

    public ArrayList<TrafficObject> getOttawaMarkers() {
        DbHandler db = Util.getDbHandler();
        return db.getOttawaMarkers();
    }

    /**
     * Uses the same radius test as getAroundCameraIds, but then loads the full CameraInfo row for
     * each match. A camera that has coordinates but no camera row is dropped.
     */
    public ArrayList<CameraInfo> getMyLocationCameras(Double lat, Double lon) {
        DbHandler db = Util.getDbHandler();
        ArrayList<CameraCoordinates> cameras = db.getCamerasForMyLocation();

        ArrayList<CameraInfo> locationCameras = new ArrayList<CameraInfo>();

        float[] results = new float[3];
        for (CameraCoordinates cc : cameras) {
            Double lat1 = Double.parseDouble(cc.latitude);
            Double lon1 = Double.parseDouble(cc.longitude);
            Location.distanceBetween(lat, lon, lat1, lon1, results);

            double miles = 0.000621371 * results[0];

            if (miles <= AROUND_SIZE) {
                CameraInfo ci = db.getCamera(cc.webid);
                if (ci != null) locationCameras.add(ci);
            }
        }

        return locationCameras;
    }

    /**
     * Keeps the favourites' order. When the stored favourite has a non-empty name, it replaces the
     * name on the CameraInfo returned here, so the list shows the user's label and not the feed's
     * name. Favourites whose camera is no longer in the database are left out.
     */
    public ArrayList<CameraInfo> getFavoriteCameras(FavoriteList favlist) {
        DbHandler db = Util.getDbHandler();

        ArrayList<CameraInfo> favCameras = new ArrayList<CameraInfo>();

        for (FavInfo fi : favlist) {
            CameraInfo ci = db.getCamera(fi.getWebid());
            if (ci != null) {
                if (fi.getName().length() > 0) ci.name = fi.getName();
                favCameras.add(ci);
            }
        }
        return favCameras;
    }

    /**
     * Builds one FavoriteInfo summary per list, holding its name, its camera count and its id, in
     * the order of the input; the result is typed as Object so it can share a list with other row
     * kinds.
     */
    public ArrayList<Object> getFavorites(ArrayList<FavoriteList> favlist) {
        ArrayList<Object> favs = new ArrayList<Object>();

        for (FavoriteList f : favlist) {
            favs.add(new FavoriteInfo(f.name, f.size(), f.id));
        }

        return favs;
    }

    /**
     * Returns false, keeping the current lists, when the feed cannot be parsed.
     */
    public boolean parseEvents(XmlPullParser xpp) {

        // New lists are built apart from the current ones so that an exception partway through
        // leaves the published lists untouched; they replace the current lists only at setEvents
        // below.
        ArrayList<EventInfo> newEventsConstruction = new ArrayList<EventInfo>();
        ArrayList<EventInfo> newEventsSpecial = new ArrayList<EventInfo>();
        ArrayList<EventInfo> newEventsIncident = new ArrayList<EventInfo>();

        // ce is the event opened by the last <event> start tag, and cs is the most recent text
        // node. Each field's closing tag copies cs into the matching field of ce.
        EventInfo ce = null;
        String cs = "";

        try {
            // The first next() moves past the start of the document, and getEventType reads where
            // that left the parser before the loop begins.
            xpp.next();
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (XmlPullParser.START_TAG == eventType) {
                    if (xpp.getName().equals("event")) {
                        ce = new EventInfo();
                    }
                } else if (XmlPullParser.TEXT == eventType) {
                    // Text is only remembered here and not assigned yet, because the parser
                    // reports it before the closing tag that names the field it belongs to.
                    cs = xpp.getText();
                } else if (XmlPullParser.END_TAG == eventType) {
                    String localName = xpp.getName();

                    if (localName.equals("event")) {
                        // check if the event is valid (within time window)

                        SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", Locale.US);
                        // Two formats are tried in order: the full date with a 12-hour time and
                        // AM/PM marker first, then the date alone, which parses to midnight at the
                        // start of that day. Locale.US keeps the AM/PM marker in English whatever
                        // the device locale is.
                        SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                        // An event is kept unless a parsable date puts it outside the window: a
                        // start date after now or an end date before now excludes it.
                        boolean bAdd=true;
                        Date currentDate=new Date();
                        // The literal text NULL, in any case, marks a missing date, and the check
                        // on that side is skipped.
                        if (!ce.startDate.equalsIgnoreCase("NULL")) {
                            try {
                                Date startDate=sdf1.parse(ce.startDate);
                                // An event whose start time is still ahead of the current time is
                                // left out until a later feed in which it has started.
                                if (startDate.after(currentDate)) bAdd=false;
                            } catch(Exception ex) {
                                try {
                                    Date startDate=sdf2.parse(ce.startDate);
                                    if (startDate.after(currentDate)) bAdd=false;
                                } catch(Exception ex2) {}
                            }
                        }
                        // The end date is only examined if the start check kept the event. A date
                        // that fails both formats is ignored by the empty catch blocks, so the
                        // event stays in.
                        if (bAdd && !ce.endDate.equalsIgnoreCase("NULL")) {
                            try {
                                Date endDate=sdf1.parse(ce.endDate);
                                if (endDate.before(currentDate)) bAdd = false;
                            } catch (Exception ex) {
                                try {
                                    Date endDate =sdf2.parse(ce.endDate);
                                    if (endDate.before(currentDate)) bAdd = false;
                                } catch(Exception ex2) {}
                            }

                        }

                        if (bAdd) {
                            // put the event in the correct list based on class type
                            if (ce.eventClass.equalsIgnoreCase("incident") || ce.eventClass.equalsIgnoreCase("transit incident")) {
                                // Events sort into three lists by a case-insensitive match on the
                                // class text; "transit incident" goes to incidents along with
                                // "incident".
                                newEventsIncident.add(ce);
                            } else if (ce.eventClass.equalsIgnoreCase("active construction") || ce.eventClass.equalsIgnoreCase("transit active construction")
                                    || ce.eventClass.equalsIgnoreCase("construction")) {
                                newEventsConstruction.add(ce);
                            } else if (ce.eventClass.equalsIgnoreCase("special event") || ce.eventClass.equalsIgnoreCase("active highway special event")
                                    || ce.eventClass.equalsIgnoreCase("active special event") || ce.eventClass.equalsIgnoreCase("transit special event")
                                    || ce.eventClass.equalsIgnoreCase("transit active special event")) {
                                newEventsSpecial.add(ce);
                            } else {
                                // Any class that matches none of the listed names, including an
                                // empty one, is filed as an incident, so no event in the window is
                                // lost.
                                newEventsIncident.add(ce);
                            }
                        }
                    } else if (localName.equals("EVENT_STATE")) ce.eventState = cs;
                    else if (localName.equals("EVENT_CLASS")) ce.eventClass = cs;
                    else if (localName.equals("EVENT_TYPE")) ce.eventType = cs;
                    else if (localName.equals("FACILITY_NAME")) ce.facilityName = cs;
                    else if (localName.equals("DIRECTION")) ce.direction = cs;
                    else if (localName.equals("ARTICLE_CODE")) ce.articleCode = cs;
                    else if (localName.equals("FROM_LOC_POINT")) ce.fromLocPoint = cs;
                    else if (localName.equals("TO_LOC_POINT")) ce.toLocPoint = cs;
                    else if (localName.equals("CREATE_TIME")) ce.createTime = cs;
                    else if (localName.equals("LAST_UPDATE")) ce.lastUpdate = cs;
                    else if (localName.equals("EVENT_DESCRIPTION")) ce.eventDescription = cs;
                    else if (localName.equals("LAT")) ce.lat = cs;
                    else if (localName.equals("LON")) ce.lon = cs;
                    else if (localName.equals("START_DATE")) ce.startDate = cs;
                    else if (localName.equals("END_DATE")) ce.endDate = cs;
                }

                // Advances to the next parser event; reaching END_DOCUMENT ends the loop, and any
                // parser error jumps to the catch, which returns false without publishing
                // anything.
                eventType = xpp.next();
            }
        } catch (Exception error) {
            return false;
        }

        // All three lists are replaced together under the lock, so a reader never sees new
        // incidents alongside old construction events.
        setEvents(newEventsIncident, newEventsConstruction, newEventsSpecial);
        return true;
    }

    /**
     * Swaps in the three list references; the lists themselves are not copied, so callers should
     * not change them after passing them in.
     */
    public synchronized void setEvents(ArrayList<EventInfo> newEventsIncident, ArrayList<EventInfo> newEventsConstruction, ArrayList<EventInfo> newEventsSpecial) {
        eventsIncident = newEventsIncident;
        eventsConstruction = newEventsConstruction;
        eventsSpecial = newEventsSpecial;
    }

    /**
     * Returns the current list object itself. A later setEvents replaces the reference, but a
     * caller holding the old list keeps seeing the old events.
     */
    public synchronized ArrayList<EventInfo> getEventsIncident() {
        return eventsIncident;
    }

    public synchronized ArrayList<EventInfo> getEventsConstruction() {
        return eventsConstruction;
    }

    public synchronized ArrayList<EventInfo> getEventsSpecial() {
        return eventsSpecial;
    }

    /**
     * Number of accepted cameras per city code from the latest parseCameraMetadata. It stays null
     * until that method first runs and is read by parseCityMetadata.
     */
    private HashMap<String,Integer> cityCount;

    /**
     * Reads one <c> element per camera and builds its CameraInfo at the closing tag from
     * attributes captured at the opening tag. Only cameras that are not disabled and belong to the
     * app's region are kept. The whole list replaces the database cameras only if the document
     * parses to the end. The same pass handles <extra>, <root> and <message> elements, which write
     * settings or post notifications as they are met.
     */
    public boolean parseCameraMetadata(XmlPullParser xpp) {
        cityCount = new HashMap<String,Integer>();
        ArrayList<CameraInfo> newCameraInfo = new ArrayList<CameraInfo>();
        // These values carry over between <c> elements. A branch that does not read an attribute
        // leaves its value from the previous camera in this parse, or the empty string for the
        // first camera.
        String webid = "";
        String name = "";
        String orientation = "";
        String tempdis = "";
        String refreshRate = "";
        String cityCode = "";
        String provider = "";
        String latitude = "";
        String longitude = "";
        String zipCode = "";
        String stateCode = "";
        String fullimage = "";

        DbHandler dh = Util.getDbHandler();

        Long currentTime;

        try {
            xpp.next();
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (XmlPullParser.START_TAG == eventType) {
                    String localName = xpp.getName();

                    if (localName.equals("c")) {
                        // Three attribute layouts are read depending on the app variant. Ottawa
                        // supplies only id, name and position, Quebec adds city, state, refresh
                        // and image, and every other variant reads the full set.
                        if (Util.theApp.isOttawa()) {
                            webid = xpp.getAttributeValue("", "w");
                            name = xpp.getAttributeValue("", "n");
                            // Ottawa cameras get a fixed 60000 refresh value, and tempdis is set
                            // to "false", so none of them is dropped by the disabled check at the
                            // closing tag.
                            refreshRate = "60000";
                            latitude = xpp.getAttributeValue("", "la");
                            longitude = xpp.getAttributeValue("", "lo");
                            tempdis = "false";
                        } else if (Util.theApp.isQuebec()) {
                            webid = xpp.getAttributeValue("", "w");
                            name = xpp.getAttributeValue("", "n");
                            tempdis = xpp.getAttributeValue("", "t");
                            refreshRate = xpp.getAttributeValue("", "r");
                            cityCode = xpp.getAttributeValue("", "cc");
                            latitude = xpp.getAttributeValue("", "la");
                            longitude = xpp.getAttributeValue("", "lo");
                            stateCode = xpp.getAttributeValue("", "s");
                            fullimage = xpp.getAttributeValue("", "f");
                        } else {
                            webid = xpp.getAttributeValue("", "w");
                            name = xpp.getAttributeValue("", "n");
                            orientation = xpp.getAttributeValue("", "o");
                            tempdis = xpp.getAttributeValue("", "t");
                            refreshRate = xpp.getAttributeValue("", "r");
                            cityCode = xpp.getAttributeValue("", "cc");
                            provider = xpp.getAttributeValue("", "p");
                            latitude = xpp.getAttributeValue("", "la");
                            longitude = xpp.getAttributeValue("", "lo");
                            zipCode = xpp.getAttributeValue("", "z");
                            stateCode = xpp.getAttributeValue("", "s");
                            // For the TrafficLand variant the f attribute is not read, so
                            // fullimage keeps whatever value it already had in this parse.
                            if (!Util.theApp.isTrafficLand())
                                fullimage = xpp.getAttributeValue("", "f");
                        }
                    } else if (localName.equals("extra")) {
                        // this is the special case for containing the public token

                        dh = Util.getDbHandler();
                        // Only the TrafficLand variant stores a public token from this element,
                        // but every variant stamps both timestamps here, before the cameras are
                        // written at the end of the parse.
                        if (Util.theApp.isTrafficLand()) {
                            String pubToken = xpp.getAttributeValue("","pubToken");
                            dh.setPubToken(pubToken);
                        }

                        currentTime = new Date().getTime();
                        dh.setCamerasTimeStamp(currentTime);
                        dh.setMetadataTimeStamp(currentTime);
                    } else if (localName.equals("root")) {
                        //save the new root
                        dh = Util.getDbHandler();
                        // The r attribute of <root> is saved as the London root value as soon as
                        // it is met, even if the parse fails later.
                        String londonRoot = xpp.getAttributeValue("","r");
                        dh.setLondonRoot(londonRoot);
                    } else if (localName.equals("message")) {
                        // they are used to pass some info to the users
                        // see if this message has already been shown

                        // get the message id
                        int id = Integer.parseInt(xpp.getAttributeValue("", "id"));

                        int lastNotice = Util.getSettings().getLastNotice();
                        // Only ids above the last one recorded are handled. The id is recorded
                        // before the time and phone filters run, so a message that is filtered out
                        // is still counted as seen and is not examined again.
                        if (id > lastNotice) {
                            // this is a new message
                            // add it to the last notice
                            Util.getSettings().setLastNotice(id);

                            // check the time limit
                            String timelimit = xpp.getAttributeValue("", "time");
                            boolean bSend = true;
                            if (!timelimit.isEmpty()) {
                                // if the current date is above
                                // the time limit, do not send
                                GregorianCalendar dt = new GregorianCalendar();
                                long currenttime = dt.getTimeInMillis();
                                // The time attribute is compared with the current time in epoch
                                // milliseconds; once that moment has passed, the message is
                                // recorded but not shown.
                                long notiftime = Long.parseLong(timelimit);
                                if (currenttime > notiftime) {
                                    bSend = false;
                                }
                            }

                            // check phone id
                            String phoneid = xpp.getAttributeValue("", "phoneid");
                            // A non-empty phoneid limits the message to the device whose Android
                            // id matches it, ignoring case.
                            if (!phoneid.isEmpty()) {
                                if (!phoneid.equalsIgnoreCase(Util.GetAndroidId())) {
                                    bSend = false;
                                }
                            }

                            // send the message if the criteria are ok
                            if (bSend) {
                                // get the message
                                String title = xpp.getAttributeValue("", "title");
                                String shortMessage = xpp.getAttributeValue("", "short");
                                String longMessage = xpp.getAttributeValue("", "long");

                                // An empty title falls back to the app name, and auto-cancel
                                // removes the notification when it is tapped.
                                NotificationCompat.Builder mBuilder =
                                        new NotificationCompat.Builder(Util.theApp)
                                                .setSmallIcon(R.drawable.notif_traffic_camera)
                                                .setContentTitle(title.isEmpty() ? Util.theApp.getResources().getString(R.string.app_name) : title)
                                                .setContentText(shortMessage)
                                                .setAutoCancel(true);

                                // A long text is shown only in NotifActivity when the user taps
                                // the notification. Using the message id as the request code keeps
                                // one PendingIntent per message, and FLAG_UPDATE_CURRENT refreshes
                                // the extras of an existing one.
                                if (!longMessage.isEmpty()) {
                                    Intent notifyIntent = new Intent(Util.theApp, NotifActivity.class);
                                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("title", title);
                                    bundle.putString("content", longMessage);
                                    notifyIntent.putExtras(bundle);
                                    PendingIntent pendingNotifyIntent = PendingIntent.getActivity(Util.theApp, id, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    mBuilder.setContentIntent(pendingNotifyIntent);
                                }

                                // Sets an ID for the notification
                                int mNotificationId = id;
                                // Gets an instance of the NotificationManager service
                                NotificationManager mNotificationManager =
                                        (NotificationManager) Util.theApp.getSystemService(Context.NOTIFICATION_SERVICE);
                                // Builds the notification and issues it.
                                mNotificationManager.notify(mNotificationId, mBuilder.getNotification());
                            }
                        }
                    }
                } else if (XmlPullParser.END_TAG == eventType) {
                    String localName = xpp.getName();

                    // A camera is created at its closing tag, after its start tag has filled the
                    // attribute values; a tempdis of "true", in any case, drops it.
                    if (localName.equals("c") && !tempdis.equalsIgnoreCase("true")) {
                        // Region filter: the USA, Ottawa and Quebec variants keep every camera,
                        // while the other variants keep only the state codes listed for them,
                        // matched ignoring case.
                        if (Util.theApp.isUSA() ||
                                (Util.theApp.isTriState() && (stateCode.equalsIgnoreCase("NY") || stateCode.equalsIgnoreCase("NJ") || stateCode.equalsIgnoreCase("CT"))) ||
                                (Util.theApp.isWashingtonDC() && (stateCode.equalsIgnoreCase("VA") || stateCode.equalsIgnoreCase("MD") || stateCode.equalsIgnoreCase("DC"))) ||
                                (Util.theApp.isDelaware() && (stateCode.equalsIgnoreCase("DE") || stateCode.equalsIgnoreCase("NJ") || stateCode.equalsIgnoreCase("MD") || stateCode.equalsIgnoreCase("PA"))) ||
                                (Util.theApp.isLondon() && (stateCode.equalsIgnoreCase("London"))) ||
                                (Util.theApp.isVancouver() && (stateCode.equalsIgnoreCase("Vancouver"))) ||
                                Util.theApp.isOttawa() ||
                                Util.theApp.isQuebec()) {

                            CameraInfo ci = new CameraInfo(webid, name, orientation, tempdis, refreshRate, cityCode, provider, latitude, longitude, zipCode, fullimage);
                            newCameraInfo.add(ci);
                            // Counts are skipped for the city-only variant, which leaves the map
                            // empty so every city parsed later gets a count of 0.
                            if (!Util.theApp.isCityOnly()) {
                                if (cityCount.containsKey(ci.cityCode)) {
                                    // A city seen twice before has a count of 2, which becomes 3
                                    // here; the first camera of a city puts 1.
                                    cityCount.put(ci.cityCode, cityCount.get(ci.cityCode)+1);
                                } else {
                                    cityCount.put(ci.cityCode, 1);
                                }
                            }
                        }
                    }
                }
                eventType = xpp.next();
            }
            // The database cameras are replaced with the complete new list only after
            // END_DOCUMENT, so a parse that throws earlier leaves the stored cameras as they were.
            Util.getDbHandler().fillCameras(newCameraInfo);
            // The timestamps advance only once the whole document has parsed.
            currentTime = new Date().getTime();
            dh.setCamerasTimeStamp(currentTime);
            dh.setMetadataTimeStamp(currentTime);
        } catch (Exception error) {
            return false;
        }

        return true;
    }

    /**
     * Looks for <pt> elements, stores each pubToken attribute and stamps the camera timestamp. If
     * several are present, the last one wins. The metadata timestamp is not touched here.
     */
    public boolean getPubToken(XmlPullParser xpp) {
        try {
            xpp.next();
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (XmlPullParser.START_TAG == eventType) {
                    String localName = xpp.getName();

                    if (localName.equals("pt")) {
                        String pubToken = xpp.getAttributeValue("","pubToken");

                        DbHandler dh = Util.getDbHandler();
                        dh.setPubToken(pubToken);
                        Long currentTime = new Date().getTime();
                        dh.setCamerasTimeStamp(currentTime);
                    }
                }

                eventType = xpp.next();
            }
        } catch(Exception error) {
            return false;
        }
        return true;
    }

    /**
     * Builds one CityInfo per accepted <city> element, attaching the camera count gathered by the
     * last parseCameraMetadata. If that method has not run on this instance, cityCount is null,
     * the lookup throws and this method returns false.
     */
    public boolean parseCityMetadata(XmlPullParser xpp) {

        ArrayList<CityInfo> newCityInfo = new ArrayList<CityInfo>();

        DbHandler db = Util.getDbHandler();

        String code = "";
        String name = "";
        String fullCityName = "";
        // alert is never assigned from the feed, so every CityInfo is built with an empty alert.
        String alert = "";
        String latitude = "";
        String longitude = "";
        String stateCode = "";

        try {
            xpp.next();
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (XmlPullParser.START_TAG == eventType) {
                    String localName = xpp.getName();

                    if (localName.equals("city")) {
                        code = xpp.getAttributeValue("", "code");
                        name = xpp.getAttributeValue("", "name");
                        fullCityName = xpp.getAttributeValue("", "fullname");
                        latitude = xpp.getAttributeValue("", "latitude");
                        longitude = xpp.getAttributeValue("", "longitude");
                        stateCode = xpp.getAttributeValue("", "state");
                    }
                } else if (XmlPullParser.END_TAG == eventType) {
                    String localName = xpp.getName();

                    if (localName.equals("city")) {
                        // Same region rules as the camera filter, except that no Ottawa clause is
                        // present, so the Ottawa variant keeps no cities.
                        if (Util.theApp.isUSA() ||
                                (Util.theApp.isTriState() && (stateCode.equalsIgnoreCase("NY") || stateCode.equalsIgnoreCase("NJ") || stateCode.equalsIgnoreCase("CT"))) ||
                                (Util.theApp.isWashingtonDC() && (stateCode.equalsIgnoreCase("VA") || stateCode.equalsIgnoreCase("MD") || stateCode.equalsIgnoreCase("DC"))) ||
                                (Util.theApp.isDelaware() && (stateCode.equalsIgnoreCase("DE") || stateCode.equalsIgnoreCase("NJ") || stateCode.equalsIgnoreCase("MD") || stateCode.equalsIgnoreCase("PA"))) ||
                                (Util.theApp.isLondon() && (stateCode.equalsIgnoreCase("London"))) ||
                                (Util.theApp.isVancouver() && (stateCode.equalsIgnoreCase("Vancouver"))) ||
                                Util.theApp.isQuebec()) {
                            int cityNumber = 0;
                            // A city with no accepted cameras gets a count of 0 rather than being
                            // left out.
                            if (cityCount.containsKey(code)) {
                                cityNumber = cityCount.get(code);
                            }
                            CityInfo ci = new CityInfo(code, name, fullCityName, alert, latitude, longitude, cityNumber, stateCode);
                            newCityInfo.add(ci);
                        }
                    }
                }
                eventType = xpp.next();
            }
            // The new city list replaces the stored one only when the whole document has parsed.
            db.fillCities(newCityInfo);
        } catch (Exception error) {
            return false;
        }

        return true;
    }

    /**
     * Turns each <p> element into an Ottawa map marker, typed by its t attribute, and replaces the
     * stored markers once the document ends. A parse error returns false and leaves the earlier
     * markers in place.
     */
    public boolean parseOttawaParkingMetadata(XmlPullParser xpp) {

        ArrayList<TrafficObject> newOttawaMarkers = new ArrayList<TrafficObject>();

        DbHandler db = Util.getDbHandler();

        try {
            xpp.next();
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (XmlPullParser.START_TAG == eventType) {
                    String localName = xpp.getName();

                    if (localName.equals("p")) {
                        String stype = xpp.getAttributeValue("", "t");
                        String id = xpp.getAttributeValue("", "i");
                        String desc = xpp.getAttributeValue("", "d");
                        String message = xpp.getAttributeValue("", "m");
                        String lat = xpp.getAttributeValue("", "la");
                        String lon = xpp.getAttributeValue("", "lo");

                        // Type codes match case-insensitively; any other or empty code is parking.
                        int itype = TrafficObject.TYPE_OTTAWA_PARKING;
                        if (stype.equalsIgnoreCase("R")) itype = TrafficObject.TYPE_OTTAWA_PARK_AND_RIDE;
                        else if (stype.equalsIgnoreCase("L")) itype = TrafficObject.TYPE_OTTAWA_RED_LIGHT_CAMERA;

                        TrafficObject om = new TrafficObject(itype, id, desc, message, lat, lon);
                        newOttawaMarkers.add(om);
                    }
                }
                eventType = xpp.next();
            }
            // Only reached after END_DOCUMENT, so the marker set is never partly replaced.
            db.fillOttawaMarkers(newOttawaMarkers);
        } catch (Exception error) {
            return false;
        }

        return true;
    }

    /**
     * Eight public integer codes, each with a distinct value from 0 to 7.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_CITY = 1;
    public static final int TYPE_FAV = 2;
    public static final int TYPE_ALL = 3;
    public static final int TYPE_STATE = 4;
    public static final int TYPE_MY_LOCATION = 5;
    public static final int TYPE_PLACE = 6;
    public static final int TYPE_CITY_ONLY = 7;
}
