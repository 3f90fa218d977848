// Stand-in for the AMap search SDK's GeocodeSearch (com.amap.api.services.geocoder), written from the app's callers.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

/**
 * Answers reverse-geocode queries through android.location.Geocoder, on the main looper. The
 * listener gets rCode 0 with the first address found (null when there is none), or
 * 27 (network error) when the geocoder cannot be reached.
 */
public class GeocodeSearch {

	/** The coordinate system of a query: AMap's. */
	public static final String AMAP = "amap";

	/** rCode when the geocoder fails (a network error). */
	private static final int CODE_IO_ERROR = 27;

	/** Receives the answers of a {@link GeocodeSearch}. */
	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener mListener;

	public GeocodeSearch(Context context) {
		mContext = context;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		mListener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				List<Address> addresses;
				try {
					// This stub asks Android's Geocoder on the main thread and ignores the query's
					// radius and coordinate type, unlike AMap, which searches its own service in
					// the background.
					addresses = new Geocoder(mContext).getFromLocation(query.point.getLatitude(), query.point.getLongitude(), 1);
				} catch (IOException e) {
					mListener.onRegeocodeSearched(null, CODE_IO_ERROR);
					return;
				}
				RegeocodeAddress address = null;
				if (addresses != null && !addresses.isEmpty()) {
					address = new RegeocodeAddress(addresses.get(0));
				}
				mListener.onRegeocodeSearched(new RegeocodeResult(address), 0);
			}
		});
	}
}
