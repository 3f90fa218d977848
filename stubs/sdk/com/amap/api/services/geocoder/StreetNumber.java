// Stand-in for the AMap search SDK's street-and-number part of a RegeocodeAddress (com.amap.api.services.geocoder), written from the app's callers.
package com.amap.api.services.geocoder;

/** The street and house number of a {@link RegeocodeAddress}. */
public class StreetNumber {

	private final String mStreet;
	private final String mNumber;

	StreetNumber(String street, String number) {
		mStreet = street;
		mNumber = number;
	}

	public String getStreet() {
		return mStreet;
	}

	public String getNumber() {
		return mNumber;
	}
}
