// Stand-in for the AMap maps SDK's CameraPosition (com.amap.api.maps.model), written from the app's callers.
package com.amap.api.maps.model;

/** Where the map's camera is: its centre and zoom. */
public class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
