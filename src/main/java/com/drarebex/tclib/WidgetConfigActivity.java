/*
 * Configures a newly placed home-screen widget by binding it to one saved favorite group. onCreate
 * reads the widget id from the launching intent and shows a dialog that cannot be dismissed by
 * cancelling. Picking a group stores the binding in settings, draws the widget, queues an image
 * load for the group's first camera and returns RESULT_OK. When no groups exist, the dialog
 * instead offers to open the home screen. onPause deletes the widget id if the activity finishes
 * while isCanceled is still true, which is the case unless a group was picked.
 */
package com.drarebex.tclib;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class WidgetConfigActivity extends Activity {

	private static final String TAG = "widgetconfigactivity";
	/**
	 * Starts at 0, which equals INVALID_APPWIDGET_ID, so an intent without extras also takes the
	 * cancel path below.
	 */
	private int appWidgetId = 0;
	/**
	 * Only a list pick clears this flag; onPause reads it to decide whether to release the widget
	 * id.
	 */
	private boolean isCanceled = true;
	/**
	 * Kept so the click handlers can dismiss the dialog before finishing the activity.
	 */
	private AlertDialog alertDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// An absent id ends the activity before any dialog is built.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			setResult(RESULT_CANCELED, null);
			finish();
			return;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		// With cancelling disabled, the dialog is closed only through its buttons or a list pick,
		// so each exit sets a result.
		alert.setCancelable(false);
		alert.setTitle(R.string.widget_config_title);

		Settings settings = Util.getSettings();
		final ArrayList<FavoriteList> fl = settings.getFavorites();
		// With no favorites there is nothing to bind, so a message and a Done button replace the
		// list.
		if (fl.size() == 0) {
			TextView tv = new TextView(this);
			tv.setText(R.string.widget_config_no_groups);
			tv.setPadding(5, 5, 5, 5);
			alert.setView(tv);
			alert.setPositiveButton("Done", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Started from the application context rather than the activity, which is why
					// FLAG_ACTIVITY_NEW_TASK is added.
					Intent intent = new Intent(Util.theApp, HomeScreenActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Util.theApp.startActivity(intent);

					Intent resultValue = new Intent();
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					// Done still reports cancellation because no group was bound, leaving
					// isCanceled true so the id gets deleted.
					setResult(RESULT_CANCELED, resultValue);

					if (alertDialog != null) alertDialog.dismiss();
					finish();
				}
			});
		} else {
			String[] favs = new String[fl.size()];
			for (int i = 0; i < fl.size(); i++) favs[i] = fl.get(i).name;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.widget_add, null);
			rl.setPadding(5, 5, 5, 5);
			ListView lv = (ListView) rl.findViewById(R.id.widget_add_list);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1,
					android.R.id.text1,
					favs);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							Settings settings = Util.getSettings();
							// position indexes fl directly because favs was filled in the same order
							// as the favorites list.
							String favId = fl.get(position).id;
							settings.addWidget(appWidgetId, favId);
							TrafficCamerasAppWidgetProvider.initWidgetView(Util.theApp, appWidgetId);
							// This local fl shadows the outer list; getValidFavorite may return
							// null, which the check below handles.
							FavoriteList fl = settings.getValidFavorite(favId);
							if (fl != null && fl.size() > 0) {
								CameraManager cm = Util.getCameraManager();
								// Only the group's first camera is requested; an unknown webid
								// yields null and no request is queued.
								CameraInfo ci = cm.getCamera(fl.get(0).getWebid());
								if (ci != null) LoadImageTask.addRequest(new LoadImageTaskParams(ci.webid, appWidgetId));
							}
							// Cleared before finish so that onPause keeps the widget id that was
							// just bound.
							isCanceled = false;
							Intent resultValue = new Intent();
							resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							setResult(RESULT_OK, resultValue);
							if (alertDialog != null) alertDialog.dismiss();
							finish();
						}
					});
			alert.setView(rl);
		}
		
		// Cancel reports RESULT_CANCELED and leaves isCanceled true, so onPause deletes the id.
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent resultValue = new Intent();
							resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							setResult(RESULT_CANCELED, resultValue);
							finish();
						}
					});
		alertDialog = alert.show();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// onPause also runs when the activity is merely covered, so the id is released only
		// when the configuration ends.
		if (isCanceled && isFinishing()) {
			AppWidgetHost host = new AppWidgetHost(this, 1);
			host.deleteAppWidgetId(appWidgetId);
		}
	}
	
}
