// Stand-in for the AMap search SDK's RegeocodeAddress (com.amap.api.services.geocoder), written from the app's callers.
package com.amap.api.services.geocoder;

import android.location.Address;

/** An address found for a point, taken from an android.location.Address; a missing line is "". */
public class RegeocodeAddress {

	private final String mFormatAddress;

	RegeocodeAddress(Address address) {
		mFormatAddress = address.getAddressLine(0) == null ? "" : address.getAddressLine(0);
	}

	public String getFormatAddress() {
		return mFormatAddress;
	}
}
