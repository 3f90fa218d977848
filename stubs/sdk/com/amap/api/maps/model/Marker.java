// Stand-in for the AMap maps SDK's Marker (com.amap.api.maps.model), written from the app's callers.
package com.amap.api.maps.model;

/** A marker on the map, made from its {@link MarkerOptions}. */
public class Marker {

	private final MarkerOptions mOptions;
	private boolean mInfoWindowShown;

	public Marker(MarkerOptions options) {
		mOptions = options;
	}

	/** Shows the title and snippet above the marker. */
	public void showInfoWindow() {
		// Only sets a flag here; nothing is drawn.
		mInfoWindowShown = true;
	}
}
