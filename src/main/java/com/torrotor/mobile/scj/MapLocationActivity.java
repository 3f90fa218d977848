/*
 * Shows a map whose mode is chosen by launch extras. With currentPosition, it centres on the
 * lat/lng passed in, places a marker titled with spName when one is given, and hides the sending
 * UI. Otherwise the activity acts as the map's location source: it takes one network fix and then
 * stops updates. In send mode, the complete button reverse-geocodes the camera centre. Latitude,
 * longitude and address then go back to the caller through setResult. The map view's lifecycle is
 * driven from onCreate, onResume, onPause and onDestroy.
 */
package com.torrotor.mobile.scj;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

public class MapLocationActivity extends BaseActivity implements View.OnClickListener, AMapLocationListener, LocationSource, AMap.OnMapClickListener, GeocodeSearch.OnGeocodeSearchListener {

	private ImageView mBackIv;
	private TextView mCompleteTv;
	private OnLocationChangedListener mListener;
	private LocationManagerProxy aMapLocManager = null;
	private MapView mapView;
	/**
	 * Set from the "send" extra; it enables the complete button and the reverse-geocode return
	 * path.
	 */
	private boolean isSendLocation = false;
	/**
	 * Ensures the own-location marker is added at most once.
	 */
	private boolean myLocMaker = false;
	/**
	 * Cleared on the first activate, so the fixed-position setup runs only once.
	 */
	private boolean isCurrent = false;
	/**
	 * Stays 0 until a position arrives, and onClick treats 0 as having no position yet.
	 */
	private double mLati = 0;
	private double mLong = 0;
	/**
	 * A non-empty value switches the marker to a titled azure pin with an open info window.
	 */
	private String spName = "";

	private GeocodeSearch geocoderSearch;
	private AMap aMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isSendLocation = getIntent().getBooleanExtra("send", false);
		isCurrent = getIntent().getBooleanExtra("currentPosition", false);
		spName = getIntent().getStringExtra("spName");
		setContentView(R.layout.activity_chat_map);
		mapView = (MapView) findViewById(R.id.act_chat_map_location_mapview);// 获取地图控件引用
		mapView.onCreate(savedInstanceState);// 此方法必须调用
		findViews();
		// findViews runs before init, so mCompleteTv is already assigned when activate or
		// onLocationChanged use it.
		init();
		getExtraData();
		addListeners();

	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops location updates and drops the map's listener whenever the screen leaves the
		// foreground.
		deactivate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		geocoderSearch = new GeocodeSearch(MapLocationActivity.this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		// Guards against fetching the map and configuring it more than once.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		// Registers this activity as the LocationSource, so the map calls activate and deactivate
		// on it.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setOnMapClickListener(this);
		// 设置定位的类型为定位模式
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
	}

	private void getExtraData() {

	}

	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_chat_map_location_back_iv);
		mCompleteTv = (TextView) findViewById(R.id.act_chat_map_location_complete_tv);
	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mCompleteTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_chat_map_location_back_iv:
			finish();
			break;
		case R.id.act_chat_map_location_complete_tv:
			// Acts only after a non-zero position exists. The stored coordinates are then replaced
			// by the camera centre, so if the user pans after a fix, the panned-to point is the
			// one returned. Outside send mode the tap only updates the fields.
			if (mLati != 0 && mLong != 0) {
				mLati = aMap.getCameraPosition().target.latitude;
				mLong = aMap.getCameraPosition().target.longitude;
				if (isSendLocation) {
					getAddress(new LatLonPoint(aMap.getCameraPosition().target.latitude, aMap.getCameraPosition().target.longitude));
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 发起逆地理编码
	 */
	public void getAddress(final LatLonPoint latLonPoint) {
		// The progress indicator is dismissed in onRegeocodeSearched.
		showProgress(false);
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);// 第一参数表示一个Latlng,第二参数表示范围多少米,第三个参数表示是火系坐标系还是GPS原生坐标系
		geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
	}

	@Override
	public void onMapClick(LatLng arg0) {
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		// Because the flag is cleared here, any later activate call takes the location-request
		// branch instead.
		if (isCurrent) {
			isCurrent = false;
			// Missing extras default to 0.0, which places the camera and marker at 0,0.
			mLati = getIntent().getDoubleExtra("lat", 0.0f);
			mLong = getIntent().getDoubleExtra("lng", 0.0f);
			aMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mLati, mLong)));
			aMap.moveCamera(CameraUpdateFactory.zoomTo(18.0f));
			if (!TextUtils.isEmpty(spName)) {
				Marker mker = aMap.addMarker(new MarkerOptions()
						.position(new LatLng(mLati, mLong))
						.title("商户名称")
						.snippet(spName)
						.icon(BitmapDescriptorFactory
								.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
				mker.showInfoWindow();
			} else {
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location));
				markerOptions.position(new LatLng(mLati, mLong));
				markerOptions.title("位置名称");
				markerOptions.snippet("的显示");
				aMap.addMarker(markerOptions);
			}
			findViewById(R.id.chat_location).setVisibility(View.GONE);
			((TextView)findViewById(R.id.act_chat_map_location_title)).setText("位置信息");
			mCompleteTv.setEnabled(false);
			mCompleteTv.setVisibility(View.GONE);
		} else if (aMapLocManager == null) {
			aMapLocManager = LocationManagerProxy.getInstance(this);
			/*
			 * 第一个参数是定位provider，第二个参数时间最短是2000毫秒，第三个参数距离间隔单位是米，第四个参数是定位监听者
			 */
			aMapLocManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 2000, 10, this);
		}
	}

	@Override
	public void deactivate() {
		// Can be called repeatedly: it clears the listener, and it stops and releases the manager
		// only if one exists.
		mListener = null;
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		aMapLocManager = null;
	}

	@Override
	public void onLocationChanged(Location arg0) {

	}

	@Override
	public void onProviderDisabled(String arg0) {

	}

	@Override
	public void onProviderEnabled(String arg0) {

	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// After deactivate, mListener is null, so any fix that arrives late is ignored.
		if (mListener != null && aLocation != null) {
			mLati = aLocation.getLatitude();
			mLong = aLocation.getLongitude();
			aMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mLati, mLong)));
			aMap.moveCamera(CameraUpdateFactory.zoomTo(18.0f));
			if (isSendLocation) {
				// Send mode clears existing markers, shows the chat_location view and enables the
				// complete button.
				aMap.clear();
				findViewById(R.id.chat_location).setVisibility(View.VISIBLE);
				mCompleteTv.setEnabled(true);
			} else if (!myLocMaker) {
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location));
				markerOptions.position(new LatLng(mLati, mLong));
				aMap.addMarker(markerOptions);
				myLocMaker = true;
			}
			// Stops after the first accepted fix, so at most one position is taken per activation.
			deactivate();
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult arg0, int arg1) {

	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		dissProgress();
		String locationName = "位置信息";
		// Only code 0 with a formatted address produces a real name, which is the address plus a
		// suffix. Every other outcome keeps the default name and shows a toast.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
				locationName = (result.getRegeocodeAddress().getFormatAddress()) + "附近";
			} else {
				showToast("获取地址信息失败");
			}
		} else if (rCode == 27) {
			showToast("获取地址信息失败，请检查您的网络设置");
		} else if (rCode == 32) {
			showToast("获取地址信息失败");
		} else {
			showToast("获取地址信息失败");
		}
		// Reuses the launching intent as the result data, so its original extras go back to the
		// caller along with the coordinates and address. This happens even after a failed lookup.
		Intent intent = getIntent();
		intent.putExtra("latitude", mLati);
		intent.putExtra("longitude", mLong);
		intent.putExtra("address", locationName);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
