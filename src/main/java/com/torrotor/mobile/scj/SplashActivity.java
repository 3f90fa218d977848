/*
 * Splash screen that runs a location lookup and an auto-login request side by side, then opens the
 * guide, main or login screen once both have reported. Location and login callbacks post messages
 * to mHandler. The handler sets two completion flags on the main thread and calls
 * resolveTaskResult, which moves on only when both flags are true. A 10-second timeout message can
 * force the location flag so a slow fix does not hold the splash. The tasks start on each onResume
 * that has a connection, location updates are torn down in onDestroy, and the fix is kept in
 * public static fields.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.AutoLoginRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.PrefUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements
		AMapLocationListener {
	private static final String TAG = "SplashActivity";

	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Read in init from preferences keyed by the app version name, defaulting to true, so a
	 * version with no stored value shows the guide.
	 */
	private boolean isShowGuide = true; // 是否显示新手指导

	public static String cityName = ""; // 当前所在的城市名
	public static Double geoLat; // 纬度
	public static Double geoLng; // 经度
	public static boolean isLocSuccess = false; // 是否成功定位

	/**
	 * Both flags must be true before resolveTaskResult navigates; apart from the direct set in
	 * autoLoginApp, they change only inside mHandler.
	 */
	private boolean locResultComplete = false;
	private boolean autoLoginResultComplete = false;

	private static final int AUTO_LOGIN_SUCCESS = 400;
	private static final int AUTO_LOGIN_FAILURE = 410;
	private static final int LOCATION_SUCCESS = 500;
	private static final int LOCATION_FALURE = 510;
	private static final int SPLASH_TIMES_OUT = 600;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == AUTO_LOGIN_SUCCESS) {
				autoLoginResultComplete = true;
				resolveTaskResult();
			} else if (msg.what == AUTO_LOGIN_FAILURE) {
				autoLoginResultComplete = true;
				resolveTaskResult();
			} else if (msg.what == LOCATION_SUCCESS) {
				isLocSuccess = true;
				locResultComplete = true;
				resolveTaskResult();
			} else if (msg.what == LOCATION_FALURE) {
				isLocSuccess = false;
				locResultComplete = true;
				resolveTaskResult();
			} else if (msg.what == SPLASH_TIMES_OUT) {
				if (!isPageStop) {
					if (isShowGuide) {
						startActivity(new Intent(context, GuiderActivity.class));
						finish();
					} else {
						locResultComplete = true;
						resolveTaskResult();
					}
				}
			}
		}

	};

	/**
	 * Called after every result; it returns early until both tasks are done and does nothing once
	 * the page is stopped. Order of checks: guide first, main screen when no auth code is stored,
	 * login screen when an auth code exists but no session id was left, main screen otherwise.
	 */
	private void resolveTaskResult() {
		if (!isPageStop) {
			if (!locResultComplete || !autoLoginResultComplete) {
				return;
			}

			if (isShowGuide) { // 引导页
				startActivity(new Intent(context, GuiderActivity.class));

			} else if (TextUtils.isEmpty(application.getAuthCode())) { // 进入主页
				startActivity(new Intent(context, MainActivity.class));

			} else if (TextUtils.isEmpty(application.getSessionId())) { // 进入登录页
				startActivity(new Intent(context, LoginActivity.class));

			} else { // 进入主页
				startActivity(new Intent(context, MainActivity.class));

			}
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		changeSplashImage();
		init();

		// The extra marks a launch from a push notification; onNewIntent repeats this for an
		// instance that is reused.
		if (getIntent() != null) {
			application
					.setFromNotification(getIntent().getBooleanExtra(
							"com.torrotor.mobile.scj.pushFromNotification", false));
		}
		if (application.isFromNotification()) {
			// 通知点击之后，不让弹出更新提示
			application.setIgnoreBaseOptMsg(true);
		}

		// 启动闪屏页之后清空掉所有的推送提示
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels every notification this app has shown, not only the one that was tapped.
		nm.cancelAll();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		application
				.setFromNotification(intent.getBooleanExtra(
						"com.torrotor.mobile.scj.pushFromNotification", false));
		if (application.isFromNotification()) {
			// 通知点击之后，不让弹出更新提示
			application.setIgnoreBaseOptMsg(true);
		}
	}

	/**
	 * 改变闪屏图片
	 */
	private void changeSplashImage() {
	}

	private void init() {
		// The proxy must exist before the delayed request posted by getLocation runs.
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		isShowGuide = PrefUtils.getBoolean(application,
				application.getAppVerName(), true);
		clearAppUserInfoCache();
		application.createHttpUserLoginAgent("1");
		initDisplayProperty();
	}

	private void initDisplayProperty(){
		WindowManager wm = getWindowManager();
        // Screen width and scaled density are kept in static fields on SCJApplication.
        SCJApplication.screenWidth = wm.getDefaultDisplay().getWidth();
        
        DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		SCJApplication.appDensity = displayMetrics.scaledDensity;
		
	}

	/**
	 * 清空本地缓存的个人信息
	 */
	private void clearAppUserInfoCache() {
		PrefUtils.writeString(application,
				"userinfo_cache", "");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so coming back with a connection starts the tasks; without one,
		// DataUtils.setNetworkMethod is called and nothing starts.
		if (DataUtils.isConn(context)) {
			excuteSplashTask();
		} else {
			DataUtils.setNetworkMethod(context);
		}
	}

	private void excuteSplashTask() {
		getLocation();
		autoLoginApp();
		mHandler.sendEmptyMessageDelayed(SPLASH_TIMES_OUT, 10000);
	}

	/**
	 * 获取地理位置
	 */
	private void getLocation() {
		// The request runs 500 ms later; if onDestroy has run by then, the proxy is null and the
		// request is skipped.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mLocationManagerProxy != null) {
					mLocationManagerProxy.requestLocationData(
							"lbs", -1,
							500, SplashActivity.this);
					mLocationManagerProxy.setGpsEnable(true);

				}

			}
		}, 500);
	}

	@Override
	protected void onDestroy() {
		stopLocation();
		super.onDestroy();
	}

	/**
	 * 停止定位
	 */
	private void stopLocation() {
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destroy();
		}
		// Nulling the field turns the pending runnable from getLocation into a no-op.
		mLocationManagerProxy = null;
	}

	private void autoLoginApp() {
		String authCode = application.getAuthCode();
		// With no stored auth code the flag is set directly and no message is sent, so navigation
		// waits only for the location result.
		if (TextUtils.isEmpty(authCode)) {
			autoLoginResultComplete = true;
		} else {
			String devCode = application.getPushToken();
			AutoLoginRequest autoLoginRequest = new AutoLoginRequest(
					new AutoLoginResponseHandler(), authCode, devCode);
			autoLoginRequest.sendResquest();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// A zero error code counts as success. A gps fix stores only coordinates, while other
		// providers also store the trimmed city name.
		if (amapLocation != null && amapLocation.getProvider().equals(
				"gps")) {
			if (amapLocation != null
					&& amapLocation.getAMapException().getErrorCode() == 0) {
				geoLat = amapLocation.getLatitude();
				geoLng = amapLocation.getLongitude();
				mHandler.sendEmptyMessage(LOCATION_SUCCESS);
			} else {
				mHandler.sendEmptyMessage(LOCATION_FALURE);
			}

		} else {
			if (amapLocation != null
					&& amapLocation.getAMapException().getErrorCode() == 0) {
				geoLat = amapLocation.getLatitude();
				geoLng = amapLocation.getLongitude();
				cityName = amapLocation.getCity();
				cityName = getLocationCityName(cityName);
				mHandler.sendEmptyMessage(LOCATION_SUCCESS);
			} else {
				mHandler.sendEmptyMessage(LOCATION_FALURE);
			}
		}
	}

	/**
	 * Cuts the name before the first 市, else the first 县, else the first 省; for example, 北京市 gives
	 * 北京. Null or empty input gives an empty string.
	 */
	private String getLocationCityName(String originalCityName) {
		String cityName = originalCityName;
		if (TextUtils.isEmpty(cityName)) {
			return "";
		}
		if (cityName.contains("市")) {
			cityName = cityName.substring(0, cityName.indexOf("市"));
		} else if (cityName.contains("县")) {
			cityName = cityName.substring(0, cityName.indexOf("县"));
		} else if (!cityName.contains("市") && cityName.contains("省")) {
			cityName = cityName.substring(0, cityName.indexOf("省"));
		}
		return cityName;

	}

	private class AutoLoginResponseHandler extends MyJsonHttpResponseHandler {
		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if (!isPageStop) {
				// If writeUserInfo returns false, a toast is shown, the session it may have set is
				// cleared and the failure message is sent.
				if (application.writeUserInfo(response)) {
					mHandler.sendEmptyMessage(AUTO_LOGIN_SUCCESS);
				} else {
					showToast(R.string.response_json_error_tip);
					application.setSessionId("");
					mHandler.sendEmptyMessage(AUTO_LOGIN_FAILURE);
				}
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			// Both failure callbacks clear the session id, so resolveTaskResult sends a user who
			// has an auth code to the login screen.
			super.onFailure(statusCode, headers, responseString, throwable);
			application.setSessionId("");
			mHandler.sendEmptyMessage(AUTO_LOGIN_FAILURE);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			application.setSessionId("");
			mHandler.sendEmptyMessage(AUTO_LOGIN_FAILURE);
		}

		@Override
		public void onFinish() {
		}

	}

}
