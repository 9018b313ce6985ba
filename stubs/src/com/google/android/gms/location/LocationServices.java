// Stand-in for Google Play services' LocationServices: the fused location is Android's
// LocationManager's last known location, the most recent among its providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
	public static final Object API = new Object();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static final class FusedLocationProviderApi {
		/**
		 * This works without a connected client. The real API throws when the client is not
		 * connected.
		 */
		public Location getLastLocation(GoogleApiClient client) {
			LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
			Location best = null;
			for (String provider : lm.getAllProviders()) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
			return best;
		}
	}
}
