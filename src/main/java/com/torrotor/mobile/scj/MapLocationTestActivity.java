/*
 * Displays a single location fix on an AMap map, with its time, coordinates, provider, accuracy
 * and address. The first fix comes from the launching intent's extras and later ones from
 * locationSuccess broadcasts. onCreate reads the extras, binds the views, gets the map and
 * registers two broadcast receivers. onResume draws the stored fix, and the success receiver
 * overwrites the same fields and redraws while the page is not stopped. The map view is driven
 * from the activity's own lifecycle callbacks, and the receivers are released in onDestroy.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.torrotor.mobile.scj.service.LogWriter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MapLocationTestActivity extends BaseActivity {
	private MapView mapView;
	private AMap aMap;

	private ImageView mBackIv;
	private LinearLayout mContainerLl;
	private TextView tv1, tv2;
	/**
	 * A fix with 0.0 on both coordinates counts as no fix, and onResume then leaves the map and
	 * info panel untouched.
	 */
	private double Latitude = 0.0, Longitude = 0.0;
	/**
	 * Epoch milliseconds; the success receiver compares it against each broadcast so an older fix
	 * never replaces a newer one.
	 */
	private long locationTime = 0; // 定位获取到定位信息的时间
	private float accuracy; // 定位信息的范围
	private String locationProvider; // 定位信息的提供者
	private String address; // 地址描述
	
	File logf;
	private Button mRecordBtn;
	private LogWriter mLogWriter;
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 400:

				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_test);

		Latitude = getIntent().getDoubleExtra(
				"com.torrotor.mobile.scj.latitude", 0.0);
		Longitude = getIntent().getDoubleExtra(
				"com.torrotor.mobile.scj.longitude", 0.0);

		locationTime = getIntent()
				.getLongExtra("locationTime", 0);
		accuracy = getIntent().getFloatExtra(
				"accuracy", 0);

		locationProvider = getIntent().getStringExtra(
				"locationProvider");

		address = getIntent().getStringExtra(
				"address");
		// Target of the record button; the file sits directly in the external storage root.
		logf = new File(Environment.getExternalStorageDirectory() + File.separator+"LocationLog.txt");
		mapView = (MapView) findViewById(R.id.act_location_test_mapview);
		mBackIv = (ImageView) findViewById(R.id.act_location_test_back_iv);
		tv1 = (TextView) findViewById(R.id.act_location_test_tv1);
		tv2 = (TextView) findViewById(R.id.act_location_test_tv2);
		mRecordBtn = (Button) findViewById(R.id.act_location_test_record_btn);
		mContainerLl = (LinearLayout) findViewById(R.id.act_location_test_location_ll);
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		// Must run after findViewById so mapView is set; aMap is then used by onResume and the
		// success receiver without a null check.
		init();
		registBrocastReceiver();
		
		// Returning true consumes every touch on the info panel so it is not passed on.
		mContainerLl.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				return true;
			}
		});
		mRecordBtn.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				try {
					// Each click opens the writer, appends one marker line and closes it again; an
					// IOException is only printed, and no toast is shown.
					mLogWriter = LogWriter.open(logf.getAbsolutePath());
					mLogWriter.print("record异常------------------------");
					mLogWriter.close();
					showToast("记录成功");
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		});
		
		

		mBackIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void init() {
		if (aMap == null) {
			aMap = mapView.getMap();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();

		// Both coordinates must be non-zero, so a real fix lying exactly on the equator or prime
		// meridian is treated as absent.
		if (Latitude!=0.0 && Longitude!=0.0) {
			aMap.moveCamera(CameraUpdateFactory
					.newLatLng(new LatLng(Latitude, Longitude)));
			aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
			
			mContainerLl.setVisibility(View.VISIBLE);
			
			// Same formatting as the success receiver, so a fix renders identically whichever path
			// drew it.
			@SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date date = new Date(locationTime);
			tv1.setText(df.format(date) + "  " + Latitude + "|" + Longitude);
			tv2.setText(locationProvider + "    " + accuracy + "m" + " "
					+ address);
			showToast("显示最近成功获取的地图位置");
		}
		
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * 注册的相应广播接收器
	 */
	private LocationSuccessReceiver locSuc;
	private LocationFailureReceiver locFai;

	/**
	 * Registered in onCreate and released in onDestroy, so broadcasts keep updating the fields
	 * while the activity is stopped.
	 */
	private void registBrocastReceiver() {
		IntentFilter intentLocSuc = new IntentFilter();
		intentLocSuc.addAction("com.torrotor.mobile.locationSuccess");
		locSuc = new LocationSuccessReceiver();
		this.registerReceiver(locSuc, intentLocSuc);
		IntentFilter intentLocFai = new IntentFilter();
		intentLocFai.addAction("com.torrotor.mobile.locationFailure");
		locFai = new LocationFailureReceiver();
		this.registerReceiver(locFai, intentLocFai);
	}

	private void unregistBrocastreceiver() {
		// Each receiver is only unregistered if it was created.
		if (locSuc != null)
			this.unregisterReceiver(locSuc);
		if (locFai != null)
			this.unregisterReceiver(locFai);
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		unregistBrocastreceiver();
		super.onDestroy();
	}

	private class LocationSuccessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			long t = intent.getLongExtra(
					"com.torrotor.mobile.scj.location_time", 0);
			// Only strictly older fixes are dropped: with locationTime 1000, a broadcast at 900 is
			// ignored, while one at 1000 or 1200 is applied.
			if(locationTime > t){
				return;
			}
			// The broadcast uses the prefixed key names, unlike the plain locationTime and
			// accuracy keys read from the launching intent in onCreate.
			locationTime = intent.getLongExtra("com.torrotor.mobile.scj.location_time", 0);
			accuracy = intent.getFloatExtra(
					"com.torrotor.mobile.scj.location_accuracy", 0);
			locationProvider = intent
					.getStringExtra("com.torrotor.mobile.scj.location_provider");
			Latitude = intent.getDoubleExtra(
					"com.torrotor.mobile.scj.latitude", 0.0);
			Longitude = intent.getDoubleExtra(
					"com.torrotor.mobile.scj.longitude", 0.0);
			address = intent.getStringExtra("com.torrotor.mobile.scj.address");
			
			// Fields are updated even while stopped, so the next onResume draws the newest fix
			// instead of the one from the intent.
			if(!isPageStop){
				aMap.moveCamera(CameraUpdateFactory
						.newLatLng(new LatLng(Latitude, Longitude)));
				aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
				
				mContainerLl.setVisibility(View.VISIBLE);
				
				@SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date date = new Date(locationTime);
				tv1.setText(df.format(date) + "  " + Latitude + "|" + Longitude);
				tv2.setText(locationProvider + "    " + accuracy + "m" + " "
						+ address);
				showToast("定位结果返回成功");
			}
			
			
		}
	}

	private class LocationFailureReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a toast; the last good fix stays on screen.
			showToast("定位返回失败");
		}

	}
}
