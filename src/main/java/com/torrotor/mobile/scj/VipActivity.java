/*
 * Shows the VIP screen: the number of remaining washes or the expiry date, a paged list of VIP
 * shops filtered by district, a web banner with a JavaScript bridge, and a button that requests a
 * QR code built from the current location. A LocationService started in init broadcasts fixes and
 * failures; the two receivers store the newest fix in fields and in the application, which the QR
 * request and the bridge both read. Network responses and delayed tasks come back through mHandler
 * or the response handlers, which change shared fields such as pageNum, hasMore, url, times and
 * expired. The QR flow depends on the flags startLocationGetQrTask, firstGetQrCode and isQRCancel,
 * which onResume, the dialog cancel and GetQrCodeHandler.onFinish reset.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.adapter.AbstractWheelAdapter;
import com.torrotor.mobile.scj.adapter.ShopAdapter;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.vip.GetQRCodeRequest;
import com.torrotor.mobile.scj.http.request.vip.GetVipShopListRequest;
import com.torrotor.mobile.scj.http.request.vip.GetVipTimesRequest;
import com.torrotor.mobile.scj.model.Shop;
import com.torrotor.mobile.scj.model.UserCar;
import com.torrotor.mobile.scj.service.LocationService;
import com.torrotor.mobile.scj.utils.CommonUtils;
import com.torrotor.mobile.scj.utils.DBUtils;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.torrotor.mobile.scj.view.LightDialog;
import com.torrotor.mobile.scj.view.WheelViewCoupon;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class VipActivity extends BaseActivity implements OnClickListener{

	private static final int LOGIN_REQ = 800;
	
	private static final int QR_REQ = 900;

	private static final int GET_VIP_TIMES_SUCCESS = 450;

	private static final int GET_QRCODE_TASK = 600;

	/**
	 * Delay in milliseconds before the GET_QRCODE_TASK message fires when no fix has arrived yet.
	 */
	private static final int LOCATION_TIME = 5000;
	
	private static final String TAG = "VipActivity";

	/**
	 * Starts empty, but getExtraData may set it to null. TextUtils.isEmpty treats both the same
	 * way, so onResume fetches the times either way.
	 */
	private String expired = "";
	
	/**
	 * "0" matches the whole-city entry at wheel position 0 that initCityArea inserts.
	 */
	private String areaId = "0";
	
	private int currentItem = 0;
	
	private int times;

	/**
	 * Zero-based page index. Page 0 replaces the shop list and later pages append to it. A failed
	 * request rolls the index back through GetShopListResponseHandler.rollBackPage.
	 */
	private int pageNum = 0;

	private String cityId;

	private boolean hasMore;
	
	/** 服务Id */
	private String serviceId;

	private String address;

	private String url;

	private boolean isSettingGPS = false;

	private boolean isQRCancel = false;

	/**
	 * Zero means no fix has been received yet, and getQRCodeTask checks exactly that to decide
	 * whether to wait.
	 */
	private double Latitude = 0;

	private double Longitude = 0;

	/**
	 * Timestamp of the newest fix accepted by LocationSuccessReceiver. Broadcasts carrying an
	 * older time are ignored.
	 */
	private long locationTime = 0;

	private String locationProvider = "";

	/**
	 * Stays -1 until the first fix arrives. It is sent to the QR request as a string, so a request
	 * made before any fix carries "-1.0".
	 */
	private float accuracy = -1;

	/**
	 * Set after the first failure dialog and reset only in init, so one activity instance shows at
	 * most one location-failure dialog.
	 */
	private boolean isGPSDialogShow = false;

	/**
	 * Lets only the first getQRCodeTask call of a QR attempt send a request. It is reset in
	 * onResume and in GetQrCodeHandler.onFinish.
	 */
	private boolean firstGetQrCode = true;

	/**
	 * True while a QR request started by the button is still waiting. The delayed handler message
	 * and the location receiver act only while it is set, and a cancel or a finished request
	 * clears it.
	 */
	private boolean startLocationGetQrTask = false;
	
	/**
	 * Set before opening the pay or web screens, so the next onResume fetches the VIP times again.
	 */
	private boolean refreshVipTimes = false;
	
	private String data;
	
	private LocationSuccessReceiver locSuc;

	private LocationFailureReceiver locFai;

	private ImageView mBackIv;

	private TextView mAreaTv;

	private TextView mTimesTv;

	private LinearLayout mGenerateQrcodeLl;
	
	private LinearLayout mApplyScjVipLl;
	
	private TextView mUseAgreementTv;

	private WebView mBannerAdvertWb;

	private TextView mReloadWebViewTv;
	
	private PullToRefreshListView mShopLv;
	
	private WheelViewCoupon mAreaWheel;

	private PopupWindow mAreaPopupWindow;
	
	private AreaAdpter mAreaAdapter;
	
	/**
	 * Keys are wheel positions from 0 upward, and each value is the district id and name shown at
	 * that position.
	 */
	private HashMap<Integer, Model> mAreaMap;
	
	/**
	 * Shared with the current ShopAdapter. A page-0 response replaces this reference, which is why
	 * a new adapter is built on every response.
	 */
	private List<Shop> mVipShopsList = new ArrayList<Shop>();

	private String[] mPayWay;
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Shows the expiry text when known, and swaps the apply button for the QR button only
			// when at least one use remains.
			if (msg.what == GET_VIP_TIMES_SUCCESS) {
				if (!TextUtils.isEmpty(expired)) {
					mTimesTv.setText("*到期日期：" + expired);
				}
				if (times > 0) {
					mApplyScjVipLl.setVisibility(View.GONE);
					mGenerateQrcodeLl.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == GET_QRCODE_TASK) {
				// Sends with whatever coordinates are stored, possibly still 0, once the
				// LOCATION_TIME wait ends. A cancel or a completed request clears the flag, so a
				// stale delayed message does nothing.
				if (startLocationGetQrTask) {
					startLocationGetQrTask = false;
					GetQRCodeRequest request = new GetQRCodeRequest(application, getDeviceUUID2(),
							Latitude, Longitude, "" + accuracy);
					request.setResponseHandler(new GetQrCodeHandler(request));
					request.sendResquest();
				}
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Receivers are registered before init starts the LocationService, so its first broadcasts
		// have somewhere to go. initCityArea sets cityId before excuteTask triggers the first
		// shop-list load that uses it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip);
		
		registBrocastReceiver(); // 注册接收者
		
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
		excuteTask();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isQRCancel = false;
		firstGetQrCode = true;
		startLocationGetQrTask = false;
		
		if (TextUtils.isEmpty(expired)) {
			getVipTimeTask(true);
		} else {
			mHandler.sendEmptyMessage(GET_VIP_TIMES_SUCCESS);
		}
		
		// Set when a pay or web screen was opened from here, so the counts may have changed while
		// it was showing.
		if (refreshVipTimes) {
			refreshVipTimes = false;
			getVipTimeTask(true);
		}
		
		// The user was sent to the location settings from the failure dialog, so the shop list is
		// reloaded now that they are back.
		if (isSettingGPS) {
			isSettingGPS = false;
			excuteTask();
		}
	}
	
	/**
	 * 初始化
	 */
	private void init() {
		// Reads the pay-way labels for the apply dialog, starts location updates and builds the
		// district wheel from the bundled city database.
		isGPSDialogShow = false;
		mPayWay = getResources().getStringArray(R.array.payWay);
		startLocationService();
		
		initCityArea();
	}

	/**
	 * 
	 * 类描述：地区Model
	 */
	private class Model {
		private String modelId;
		private String modelNm;
		
		public Model(String id, String name) {
			this.modelId = id;
			this.modelNm = name;
		}
	}
	
	/**
	 * 初始化城市和地区
	 */
	@SuppressLint("UseSparseArrays")
	private void initCityArea() {
		mAreaMap = new HashMap<Integer, Model>();
		// Position 0 is always the whole-city choice with id "0", even when the city lookup finds
		// nothing.
		mAreaMap.put(0, new Model("0","全城"));
		
		SQLiteDatabase db = DBUtils.openDatabase(context, "city_v5.db", R.raw.city_v5);
		Cursor cursor = db.rawQuery("SELECT CITY_ID FROM T_B_CITY WHERE CITY = ?", new String[]{application.getCity()});
		cursor.moveToFirst();
		// If several rows match, the last CITY_ID wins. If none match, cityId stays null and the
		// wheel holds only the whole-city entry.
		while (!cursor.isAfterLast()) {
			cityId = cursor.getString(0);
			cursor.moveToNext();
		}
		if (!TextUtils.isEmpty(cityId)) {
			cursor.close();
			cursor = db.rawQuery("SELECT AREA_ID, AREA FROM T_B_AREA WHERE CITY_ID = ? ", new String[]{cityId});
			// Districts start at 1 because position 0 is taken. For example, three districts fill
			// positions 1, 2 and 3, and getItemsCount then returns 4.
			int position = 1; // 地区map索引坐标
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				mAreaMap.put(position, new Model(cursor.getString(0), cursor.getString(1)));
				position += 1;
				cursor.moveToNext();
			}
		}
		// Closes either the city cursor or the district cursor, whichever is current at this
		// point.
		cursor.close();
		db.close();
		
		// 地区选择
		View view = LayoutInflater.from(context).inflate(
				R.layout.popup_wheel_area_new, null);
		mAreaWheel = (WheelViewCoupon) view.findViewById(R.id.wheel_area);

		mAreaAdapter = new AreaAdpter(mAreaMap);
		mAreaWheel.setViewAdapter(mAreaAdapter);
		mAreaWheel.setCurrentItem(currentItem);
		
		view.findViewById(R.id.area_popup_confirm_tv).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The wheel index is used directly as the map key, so positions and keys must stay
				// aligned.
				areaId = mAreaMap.get(mAreaWheel.getCurrentItem()).modelId;
				mAreaPopupWindow.dismiss();
				mAreaTv.setText(mAreaMap.get(mAreaWheel.getCurrentItem()).modelNm);
				// A new district restarts paging from the first page.
				pageNum = 0;
				getShopListTask(areaId, cityId, pageNum);
			}
		});
		
		view.findViewById(R.id.area_popup_cancel_tv).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mAreaPopupWindow.dismiss();
			}
		});
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The popup spans the full screen width and is focusable. A background drawable is set so
		// that touches outside it can dismiss it.
		mAreaPopupWindow = new PopupWindow(view, dm.widthPixels,
				LayoutParams.WRAP_CONTENT, true);
		Drawable dw = new BitmapDrawable(getResources());
		mAreaPopupWindow.setBackgroundDrawable(dw);
		mAreaPopupWindow.setOutsideTouchable(true);
	}
	
	/**
	 * 启动定位服务
	 */
	private void startLocationService() {
		// Starts the service that sends the location broadcasts handled below. onDestroy stops it.
		Intent intentLoc = new Intent(application, LocationService.class);
		startService(intentLoc);
	}

	/**
	 * 注册BroadcastReceiver，接受广播
	 */
	private void registBrocastReceiver() {
		// Listens only for the two location actions. The receivers are unregistered in onDestroy.
		IntentFilter intentLocSuc = new IntentFilter();
		intentLocSuc.addAction("com.torrotor.mobile.locationSuccess");
		locSuc = new LocationSuccessReceiver();
		registerReceiver(locSuc, intentLocSuc);

		IntentFilter intentLocFai = new IntentFilter();
		intentLocFai.addAction("com.torrotor.mobile.locationFailure");
		locFai = new LocationFailureReceiver();
		registerReceiver(locFai, intentLocFai);
	}

	/**
	 * 注销BroadcastReceiver，不再接受广播
	 */
	private void unregistBrocastreceiver() {
		if (locSuc != null) {
			unregisterReceiver(locSuc);
		}
		if (locFai != null) {
			unregisterReceiver(locFai);
		}
	}

	/**
	 * 定位失败广播接收者
	 * 
	 */
	private class LocationFailureReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context msgContext, Intent msgIntent) {
			// Does nothing while the page is stopped or after a failure dialog has already been
			// shown.
			if (isPageStop || isGPSDialogShow) {
				return;
			}
			boolean isGPSOpen = isGPSOpen();
			if (isGPSOpen) {
				LightDialog.Builder builder = new LightDialog.Builder(VipActivity.this);
				builder.setTitle(R.string.tips);
				builder.setMessage(R.string.location_failure_tips);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				LightDialog dialog = builder.create();
				dialog.setCancelable(true);
				dialog.show();
			} else {
				LightDialog.Builder builder = new LightDialog.Builder(VipActivity.this);
				builder.setTitle(R.string.tips);
				builder.setMessage(R.string.location_failure_tips2);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isSettingGPS = true;
						settingGSP();
					}
				});

				LightDialog dialog = builder.create();
				dialog.setCancelable(true);
				dialog.show();
			}
			isGPSDialogShow = true;
		}
	}

	/**
	 * 定位成功广播接收者
	 * 
	 */
	private class LocationSuccessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context msgContext, Intent msgIntent) {
			long t = msgIntent.getLongExtra("com.torrotor.mobile.scj.location_time", 0);
			if (locationTime <= t) {
	
				locationTime = msgIntent.getLongExtra("com.torrotor.mobile.scj.location_time", 0);
				accuracy = msgIntent.getFloatExtra("com.torrotor.mobile.scj.location_accuracy", 0);
				locationProvider = msgIntent.getStringExtra("com.torrotor.mobile.scj.location_provider");
				Latitude = msgIntent.getDoubleExtra("com.torrotor.mobile.scj.latitude", 0);
				Longitude = msgIntent.getDoubleExtra("com.torrotor.mobile.scj.longitude", 0);
				address = msgIntent.getStringExtra("com.torrotor.mobile.scj.address");
				
				// The application copies are what the JavaScript bridge formats for the "lat" and
				// "lng" parameters.
				application.setCurrentLat(Latitude);
				application.setCurrentLon(Longitude);
				// A QR click that was waiting for a location can proceed now that coordinates
				// exist.
				if (startLocationGetQrTask) {
					getQRCodeTask();
				}
			}
		}
	}

	/**
	 * 获取上个界面传递过来的信息
	 */
	private void getExtraData() {
		// Missing extras give 0 uses, and null for the expiry and the service id.
		times = getIntent().getIntExtra("times", 0);
		expired = getIntent().getStringExtra("expired");
		serviceId = getIntent().getStringExtra("serviceId");
	}
	
	/**
	 * 初始化控件
	 */
	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_vip_back_iv);
		mAreaTv = (TextView) findViewById(R.id.act_vip_area_tv);
		mTimesTv = (TextView) findViewById(R.id.act_vip_times_tv);
		mUseAgreementTv = (TextView) findViewById(R.id.act_vip_use_agreement_tv);
		mApplyScjVipLl = (LinearLayout) findViewById(R.id.act_vip_apply_vip_commit_ll);			
		mGenerateQrcodeLl = (LinearLayout) findViewById(R.id.act_vip_genarate_qrcode_commit_ll);
		mShopLv = (PullToRefreshListView) findViewById(R.id.act_vip_shop_list_lv);
		mBannerAdvertWb = (WebView) findViewById(R.id.act_vip_advert_wb);
		mReloadWebViewTv = (TextView) findViewById(R.id.act_vip_advert_wb_error_tv);
		
		// The banner is sized to the full screen width with a 16:5 ratio. For example, a width of
		// 1080 px gives 1080 * 5 / 16 = 337 px after integer division.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int width = screenWidth;
		ViewGroup.LayoutParams params = mBannerAdvertWb.getLayoutParams();
		params.width = width;
		params.height = width * 5 / 16;
		mBannerAdvertWb.setLayoutParams(params);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 不能屏蔽所有的退格事件，否则会导致输入法键盘无法输入文字
	    if(event.getKeyCode() == KeyEvent.KEYCODE_DEL 
	    		&& event.getAction() == KeyEvent.ACTION_DOWN) {
	        return super.dispatchKeyEvent(event) ;
	    }
		return super.dispatchKeyEvent(event);
	}

	
	/**
	 * 事件监听
	 */
	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mAreaTv.setOnClickListener(this);
		mUseAgreementTv.setOnClickListener(this);
		mApplyScjVipLl.setOnClickListener(this);
		mGenerateQrcodeLl.setOnClickListener(this);
		mReloadWebViewTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the retry text and reloads the banner page that failed.
				mReloadWebViewTv.setVisibility(View.GONE);
				mBannerAdvertWb.reload();
				mBannerAdvertWb.setVisibility(View.VISIBLE);
			}
		});
		mShopLv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(VipActivity.this, ShopDetailActivity.class);

				Bundle bundle = new Bundle();
				// The click position is shifted down by one before indexing, so the first shop is
				// read at position 1. The shop list's url is passed along with the shop.
				bundle.putParcelable("com.torrotor.mobile.scj.parcel_shop",
						(Parcelable) mVipShopsList.get(position - 1));
				intent.putExtras(bundle);
				intent.putExtra("com.torrotor.mobile.scj.photo_url",url);
				startActivity(intent);
			}
		});
		
		mShopLv.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A pull-down always reloads page 0, and a pull-up asks for the page after the
				// current one.
				pageNum = 0;
				getShopListTask(areaId, cityId, pageNum);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				pageNum++;
				getShopListTask(areaId, cityId, pageNum);
			}
		});

		mShopLv.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads the next page automatically near the end, based on a page size of 15. With
				// pageNum 0 it fires when the first visible item plus the visible count equals 14,
				// and with pageNum 1 when it equals 29. It fires only in BOTH mode. Switching to
				// PULL_FROM_END makes setRefreshing run the pull-up listener, and onFinish
				// restores the mode.
				if (firstVisibleItem + visibleItemCount == (pageNum + 1) * 15
						- 1
						&& mShopLv.getMode() == PullToRefreshBase.Mode.BOTH) {
					mShopLv.setMode(Mode.PULL_FROM_END);
					mShopLv.setRefreshing();
				}
			}
		});
	}


	/**
	 * 初始化View
	 */
	private void initViews() {
		// The apply button starts visible. mHandler hides it once the times show that uses remain.
		mApplyScjVipLl.setVisibility(View.VISIBLE);
		initWebView();
		mBannerAdvertWb.loadUrl("http://mp.carwash.example/client/app/v_adv?page=wash-page");
	}

	/**
	 * 初始化WebView
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		// A user agent stored in preferences replaces the default one when present.
		String header = PrefUtils.getString(application, "com.torrotor.mobile.scj.user_agent", "");
		if (!TextUtils.isEmpty(header)) {
			mBannerAdvertWb.getSettings().setUserAgentString(header);  
		}
		mBannerAdvertWb.getSettings().setJavaScriptEnabled(true); 
		mBannerAdvertWb.getSettings().setAllowFileAccess(true);
		
		mBannerAdvertWb.getSettings().setDomStorageEnabled(true);
		// When offline, the banner is served only from the cache.
		if (CommonUtils.isNetWorkConnected(context)) {
			mBannerAdvertWb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mBannerAdvertWb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		}
		//开启application Cache功能  
		mBannerAdvertWb.getSettings().setAppCachePath(application.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());  
		mBannerAdvertWb.getSettings().setDatabaseEnabled(true);  
		mBannerAdvertWb.getSettings().setAppCacheEnabled(true);  
		
		mBannerAdvertWb.getSettings().setLoadsImagesAutomatically(true);  
        CookieManager.getInstance().setAcceptCookie(true);  
		
		// 与js交互
		mBannerAdvertWb.addJavascriptInterface(new WebHandler(), "ScjJsBridge");
		mBannerAdvertWb.setDownloadListener(new MyWebViewDownLoadListener());
		mBannerAdvertWb.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress); 
			}
			
		    public void openFileChooser(ValueCallback<Uri> uploadMsg)   
		    {    
		    }  
		  
		    public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType )   
		    {  
		    }  
		      
		    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)  
		    {    
		    }  

		    @Override
		    public boolean onJsAlert(WebView view, String url, String message,
		    		JsResult result) {
		    	return super.onJsAlert(view, url, message, result);
		    }
		    
		    @Override
		    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		    	// A console error containing "has no method" is reported back to the page as
		    	// "1002" through getNativeResult.
		    	if (consoleMessage.message().contains("has no method")) {
					setJsResult("1002");
				}
		    	return super.onConsoleMessage(consoleMessage);
		    }
		});

		mBannerAdvertWb.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Keeps the banner visible and shows the retry text above it. A tap on that text
				// reloads the page.
				mBannerAdvertWb.setVisibility(View.VISIBLE);
				mReloadWebViewTv.setVisibility(View.VISIBLE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error aborts that load.
				handler.cancel();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url));
					startActivity(intent);
				} else if (url.equals("http://mp.carwash.example/client/app/v_adv?page=wash-page")) {
					mBannerAdvertWb.reload();
				} else if (url.startsWith("http:") || url.startsWith("https:")) {
					Intent intentAdvert = new Intent(VipActivity.this, WebActivity.class);
					intentAdvert.putExtra("url", url);
					refreshVipTimes = true;
					startActivity(intentAdvert);
				}
				return true;
			}
		});
	}
	
    /**
     * Hands download links to whatever app handles ACTION_VIEW, instead of downloading inside the
     * WebView.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {  
        @Override  
        public void onDownloadStart(String url, String userAgent,  
                String contentDisposition, String mimetype, long contentLength) {  
  
            Uri uri = Uri.parse(url);  
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
            startActivity(intent);  
        }  
    } 
	
	/**
	 * 执行请求
	 */
	private void excuteTask() {
		// Binds an adapter to the current list and url. Unless the list is in pull-from-end mode,
		// setRefreshing then runs the pull-down listener, which requests page 0.
		ShopAdapter spAdapter = new ShopAdapter(context, mVipShopsList, url);
		mShopLv.setAdapter(spAdapter);
		mShopLv.setRefreshing();
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the receivers and stops the LocationService that init started.
		unregistBrocastreceiver();
		mBannerAdvertWb.removeAllViews();
		// 停止服务
		Intent intentLoc2 = new Intent(application, LocationService.class);
		stopService(intentLoc2);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes 100 and 110 pass '0' and '1' respectively to the page's getPayResult after
		// 100 ms, and code 200 closes this screen.
		if (resultCode == RESULT_OK && requestCode == LOGIN_REQ) {
			showToast(R.string.login_success);
		} else if(resultCode == 100) {
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mBannerAdvertWb.loadUrl("javascript:getPayResult('" + 0 + "')");
				}
			}, 100);
		} else if (resultCode == 110) {
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mBannerAdvertWb.loadUrl("javascript:getPayResult('" + 1 + "')");
				}
			}, 100);
		} else if (resultCode == 200) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_vip_back_iv:
			finish();
			break;
		case R.id.act_vip_area_tv:
			mAreaPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
			mAreaPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.act_vip_genarate_qrcode_commit_ll:
			// Marks a QR request as wanted before calling getQRCodeTask, so a later location fix
			// or the delayed message can still complete it.
			startLocationGetQrTask = true;
			getQRCodeTask();
			break;
		case R.id.act_vip_apply_vip_commit_ll:
			// Logged-in users with a known service id choose a pay way: item 0 opens
			// PayVipActivity and any other item opens the card detail page. Without a service id
			// the times are fetched again, because that response supplies serviceId.
			if (application.isLogin()) { // 如果登录了
				if (!TextUtils.isEmpty(serviceId)) {
					new AlertDialog.Builder(context)
					.setItems(mPayWay, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (i == 0) {
								Intent intent = new Intent(VipActivity.this, PayVipActivity.class);
								intent.putExtra("serviceId", serviceId);
								refreshVipTimes = true;
								startActivity(intent);
							} else {
								Intent intentW = new Intent(VipActivity.this, WebActivity.class);
								intentW.putExtra("url", "http://mp.carwash.example/client/vip/v_detail?type=card");
								SCJApplication.getInstance().setNewLink("");
								refreshVipTimes = true;
								startActivity(intentW);
							}
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				} else {
					getVipTimeTask(true);
				}
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("com.torrotor.mobile.scj.from_vip", true); // 跳转到车主申请
				startActivityForResult(intent, LOGIN_REQ); // 跳转到登录界面
			}
			break;

		case R.id.act_vip_use_agreement_tv:
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("url", "http://mp.carwash.example/help/scj_user_agreement.html");
			startActivity(intent);
			break;

		}

	}


	/**
	 * 
	 * 类描述：地区选择Wheel适配器
	 */
	class AreaAdpter extends AbstractWheelAdapter {

		private HashMap<Integer, Model> contentMap;

		protected AreaAdpter(HashMap<Integer, Model> map) {
			this.contentMap = map;
		}

		@Override
		public int getItemsCount() {
			return contentMap == null ? 0 : contentMap.size();
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = new ViewHolder();
			View view = LayoutInflater.from(VipActivity.this).inflate(
					R.layout.item_wheel_area, null);
			viewHolder.mTitleTv = (TextView) view
					.findViewById(R.id.item_area_name_tv);
			if (!TextUtils.isEmpty(contentMap.get(index).modelNm)) {
				viewHolder.mTitleTv.setText(contentMap.get(index).modelNm);
			}
			return view;
		}

		class ViewHolder {
			TextView mTitleTv;
		}
	}
	
	/**
	 * 获取商家列表
	 */
	private void getShopListTask(String areaId, String cityId, int pageNO) {
		// A new response handler is built per request, so it captures the pageNum current at this
		// moment.
		GetVipShopListRequest request = new GetVipShopListRequest(application,
				new GetShopListResponseHandler(), areaId, cityId, pageNO);
		request.sendResquest();
	}
	
	/**
	 * 获取有效次数信息
	 */
	private void getVipTimeTask(boolean isProgress) {
		// Does nothing when nobody is logged in, so the times stay as the intent supplied them.
		if (application.isLogin()) {
			GetVipTimesRequest request = 
					new GetVipTimesRequest(new GetVipTimesHandler(isProgress), 
							application.getUser_2().getUid());
			request.sendResquest();
		}
		
	}

	 
	/**
	 * 
	 * 类描述：获取商家列表回调处理
	 */
	private class GetShopListResponseHandler extends MyJsonHttpResponseHandler {

		/**
		 * Page number as it was when this request was created, used to undo the increment if the
		 * request fails.
		 */
		private final int requestPage = pageNum;

		private void rollBackPage() {
			// Undoes a failed page load only if no newer request has changed pageNum meanwhile.
			// For example, a failure while pageNum is still 2 sets it to 1, so the next pull-up
			// asks for page 2 again. Page 0 is never rolled back.
			if (requestPage > 0 && pageNum == requestPage) {
				pageNum = requestPage - 1;
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			findViewById(R.id.empty_ll).setVisibility(View.GONE);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if (isPageStop) {
				return;
			}
			try {
				// A missing key throws JSONException, which rolls back the page. Shops are
				// collected in tempList first, so a bad item leaves mVipShopsList unchanged,
				// although hasMore and url may already be updated.
				JSONArray array = response.getJSONArray("list");
				hasMore = response.getBoolean("hasMore");
				url = response.getString("url");
				int size = array.length();
				List<Shop> tempList = new ArrayList<Shop>();
				for (int i = 0; i < size; i++) {
					JSONObject item = array.getJSONObject(i);
					tempList.add(new Shop(item.getString("spId"), item
							.getString("spNm"), item.getString("address"), item
							.getString("cover"), item.getString("phone"), item
							.getString("score"), 0, item
							.getString("lng"), item
							.getString("lat"), item
							.getString("dis"),item.getString("remark")));
				}
				// Page 0 replaces the list reference. Later pages append, and the selection moves
				// to the last old row: appending to 15 shops selects index 14, so the view stays
				// where loading began.
				int listSelection = 0;
				if (pageNum == 0) {
					mVipShopsList.clear();
					mVipShopsList =  tempList;
				} else {
					listSelection = mVipShopsList.size() - 1;
					mVipShopsList.addAll(tempList);
				}
				ShopAdapter spAdapter = new ShopAdapter(context, mVipShopsList,url);
				mShopLv.setAdapter(spAdapter);
				spAdapter.notifyDataSetChanged();
				
				if (mVipShopsList.size() == 0) {
					findViewById(R.id.empty_ll).setVisibility(View.VISIBLE);
				}
				if (listSelection != 0) {
					ListView actualListView = mShopLv.getRefreshableView();
					actualListView.setSelection(listSelection);
					mShopLv.onRefreshComplete();
				}
				// Without more pages only pull-down stays enabled, which also stops the automatic
				// load in onScroll.
				if (!hasMore) {
					mShopLv.setMode(Mode.PULL_FROM_START);
				} else {
					mShopLv.setMode(Mode.BOTH);
				}
				
			} catch (JSONException e) {
				rollBackPage();
				e.printStackTrace();
				showToast(R.string.response_json_error_tip);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			rollBackPage();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			rollBackPage();
			if (isPageStop || errorResponse == null) {
				return;
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// If the automatic load left the list in PULL_FROM_END mode, the mode is restored from
			// hasMore. After a failure, hasMore keeps its previous value.
			if (mShopLv.getMode() == Mode.PULL_FROM_END) {
				mShopLv.setMode(hasMore ? Mode.BOTH : Mode.PULL_FROM_START);
			}
			if (isPageStop) {
				return;
			}
			mShopLv.onRefreshComplete();
		}
	}
	
	/**
	 * 获取服务有效次数信息回调处理
	 */
	private class GetVipTimesHandler extends MyJsonHttpResponseHandler {
		/**
		 * When true, a progress dialog is shown for the request and dismissed in onFinish.
		 */
		private boolean isPro = false;

		public GetVipTimesHandler(boolean pro) {
			isPro = pro;
		}
		
		@Override
		public void onStart() {
			if (isPro) {
				showProgress(getResources().getString(R.string.loading), true);			
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if (isPageStop) {
				return;
			}
			try {
				// A successful parse stores times, serviceId and expired, then lets mHandler
				// update the views.
				times = response.getInt("times");
				serviceId = response.getString("serviceId");
				expired = response.getString("expired");
				mHandler.sendEmptyMessage(GET_VIP_TIMES_SUCCESS);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			if (isPageStop || errorResponse == null) {
				return;
			}

		}

		@Override
		public void onFinish() {
			super.onFinish();
			if (isPageStop) {
				return;
			}
			dissProgress();
		}
	}
	
	/**
	 * 获取二维码的任务
	 */
	private void getQRCodeTask() {
		// A QR code needs a user id. Without one, only a toast is shown.
		if (application.getUser_2() == null
				|| TextUtils.isEmpty(application.getUser_2().getUid())
				) {
			showToast(R.string.get_qrcode_uid_empty);
			return;
		}
		isQRCancel = false;
		showProgress(getResources().getString(R.string.get_qrcode_loading), true);
		// Cancelling the progress dialog marks the attempt as cancelled, so a late success is
		// ignored and a pending delayed message does nothing.
		mDialog.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				isQRCancel = true;
				startLocationGetQrTask = false;
			}
		});
		// Without a fix, the request is retried through mHandler after LOCATION_TIME, unless a
		// location broadcast arrives first and calls this method again.
		if (Latitude == 0) {
			// 尚未定位成功，延时后再请求
			mHandler.sendEmptyMessageDelayed(GET_QRCODE_TASK, LOCATION_TIME);
		} else {
			// Only the first call with coordinates sends a request. For example, a fix that
			// arrives while a click's request is in flight returns here, until onFinish resets the
			// flag.
			if (firstGetQrCode) {
				firstGetQrCode = false;
			} else {
				return;
			}
			synchronized (this) {
				GetQRCodeRequest request = new GetQRCodeRequest(application, getDeviceUUID2(),
						Latitude, Longitude, "" + accuracy);
				request.setResponseHandler(new GetQrCodeHandler(request));
				request.sendResquest();
			}
		}
	}
	
	/**
	 * Keeps the request so it can be resent through failedSessionReSend when the server answers
	 * with code 21.
	 */
	private class GetQrCodeHandler extends MyJsonHttpResponseHandler {
		/** 请求对象 */
		GetQRCodeRequest request;

		public GetQrCodeHandler(GetQRCodeRequest req) {
			request = req;
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if (isPageStop) {
				return;
			}
			try {
				// The user cancelled the progress dialog, so the code is not shown.
				if(isQRCancel){
					return;
				}
				// The returned data string and the location used for it are passed to QRActivity.
				data = response.getString("data");
				Intent intent = new Intent(VipActivity.this, QRActivity.class);
				intent.putExtra("com.torrotor.mobile.scj.latitude", Latitude);
				intent.putExtra("com.torrotor.mobile.scj.longitude", Longitude);
				intent.putExtra("com.torrotor.mobile.scj.location_accuracy", accuracy);
				intent.putExtra("com.torrotor.mobile.scj.location_provider", locationProvider);
				intent.putExtra("data", data);
				startActivityForResult(intent, QR_REQ);
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(R.string.response_json_error_tip);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			if (isPageStop || errorResponse == null) {
				return;
			}
			try {
				int errorCode = errorResponse.getInt("code");
				// 会话失效时重新发送请求
				if (errorCode == 21) {
					request.failedSessionReSend(application, this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinish() {
			// Resets the QR flags whatever the outcome, so the next click can send a new request.
			super.onFinish();
			if (!isPageStop) {
				dissProgress();
			}
			startLocationGetQrTask = false;
			firstGetQrCode = true;
		}
	}
	
	/**
	 * 是否开启了GPS
	 */
	private boolean isGPSOpen() {
		// A SecurityException from the provider check is treated as GPS being off.
		LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean isEnabled = false;
		try {
			isEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
			isEnabled = false;
		}
		return isEnabled;
	}

	/**
	 * 跳转GSP设置界面
	 */
	private void settingGSP() {
		// The settings screen is started only if some activity resolves the intent, so devices
		// without it do nothing.
		PackageManager pm = getPackageManager();   
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
        ComponentName cn = intent.resolveActivity(pm);   
        if (cn != null) {  
            startActivity(intent);   
        }
	}
	
	/**
	 * Methods called from page scripts. They run off the main thread, so replies to the page are
	 * posted through mHandler rather than calling loadUrl directly.
	 */
	class WebHandler {
		/**
		 * 显示消息提示
		 * @param toast
		 */
		@JavascriptInterface
		public void showAppToast(String toast) {
			if (TextUtils.isEmpty(toast)) {
				return;
			}
			Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
		}
		
		@JavascriptInterface
		public String getAppParamsWithJson(String json) {
			// Looks up every key of the given JSON object through getAppParam and posts the
			// combined object to setDatasJson. For example, {"devType":1} returns {"devType":"2"}.
			// Each lookup also posts its own setData call.
			com.alibaba.fastjson.JSONObject jsonResult = new com.alibaba.fastjson.JSONObject();
			com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(json);
			Set<String> setS = jsonObj.keySet();
			for (String s : setS) {
				jsonResult.put(s, getAppParam(s));
			}
			setDatasJson(jsonResult.toString());
			return jsonResult.toString();
		}
		
		@JavascriptInterface
		public String getAppParam(String paramName) {
			// Unknown names report "1001" through getNativeResult and return an empty string.
			// Every result is also posted to the page through setData.
			String result;
			if(paramName.equals("sid")){
				result = application.getSessionId();
			} else if(paramName.equals("authCode")){
				result = application.getAuthCode();
			} else if(paramName.equals("uid")){
				if(application.isLogin()){
					result = application.getUser_2().getUid();
				} else {
					result = "";
				}
			} else if(paramName.equals("version")){
				result = application.getAppVerName();
			} else if(paramName.equals("devType")){
				result = "2";
			} else if(paramName.equals("lng")){
				synchronized (VipActivity.this) {
					if (application.getCurrentLon() != null) {
						// The "#.000000" pattern gives six decimals with no forced leading zero:
						// 121.5 becomes "121.500000" and 0.5 becomes ".500000".
						DecimalFormat formater = new DecimalFormat("#.000000");
						result = formater.format(application.getCurrentLon());
					} else {
						result = "";
					}
				}
			} else if(paramName.equals("lat")){
				synchronized (VipActivity.this) {
					if(application.getCurrentLat() != null){
						DecimalFormat formater = new DecimalFormat("#.000000");
						result = formater.format(application.getCurrentLat());
					} else {
						result = "";
					}
				}
			} else if(paramName.equals("selectedCarId")){
				if (application.isLogin()) {
					// 数据库的保存车辆Id
					int getUserDeafultCarId = application.getUserDefaultCarId();
					// 之前版本的保存Id
					if (getUserDeafultCarId == 0) {
						getUserDeafultCarId = application.getOldVersionUserSelectCarId();
					}
					// Falls back from the stored default car id, to the older stored id, to the
					// first car of the user. The result stays "0" when all of these are 0 or
					// absent.
					if (getUserDeafultCarId == 0 && application.getUser_2() != null &&
							application.getUser_2().getCars() != null &&
							application.getUser_2().getCars().size() != 0) {
						getUserDeafultCarId = ((UserCar) application.getUser_2().getCars().get(0)).getCarIdInt(); // 默认车辆id
					}
					result = getUserDeafultCarId + "";
				} else {
					result = "0";
				}
				
			} else if(paramName.equals("cityId")){
				result = cityId;
			} else {
				setJsResult("1001");
				result = "";
			}
			setData(result);
			return result;
		}
		
		@JavascriptInterface
		public String callNativePay(String serviceId, String payMode, String authCode) {
			// Not logged in opens login. A missing argument reports "1000", and an authCode
			// different from the application's reports "1003". Otherwise PayVipActivity starts
			// with request code 400. The return value is always empty.
			if (!application.isLogin()) {
				Intent intent = new Intent(VipActivity.this, LoginActivity.class);
				intent.putExtra("com.torrotor.mobile.scj.from_vip", true); // 跳转到车主申请
				overridePendingTransition(R.anim.rise, R.anim.rise_out);
				startActivity(intent); // 跳转到登录界面
			} else if (TextUtils.isEmpty(serviceId)
					|| TextUtils.isEmpty(payMode)
					|| TextUtils.isEmpty(authCode)) {
				setJsResult("1000");
			} else if (!authCode.equals(application.getAuthCode())) {
				setJsResult("1003");
			} else if (authCode.equals(application.getAuthCode())
					&& !TextUtils.isEmpty(serviceId) 
					&& !TextUtils.isEmpty(payMode)) {
				Intent payIntent = new Intent(VipActivity.this, PayVipActivity.class);
				payIntent.putExtra("serviceId", serviceId);
				payIntent.putExtra("payMode", payMode);
				startActivityForResult(payIntent, 400);
			}
			return "";
		}
		
	}

	private void setDatasJson(final String result) {
		// Runs on the main thread after 100 ms, with the result placed inside single quotes in the
		// javascript: URL.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mBannerAdvertWb.loadUrl("javascript:setDatasJson('" + result + "')");
			}
		},100);
	}
	
	private void setData(final String result) {
		// Same 100 ms main-thread post, calling the page's setData with a single value.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mBannerAdvertWb.loadUrl("javascript:setData('" + result + "')");
			}
		},100);
	}
	
	private void setJsResult(final String result) {
		// Sends the given code to the page's getNativeResult after 100 ms on the main thread.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mBannerAdvertWb.loadUrl("javascript:getNativeResult('" + result + "')");
			}
		},100);
	}
}
