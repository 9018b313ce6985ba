package com.drarebex.tclib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one camera image off the UI thread and hands it to an image view, widget or info
 * window. The static lists cap running tasks at maxTasks and hold the overflow until a running
 * task finishes.
 */
public class LoadImageTask extends AsyncTask<String, Void, Long> {
	// the task type whether it is load image for image view or web view
	public static final int TASK_TYPE_IMAGE_VIEW = 0;
	public static final int TASK_TYPE_WEB_VIEW = 1;
	public static final int TASK_TYPE_WIDGET = 2;
	public static final int TASK_TYPE_INFO_WINDOW = 3;

	/**
	 * One of the TASK_TYPE_* values. It picks which of the two weak references is kept and how a
	 * finished task reports back.
	 */
	private int taskType;
	// the application context
	private Context context;
	// A weak reference to the ImageView that will be reused
	private final WeakReference<TrafficImageView> imageViewReference;
	private final WeakReference<WebView> webViewReference;
	// the number of maximum download tasks
	private static final int maxTasks = 20;
	// the request queue for load image (the newest request will be put at the
	// beginning of the queue)
	private static ArrayList<LoadImageTaskParams> activeRequests = new ArrayList<LoadImageTaskParams>();
	// the request queue for refresh image
	private static ArrayList<LoadImageTaskParams> activeRequestsRefresh = new ArrayList<LoadImageTaskParams>();
	// the active task lists
	private static ArrayList<LoadImageTask> activeTasks = new ArrayList<LoadImageTask>();
	// image bitmap
	private Bitmap bmImg;
	// progress bar
	private ProgressBar progress;
	// current camera id
	private String cctvid;
	// current widget Id (only relative to widget)
	private int widgetId;
	// current image size
	private String imageSize = CameraInfo.CI_IMAGE_FULL;

	// connection timeouts (in ms)
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int READ_TIMEOUT = 3000;
	private static final String TAG = "loadimagetask";

	/*
	 * constructor of the class
	 */
	public LoadImageTask(LoadImageTaskParams params) {
		// Only the reference matching the task type is kept. The other stays null, so code that
		// reads a reference must check taskType first.
		super();
		taskType = params.taskType;
		context = params.context;
		progress = params.progress;
		cctvid = params.cctvid;
		widgetId = params.widgetId;
		imageSize = params.imageSize;
		if (TASK_TYPE_WEB_VIEW == taskType) {
			webViewReference = params.webViewReference;
			imageViewReference = null;
		} else if (TASK_TYPE_IMAGE_VIEW == taskType) {
			webViewReference = null;
			imageViewReference = params.imageViewReference;
		} else {
			webViewReference = null;
			imageViewReference = null;
		}
	}

	/*
	 * check if a request for the same camera and target is inside the queue
	 */
	public synchronized static boolean isInQueue(LoadImageTaskParams params,
			ArrayList<LoadImageTaskParams> refList, boolean removeFound) {
		// Requests are matched per task type. Camera ids, contexts and image sizes are compared by
		// identity (==), not by string content, so only the same String objects count as
		// duplicates.
		boolean found = false;
		for (int i = 0; i < refList.size() && !found; i++) {
			LoadImageTaskParams request = refList.get(i);
			// The loop stops at the first match, so at most one entry is removed or updated per
			// call.
			if (params.taskType == request.taskType) {
				if ((TASK_TYPE_WEB_VIEW == params.taskType)
						&& (request.context == params.context)
						&& (request.cctvid == params.cctvid)) {
					found = true;
					if (removeFound) {
						refList.remove(i);
					} else {
						// On a match that is kept, the queued request is pointed at the newest
						// view, so when it runs it fills the view that asked last.
						request.webViewReference = params.webViewReference;
					}
				} else if ((TASK_TYPE_IMAGE_VIEW == params.taskType)
						&& (request.context == params.context)
						&& (request.cctvid == params.cctvid)
						&& (request.imageSize == params.imageSize)) {
					found = true;
					if (removeFound) {
						refList.remove(i);
					} else {
						request.imageViewReference = params.imageViewReference;
					}
				} else if ((TASK_TYPE_WIDGET == params.taskType)
						&& (request.widgetId == params.widgetId)
						&& (request.cctvid == params.cctvid)) {
					found = true;
					if (removeFound) {
						refList.remove(i);
					}
				} else if ((TASK_TYPE_INFO_WINDOW == params.taskType)
						&& (request.cctvid == params.cctvid)) {
					found = true;
					if (removeFound) {
						refList.remove(i);
					}
				}
			}
		}
		return (found);
	}

	/*
	 * remove old request in queue which contains references to image views not
	 * associated with valid image views or image views associated with old
	 * cameras, or to web views that are gone
	 */
	private static void removeOldRequests() {
		// Both lists are walked backwards so that removing an entry does not shift the entries
		// still to be visited.
		for (int i = activeRequests.size() - 1; i >= 0; i--) {
			LoadImageTaskParams params = activeRequests.get(i);
			if (params.taskType == LoadImageTask.TASK_TYPE_IMAGE_VIEW) {
				TrafficImageView imageView = params.imageViewReference.get();
				// Drops image-view requests whose view has been collected or now shows a different
				// camera. Nothing would be left to update when such a download finished.
				if (imageView==null || (params.cctvid != imageView.getCameraInfo().webid)) {
					activeRequests.remove(i);
				}
			} else if (params.taskType == LoadImageTask.TASK_TYPE_WEB_VIEW && params.webViewReference.get() == null) {
				// a web view that is gone would start no task, and stop the queue behind it
				activeRequests.remove(i);
			}
		}
		for (int i = activeRequestsRefresh.size() - 1; i >= 0; i--) {
			LoadImageTaskParams params = activeRequestsRefresh.get(i);
			if (params.taskType == LoadImageTask.TASK_TYPE_IMAGE_VIEW) {
				TrafficImageView imageView = params.imageViewReference.get();
				if (imageView==null || (params.cctvid != imageView.getCameraInfo().webid)) {
					activeRequestsRefresh.remove(i);
				}
			} else if (params.taskType == LoadImageTask.TASK_TYPE_WEB_VIEW && params.webViewReference.get() == null) {
				activeRequestsRefresh.remove(i);
			}
		}
	}

	/*
	 * function to add a new task to request queue
	 */
	public synchronized static void addRequest(LoadImageTaskParams params) {
		
		// remove old request in queue which contains references to image views
		// not associated with valid image views or image views associated with
		// old cameras
		removeOldRequests();
		
		// A request counts as already running when an active task of the same type has matching
		// fields, using the same identity comparisons as isInQueue.
		boolean isRunning = false;
		for (LoadImageTask task : activeTasks) {
			// check whether the task is already running or has already been
			// created
			if (params.taskType != task.taskType) {
				// a task of another type
				continue;
			}
			if (((params.taskType == LoadImageTask.TASK_TYPE_WEB_VIEW)
					&& (task.context == params.context)
					&& (task.webViewReference.get() == params.webViewReference
							.get()) && (task.cctvid == params.cctvid))
					|| ((params.taskType == LoadImageTask.TASK_TYPE_IMAGE_VIEW)
							&& (task.context == params.context)
							&& (task.imageViewReference.get() == params.imageViewReference
									.get()) && (task.cctvid == params.cctvid) && (task.imageSize == params.imageSize))
					|| ((params.taskType == LoadImageTask.TASK_TYPE_WIDGET)
							&& (task.widgetId == params.widgetId)
							&& (task.cctvid == params.cctvid))
					|| ((params.taskType == LoadImageTask.TASK_TYPE_INFO_WINDOW)
							&& (task.cctvid == params.cctvid))) {
				// the same request is already being processed
				isRunning = true;
				break;
			}
		}

		// LOAD_FORCED always gets a task at once, even beyond maxTasks. LOAD_REFRESH goes to the
		// back of the refresh queue. Any other type goes to the front of the main queue, so
		// the newest request runs first.
		if (!isRunning) {
			// this is a new load task
			if ((activeTasks.size() >= maxTasks)
					&& (params.loadImageType != TrafficImageView.LOAD_FORCED)) {
				// there are already too many active tasks and the current
				// request is not a load image request
				if (params.loadImageType == TrafficImageView.LOAD_REFRESH) {
					// this is a refresh request that is not already in any
					// queue
					if (!isInQueue(params, activeRequests, false)
							&& !isInQueue(params, activeRequestsRefresh, false)) {
						// add to the end of the queue
						activeRequestsRefresh.add(params);
					}
				} else if (!isInQueue(params, activeRequests, false)) {
					// This is a new load request
					// check whether the task is already in refresh queue
					if (isInQueue(params, activeRequestsRefresh, true)) {
						// if this is also in refresh queue, remove and
						// add it to the active request queue
						activeRequests.add(0, params);
					} else {
						// if this is not in refresh queue, add to the
						// beginning of the active request queue
						activeRequests.add(0, params);
					}
				}
			} else {
				// create a new task
				createNewTask(params);
			}
		}
	}

	/*
	 * function to remove a finish task
	 */
	public synchronized static void removeTask(LoadImageTask task) {
		// remove old request in queue which contains references to image views
		// not associated with valid image views or image views associated with
		// old cameras
		removeOldRequests();
		// When a task finishes and a slot is free, one queued request is started. The main queue
		// is served before the refresh queue.
		for (int i = 0; i < activeTasks.size(); i++) {
			if (activeTasks.get(i) == task) {
				activeTasks.remove(i);
				// the maximum number of active tasks is allowed
				if (activeTasks.size() < maxTasks) {
					// if there are active requests, start processing them
					if (activeRequests.size() > 0) {
						// get parameters for the queue
						LoadImageTaskParams params = activeRequests.remove(0);
						// create new task using the parameters
						createNewTask(params);
					} else if (activeRequestsRefresh.size() > 0) {
						LoadImageTaskParams params = activeRequestsRefresh.remove(0);
						// create new task using the parameters
						createNewTask(params);
					}
				}
				// Each task is in the list at most once, so the search can stop at the first
				// match.
				break;
			}
		}
	}

	/*
	 * create a new download task and add it to active task queue
	 */
	public synchronized static void createNewTask(LoadImageTaskParams params) {
		// create a new load image task
		
		if ((params.taskType == TASK_TYPE_WEB_VIEW && params.webViewReference.get() == null)
				|| (params.taskType == TASK_TYPE_IMAGE_VIEW && params.imageViewReference.get() == null)) {
			// make sure that the task hasn't become unnecessary
		} else {
			// Requests whose target view has already been collected are skipped and never added to
			// activeTasks.
			LoadImageTask task = new LoadImageTask(params);
			// add the task to an active list
			activeTasks.add(task);
	
			// call execute
			String[] cctvids = new String[1];
			cctvids[0] = params.cctvid;
			try {
				// Downloads run on the shared pool so that up to maxTasks tasks can run in
				// parallel.
				task.executeOnExecutor(THREAD_POOL_EXECUTOR, cctvids);
			} catch (Exception e) {
				// if error, don't process the task
				task.onPostExecute(0L);
			}
		}
	}

	/*
	 * Clear the image task queue
	 */
	public synchronized static void clearImageTaskQueue() {
		// Clears both queues and cancels running tasks. A task cancelled with true may still be
		// interrupted while it is downloading.
		activeRequests.clear();
		
		activeRequestsRefresh.clear();
		
		for (LoadImageTask task: activeTasks) {
			task.cancel(true);
		}
		activeTasks.clear();
	}

	/*
	 * Input stream whose skip() keeps going until the requested number of
	 * bytes has been skipped or the end of the stream is reached
	 */
	static class FlushedInputStream extends FilterInputStream {
		/**
		 * Wraps a stream so that skip() keeps going until it has skipped the full count. When the
		 * inner stream skips 0 bytes, it reads a single byte to move forward, and it stops at end
		 * of stream.
		 */
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0) {
						break; // reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
				

	@Override
	public void onPreExecute() {
		// at this stage, display the progress bar
		if (null != progress) {
			progress.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Long doInBackground(String... cctvids) {
		// Returns 1 on success and 0 on any failure or an undecodable image. onPostExecute uses
		// this value to decide whether to refresh the target.
		Long ret = 1L;
		HttpURLConnection conn = null;
		try {
			String cctvid = cctvids[0];
			CameraInfo ci = Util.getDbHandler().getCamera(cctvid);
			ci.setImageSize (imageSize);
			String picurl = ci.getImagePath();
			URL myFileUrl = new URL(picurl);
			conn = (HttpURLConnection) myFileUrl
					.openConnection();
			// set the timeout values for the connection
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setUseCaches (false);
			conn.setReadTimeout(READ_TIMEOUT);
			// A 30 KB buffer wraps the connection stream. BitmapFactory gets a 32 KB scratch array
			// for decoding.
			InputStream is = new BufferedInputStream(conn.getInputStream(), 30*1024);
			FlushedInputStream fis = new FlushedInputStream(is);
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			bfOptions.inDither=false;                     //Disable Dithering mode
			bfOptions.inPurgeable = true;                 //Tell to gc that whether it needs free memory, the Bitmap can be cleared
			bfOptions.inInputShareable=true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
			bfOptions.inTempStorage=new byte[32 * 1024]; 
			bmImg = BitmapFactory.decodeStream(fis, null, bfOptions);
			if (null == bmImg) {
				ret = 0L;
			}
			conn.disconnect ();
		} catch (Exception e) {
			ret = 0L;
			if (conn != null)
				conn.disconnect ();
		}
		
		// no error encountered, store the image in the cache
		if (0L != ret) {
			// Only successfully decoded bitmaps reach the cache, keyed by camera id and image
			// size.
			Util.getImageCacheManager ().saveCacheImage(bmImg, cctvid, imageSize);
		}
		return ret;
	}

	@Override
	public void onPostExecute(Long ret) {
		if (null != progress) {
			progress.setVisibility(View.INVISIBLE); // hide
		}
		// Failed downloads update nothing, but the task is still removed so that its slot is
		// freed.
		if (0L != ret) {
			if (TASK_TYPE_IMAGE_VIEW == taskType) {
				TrafficImageView imageView = imageViewReference.get();
				if (imageView != null) {
					CameraInfo ca = imageView.getCameraInfo(); // current camera of current imageView
					if (ca != null && cctvid.equals(imageView.getCameraInfo().webid)) {
						// The view may have been reused for another camera while the download ran,
						// so it is updated only if it still shows this cctvid.
						imageView.updateImage();
					}
				}
			} else if (TASK_TYPE_WIDGET == taskType) {
				TrafficCamerasAppWidgetProvider.initWidgetView(
						Util.theApp, widgetId);
			} else if (TASK_TYPE_INFO_WINDOW == taskType) {
				Intent intent = new Intent(
						TL4GridMapActivity.bcastStringInfoWindow);
				LocalBroadcastManager.getInstance(Util.theApp).sendBroadcast(intent);
			}
		}
		
		// remove the task from the active tasks
		removeTask(this);
	}
}
