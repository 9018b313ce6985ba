/*
 * Collects static helpers shared by the app's screens: dialogs for creating, renaming and filling
 * favorite groups, intents that open maps, help, settings, sharing and store pages, and the camera
 * metadata refresh cycle. The favorite dialogs pass state through static fields rather than
 * parameters, so each dialog's button handlers read whatever the most recent call stored. Metadata
 * loading runs as a loop: getMetadata decides whether to load now, later or not at all;
 * getCameraMetadata starts the loader; progress broadcasts reach camerasMetadataReceiver; a failed
 * load schedules a delayed retry through mLoadMetadataHandler. Ad helpers only act while
 * isSubscriptionExpired returns true.
 */
package com.drarebex.tclib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.regex.Pattern;

public class Util {	
	public static final boolean HIDE_ADDS = false;
	private static final String TAG = "camerautil";
	public static final boolean DEBUG = false;
	
	public static HomeScreenActivity homeActivity;
	
	/**
	 * Help context codes are sent as the "context" extra by getHelp and translated to a help page
	 * index by getHelpContextIndex.
	 */
	public static final int HELP_CONTEXT_HOME =		0;
	public static final int HELP_CONTEXT_CITY_LIST = 1;
	public static final int HELP_CONTEXT_CITY_MAP = 2;
	public static final int HELP_CONTEXT_MAP_GRID = 3;
	public static final int HELP_CONTEXT_GROUPS = 	4;
	public static final int HELP_CONTEXT_PLACES = 	5;
	public static final int HELP_CONTEXT_EDIT_GROUP=6;
	public static final int HELP_CONTEXT_SETTINGS=	7;
	public static final int HELP_CONTEXT_WIDGET=	8;

	public static final int HELP_CONTEXT_OTTAWA_PARKING = 9;
	public static final int HELP_CONTEXT_OTTAWA_EVENTS = 10;
	public static final int HELP_CONTEXT_TRAFFIC_OBJECTS = 11;
	
	public static String  multiCctivid = "";		// id of camera selected for multi add with long click

	// metadata loading
	public static final int METADATA_LOAD_CAMERAS_DOWNLOAD = 1;
	/**
	 * These codes, together with the camera download code just above, arrive as the "type" extra
	 * of metadata broadcasts; the receiver passes each one to the progress dialog, and
	 * METADATA_LOAD_DONE also ends the load cycle.
	 */
	public static final int METADATA_LOAD_CAMERAS_LOAD = 2;
	public static final int METADATA_LOAD_CITIES_DOWNLOAD = 3;
	public static final int METADATA_LOAD_CITIES_LOAD = 4;
	public static final int METADATA_LOAD_DONE = 5;
	public static final int METADATA_LOAD_OTTAWA_PARKING_DOWNLOAD = 6;
	public static final int METADATA_LOAD_OTTAWA_PARKING_LOAD = 7;
	
	/**
	 * Shared by createNewGroup, createNewGroupFromAdd and addToFavoriteMulti: the last caller's
	 * context and cameras are what later button clicks use.
	 */
	private static Context context;
	private static String cctvid;
	private static ArrayList<CameraInfo> ciaddmulti;
	private static Context metaLoadContext;
	
	/*
	 * rename group
	 */
	private static TL3FavEditActivity feContext;
	/**
	 * State for the rename dialog, kept in statics so the button handlers can read the edit field,
	 * the mode and the original hint after the method has returned.
	 */
	private static EditText feText;
	private static boolean origGroup;
	private static String origHint;
	
	/*
	 * database manager
	 */
	private static DbHandler dbHandler = null;
	
	/**
	 * A fresh random action string each time the class loads, so metadata broadcasts only match
	 * receivers that filter on this field in the same process.
	 */
	public static final String bcastStringCamerasMetadata = UUID.randomUUID().toString();
	
	/*
	 * camera metadata loading
	 */
	public static final int META_LOAD_RETRY = 180000; // 3 minutes
	public static final long CAMERA_LOAD_TIMEOUT = 30 * 60 * 1000;  // 30 minutes
	public static final long META_LOAD_TIMEOUT = 24 * 60 * 60 * 1000; // load camera metadata if older than 1 day
	/**
	 * The most recent metadata loader; null means no load has been started, which the status
	 * getters below treat as done with no error.
	 */
	public static AsyncDataLoader camerametadata = null;

	/**
	 * Read by many helpers below with no null check, so it must be assigned before they run.
	 */
	public static TrafficCamerasApplication theApp;
	
	/**
	 * This runs after a delayed retry. It starts a new load only if no load is running and the
	 * last load failed or the stored metadata is still at least META_LOAD_TIMEOUT old, so
	 * duplicate retry messages cost nothing.
	 */
	private static Handler mLoadMetadataHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			if (isDoneGettingCameraMetadata() && (isErrorGettingCameraMetadata() || isMetadataOld())) {
				// update camera metadata
				getCameraMetadata(bcastStringCamerasMetadata, false);
			}
		}
	};
	
	/**
	 * Receives loader progress on the random action above. Every broadcast updates the progress
	 * dialog if one is open; the done message either shows the error and schedules a retry, or
	 * closes the dialog.
	 */
	public static BroadcastReceiver camerasMetadataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(bcastStringCamerasMetadata)) {
				Bundle extras = intent.getExtras();
				int type = extras.getInt("type");
				if (metaLoadDialog != null)
					metaLoadDialog.setControls(type);
				
				// Error and success are read from the loader itself, not from the broadcast
				// extras.
				if (type == METADATA_LOAD_DONE) {
					if (isErrorGettingCameraMetadata()) {
						// asyncloader error
						if (metaLoadDialog != null)
							metaLoadDialog.showError(getCameraMetadataError());
						// wait to get camera metadata (if there's an error)
						getMetadata(context, true, false);
					} else {
						if (metaLoadDialog != null) {
							metaLoadDialog.dismiss();
							metaLoadDialog = null;
						}
					}
				}
			}
		}
	};

	/*
	 * show progress of camera metadata load
	 */
	private static MetadataLoadDialog metaLoadDialog = null;
	
	/*
	 * cached android id
	 */
	private static String android_id = "";
	
	/*
	 * ads
	 */
	private static InterstitialAd interstitial = null;
	/**
	 * Counts displayInterstitial calls that found a loaded ad; only even counts show it.
	 */
	private static int interstitialCount = 0;
	
	public static Settings getSettings() {
		return TrafficCamerasApplication.getSettings();
	}
	
	public static CameraManager getCameraManager() {
		return TrafficCamerasApplication.getCameraManager();
	}
	
	public static ImageCacheManager getImageCacheManager() {
		return TrafficCamerasApplication.getImageCacheManager();
	}
	
	/**
	 * Each whitespace-separated word becomes a lookahead, so every word must appear somewhere, in
	 * any order; a word is matched as plain text. Example: "Main St" gives
	 * "^(?=.*\Qmain\E)(?=.*\Qst\E).*$". Words are lower-cased here, so the text being matched
	 * must be lower-case too. Leading whitespace yields an empty first word, whose "(?=.*\Q\E)"
	 * matches anything.
	 */
	public static String getSearchRegexp(String query) {
		String[] words = query.toLowerCase().split("\\s+");
		String regexp = "^";
		for (String word : words)
			regexp += "(?=.*" + Pattern.quote(word) + ")";
		
		regexp += ".*$";

		return regexp;
	}
	
	/**
	 * Asks for a group name, creates the group, optionally puts camera cid in it and opens the
	 * group editor. cid and ctx are kept in statics because the OK handler runs after this method
	 * returns.
	 */
	public static void createNewGroup(Context ctx, String cid) {
		context = ctx;
		cctvid = cid;
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(R.string.fav_new_title);

		
		final EditText input = new EditText(context);
		input.setSingleLine(true);
	
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			String newName = input.getText().toString();
			// An empty name closes the dialog without creating anything.
			if (newName.length() > 0) {
				Settings settings = getSettings();
				String id = settings.addFavorite(newName);
				// An empty camera id creates an empty group.
				if (cctvid.length() > 0) {
					FavoriteList fl = settings.getFavorite(id);
					fl.addFavorite(cctvid, "");
				}
				Intent favIntent = new Intent(context, TL3FavEditActivity.class);
				Bundle favBundle = new Bundle();
				favBundle.putString("name", newName);
				favBundle.putString("id", id);
				favIntent.putExtras(favBundle);
				context.startActivity(favIntent);
	
			}
		}});
	
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  // Canceled.
		}});
	
		alert.show();
	}

	/**
	 * Must only run after addToFavoriteMulti, because it reuses that call's context and camera
	 * list from the statics. Both buttons reopen the multi-add dialog, so a newly added group
	 * appears there as a choice.
	 */
	public static void createNewGroupFromAdd() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
	
		alert.setTitle(R.string.fav_new_title);
	
		final EditText input = new EditText(context);
		input.setSingleLine(true);
	
		alert.setView(input);
		
		alert.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			String newName = input.getText().toString();
			if (newName.length() > 0) {
				Settings settings = getSettings();
				settings.addFavorite(newName);
			}
			// hide keyboard
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			
			// Reopening rebuilds the group list from settings, which now includes the new group.
			addToFavoriteMulti(context, ciaddmulti);
		}});
	
		alert.setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			  // hide keyboard
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			
			addToFavoriteMulti(context, ciaddmulti);
		}});
	
		alert.show();
	}

	/**
	 * Shows every favorite group as a checkable row and, on OK, adds all given cameras to each
	 * checked group. The neutral button goes through createNewGroupFromAdd, which calls back into
	 * this method with the stored cameras.
	 */
	public static void addToFavoriteMulti(Context ctx, final ArrayList<CameraInfo> cameras) {
		context = ctx;
		ciaddmulti = cameras;
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		
		alert.setTitle(R.string.add_fav_multi_title);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ListView lv = (ListView)inflater.inflate(R.layout.tl3_fav_add_camera_multi, null);

		Settings settings = getSettings();
		final ArrayList<FavoriteList> favorites = settings.getFavorites();

		FavoriteAddListViewAdapter adapter =
			new FavoriteAddListViewAdapter(context, lv, favorites);

		lv.setAdapter(adapter);
		
        alert.setView(lv);
        alert.setNegativeButton(context.getResources().getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		// Cancel
        	}
        }
        );
        alert.setPositiveButton(context.getResources().getString(R.string.string_ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {

	          Settings settings = Util.getSettings();
	          
	          // Row i of the list is assumed to be favorites.get(i), which holds because the
	          // adapter was built from this same list.
	          for (int i = 0; i < favorites.size(); i++) {

	          	if (lv.isItemChecked(i)) {
	          		FavoriteList fl = favorites.get(i);
	          		for (CameraInfo ci : ciaddmulti) {
	          			fl.addFavorite(ci.webid, "");
	          		}
	          	}
	          }
	          // Saved once after all groups are updated, not once per camera.
	          settings.saveFavorites();
          }
        });
        alert.setNeutralButton(context.getResources().getString(R.string.add_fav_multi_new_group), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
        	  // create new group, then come back here
        	  createNewGroupFromAdd();
          }
        });
        alert.show();
	}

	/*
	 * rename favorite group or camera
	 */
	public static void renameFavGroupOrCamera(boolean bGroup, TL3FavEditActivity favEditContext, String name, String hint) {
		// Groups get no clear button and must keep a non-empty name; for a camera, a name equal to
		// the hint is sent as "", which the editor receives as the "not changed" value.
		feContext = favEditContext;
		origGroup = bGroup;
		origHint = hint;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(feContext);
		
		alert.setTitle(bGroup ? R.string.fav_rename_title_group : R.string.fav_rename_title_camera);

		LayoutInflater inflater = (LayoutInflater)feContext.getSystemService
			(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.tl3_fav_edit_rename, null);
		feText = (EditText)ll.findViewById(R.id.FAV_RENAME_EDIT);
		ImageButton ib = (ImageButton)ll.findViewById(R.id.FAV_RENAME_CLEAR);
		feText.setHint(hint);
        feText.setText(name);
        // The clear button only empties the field for cameras; the hint then shows the default
        // name.
        if (bGroup)
        	ib.setVisibility(View.GONE);
        else
        	ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					feText.setText("");
				}
        	});
		
		alert.setView(ll);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// hide keyboard
			InputMethodManager imm = (InputMethodManager)feContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(feText.getWindowToken(), 0);

			String newName = feText.getText().toString();
			// An empty group name returns early, so the dialog closes with the old name kept.
			if (origGroup) {
				// has to have a name
				if (newName.length() == 0)
					return;
			} else {
				// Example: hint "Main St", the user leaves "Main St" in the field, and
				// renameGroupOrCamera gets "".
				if (newName.compareTo(origHint) == 0)
					newName = "";		// name not changed
			}
			
			feContext.renameGroupOrCamera(newName);
		}});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  // hide keyboard
			InputMethodManager imm = (InputMethodManager)feContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(feText.getWindowToken(), 0);
		}});

		alert.show();
		
	}

	/**
	 * Map launchers all target the same grid map activity and choose its mode through the "type"
	 * extra; TYPE_PLACE also needs name, lat and lon.
	 */
	public static void showLocationOnMap(Context context) {
		Intent mapintent = new Intent(context, TL4GridMapActivity.class);
    	Bundle mapbundle = new Bundle();
    	mapbundle.putInt("type", CameraManager.TYPE_MY_LOCATION);	// map my location
    	mapintent.putExtras(mapbundle);
    	context.startActivity(mapintent);
	}

	public static void showCityOnlyMap(Context context) {
		Intent intent = new Intent(context, TL4GridMapActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("type", CameraManager.TYPE_CITY_ONLY);		// map my city
    	intent.putExtras(bundle);
    	context.startActivity(intent);
	}

	public static void showOttawaParking(Context context) {
		Intent intent = new Intent(context, OttawaParkingActivity.class);
		context.startActivity(intent);
	}

	public static void showOttawaEvents(Context context) {
		Intent intent = new Intent(context, OttawaEventsActivity.class);
		context.startActivity(intent);
	}

	public static void showPlaceOnMap(Context context, String title, Double lat, Double lon) {
		Intent mapintent = new Intent(context, TL4GridMapActivity.class);
    	Bundle mapbundle = new Bundle();
    	mapbundle.putInt("type", CameraManager.TYPE_PLACE);	// map location
    	mapbundle.putString("name", title);
    	mapbundle.putDouble("lat", lat);
    	mapbundle.putDouble("lon", lon);
    	mapintent.putExtras(mapbundle);
    	context.startActivity(mapintent);
	}
	
	public static void startSettingsActivity(Context context) {
		Intent intent = new Intent(context, TL3SettingsActivity.class);
		context.startActivity(intent);		
	}
	
	public static void startTrafficland(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.trafficland.com"));
		context.startActivity(intent);
	}
	
	public static void startDrareBex(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example"));
		context.startActivity(intent);
	}
	
	/**
	 * content is parsed as-is, so it may be a web address or a store URI, as in rateApp.
	 */
	public static void startAppPage(Context context, String content) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
		context.startActivity(intent);
	}

	public static void shareAppLink(Context context) {
		String content, subject;
		
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/message");

		content = context.getResources().getString(R.string.menu_share_text);
		subject = context.getResources().getString(R.string.menu_share_text_subject);
		
		share.putExtra(Intent.EXTRA_TEXT, content);
		share.putExtra(Intent.EXTRA_SUBJECT, subject);
		context.startActivity(Intent.createChooser(share, context.getResources()
				.getString(R.string.menu_title_share)));
	}
	
	/**
	 * Any exception, including a missing package info, is swallowed and nothing is launched.
	 */
	public static void sendFeedback(Context context) {
		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/message");
			share.putExtra(Intent.EXTRA_EMAIL, new String[] {
					"feedback@vendor.example" });

			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			String subject = context.getString(R.string.feedback_subject);
			share.putExtra(Intent.EXTRA_SUBJECT, subject);

			// The body carries app version, package, device id, OS release, SDK level and model,
			// so support can identify the install and device.
			String body = "\nversion=" + pInfo.versionName + " code="
					+ pInfo.versionCode + " package=" + pInfo.packageName
					+ " id=" + GetAndroidId()
					+ "\nrelease=" + Build.VERSION.RELEASE
					+ " sdk=" + Build.VERSION.SDK_INT + " model="
					+ Build.MODEL;

			share.putExtra(Intent.EXTRA_TEXT, body);
			context.startActivity(Intent.createChooser(share, context.getResources()
					.getString(R.string.menu_title_feedback)));
		} catch (Exception e) {
		}
	}
	
	public static void rateApp(Context context) {
		// Opens the store page for the package the application reports.
		startAppPage(context, "market://details?id=" + theApp.getAppPackage());
	}

	public static void getHelp(Context context, int helpContext) {
		Intent intent = new Intent(context, TL3HelpActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("context", helpContext);
		intent.putExtras(bundle);
		context.startActivity(intent);		
	}
	

	/**
	 * Translates a help context into the help page index for the current app flavor; any context
	 * not listed maps to 0. Example: HELP_CONTEXT_MAP_GRID gives 1 in the Ottawa flavor and 3
	 * otherwise, while HELP_CONTEXT_CITY_LIST gives 0 in the Ottawa flavor.
	 */
	public static int getHelpContextIndex(int helpContext) {
		int index = 0;
		if (theApp.isOttawa()) {
			switch (helpContext) {
			case Util.HELP_CONTEXT_OTTAWA_EVENTS:
				index = 3;
				break;
			case Util.HELP_CONTEXT_MAP_GRID:
				index = 1;
				break;
			case Util.HELP_CONTEXT_OTTAWA_PARKING:
				index = 2;
				break;
			case Util.HELP_CONTEXT_GROUPS:
				index = 4;
				break;
			case Util.HELP_CONTEXT_PLACES:
				index = 5;
				break;
			case Util.HELP_CONTEXT_EDIT_GROUP:
				index = 6;
				break;
			case Util.HELP_CONTEXT_SETTINGS:
				index = 7;
				break;
			case Util.HELP_CONTEXT_WIDGET:
				index = 8;
				break;
			}
		} else {
			switch (helpContext) {
			case Util.HELP_CONTEXT_CITY_LIST:
				index = 1;
				break;
			case Util.HELP_CONTEXT_CITY_MAP:
				index = 2;
				break;
			case Util.HELP_CONTEXT_MAP_GRID:
				index = 3;
				break;
			case Util.HELP_CONTEXT_GROUPS:
				index = 4;
				break;
			case Util.HELP_CONTEXT_PLACES:
				index = 5;
				break;
			case Util.HELP_CONTEXT_EDIT_GROUP:
				index = 6;
				break;
			case Util.HELP_CONTEXT_SETTINGS:
				index = 7;
				break;
			case Util.HELP_CONTEXT_WIDGET:
				index = 8;
				break;
			}
		}
		return index;
	}

	/**
	 * A network that is still connecting counts as online; no active network counts as offline.
	 */
	public static boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) theApp.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	        return false;
	}
	
	/*
	 * multiple share
	 */
	public static Intent getSnapshotShareIntent(Context ctx, ArrayList<CameraInfo> cis) {
		// Returns null for an empty list. Otherwise each camera's cached image is copied to a
		// numbered file (camerasnapshot1, camerasnapshot2, ...) and one detail line per camera is
		// added to the message body.
		Intent share = null;
		if (cis.size() == 0)
			share = null;
		else {
			ImageCacheManager icm = getImageCacheManager();
			share = new Intent(Intent.ACTION_SEND_MULTIPLE);
			share.setType("image/jpg");
			String bodyText = "";
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (int i = 0; i < cis.size(); i++) {
				CameraInfo ci = cis.get(i);
				String fileName = "file://" + 
					icm.copyCacheFileForSharing("camerasnapshot" + (i + 1), ci.webid, ci.imageSize);
				uris.add(Uri.parse(fileName));
								
				String changed = icm.getLastUpdate(ci.webid, ci.imageSize);
				// An image with no recorded update time is shown with the localized "unknown"
				// text.
				if (changed.length() == 0)
					changed = ctx.getResources().getString(R.string.unknown);
				// add picture details to body text
				if (!theApp.isTrafficLand()) {
					// The detail string takes 3 arguments in this branch and 6 in the other, so
					// each flavor's resource has to match its branch.
					bodyText += String.format(ctx.getResources().getString(R.string.share_text_details),
							"" + (i + 1), ci.name, changed);
				} else {
					bodyText += String.format(ctx.getResources().getString(R.string.share_text_details),
							"" + (i + 1),
							getCameraManager().getFullCityName(ci.cityCode),
							ci.name, ci.getOrientationString(),
							ci.provider, changed);
				}
			}
			bodyText += ctx.getResources().getString(R.string.share_text_footer);
			share.putExtra(Intent.EXTRA_TEXT, bodyText);
			share.putExtra(Intent.EXTRA_SUBJECT, ctx.getResources().getString(R.string.share_text_subject));
			share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		return share;
	}
	
	/*
	 * single share
	 */
	public static Intent getSnapshotShareIntentSingle(Context ctx, CameraInfo ci) {
		// Single-camera version of the share intent: one unnumbered snapshot file and one
		// formatted body line, with the same flavor-dependent argument counts.
		String changed;
		
		ImageCacheManager icm = getImageCacheManager();
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpg");
		share.putExtra(Intent.EXTRA_STREAM,
				Uri.parse("file://" + icm.copyCacheFileForSharing("camerasnapshot", ci.webid, ci.imageSize)));
		changed = icm.getLastUpdate(ci.webid, ci.imageSize);
		if (changed.length() == 0)
			changed = ctx.getResources().getString(R.string.unknown);
		String strtitle = ctx.getResources().getString(R.string.share_text);
		String bodyText;
		if (!theApp.isTrafficLand()) {
			bodyText =
				String.format(strtitle,
					ci.name, changed);
		} else {
			bodyText =
				String.format(strtitle,
					getCameraManager().getFullCityName(ci.cityCode), ci.name, ci.getOrientationString(),
					ci.provider, changed);
		}
		share.putExtra(Intent.EXTRA_TEXT, bodyText);
		share.putExtra(Intent.EXTRA_SUBJECT, ctx.getResources().getString(R.string.share_text_subject));
		return share;
	}

	/**
	 * Creates the handler once; later calls do nothing. getDbHandler returns null until this has
	 * run, and getMetadata and isMetadataOld use it unchecked.
	 */
	public static void initDbHandler() {
		if (dbHandler == null) {
			dbHandler = new DbHandler(theApp);
		}
	}
	public static DbHandler getDbHandler() {
		return dbHandler;
	}
	
	/**
	 * Reopens the screen at the top of the last-seen list: a favorite, state or city opens the
	 * grid map in that mode, and a place opens the place map. Nothing opens if the list is empty
	 * or a stored place no longer exists.
	 */
	public static void startLastSeen(Context context) {
		// get topmost in last seen list
		LastSeenInfo lsi = getSettings().getTopLastSeen();
		if (lsi != null) {
			switch (lsi.type) {
				case LastSeenInfo.LAST_SEEN_FAV:
					Intent intent = new Intent(context, TL4GridMapActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", CameraManager.TYPE_FAV);		// favorite grid view
					bundle.putString("id", lsi.id);
					bundle.putString("name", getSettings().getFavoriteName(lsi.id));
			    	intent.putExtras(bundle);
			    	context.startActivity(intent);
			    	break;
					
				case LastSeenInfo.LAST_SEEN_STATE:
					intent = new Intent(context, TL4GridMapActivity.class);
					bundle = new Bundle();
					bundle.putInt("type", CameraManager.TYPE_STATE);		//	state grid view
					bundle.putString("state", lsi.id);
			    	intent.putExtras(bundle);
			    	context.startActivity(intent);
			    	break;
			    	
				case LastSeenInfo.LAST_SEEN_PLACE:
					LocationInfo li = getSettings().getLocation(lsi.id);
					// A deleted place leaves the last-seen entry pointing at nothing, so this is
					// skipped silently.
					if (li != null) {
						showPlaceOnMap(context, li.name, li.lat, li.lon);
					}
					break;
				// Any type not listed is treated as a city id.
				default:	// city
					intent = new Intent(context, TL4GridMapActivity.class);		
					bundle = new Bundle();
					bundle.putInt("type", CameraManager.TYPE_CITY);	// list grid view
					bundle.putString("city", lsi.id);
					intent.putExtras(bundle);		
			    	context.startActivity(intent);
			    	break;
			}
		}
	}

	/**
	 * Always starts a new loader and replaces the reference to the old one. isFirst opens the
	 * progress dialog on metaLoadContext, so getMetadata must set that context before this runs.
	 */
	public static void getCameraMetadata(String bcastStringCameras, boolean isFirst) {
		if (isFirst)
			showMetadataLoadDialog();

		camerametadata = new AsyncDataLoader(bcastStringCameras, AsyncDataLoader.MOL_CAMERA_METADATA);
		Void[] param = { null };
		camerametadata.execute(param);
	}
	
	/**
	 * With no loader yet, this returns true so the first getMetadata call can start one.
	 */
	public static boolean isDoneGettingCameraMetadata() {
		return camerametadata == null ? true : camerametadata.isDone();
	}
	
	public static boolean isErrorGettingCameraMetadata() {
		return camerametadata == null ? false : camerametadata.isError();
	}
	
	public static String getCameraMetadataError() {
		return camerametadata == null ? "Unknown" : camerametadata.getErrorMessage();
	}
	
	public static void resetAfterMetadataRefreshed() {
		AsyncCityLoader.resetList();
		AsyncCameraLoader.resetList();
	}

	/**
	 * Uses the application context, so it can be called without an activity.
	 */
	public static void noMapMessage() {
		Toast wm = 
				Toast.makeText(theApp, R.string.warning_no_map, Toast.LENGTH_LONG);
		wm.setGravity(Gravity.CENTER, 0, 0);
		wm.show();
	}
	
	/*
	 *	re-download metadata if necessary
	 */
	public static void getMetadata(Context ctx, boolean bWait, boolean bForce) {
		// Decides what to do after the last load. Nothing happens while a load runs. After a
		// failed load, bWait delays the retry by META_LOAD_RETRY and otherwise reloads at once
		// without a dialog. With no stored timestamp, or bForce, it loads now with the dialog.
		// Example: metadata stored 25 hours ago is at least META_LOAD_TIMEOUT old, so a delayed
		// message is sent, and the handler reloads in the background if it is still old then.
		metaLoadContext = ctx;
		 
		// the passed in context is used for error display
		// if not done getting metadata -- last call is not finished yet, do nothing
		if (isDoneGettingCameraMetadata()) {
			// The previous dialog reference is dropped here, while no load runs that would close
			// it. A dialog exists only if this call starts a first load.
			metaLoadDialog = null;
			// if there was an error getting metadata proceed as if not initialized
			if (!bForce && isErrorGettingCameraMetadata()) {
				// not initialized; try again in 3 minutes
				// wait to get camera metadata (if there's an error)
				if (bWait)
					mLoadMetadataHandler.sendEmptyMessageDelayed(0, META_LOAD_RETRY);
				else
					// load metadata now
					getCameraMetadata(Util.bcastStringCamerasMetadata, false);
			} else {
				// A timestamp of 0 means metadata was never saved or could not be read.
				long timeStamp = getDbHandler().getMetadataTimeStamp();
				if (0 != timeStamp && !bForce) {
					// metadata was successfully read in the past
					GregorianCalendar dt = new GregorianCalendar();
					// see if we need to get new cameras
					if (dt.getTimeInMillis() - timeStamp >= META_LOAD_TIMEOUT) {
						// wait to get metadata
						mLoadMetadataHandler.sendEmptyMessageDelayed(0, META_LOAD_RETRY);
					} else {
						// metadata retrieved correctly last time
					}
				}
				else {
					// metadata wasn't ever read or database read error
					// get metadata now
					getCameraMetadata(Util.bcastStringCamerasMetadata, true);
				}
			}
		}
	}
	
	/**
	 * Treats a missing timestamp (0) as old, so the retry handler reloads in that case.
	 */
	private static boolean isMetadataOld() {
		boolean isOld = true;

		long timeStamp = getDbHandler().getMetadataTimeStamp();
		if (0 != timeStamp) {
			// metadata time was successfully read in the past
			GregorianCalendar dt = new GregorianCalendar();
			// see if we need to load camera metadata again
			isOld = (dt.getTimeInMillis() - timeStamp >= META_LOAD_TIMEOUT);
		}
		return isOld;
	}
	
	/**
	 * Opens on metaLoadContext, so it needs the context stored by the latest getMetadata call.
	 */
	public static void showMetadataLoadDialog() {
		metaLoadDialog = new MetadataLoadDialog(metaLoadContext);
		metaLoadDialog.show();				
	}
	
	/**
	 * Cached after the first non-empty lookup; an empty result makes the next call query again.
	 */
	public static String GetAndroidId() {
		if (android_id.length() == 0) {
			android_id = android.provider.Settings.Secure.getString(
					theApp.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		}
		return android_id;
	}
	
	/**
	 * Counts as expired unless purchase status is initialized and a non-zero purchase time lies
	 * within the bound below. Example: a purchase 30 days ago gives a span of about 2.6e9 ms, so
	 * it is not expired and ads stay hidden.
	 */
	public static boolean isSubscriptionExpired() {
		boolean bexpired = true;
		
		Settings settings = Util.getSettings();
	
		if (settings.getPurchaseInitialized()) {
			// subscription status initialized, get purchase time
			long purchaseTime = settings.getPurchaseDate();
			// see if trial has expired
			if (0 != purchaseTime) {
				GregorianCalendar dt = new GregorianCalendar();
				long span = dt.getTimeInMillis() - purchaseTime;
	
				// Exactly the bound still counts as active; only a larger span expires.
				bexpired = span > 31556900000L;		// 1 year
			}
		}
		
		return bexpired;
	}
	
	public static String getFreeTrialText() {
		return theApp.getResources().getString(R.string.free_trial_message);
	}
	
	/**
	 * A 50 ms pulse.
	 */
	public static void vibrateNotify() {
		Vibrator mVibrator =
	        (Vibrator)theApp.getSystemService(Context.VIBRATOR_SERVICE);
		
		mVibrator.vibrate(50);
	}
	
	/*
	 * great-circle angular distance between two points (haversine formula)
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		// Math.sin and Math.cos take radians, so all four inputs must be in radians, and the
		// result is an angle in radians that has to be multiplied by a sphere radius to get a
		// length.
		return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin((lat1 - lat2) / 2), 2)
			+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon1 - lon2)/2), 2)));
	}
	
	/**
	 * Maps the fixed pseudo-links used in the app's about and help pages to actions: feedback,
	 * store pages, map, settings or sharing. It returns false for any other URL, leaving it
	 * unhandled.
	 */
	public static boolean overrideUrl(Context context, String url) {
		boolean handled = true;
		if (url.equals("http://aboutfeedback/"))
			sendFeedback(context);
		else if (url.equals("http://abouttrafficland/"))
			startTrafficland(context);
		else if (url.equals("http://aboutbabao/"))
			startDrareBex(context);
		else if (url.equals("http://abouttcusa/"))
			startAppPage(context, "market://details?id=com.drarebex.tcusa");
		else if (url.equals("http://abouttstctrial/"))
			startAppPage(context, "market://details?id=com.drarebex.tstctrial");
		else if (url.equals("http://aboutctcontario/"))
			startAppPage(context, "market://details?id=com.drarebex.ctcontario");
		else if (url.equals("http://aboutctcottawa/"))
			startAppPage(context, "market://details?id=com.drarebex.ctcottawa");
		else if (url.equals("http://aboutctcquebec/"))
			startAppPage(context, "market://details?id=com.drarebex.ctcquebec");
		else if (url.equals("http://aboutctcwdc/"))
			startAppPage(context, "market://details?id=com.drarebex.ctcwdc");
		else if (url.equals("http://aboutctcvcv/"))
			startAppPage(context, "market://details?id=com.drarebex.ctcvcv");
		else if (url.equals("http://aboutctcdelaware/"))
			startAppPage(context, "market://details?id=com.drarebex.ctcdelaware");
		else if (url.equals("http://aboutctclc/"))
			startAppPage(context, "market://details?id=com.drarebex.ctclc");
		else if (url.equals("http://aboutquicktext/"))
			startAppPage(context, "market://details?id=com.drarebex.quicktext");
		else if (url.equals("http://helpmapview/"))
			showLocationOnMap(context);
		else if (url.equals("http://helpsettings/"))
			startSettingsActivity(context);
		else if (url.equals("http://helpfeedback/"))
			sendFeedback(context);
		else if (url.equals("http://helpshareapplink/"))
			shareAppLink(context);
		else
			handled = false;
		
		return handled;
	}

	/**
	 * Returns null, and leaves the placeholder untouched, while the subscription is active. When
	 * it has expired, the placeholder is always emptied, and a smart banner is added only if ads
	 * are allowed in the current orientation.
	 */
	public static AdView initAd(Activity activity, int orientation, boolean portraitOnly) {
		AdView adView = null;
		if (isSubscriptionExpired()) {
			LinearLayout ll = (LinearLayout)activity.findViewById(R.id.ADD_PLACEHOLDER);
			
			ll.removeAllViews();
			// With portraitOnly set, landscape ends with an empty placeholder and a null result.
			if (!portraitOnly || orientation == Configuration.ORIENTATION_PORTRAIT) {
				adView = new AdView(activity);
			    adView.setAdUnitId(theApp.getBannerAdUnitId());
			    adView.setAdSize(AdSize.SMART_BANNER);
			    ll.addView(adView);
			    adView.loadAd(new AdRequest.Builder().build());
			}
		}
		return adView;
	}
	
	/**
	 * The ad is created only while the subscription has expired, so later loadAd and
	 * displayInterstitial calls depend on this having run in that state.
	 */
	public static void initInterstitial() {
		if (isSubscriptionExpired()) {
			interstitial = new InterstitialAd(theApp);
			
			interstitial.setAdUnitId(theApp.getInterstitialAdUnitId());

		    // Set the AdListener.
		    interstitial.setAdListener(new AdListener() {
		      @Override
		      public void onAdLoaded() {
		      }
		      
		      // Loading again on close keeps another ad ready for the next displayInterstitial
		      // call.
		      @Override
		      public void onAdClosed() {
		    	  // reload ad 
		    	  loadAd();
		      }
		    });
		      
		    loadAd();
		}
	}
	
	/**
	 * Dereferences interstitial directly, so it needs initInterstitial to have created the ad
	 * first.
	 */
	public static void loadAd() {
	    // Create an ad request.
	    AdRequest adRequest = new AdRequest.Builder().build();

	    // Start loading the interstitial ad in the background.
	    interstitial.loadAd(adRequest);
	}
	
	/**
	 * Needs an expired subscription, a created ad and a finished load. Of the calls that pass
	 * these checks, only the even-numbered ones show the ad: counts 0, 2 and 4 show it, while 1
	 * and 3 only advance the counter.
	 */
	public static void displayInterstitial() {
		if (isSubscriptionExpired() && interstitial != null &&
				interstitial.isLoaded()) {
			if (interstitialCount % 2 == 0)
				interstitial.show();
			
			interstitialCount++;
		}
	}
	
	/**
	 * Tells the platform backup service that backed-up app data changed, so it can schedule a
	 * backup.
	 */
	public static void dataChanged() {
		BackupManager bm = new BackupManager(theApp);
		bm.dataChanged();
	}
}
