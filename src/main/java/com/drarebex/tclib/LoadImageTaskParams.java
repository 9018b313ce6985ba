package com.drarebex.tclib;

import android.content.Context;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

/**
 * Settings for a single LoadImageTask request. Each constructor sets taskType along with the
 * fields that type needs.
 */
public class LoadImageTaskParams {
	// the task type whether it is load image for image view or web view
	// or widget
	public int taskType = LoadImageTask.TASK_TYPE_IMAGE_VIEW;
	// the application context
	public Context context = null;
	// the image load type
	public int loadImageType = TrafficImageView.LOAD_NEW;
	// A weak reference to the ImageView that will be reused
	public WeakReference<TrafficImageView> imageViewReference = null;
	// A weak reference to the WebView to be reused
	public WeakReference<WebView> webViewReference = null;
	// reference to a progress bar
	public ProgressBar progress = null;
	// current camera id
	public String cctvid = "";
	// current widget id
	public int widgetId;
	// the image size to load
	public String imageSize = CameraInfo.CI_IMAGE_FULL;

	// constructor for image view request
	public LoadImageTaskParams(Context context, TrafficImageView imgView,
			int loadImageType, ProgressBar progress, String cctvid,
			String imageSize) {
		super();
		this.taskType = LoadImageTask.TASK_TYPE_IMAGE_VIEW;
		this.context = context;
		// LoadImageTask.addRequest treats LOAD_FORCED as a request that starts even when the task
		// limit is reached, and LOAD_REFRESH as a refresh request.
		this.loadImageType = loadImageType;
		this.imageViewReference = new WeakReference<TrafficImageView>(imgView);
		this.progress = progress;
		this.cctvid = cctvid;
		this.imageSize = imageSize;
	}
	
	// constructor for web view request
	public LoadImageTaskParams(Context context, WebView wv,
			int loadImageType, ProgressBar progress, String cctvid) {
		super();
		this.taskType = LoadImageTask.TASK_TYPE_WEB_VIEW;
		this.context = context;
		this.loadImageType = loadImageType;
		this.webViewReference = new WeakReference<WebView>(wv);
		this.progress = progress;
		this.cctvid = cctvid;
		// Web view requests always load the "huge" image size.
		this.imageSize = CameraInfo.CI_IMAGE_HUGE;
	}
	
	// constructor for widget view request
	public LoadImageTaskParams(String cctvid, int widgetId) {
		super();
		this.taskType = LoadImageTask.TASK_TYPE_WIDGET;
		this.context = null;
		// Widget and info window requests are always refresh requests, so they wait in the refresh
		// queue when the task limit is reached.
		this.loadImageType = TrafficImageView.LOAD_REFRESH;
		this.progress = null;
		this.cctvid = cctvid;
		this.widgetId = widgetId;
	}
	
	// constructor for info window request
	public LoadImageTaskParams(String cctvid) {
		super();
		this.taskType = LoadImageTask.TASK_TYPE_INFO_WINDOW;
		this.context = null;
		this.loadImageType = TrafficImageView.LOAD_REFRESH;
		this.progress = null;
		this.cctvid = cctvid;
	}
}
