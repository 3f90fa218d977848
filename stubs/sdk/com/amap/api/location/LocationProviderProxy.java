// Stand-in for the AMap location SDK's LocationProviderProxy (com.amap.api.location), written from the app's callers.
package com.amap.api.location;

/** Provider names of {@link LocationManagerProxy}. */
public class LocationProviderProxy {

	/** Network positioning; also the provider of fixes that did not come from GPS. */
	public static final String AMapNetwork = "lbs";
}
