/*
 * Drives a home screen widget that shows one camera from a favorite list per widget, with left,
 * right, refresh and tap actions and a repeating alarm for automatic refresh. onUpdate starts a
 * 5-second alarm for each widget and draws it. Every tap and alarm tick comes back through
 * onReceive, which moves the stored position in Settings and queues a LoadImageTask request.
 * initWidgetView draws the widget again. getCameraInfo resolves a widget id to its camera through
 * Settings and CameraManager on every call, and the static receiveCount turns 5-second ticks into
 * the user's refresh interval.
 */
package com.drarebex.tclib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

public class TrafficCamerasAppWidgetProvider extends AppWidgetProvider 
{
    private static final String TAG = "trafficcamerasappwidget";  
	public static final String WIDGET_ACTION_UPDATE = "WIDGET_ACTION_UPDATE";
	public static final String WIDGET_ACTION_REFRESH = "WIDGET_ACTION_REFRESH";
	public static final String WIDGET_ACTION_AUTO_UPDATE = "WIDGET_ACTION_AUTO_UPDATE";
	public static final String WIDGET_ACTION_LEFT = "WIDGET_ACTION_LEFT";
	public static final String WIDGET_ACTION_RIGHT = "WIDGET_ACTION_RIGHT";
	/**
	 * Seconds counted since the last automatic load. It is static, so ticks from every widget's
	 * alarm add to the same count. It resets on screen off, on a manual action and on each load.
	 */
	private static int receiveCount = 0;
	/**
	 * Filled on first use by getAlarmManager and reused after that.
	 */
	private static AlarmManager alarmManager = null;  
	
	@Override
	public void onEnabled(Context context) 
	{
	}

	@Override
	public void onDisabled(Context context) 
	{
	}

	/**
	 * The widget id is appended to the action because PendingIntent matching ignores extras. With
	 * request code 0 and no flags, a bare action would make all widgets share one alarm intent.
	 * The same intent is rebuilt here to cancel the alarm.
	 */
	private PendingIntent getAlarmPendingIntent( Context context, int appWidgetId )
	{
        Intent i = new Intent(context, TrafficCamerasAppWidgetProvider.class); 
        i.setAction(WIDGET_ACTION_AUTO_UPDATE + appWidgetId);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId); 
        return PendingIntent.getBroadcast(context, 0, i, 0); 	    		
	}
	
	private AlarmManager getAlarmManager( Context context )
	{
		if( alarmManager == null )
		   alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);	
        return alarmManager;		
	}
	
	private void removeAlert( Context context, int appWidgetId )
	{
		   AlarmManager am = getAlarmManager( context );
		   am.cancel( getAlarmPendingIntent( context, appWidgetId ) );
	}	
	
	// Fires the auto update broadcast every 5 seconds
	private void createAlert( Context context, int appWidgetId )
	{
		   // Cancelling first keeps each widget at one alarm when onUpdate or a manual action
		   // calls this again.
		   removeAlert( context, appWidgetId );
		   AlarmManager am = getAlarmManager( context );
		   // RTC alarms do not wake the device; the first tick comes 5000 ms from now, then one
		   // every 5000 ms.
		   am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 5000, 5000, getAlarmPendingIntent(context, appWidgetId));	
	}	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{	
		final int N = appWidgetIds.length;
		for( int i = 0; i < N; i++ )
		{
		    createAlert( context, appWidgetIds[i] );
		    initWidgetView( context, appWidgetIds[i] );
		}
	}
	
	/**
	 * Shows or hides only the spinner, and is skipped when the widget has no camera.
	 */
	private static void setProgress( Context context, int appWidgetId, boolean bShowProgress )
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.traffic_cameras_appwidget);					
		WidgetCameraInfo wci = getCameraInfo( appWidgetId );
		if( wci == null || wci.ci == null )
			return;
		
		views.setInt( R.id.IMAGE_VIEW_PROGRESS, "setVisibility", bShowProgress ? View.VISIBLE : View.GONE );
		appWidgetManager.updateAppWidget( appWidgetId, views );		
	}
	
	/**
	 * Draws the whole widget from getCameraInfo. When the widget has no favorite list, or an empty
	 * one, nothing is drawn and no click intents are set.
	 */
	public static void initWidgetView( Context context, int appWidgetId )
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.traffic_cameras_appwidget);					
		WidgetCameraInfo wci = getCameraInfo( appWidgetId );
		if( wci != null )
		{
			if( wci.ci != null )
			{
				views.setInt( R.id.IMAGE_VIEW_PROGRESS, "setVisibility", View.GONE );
                Bitmap bmp = Util.getImageCacheManager().getCacheImage( wci.ci.webid, wci.ci.imageSize);
				views.setImageViewBitmap( R.id.IMAGE_VIEW, bmp );				
		        final String dateString = Util.getImageCacheManager().getLastUpdate( wci.ci.webid, wci.ci.imageSize );
		        final String strImageLastUpdate = context.getResources().getString( R.string.widget_last_update_format );
		        views.setTextViewText( R.id.IMAGE_PROVIDER, String.format( strImageLastUpdate, dateString ) ); 
		        final String strImageTitle = context.getResources().getString( R.string.widget_title_format );
		        // The position is shown 1-based: pos 0 in a 5-camera list fills the title format
		        // with 1 and 5.
		        views.setTextViewText( R.id.IMAGE_TITLE, String.format( strImageTitle, wci.groupName, wci.ci.name, ( wci.pos + 1 ), wci.maxPos ) );    
		        
		        views.setViewVisibility( R.id.IMAGE_ORIENTATION, ( wci.ci.orientation.length() > 0 ) ? View.VISIBLE : View.GONE );
		        views.setTextViewText( R.id.IMAGE_ORIENTATION, wci.ci.getOrientationString() );
		        // Arrows hide at the ends: with maxPos 5, left is hidden at pos 0 and right is
		        // hidden at pos 4.
		        views.setInt( R.id.NAV_LEFT, "setVisibility", ( wci.pos > 0 ) ? View.VISIBLE : View.GONE );
				views.setInt( R.id.NAV_RIGHT, "setVisibility", ( wci.pos < ( wci.maxPos - 1 ) ) ? View.VISIBLE : View.GONE );				
			}
			else
			{														
				// The camera id was not found, so the image is cleared and a no-image title is
				// shown, but the arrows stay so the user can move past this entry.
				views.setInt( R.id.IMAGE_VIEW_PROGRESS, "setVisibility", View.GONE );
				views.setUri( R.id.IMAGE_VIEW, "setImageURI", Uri.parse("") );
				views.setTextViewText( R.id.IMAGE_TITLE, Util.theApp.getResources().getString( R.string.widget_config_no_image ) );
				views.setViewVisibility( R.id.IMAGE_PROVIDER, View.GONE );
				views.setViewVisibility( R.id.IMAGE_ORIENTATION, View.GONE );
				views.setInt( R.id.NAV_LEFT, "setVisibility", ( wci.pos > 0 ) ? View.VISIBLE : View.GONE );
				views.setInt( R.id.NAV_RIGHT, "setVisibility", ( wci.pos < ( wci.maxPos - 1 ) ) ? View.VISIBLE : View.GONE );
			}
									
			// Each action carries the widget id in its name, as in getAlarmPendingIntent, so the
			// buttons of different widgets stay distinct PendingIntents.
			Intent intent = new Intent(context, TrafficCamerasAppWidgetProvider.class); 
			intent.setAction(WIDGET_ACTION_UPDATE + appWidgetId);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId); 
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			views.setOnClickPendingIntent( R.id.IMAGE_VIEW, pendingIntent );
			
			Intent intentLeft = new Intent(context, TrafficCamerasAppWidgetProvider.class); 
			intentLeft.setAction(WIDGET_ACTION_LEFT + appWidgetId);
			intentLeft.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId); 
			PendingIntent pendingIntentLeft = PendingIntent.getBroadcast(context, 0, intentLeft, 0);  	            			
			views.setOnClickPendingIntent( R.id.NAV_LEFT, pendingIntentLeft );
			
			Intent intentRight = new Intent(context, TrafficCamerasAppWidgetProvider.class); 
			intentRight.setAction(WIDGET_ACTION_RIGHT + appWidgetId);
			intentRight.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId); 
			PendingIntent pendingIntentRight = PendingIntent.getBroadcast(context, 0, intentRight, 0);  	            			
			views.setOnClickPendingIntent( R.id.NAV_RIGHT, pendingIntentRight );
	
	        Intent intentRefresh = new Intent(context, TrafficCamerasAppWidgetProvider.class); 
	        intentRefresh.setAction(WIDGET_ACTION_REFRESH + appWidgetId);
	        intentRefresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId); 
	        PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(context, 0, intentRefresh, 0);               
	        views.setOnClickPendingIntent( R.id.REFRESH, pendingIntentRefresh );
			
			appWidgetManager.updateAppWidget( appWidgetId, views );
		}
	}

	/**
	 * Returns null when the widget has no favorite id or its list is missing or empty. Otherwise
	 * it returns the entry at the stored position, with ci null when CameraManager has no camera
	 * for that web id.
	 */
	public static WidgetCameraInfo getCameraInfo( int appWidgetId )
	{
		final Settings settings = Util.getSettings();
		String favId = settings.getWidgetFavId( appWidgetId );
		if( favId.length() > 0  )
		{
			final FavoriteList fl = settings.getValidFavorite( favId );
			if( ( fl != null ) && ( fl.size() > 0 ) )
			{
				final CameraManager cm = Util.getCameraManager();
				
				int widgetPos = settings.getWidgetPos( appWidgetId );
				// Clamps a stale position after the list shrank: position 7 in a 5-entry list
				// becomes 4. Only the upper bound is checked.
				if( widgetPos > ( fl.size() - 1 ) )
				{
					widgetPos = fl.size() - 1;
				}
				
				final FavInfo fi = fl.get( widgetPos );
				CameraInfo ci = cm.getCamera( fi.getWebid() );
				
				if( ci != null )
				{
					final String favName = fi.getName();
					// A non-empty favorite name replaces the camera name on the object returned by
					// getCamera.
					if( favName.length() > 0 )
						ci.name = favName;
				}
				
				return new WidgetCameraInfo( ci, widgetPos, fl.size(), fl.name );  
			}				
		}	
		
		return null;
	}
	
	@Override
	public void onDeleted( Context context, int[] appWidgetIds )
	{
		final Settings settings = Util.getSettings();
		// Settings for the removed widgets are dropped and each of their alarms is cancelled;
		// widgets that remain keep theirs.
		settings.removeWidget( appWidgetIds );
		for( int wid : appWidgetIds )
				removeAlert( context, wid );
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{		
        final String action = intent.getAction();
        final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        final Settings settings = Util.getSettings();
            
        // startsWith is needed because every action carries the widget id as a suffix; an intent
        // without the id extra gives -1.
        if( action.startsWith( WIDGET_ACTION_UPDATE ) || action.startsWith( WIDGET_ACTION_REFRESH ) || action.startsWith( WIDGET_ACTION_AUTO_UPDATE ) )
        {
        	final PowerManager pm = (PowerManager)Util.theApp.getSystemService( Context.POWER_SERVICE );
        	// With the screen off, ticks and taps are dropped and the counter restarts, so nothing
        	// loads until the screen is on.
        	if( pm.isScreenOn() == false )
        	{
				receiveCount = 0;
        		return;
        	}
        	
       		int widgetRefresh = settings.getWidgetRefresh();
       		boolean widgetRotate = settings.getWidgetRotate(); 
       		if( action.startsWith( WIDGET_ACTION_AUTO_UPDATE ) == true ) 
			{
       			if( widgetRefresh == Settings.WIDGET_REFRESH_DISABLED )
				{
					receiveCount = 0;
					return;
				}
				// Each alarm tick adds 5 seconds until the refresh interval is reached
				receiveCount += 5;
				// With widgetRefresh 30, ticks raise the count to 5, 10 and so on up to 30. At 30
				// this test fails, the count resets and the image loads, giving one load per six
				// ticks.
				if( widgetRefresh > receiveCount )
				{
					return;
				}
				else
				{
					receiveCount = 0;		
				}			 		
			}
       		else
       		{
       			// A tap restarts both the count and the alarm, so the next automatic load comes a
       			// full interval after the tap.
       			receiveCount = 0;
       			createAlert( context, appWidgetId );       			
       		}
        	
        	// When rotation is on, the position advances on every tap and on every tick that
        	// reaches the interval.
        	if( widgetRotate == true )
        		settings.setWidgetNextPos( appWidgetId, true );
        	
        	// Only automatic ticks load without showing the spinner.
        	loadImage( context, appWidgetId, !action.startsWith( WIDGET_ACTION_AUTO_UPDATE ) );
        }
        else if( action.startsWith( WIDGET_ACTION_LEFT ) )
        {
        	settings.setWidgetPrevPos( appWidgetId, false );
        	
        	loadImage( context, appWidgetId, true );
        }
        else if( action.startsWith( WIDGET_ACTION_RIGHT ) )
        {
        	settings.setWidgetNextPos( appWidgetId, false );
        	
        	loadImage( context, appWidgetId, true );
        }
        else
        {
    		super.onReceive(context, intent);
        }        
	}
	
	/**
	 * Nothing is queued when the widget has no camera; otherwise the spinner is set and a request
	 * with the web id and widget id is queued.
	 */
	private void loadImage( Context context, final int appWidgetId, boolean bProgress )
	{
		WidgetCameraInfo wci = getCameraInfo( appWidgetId );
		if( wci == null || wci.ci == null )
			return;
		
		setProgress( context, appWidgetId, bProgress );									
   	    LoadImageTask.addRequest( new LoadImageTaskParams( wci.ci.webid, appWidgetId ) );
	}	
}
