// Stand-in for the AMap maps SDK's BitmapDescriptor (com.amap.api.maps.model), written from the app's callers.
package com.amap.api.maps.model;

/** A marker icon: a drawable resource, or the default marker in a hue. */
public class BitmapDescriptor {

	final int resourceId;
	final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}
}
