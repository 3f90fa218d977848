// Stand-in for the AMap search SDK's RegeocodeQuery (com.amap.api.services.geocoder), written from the app's callers.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/** A reverse-geocode query: the point, a search radius in metres and the coordinate system. */
public class RegeocodeQuery {

	final LatLonPoint point;
	final float radius;
	final String latLonType;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
		this.radius = radius;
		this.latLonType = latLonType;
	}
}
