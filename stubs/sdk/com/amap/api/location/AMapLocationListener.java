// Stand-in for the AMap location SDK's AMapLocationListener (com.amap.api.location), written from the app's callers.
package com.amap.api.location;

import android.location.LocationListener;

/** Receives the fixes requested through {@link LocationManagerProxy}. */
public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
