// Stand-in for the AMap maps SDK's CameraUpdateFactory (com.amap.api.maps), written from the app's callers.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

/** Makes the {@link CameraUpdate}s given to {@link AMap#moveCamera(CameraUpdate)}. */
public class CameraUpdateFactory {

	/** Centres the camera on latLng, keeping the zoom. */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null);
	}

	/** Sets the zoom, keeping the centre. */
	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}
}
