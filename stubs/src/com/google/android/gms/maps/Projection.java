// Stand-in for Google Play services' Projection: Web Mercator between the map's pixels and
// coordinates, 256 pixels for the world at zoom 0.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Points depend only on target and zoom, so bearing, tilt and map padding, which the real
 * projection takes into account, play no part here.
 */
public final class Projection {
	private final CameraPosition camera;
	private final int width, height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	static double worldX(double longitude) {
		return (longitude + 180) / 360 * 256;
	}

	static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256;
	}

	private double scale() {
		return Math.pow(2, camera.zoom);
	}

	public Point toScreenLocation(LatLng location) {
		double x = (worldX(location.longitude) - worldX(camera.target.longitude)) * scale() + width / 2.0;
		double y = (worldY(location.latitude) - worldY(camera.target.latitude)) * scale() + height / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = worldX(camera.target.longitude) + (point.x - width / 2.0) / scale();
		double y = worldY(camera.target.latitude) + (point.y - height / 2.0) / scale();
		double n = Math.PI - 2 * Math.PI * y / 256;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / 256 * 360 - 180);
	}
}
