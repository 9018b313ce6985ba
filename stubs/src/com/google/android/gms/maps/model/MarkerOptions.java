// Stand-in for Google Play services' MarkerOptions: the settings a marker is made from.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	/**
	 * Ignored here, unlike Play services; draggable and anchor are ignored too.
	 */
	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}
}
