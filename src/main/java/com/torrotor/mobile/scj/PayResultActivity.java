/*
 * Shows the screen that follows a payment. It loads an advert page into a WebView and sends button
 * taps to the order list, the shop list or back out. onCreate runs its steps in a fixed order:
 * init fills cityId from the bundled city database before the page can ask for it, and findViews
 * must come before addListeners and initViews, which both use the views. The page calls native
 * code through the ScjJsBridge object (WebHandler), which answers parameter queries and can start
 * PayVipActivity for a result. Native replies go back to the page as javascript: URLs that are
 * posted through mHandler with a 100 ms delay.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrotor.mobile.scj.model.UserCar;
import com.torrotor.mobile.scj.utils.CommonUtils;
import com.torrotor.mobile.scj.utils.DBUtils;
import com.torrotor.mobile.scj.utils.DensityUtil;
import com.torrotor.mobile.scj.utils.PrefUtils;

import java.text.DecimalFormat;
import java.util.Set;

public class PayResultActivity extends BaseActivity implements View.OnClickListener {
	private static final int GET_INFO_SUCCESS = 600;
	private static final String TAG = "PayResultActivity";
	private String serviceId = "";
	private String title = "";
	/**
	 * Stays null when no T_B_CITY row matches the application's current city, and
	 * getAppParam("cityId") then returns null.
	 */
	private String cityId;
	
	private ImageView mBackIv;
	private TextView mServieNameTv;
	private Button mOrderDetailBtn;
	private Button mBackMainBtn;
	private LinearLayout mSupportShopsLl;
	private WebView mAdvertWb;
	private TextView mReloadWebViewTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_result);
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
		excuteTask();
		
	}

	/**
	 * Looks up the id of application.getCity() in the city_v5 database that DBUtils opens from the
	 * raw resource. The cursor and the database are both closed before returning.
	 */
	private void init() {
		SQLiteDatabase db = DBUtils.openDatabase(context, "city_v5.db", R.raw.city_v5);
		Cursor cursor = db.rawQuery("SELECT CITY_ID FROM T_B_CITY WHERE CITY = ?", new String[]{application.getCity()});
		cursor.moveToFirst();
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop body
		// never runs. If several rows match, the last one wins.
		while (!cursor.isAfterLast()) {
			cityId = cursor.getString(0);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
	}

	private void getExtraData() {
		serviceId = getIntent().getStringExtra("serviceId");
		title = getIntent().getStringExtra("title");
	}

	private void findViews() {
		mServieNameTv = (TextView) findViewById(R.id.act_pay_result_service_name_tv);
		mOrderDetailBtn = (Button) findViewById(R.id.act_pay_result_detail_btn);
		mBackMainBtn = (Button) findViewById(R.id.act_pay_result_home_btn);
		mSupportShopsLl = (LinearLayout) findViewById(R.id.act_pay_result_support_shop_ll);
		mBackIv = (ImageView) findViewById(R.id.act_pay_result_back_iv);
		mReloadWebViewTv = (TextView) findViewById(R.id.act_pay_result_advert_wb_error_tv);
		
		mAdvertWb = (WebView) findViewById(R.id.act_pay_result_advert_wb);
		
		// Sizes the advert WebView from the screen width so its height keeps a 59:20 ratio.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int width = screenWidth;
		ViewGroup.LayoutParams params = mAdvertWb.getLayoutParams();
		// For example, on a 1080 px wide screen where dip2px(32) gives 96, the width becomes 984
		// and the height becomes 984 * 20 / 59 = 333 after integer division.
		params.width = width - DensityUtil.dip2px(context, 32);
		params.height = params.width * 20 / 59;
		mAdvertWb.setLayoutParams(params);
	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mSupportShopsLl.setOnClickListener(this);
		mOrderDetailBtn.setOnClickListener(this);
		mBackMainBtn.setOnClickListener(this);
		mReloadWebViewTv.setOnClickListener(this);
	}

	private void initViews() {
		// When the extra is missing or empty, the layout's own text stays.
		if (!TextUtils.isEmpty(title)) {
			mServieNameTv.setText(title);
		}
		initWebView();
		mAdvertWb.loadUrl("http://mp.carservice.example/client/app/v_adv?page=pay-result-page");
	}

	private void excuteTask() {
		
	}

	/**
	 * The detail button opens the order list and closes this screen. The shop row opens
	 * ShopListActivity only when a serviceId came in, and otherwise does nothing. The error text
	 * undoes what onReceivedError did and reloads the page.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_pay_result_back_iv:
			finish();
			break;
		case R.id.act_pay_result_detail_btn:
			startActivity(new Intent(this, OrderListActivity.class));
			finish();
			break;
		case R.id.act_pay_result_home_btn:
			this.finish();
			break;
		case R.id.act_pay_result_support_shop_ll:
			if (!TextUtils.isEmpty(serviceId)) {
				Intent intent = new Intent(this, ShopListActivity.class);
				intent.putExtra("serviceId", serviceId);
				startActivity(intent);
			}
			break;
		case R.id.act_pay_result_advert_wb_error_tv:
			mReloadWebViewTv.setVisibility(View.GONE);
			mAdvertWb.reload();
			mAdvertWb.setVisibility(View.VISIBLE);
			break;


		default:
			break;
		}
		
	}
	
	/**
	 * Created while the activity is being built, so it runs posted work on the UI thread. Every
	 * loadUrl call toward the page is posted through it, because WebView methods must be called on
	 * that thread, while bridge methods are not called on it.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_INFO_SUCCESS:
				
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Only the result code is checked, not the request code. 100 sends '0' and 110 sends '1' to
	 * the page's getPayResult, each after the usual 100 ms delay, and 200 closes the screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 100) {//支付成功
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mAdvertWb.loadUrl("javascript:getPayResult('0')");
				}
			}, 100);
			
		} else if (resultCode == 110) {//支付失败
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mAdvertWb.loadUrl("javascript:getPayResult('1')");
				}
			}, 100);
			
		} else if (resultCode == 200) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	/**
	 * Configures the WebView before initViews calls loadUrl. The user agent is overridden only
	 * when one was saved in preferences.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "InlinedApi" })
	private void initWebView() {
		String header = PrefUtils.getString(application, "com.torrotor.mobile.scj.user_agent", "");
		if (!TextUtils.isEmpty(header)) {
			mAdvertWb.getSettings().setUserAgentString(header);
		}
		mAdvertWb.getSettings().setJavaScriptEnabled(true);
		// 设置允许访问文件数据
		mAdvertWb.getSettings().setAllowFileAccess(true);
		mAdvertWb.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		// Offline, the WebView is limited to its cache, so a page loaded earlier can still show
		// without a network.
		if (CommonUtils.isNetWorkConnected(context)) {
			mAdvertWb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }else{
        	mAdvertWb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }
		// html5
		mAdvertWb.getSettings().setDatabaseEnabled(true);
		String appCacheDir = application.getApplicationContext()
				.getDir("cache", Context.MODE_PRIVATE).getPath();
		mAdvertWb.getSettings().setAppCachePath(appCacheDir);
		mAdvertWb.getSettings().setAppCacheEnabled(true);
		// The value has a zero alpha byte, so the background is fully transparent rather than
		// white.
		mAdvertWb.setBackgroundColor(0xFFFFFF);
		// 使用软件渲染
		if (Build.VERSION.SDK_INT > 10) {
			// setLayerType exists only from API 11, which is why the SDK check is there.
			mAdvertWb.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		// The page reaches the WebHandler methods under the name ScjJsBridge.
		mAdvertWb.addJavascriptInterface(new WebHandler(), "ScjJsBridge");
		// A download started by the page is handed to another app through ACTION_VIEW instead of
		// being saved here.
		mAdvertWb.setDownloadListener(new MyWebViewDownLoadListener());
		mAdvertWb.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}

			@SuppressWarnings("unused")
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {

			}

			@SuppressWarnings("unused")
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {

			}

			@SuppressWarnings("unused")
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {

			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			// A console message containing "has no method" means the page called a function it
			// lacks. That case reports 1002 through getNativeResult, and both branches then leave
			// the rest to super.
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				if (consoleMessage.message().contains("has no method")) {
					setJsResult("1002");
					return super.onConsoleMessage(consoleMessage);
				} else {
					return super.onConsoleMessage(consoleMessage);
				}
			}
		});

		mAdvertWb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			// Hides the page and shows the tap-to-reload text. The
			// act_pay_result_advert_wb_error_tv case in onClick reverses this.
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				mAdvertWb.setVisibility(View.INVISIBLE);
				mReloadWebViewTv.setVisibility(View.VISIBLE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// 证书错误时取消加载
				super.onReceivedSslError(view, handler, error);
			}

			// Always returns true, so the advert WebView never navigates away itself. tel: links
			// open the dialer, http and https links open in WebActivity, and any other scheme is
			// ignored.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri
							.parse(url));
					startActivity(intent);
				} else if(url.startsWith("http:")||url.startsWith("https:")){
					Intent intentAdvert = new Intent(PayResultActivity.this, WebActivity.class);
					intentAdvert.putExtra("url", url);
					startActivity(intentAdvert);
				}
				return true;
			}
		});
	}
	
	/**
	 * Methods called by the page's script. Results are returned directly and also pushed back
	 * asynchronously: values through setData or setDatasJson, and status codes through setJsResult
	 * (1000 missing arguments, 1001 unknown parameter, 1003 auth code mismatch).
	 */
	class WebHandler {
		
		/**
		 * Toast Message
		 */
		@JavascriptInterface
		public void showAppToast(String toast) {
			if (!TextUtils.isEmpty(toast)) {
				Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Only the keys of the JSON object are used, and their values are ignored. For example,
		 * {"devType":0} yields {"devType":"2"}. Each key also triggers its own setData post, so
		 * the page gets one setData per key plus one setDatasJson.
		 */
		@JavascriptInterface
		public String getAppParamsWithJson(String paramNames) {
			JSONObject jsonResult = new JSONObject();
			JSONObject jsonObj = JSON.parseObject(paramNames);
			Set<String> setS = jsonObj.keySet();
			for (String s : setS) {
				jsonResult.put(s, getAppParam(s));
			}
			setDatasJson(jsonResult.toString());
			return jsonResult.toString();
		}

		/**
		 * An unrecognised name returns "" and reports 1001. uid, and any selectedCarId other than
		 * "0", need a logged-in user.
		 */
		@JavascriptInterface
		public String getAppParam(String paramName) {
			String result = "";
			if (paramName.equals("sid")) {
				result = application.getSessionId();
			} else if (paramName.equals("authCode")) {
				result = application.getAuthCode();
			} else if (paramName.equals("uid")) {
				if (application.isLogin()) {
					result = application.getUser_2().getUid();
				} else {
					result = "";
				}
			} else if (paramName.equals("version")) {
				result = application.getAppVerName();
			} else if (paramName.equals("devType")) {
				result = "2";
			} else if (paramName.equals("lng")) {
				if (application.getCurrentLon() != null) {
					// The pattern "#.000000" always gives six decimals and drops a leading zero,
					// so 116.4 becomes "116.400000" and 0.5 becomes ".500000".
					DecimalFormat formater = new DecimalFormat("#.000000");
					result = formater.format(application.getCurrentLon());
				} else {
					result = "";
				}
			} else if (paramName.equals("lat")) {
				if (application.getCurrentLat() != null) {
					DecimalFormat formater = new DecimalFormat("#.000000");
					result = formater.format(application.getCurrentLat());
				} else {
					result = "";
				}
			} else if (paramName.equals("selectedCarId")) {
				if (application.isLogin()) {
					int getUserDeafultCarId = application.getUserDefaultCarId();
					// Falls back in order: the default car id, then the id selected under the old
					// version, then the first car in the user's list. It stays 0 when all of these
					// are missing.
					if (getUserDeafultCarId == 0) {
						getUserDeafultCarId = application.getOldVersionUserSelectCarId();
					}
					if (getUserDeafultCarId == 0 && application.getUser_2() != null && application.getUser_2().getCars() != null && application.getUser_2().getCars().size() != 0) {
						getUserDeafultCarId = ((UserCar) application.getUser_2().getCars().get(0)).getCarIdInt();
					}
					result = getUserDeafultCarId + "";
				} else {
					result = "0";
				}
			} else if (paramName.equals("cityId")) {
				result = cityId;
			} else {
				setJsResult("1001");
			}
			setData(result);
			return result;
		}

		/**
		 * When no user is logged in, the login screen opens with the from_vip flag and nothing is
		 * paid. Otherwise all three arguments must be non-empty and authCode must equal the
		 * application's code. The method always returns "", and the payment outcome arrives later
		 * through onActivityResult.
		 */
		@JavascriptInterface
		public String callNativePay(String serviceId, String payMode, String authCode) {
			if (!application.isLogin()) {
				Intent intent = new Intent(PayResultActivity.this, LoginActivity.class);
				intent.putExtra("com.torrotor.mobile.scj.from_vip", true);
				PayResultActivity.this.overridePendingTransition(R.anim.rise, R.anim.rise_out);
				startActivity(intent);
			} else {
				if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(payMode) || TextUtils.isEmpty(authCode)) {
					setJsResult("1000");
				} else {
					if (!authCode.equals(application.getAuthCode())) {
						setJsResult("1003");
					} else {
						if (authCode.equals(application.getAuthCode())) {
							if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(payMode)) {
								
							} else {
								Intent payIntent = new Intent(PayResultActivity.this, PayVipActivity.class);
								payIntent.putExtra("serviceId", serviceId);
								payIntent.putExtra("payMode", payMode);
								// PayVipActivity's result code is what onActivityResult turns into
								// the getPayResult call.
								startActivityForResult(payIntent, 400);
							}
						}
					}
				}
			}
			
			return "";
		}
		
	}
	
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
	 * setDatasJson, setData and setJsResult all place the value between single quotes in a
	 * javascript: URL. Each call reaches the page's function of the matching name, with
	 * getNativeResult for setJsResult, 100 ms later on the UI thread.
	 */
	private void setDatasJson(final String result) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAdvertWb.loadUrl("javascript:setDatasJson('" + result + "')");
			}
		}, 100);
	}

	private void setData(final String result) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAdvertWb.loadUrl("javascript:setData('" + result + "')");
			}
		}, 100);
	}

	private void setJsResult(final String result) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAdvertWb.loadUrl("javascript:getNativeResult('" + result + "')");
			}
		}, 100);
	}
	
}
