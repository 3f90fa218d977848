// Stand-in for the AMap maps SDK's MarkerOptions (com.amap.api.maps.model), written from the app's callers.
package com.amap.api.maps.model;

/** What a marker added with AMap.addMarker shows: position, title, snippet and icon. */
public class MarkerOptions {

	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
