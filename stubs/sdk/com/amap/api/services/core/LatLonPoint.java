// Stand-in for the AMap search SDK's LatLonPoint (com.amap.api.services.core), written from the app's callers.
package com.amap.api.services.core;

/** A point given to and returned by the search services; an intent extra can carry it (UploadService reads one). */
public class LatLonPoint implements java.io.Serializable {

	private final double mLatitude;
	private final double mLongitude;

	public LatLonPoint(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
