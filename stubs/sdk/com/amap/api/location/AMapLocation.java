// Stand-in for the AMap location SDK's AMapLocation (com.amap.api.location), written from the app's callers.
package com.amap.api.location;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;

/**
 * A fix handed to {@link AMapLocationListener}: an android.location.Location with the city of
 * the place, its address in the "desc" extra, and an error code (0 for a fix).
 */
public class AMapLocation extends Location {

	/** Error code when the device has no fix. */
	static final int NO_FIX = 12;

	private final AMapException mException;
	private String mCity = "";

	/** A fix; the geocoder's address may be null, which leaves city and "desc" empty. */
	AMapLocation(Location fix, String provider, Address address) {
		super(fix);
		setProvider(provider);
		mException = new AMapException(0);
		String desc = "";
		if (address != null) {
			// This stub takes the city and address from Android's Geocoder, unlike AMap, which
			// fills them from its own location service.
			mCity = text(address.getLocality());
			desc = text(address.getAddressLine(0));
		}
		Bundle extras = new Bundle();
		extras.putString("desc", desc);
		setExtras(extras);
	}

	/** No fix: error code 12, coordinates 0. */
	AMapLocation(String provider) {
		super(provider);
		mException = new AMapException(NO_FIX);
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	public AMapException getAMapException() {
		return mException;
	}

	public String getCity() {
		return mCity;
	}
}
