// Stand-in for the AMap maps SDK's UiSettings (com.amap.api.maps), written from the app's callers.
package com.amap.api.maps;

/** The map's control settings, as set by the app. */
public class UiSettings {

	private boolean mMyLocationButtonEnabled;

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}
}
