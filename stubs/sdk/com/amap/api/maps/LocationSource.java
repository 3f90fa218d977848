// Stand-in for the AMap maps SDK's LocationSource (com.amap.api.maps), written from the app's callers.
package com.amap.api.maps;

/** Supplies the device's position to the map; the map activates it when the my-location layer is on. */
public interface LocationSource {

	/** The map's side of an activated source; the app only keeps it to know it is active. */
	interface OnLocationChangedListener {
	}

	/**
	 * The listener has no onLocationChanged here, unlike the one in AMap's interface.
	 */
	void activate(OnLocationChangedListener listener);

	void deactivate();
}
