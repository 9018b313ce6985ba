// Stand-in for Google Play services' MapView: a plain background that holds one stand-in map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Shows only a flat background colour, and its lifecycle methods do nothing, unlike the real view.
 */
public class MapView extends FrameLayout {
	private GoogleMap map;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
	}

	public GoogleMap getMap() {
		if (map == null)
			map = new GoogleMap(this);
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {}
	public void onResume() {}
	public void onPause() {}
	public void onDestroy() {}
}
