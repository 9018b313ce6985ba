// Stand-in for Google Play services' UiSettings: the stand-in map has no controls to switch.
package com.google.android.gms.maps;

public final class UiSettings {
	public void setCompassEnabled(boolean enabled) {}
	public void setMapToolbarEnabled(boolean enabled) {}
	public void setMyLocationButtonEnabled(boolean enabled) {}
	public void setZoomControlsEnabled(boolean enabled) {}
	public void setAllGesturesEnabled(boolean enabled) {}
	public void setIndoorLevelPickerEnabled(boolean enabled) {}
}
