// Stand-in for the AMap maps SDK's CameraUpdate (com.amap.api.maps), written from the app's callers.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

/** A camera move made by {@link CameraUpdateFactory}: a new target or a new zoom. */
public class CameraUpdate {

	private final LatLng mTarget;
	private final Float mZoom;

	CameraUpdate(LatLng target, Float zoom) {
		mTarget = target;
		mZoom = zoom;
	}

	CameraPosition apply(CameraPosition position) {
		return new CameraPosition(mTarget != null ? mTarget : position.target, mZoom != null ? mZoom : position.zoom);
	}
}
