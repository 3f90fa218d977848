// Stand-in for the AMap search SDK's RegeocodeResult (com.amap.api.services.geocoder), written from the app's callers.
package com.amap.api.services.geocoder;

/** The answer to a {@link RegeocodeQuery}. */
public class RegeocodeResult {

	private final RegeocodeAddress mAddress;

	RegeocodeResult(RegeocodeAddress address) {
		mAddress = address;
	}

	/** The address found, or null when the geocoder has none for the point. */
	public RegeocodeAddress getRegeocodeAddress() {
		return mAddress;
	}
}
