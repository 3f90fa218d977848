// Stand-in for the AMap search SDK's RegeocodeAddress (com.amap.api.services.geocoder), written from the app's callers.
package com.amap.api.services.geocoder;

import android.location.Address;

/** An address found for a point, taken from an android.location.Address; missing parts are "". */
public class RegeocodeAddress {

	private final String mFormatAddress;
	private final StreetNumber mStreetNumber;
	private final String mBuilding;
	private final String mNeighborhood;

	RegeocodeAddress(Address address) {
		mFormatAddress = text(address.getAddressLine(0));
		mStreetNumber = new StreetNumber(text(address.getThoroughfare()), text(address.getSubThoroughfare()));
		mBuilding = text(address.getPremises());
		mNeighborhood = text(address.getSubLocality());
	}

	static String text(String s) {
		return s == null ? "" : s;
	}

	public String getFormatAddress() {
		return mFormatAddress;
	}

	public StreetNumber getStreetNumber() {
		return mStreetNumber;
	}

	public String getBuilding() {
		return mBuilding;
	}

	public String getNeighborhood() {
		return mNeighborhood;
	}
}
