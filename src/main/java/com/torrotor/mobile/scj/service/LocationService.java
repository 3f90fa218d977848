/*
 * Keeps a device position flowing to the rest of the app. The started service requests AMap "lbs"
 * locations and rebroadcasts each result. An AlarmManager broadcast to its own LocationReceiver
 * wakes the device every 30 seconds to request again. A successful fix goes out as
 * com.torrotor.mobile.locationSuccess with coordinates, time, accuracy and provider, plus an
 * address for "lbs". A failure is written to a log file in app storage and sends one
 * locationFailure broadcast per service instance. onCreate prepares the receiver, alarm intent and
 * log file, onStartCommand starts requests and the alarm, and onDestroy tears them down.
 */
package com.torrotor.mobile.scj.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 定位服务
 * 
 *         <p>
 *         说明：定位成功时发送广播com.torrotor.mobile.locationSuccess，附带纬度、经度、
 *         时间、精度、地址和provider；定位失败时发送一次广播com.torrotor.mobile.locationFailure
 *         </p>
 */
@SuppressLint("SimpleDateFormat")
public class LocationService extends Service implements AMapLocationListener {

	/** 定位最小间隔,时间以毫秒为单位 */
	private static final int LOCATION_INTERVAL = -1;
	/** 定位后的最小的距离缓存，单位米。 */
	private static final int LOCATION_DISTANCE = 500;
	/** 定时唤醒定位服务的间隔，单位毫秒 */
	private static final int WAKEUP_INTERVAL = 30000;
	/** 自定义跳转的intent-filter，该服务就是用来定时唤醒定位服务的 */
	private static final String REPEATINGACTION = "com.torrotor.mobile.scj.service.repeat";
	private static final String TAG = "LocationService";
	/** 定位manager */
	private LocationManagerProxy mLocationManagerProxy;
	/** 写入本地日志文件 */
	private LogWriter mLogWriter;
	/** LocationService的log日志 */
	File logf;
	/** 自定义的手机定时唤醒的广播 */
	LocationReceiver locationReceiver;
	/** 定时广播的 pendingIntent */
	private PendingIntent pi;
	/** android系统定时器 */
	private AlarmManager am;
	/** 标志定位失败广播是否已经发送过 */
	private boolean locationFailureBrocastSend = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		IntentFilter intentFilter = new IntentFilter();
		// The receiver listens for the same action the alarm PendingIntent below carries, so each
		// alarm tick reaches LocationReceiver inside this service.
		intentFilter.addAction(REPEATINGACTION);
		locationReceiver = new LocationReceiver();
		registerReceiver(locationReceiver, intentFilter);

		Intent intent = new Intent();
		intent.setAction(REPEATINGACTION);
		// Request code 0 with an equal Intent returns the same PendingIntent on later calls, which
		// lets am.cancel(pi) remove an alarm set earlier.
		pi = PendingIntent.getBroadcast(this, 0, intent, 0);
		// 获取AlarmManager系统服务
		am = (AlarmManager) getSystemService(ALARM_SERVICE);

		logf = new File(getFilesDir(), "LocationLog.txt");

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mLocationManagerProxy == null) {
			// Created lazily because stopLocation nulls it, and LocationReceiver may recreate it
			// too.
			mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		}

		// 设置 lbs 定位模式
		mLocationManagerProxy.requestLocationData("lbs", LOCATION_INTERVAL, LOCATION_DISTANCE, this);
		mLocationManagerProxy.setGpsEnable(true);

		// 每隔30秒唤醒设备
		am.cancel(pi);
		long triggerAtTime = SystemClock.currentThreadTimeMillis();
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, WAKEUP_INTERVAL, pi);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (locationReceiver != null) {
			unregisterReceiver(locationReceiver);
		}
		am.cancel(pi);
		// stopLocation removes this listener before destroying the proxy, then nulls the field so
		// any later request builds a fresh proxy.
		stopLocation();
		logf = null;
		super.onDestroy();
	}

	private void stopLocation() {
		System.out.println("LocationServicestop location---");
		if (null != mLocationManagerProxy) {
			// 移除定位请求
			mLocationManagerProxy.removeUpdates(this);
			// 销毁定位
			mLocationManagerProxy.destroy();
		}
		mLocationManagerProxy = null;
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

	/** 接收高德位置数据 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {

		// Error code 0 counts as success; a null location or any other code takes the failure
		// path.
		if (aLocation != null && aLocation.getAMapException().getErrorCode() == 0) {
			Intent intentBrocast = new Intent("com.torrotor.mobile.locationSuccess");
			intentBrocast.putExtra("com.torrotor.mobile.scj.latitude", aLocation.getLatitude());
			intentBrocast.putExtra("com.torrotor.mobile.scj.longitude", aLocation.getLongitude());
			intentBrocast.putExtra("com.torrotor.mobile.scj.location_time", aLocation.getTime());
			if (aLocation.hasAccuracy()) {
				intentBrocast.putExtra("com.torrotor.mobile.scj.location_accuracy", aLocation.getAccuracy());
			} else {
				// -1f marks an unknown accuracy so receivers can tell it from a real radius in
				// metres.
				intentBrocast.putExtra("com.torrotor.mobile.scj.location_accuracy", -1f);
			}
			// Only "lbs" results have their address read from the "desc" extra; other providers
			// send no address extra.
			if (aLocation.getProvider().equals("lbs")) {
				String address = "";
				Bundle bundle = aLocation.getExtras();
				if (bundle != null) {
					address = bundle.getString("desc");
				}
				intentBrocast.putExtra("com.torrotor.mobile.scj.address", address);
			}
			intentBrocast.putExtra("com.torrotor.mobile.scj.location_provider", aLocation.getProvider());
			sendBroadcast(intentBrocast);
		} else {
			try {
				// Each write opens the log, prints and closes it again, so the file is not held
				// open between callbacks.
				mLogWriter = LogWriter.open(logf.getAbsolutePath());
				mLogWriter.print("LocationService定位返回失败Error Code--->"+(aLocation != null ? aLocation.getAMapException().getErrorCode() : "null"));
				mLogWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// 定位出错时,只发送一次通知告知页面定位出错
			synchronized (this) {
				if(!locationFailureBrocastSend){
					locationFailureBrocastSend = true;
					Intent intentBrocast = new Intent("com.torrotor.mobile.locationFailure");
					sendBroadcast(intentBrocast);
				}
			}
		}
	
	// The broadcast step above has already run; this second stage only logs, and it needs a
	// non-null location.
	if (aLocation == null) {
		return;
	}
	/** Provider为gps时记录日志 */
	if (aLocation.getProvider().equals("gps")) {
		/** 错误码不为0时输出定位失败 */
		if (aLocation != null) {
			if (aLocation.getAMapException().getErrorCode() != 0) {
				System.out.println("LocationService定位失败返回-----------");
			}
		}
		
		/** 时间是ms的 */
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// getTime() is milliseconds since the epoch, which Date takes directly; the formatter
		// prints it in the device's default time zone.
		Date curDate = new Date(aLocation.getTime());
		System.out.println("LocationService定位数据时间为--->"+formatter.format(curDate));

		try {
			mLogWriter = LogWriter.open(logf.getAbsolutePath());
			mLogWriter.print("LocationServiceProvider--- >" + aLocation.getProvider());
			mLogWriter.print("Accuracy--- >" + aLocation.hasAccuracy() + ":" + aLocation.getAccuracy() + "m");
			mLogWriter.print(aLocation.getLatitude() + "");
			mLogWriter.print(aLocation.getLongitude() + "");
			mLogWriter.print("datetime--->" + formatter.format(curDate));
			mLogWriter.close();

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	} else {
		/** 位置不为空，同时错误码是0 说明高德定位成功 */
		if (aLocation != null) {
			if (aLocation.getAMapException().getErrorCode() == 0) {
				/** 取得地址信息作为log */
				Bundle bundle = aLocation.getExtras();
				String desc = "";
				if (bundle != null) {
					desc = bundle.getString("desc");
				}
				/** 时间是ms的 */
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date(aLocation.getTime());
				try {
					mLogWriter = LogWriter.open(logf.getAbsolutePath());
					mLogWriter.print("LocationServiceProvider--- >" + aLocation.getProvider());
					mLogWriter.print("--" + desc);
					mLogWriter.print("Accuracy--- >" + aLocation.hasAccuracy() + ":" + aLocation.getAccuracy() + "m");
					mLogWriter.print(aLocation.getLatitude() + "");
					mLogWriter.print(aLocation.getLongitude() + "");
					mLogWriter.print("datetime--->" + formatter.format(curDate));
					mLogWriter.close();

				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else {
				System.out.println("LocationService定位失败返回-----------");
			}
		}
		/** 时间是ms的 */
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(aLocation.getTime());
		System.out.println("LocationService定位数据时间为--->"+formatter.format(curDate));
	}
}
	
	/**
	 * Runs on each alarm tick and repeats the request made in onStartCommand, recreating the proxy
	 * if stopLocation destroyed it.
	 */
	class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("时钟触发定位");
			if (mLocationManagerProxy == null) {
				mLocationManagerProxy = LocationManagerProxy.getInstance(LocationService.this);
			}
			// 重新请求定位
			mLocationManagerProxy.requestLocationData("lbs", LOCATION_INTERVAL, LOCATION_DISTANCE, LocationService.this);
			mLocationManagerProxy.setGpsEnable(true);
		}
	}

}
