// Stand-in for the AMap maps SDK's BitmapDescriptorFactory (com.amap.api.maps.model), written from the app's callers.
package com.amap.api.maps.model;

/** Makes marker icons. */
public class BitmapDescriptorFactory {

	public static final float HUE_AZURE = 210.0f;

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(0, hue);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, 0);
	}
}
