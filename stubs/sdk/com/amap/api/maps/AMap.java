// Stand-in for the AMap maps SDK's AMap (com.amap.api.maps), written from the app's callers.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a {@link MapView}: keeps the camera, markers, location source and settings set on it.
 * Enabling the my-location layer activates the location source, as the map does when it shows
 * the device's position.
 */
public class AMap {

	public static final int LOCATION_TYPE_LOCATE = 1;

	/** Called with the point of a tap on the map. */
	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 10);
	private LocationSource mLocationSource;
	private boolean mMyLocationEnabled;
	private int mMyLocationType;
	private OnMapClickListener mOnMapClickListener;

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setLocationSource(LocationSource locationSource) {
		mLocationSource = locationSource;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		if (enabled && mLocationSource != null) {
			// The listener given to the source has no methods here, so the source cannot hand
			// positions back, unlike AMap, whose listener draws them on the map.
			mLocationSource.activate(new LocationSource.OnLocationChangedListener() {
			});
		}
	}

	public void setMyLocationType(int type) {
		mMyLocationType = type;
	}

	/**
	 * The listener is kept but never called in this stub, as no map is drawn to tap.
	 */
	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		mCameraPosition = update.apply(mCameraPosition);
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	/** Removes all markers. */
	public void clear() {
		mMarkers.clear();
	}
}
