// Stand-in for Google Play services' GoogleMap: keeps the camera and the marker whose info window
// is open, and calls back the way the real map does, on the main thread. It draws nothing and
// takes no taps, so the click listeners the screens set are never called.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapLoadedCallback { void onMapLoaded(); }
	public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
	public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
	public interface OnMapClickListener { void onMapClick(LatLng point); }
	public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
	public interface CancelableCallback { void onFinish(); void onCancel(); }
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	private final MapView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private InfoWindowAdapter infoWindowAdapter;
	private Marker infoWindowMarker;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(this, options);
	}

	public void clear() {
		// Only the open info window is dropped. This map keeps no list of markers to remove.
		infoWindowMarker = null;
	}

	/** The window's view is asked of the adapter each time, as the real map draws it anew. */
	public void showInfoWindow(Marker marker) {
		infoWindowMarker = marker;
		if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null)
			infoWindowAdapter.getInfoContents(marker);
	}

	public void hideInfoWindow(Marker marker) {
		if (infoWindowMarker == marker)
			infoWindowMarker = null;
	}

	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** As the real map, this calls back once the map's view is shown with a size and drawn. */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		if (callback != null)
			view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				public boolean onPreDraw() {
					if (view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) {
						view.getViewTreeObserver().removeOnPreDrawListener(this);
						handler.post(new Runnable() {
							public void run() {
								callback.onMapLoaded();
							}
						});
					}
					return true;
				}
			});
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {}
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {}
	public void setOnMapClickListener(OnMapClickListener listener) {}
	public void setOnMapLongClickListener(OnMapLongClickListener listener) {}
	public void setMyLocationEnabled(boolean enabled) {}
	public void setPadding(int left, int top, int right, int bottom) {}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int type) {}
	public void setTrafficEnabled(boolean enabled) {}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera, view.getWidth(), view.getHeight());
	}

	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		// The camera moves at once and the duration is ignored. onFinish still comes later on the
		// main thread, as on the real map.
		moveCamera(update);
		if (callback != null)
			handler.post(new Runnable() {
				public void run() {
					callback.onFinish();
				}
			});
	}
}
