// Stand-in for the AMap location SDK's LocationManagerProxy (com.amap.api.location), written from the app's callers.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

/**
 * Locates the device through Android's LocationManager: a request delivers the last known fix to
 * the listener on the main looper, the network fix first ("lbs"), else the GPS fix ("gps") when GPS
 * is enabled, with its city and address ("desc" extra) from android.location.Geocoder.
 * Without a fix the listener gets error code 12 and coordinates 0. A
 * request with minTime > 0 repeats every minTime ms until removeUpdates or destroy.
 */
public class LocationManagerProxy {

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mGpsEnable = false;

	private LocationManagerProxy(Context context) {
		mContext = context;
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		requestLocationUpdates(provider, minTime, minDistance, listener);
	}

	/**
	 * The provider and minDistance arguments are ignored in this stub, unlike AMap, which uses
	 * them to choose the provider and to filter updates by distance.
	 */
	public void requestLocationUpdates(String provider, final long minTime, float minDistance, final AMapLocationListener listener) {
		// A new request replaces the listener's earlier one.
		removeUpdates(listener);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (minTime > 0) {
					mHandler.postDelayed(this, listener, minTime);
				}
				listener.onLocationChanged(locate());
			}
		}, listener, 0);
	}

	public void setGpsEnable(boolean enable) {
		mGpsEnable = enable;
	}

	public void removeUpdates(AMapLocationListener listener) {
		mHandler.removeCallbacksAndMessages(listener);
	}

	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
	}

	/** Same as {@link #destroy()}; MapLocationActivity calls it by this name. */
	public void destory() {
		destroy();
	}

	private AMapLocation locate() {
		// This stub never starts positioning: it only reads the last known fix from Android's
		// LocationManager, unlike AMap, which locates the device afresh.
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		String provider = LocationProviderProxy.AMapNetwork;
		Location fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (fix == null && mGpsEnable) {
			provider = LocationManager.GPS_PROVIDER;
			fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (fix == null) {
			return new AMapLocation(LocationProviderProxy.AMapNetwork);
		}
		Address address = null;
		try {
			List<Address> addresses = new Geocoder(mContext).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				address = addresses.get(0);
			}
		} catch (IOException e) {
			// No geocoder service: the fix goes out without an address.
		}
		return new AMapLocation(fix, provider, address);
	}
}
