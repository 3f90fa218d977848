// Stand-in for the AMap maps SDK's MapView (com.amap.api.maps), written from the app's callers.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A plain view that draws no map; {@link #getMap()} gives the {@link AMap} that keeps what is set on it. */
public class MapView extends FrameLayout {

	private final AMap mMap = new AMap();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AMap getMap() {
		return mMap;
	}

	/**
	 * The lifecycle calls do nothing in this stub, unlike AMap's MapView, which runs the map
	 * through them.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
