/*
 * Shows one web page in a WebView and connects it to the app. onCreate works in a fixed order: it
 * resolves the city id, reads the page URL from the launching intent's "url" extra, then
 * configures and loads the view. Page script calls WebHandler through window.ScjJsBridge to read
 * app values, start payment and supply share data. Native code answers by loading "javascript:"
 * URLs 100 ms later on mHandler. A file input on the page goes through openFileChooser, a
 * camera/gallery dialog and onActivityResult, which hands a Uri or null back to mUploadMessage and
 * clears it.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrotor.mobile.scj.model.UserCar;
import com.torrotor.mobile.scj.utils.CommonUtils;
import com.torrotor.mobile.scj.utils.DBUtils;
import com.torrotor.mobile.scj.utils.PrefUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WebActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Result codes are checked in onActivityResult whatever the request code was, so any activity
	 * returning 100 makes the page's getPayResult receive '0'.
	 */
	public static final int PAY_SUCCESS_RESULT = 100;

	/**
	 * Result code 110 makes the page's getPayResult receive '1'.
	 */
	public static final int PAY_FAILURE_RESULT = 110;

	/**
	 * Result code 200 closes this activity.
	 */
	public static final int CLOSE_ACT_RESULT = 200;

	private static final String TAG = "WebActivity";

	/**
	 * Used both as the handler message that shows the share icon and as the request code when
	 * launching PayVipActivity.
	 */
	private static final int SHOW_SHARE = 400;

	private static final int HIDE_SHARE = 420;
	/**
	 * The share fields are static, so every instance shares them and they keep the previous page's
	 * values until onPageFinished and the bridge setters overwrite them.
	 */
	private static String SHARE_CONTENT = "";

	private static String SHARE_IMAGE_URL = "";

	private static String SHARE_URL = "http://www.share-home.example";

	private static String SHARE_TITLE = "我用随车记APP轻松搞定了养车问题，服务好有保障，推荐给大家";

	/**
	 * Request codes that tell a camera result from a gallery result in onActivityResult.
	 */
	private static final int CAMERA_CODE = 600;

	private static final int GALLERY_CODE = 650;

	private ImageView mShareIv;

	private WebView mWebView;

	private ProgressBar progressbar;

	private String mUrl;

	/**
	 * Set by onReceivedError and cleared only by the reload button; while it is true,
	 * onPageFinished leaves the WebView hidden and skips reading the share fields.
	 */
	private boolean isLoadWebFalure = false;

	private String cityId = "";

	/**
	 * Pending upload callback from the page, held from openFileChooser until onActivityResult or
	 * the dialog's else branch answers it.
	 */
	private ValueCallback<Uri> mUploadMessage;

	/**
	 * Camera output Uri, created before the camera is launched; for CAMERA_CODE this Uri is
	 * returned to the page instead of the result intent's data.
	 */
	private Uri picUri;

	/**
	 * Labels for the picker dialog; showPicDialog treats position 0 as camera and position 1 as
	 * gallery.
	 */
	private String[] mUserPhoto;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SHOW_SHARE) {
				mShareIv.setVisibility(View.VISIBLE);
			} else if (msg.what == HIDE_SHARE) {
				mShareIv.setVisibility(View.GONE);
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		// This cached id is the fallback if init finds no matching row.
		cityId = application.getCityId();
		init();
		getExtraData();
		initViews();
	}

	/**
	 * Looks up the current city name in the bundled city_v5.db. If several rows match, the last
	 * one wins because the loop overwrites cityId. If none match, cityId keeps the value set in
	 * onCreate. Only a non-empty result is written back to application.
	 */
	private void init() {
		String cityNmString = application.getCity();
		SQLiteDatabase db = DBUtils.openDatabase(context, "city_v5.db",
				R.raw.city_v5);
		Cursor cursor = db.rawQuery(
				"SELECT CITY_ID FROM T_B_CITY WHERE CITY = ?",
				new String[] { cityNmString });
		// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop body
		// never runs.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			cityId = cursor.getString(0);
			cursor.moveToNext();
		}
		db.close();
		cursor.close();
		if (!TextUtils.isEmpty(cityId)) {
			application.setCityId(cityId);
		}
		mUserPhoto = getResources().getStringArray(R.array.webview_image);
	}

	/**
	 * With no extras mUrl stays ""; with extras but no "url" key, getString gives null.
	 */
	private void getExtraData() {
		String url = "";
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			url = bundle.getString("url");
		}
		mUrl = url;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		progressbar = (ProgressBar) findViewById(R.id.pb);
		mShareIv = (ImageView) findViewById(R.id.share_web);
		mShareIv.setOnClickListener(this);
		findViewById(R.id.img_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
		final View blockView = findViewById(R.id.block);
		mWebView = (WebView) findViewById(R.id.webview);
		// A stored user agent replaces the WebView default only when it is non-empty.
		String header = PrefUtils.getString(application, "com.torrotor.mobile.scj.user_agent","");
		if(!TextUtils.isEmpty(header)){
			mWebView.getSettings().setUserAgentString(header);
		}
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		// Offline, cached resources are used even if expired, so pages visited before can still
		// open.
		if (CommonUtils.isNetWorkConnected(context)) {
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setAppCachePath(application.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath()); 
		mWebView.getSettings().setAppCacheEnabled(true);
		// The name "ScjJsBridge" must match the window.ScjJsBridge calls injected in
		// onPageFinished.
		mWebView.addJavascriptInterface(new WebHandler(), "ScjJsBridge");
		mWebView.setDownloadListener(new MyWebViewDownLoadListener());
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Values of 10 or less only make the bar visible and leave its level unchanged.
				// For example, 5 shows the bar without moving it, and 40 sets it to 40. At 100 the
				// bar is filled and is hidden later by the fade-out in onPageFinished.
				if (newProgress == 100) {
					progressbar.setProgress(100);
				} else {
					if (progressbar.getVisibility() == View.GONE)
						progressbar.setVisibility(View.VISIBLE);
					if (newProgress > 10)
						progressbar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			// These overloads carry no @Override and are matched by signature. Each narrower form
			// forwards empty strings to the three-argument form, which stores the callback and
			// opens the picker dialog.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				this.openFileChooser(uploadMsg, "");
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				this.openFileChooser(uploadMsg, acceptType, "");
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				showPicDialog();
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// 如果找不到对应的方法
				if (consoleMessage.message().contains("has no method")) {
					setJsResult("1002");
				}
				return super.onConsoleMessage(consoleMessage);
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The bar is hidden and reset to 0 only when the fade ends, so the next load
				// starts from an empty bar.
				final Animation animation2 = AnimationUtils.loadAnimation(
						WebActivity.this, R.anim.fade_out);
				progressbar.startAnimation(animation2);

				animation2.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						progressbar.setVisibility(View.GONE);
						progressbar.setProgress(0);
					}
				});
				
				findViewById(R.id.wb_line).setVisibility(View.VISIBLE);
				String title = view.getTitle();
				if (!TextUtils.isEmpty(title)) {
					((TextView) findViewById(R.id.txt_title)).setText(title);
				}

				// After a failed load the WebView stays hidden and the error block stays visible.
				if (isLoadWebFalure) {
					super.onPageFinished(view, url);
				} else {
					mWebView.setVisibility(View.VISIBLE);
					// By default the page title is used as the share title and content, and the
					// current URL as the share URL. The four posted scripts then read the hidden
					// inputs share_title, share_content, share_imgurl and share_url, and each
					// bridge setter overwrites its field only when the value is non-empty. If an
					// element is missing, that script fails and its setter is never called.
					SHARE_TITLE = title;
					SHARE_CONTENT = title;
					SHARE_URL = mWebView.getUrl();
					// 获取页面中的分享信息
					mWebView.post(new Runnable() {
						@Override
						public void run() {
							view.loadUrl("javascript:window.ScjJsBridge.getShareTitle(document.getElementById('share_title').value);");
							view.loadUrl("javascript:window.ScjJsBridge.getShareContent(document.getElementById('share_content').value);");
							view.loadUrl("javascript:window.ScjJsBridge.getShareImgUrl(document.getElementById('share_imgurl').value);");
							view.loadUrl("javascript:window.ScjJsBridge.getShareUrl(document.getElementById('share_url').value);");
						}
					});
					super.onPageFinished(view, url);
				}

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// The failure flag keeps the following onPageFinished from showing the WebView
				// again; the block view holds the reload button.
				isLoadWebFalure = true;
				super.onReceivedError(view, errorCode, description, failingUrl);
				mWebView.setVisibility(View.GONE);
				blockView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error stops the load.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url));
					startActivity(intent);
				} else if ((url.startsWith("http:") || url.startsWith("https:"))
						&& !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mUrl).getHost())) {
					// A link to another site opens in the browser, out of reach of ScjJsBridge.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else if (url.startsWith("http:") || url.startsWith("https:")) {
					// Hides the share icon until the new page's share content arrives through
					// getShareContent.
					mShareIv.setVisibility(View.GONE);
					progressbar.setProgress(0);
					view.loadUrl(url);

				}
				return true;
			}

		});
		// This extra header goes only with the first load, not with links that
		// shouldOverrideUrlLoading loads through view.loadUrl(url).
		Map<String, String> map = new HashMap<String, String>();
		map.put("sampleTest", "AndroidTester");
		mWebView.loadUrl(mUrl, map);
		findViewById(R.id.btn_reload).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mShareIv.setVisibility(View.GONE);
						// The failure flag is cleared before reloading so that onPageFinished
						// shows the WebView again.
						isLoadWebFalure = false;
						blockView.setVisibility(View.GONE);
						mWebView.reload();
					}
				});
	}

	/**
	 * Sends status codes to the page's getNativeResult: 1000 for a missing pay argument, 1001 for
	 * an unknown parameter name, 1002 for a missing page method and 1003 for an authCode mismatch.
	 * The value is placed between single quotes in the script text and runs 100 ms later on the
	 * main thread.
	 */
	private void setJsResult(final String result) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl("javascript:getNativeResult('" + result + "')");
			}
		}, 100);
	}

	/**
	 * Hands the page the JSON object built by getAppParamsWithJson.
	 */
	private void setDatasJson(final String result) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl("javascript:setDatasJson('" + result + "')");
			}
		}, 100);
	}

	/**
	 * Hands the page each single value from getAppParam, including calls made from
	 * getAppParamsWithJson, so a request with three keys also causes three setData calls.
	 */
	private void setData(final String result) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl("javascript:setData('" + result + "')");
			}
		}, 100);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_web:
			// 跳转到分享
			Intent intent = new Intent(WebActivity.this, ShareActivity.class);
			intent.putExtra("title", SHARE_TITLE);
			intent.putExtra("content", SHARE_CONTENT);
			intent.putExtra("url", SHARE_URL);
			intent.putExtra("image", SHARE_IMAGE_URL);

			startActivity(intent);

			overridePendingTransition(R.anim.rise, R.anim.rise_out);
			break;
		default:
			break;
		}
	}

	/**
	 * Downloads are not fetched here; the URL is handed to whatever app handles ACTION_VIEW for
	 * it.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is checked before requestCode, so payment and close codes act whichever
		// activity returned them. Only RESULT_OK branches on requestCode, and an unknown request
		// code returns before super is called. Any other result code, such as a cancelled camera,
		// answers a pending upload with null.
		if (resultCode == PAY_SUCCESS_RESULT) {// 支付成功
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl("javascript:getPayResult('0')");
				}
			}, 100);

		} else if (resultCode == PAY_FAILURE_RESULT) {// 支付失败
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl("javascript:getPayResult('1')");
				}
			}, 100);

		} else if (resultCode == CLOSE_ACT_RESULT) {
			finish();
		} else if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CAMERA_CODE:
				Uri mCameraUri = picUri;
				if (mUploadMessage != null) {
					mUploadMessage.onReceiveValue(mCameraUri);
					mUploadMessage = null;
				}
				break;
			case GALLERY_CODE:
				// Prefers a file Uri built from the media DATA column and falls back to the
				// content Uri when that column is null.
				Uri galleryUri = data.getData();
				String imagePath = getRealPathFromURI(galleryUri);
				Uri uri = imagePath != null ? Uri.fromFile(new File(imagePath)) : galleryUri;
				if (mUploadMessage != null) {
					mUploadMessage.onReceiveValue(uri);
					mUploadMessage = null;
				}

				break;
			default:
				return;
			}
		} else {
			if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Methods reachable from page script as window.ScjJsBridge. They run on the WebView's bridge
	 * thread, so view changes go through mHandler.
	 */
	class WebHandler {

		/***
		 * web显示Toast
		 */
		@JavascriptInterface
		public void showAppToast(String toast) {
			if (!TextUtils.isEmpty(toast)) {
				Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
			}
		}

		/***
		 * Js端返回appJson
		 */
		@JavascriptInterface
		public String getAppParamsWithJson(String json) {
			// Only the keys of the input are used; their values are ignored. For {"sid":1,"lat":0}
			// the result holds sid and lat, each filled by getAppParam.
			JSONObject jsonResult = new JSONObject();
			JSONObject jsonObj = JSON.parseObject(json);
			Set<String> setS = jsonObj.keySet();
			for (String s : setS) {
				jsonResult.put(s, getAppParam(s));
			}
			setDatasJson(jsonResult.toString());
			return jsonResult.toString();
		}

		/***
		 * Js端返回appParam
		 */
		@JavascriptInterface
		public String getAppParam(String paramName) {
			// Known names never send an error code; an unknown name returns "" and also sends
			// 1001.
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
					// The pattern requires no integer digit, so 116.4 becomes "116.400000" and 0.5
					// becomes ".500000".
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
				// Falls back from the default car id to the old-version selection, then to the
				// first car in the user's list, and gives "0" if all of them are 0. A logged-out
				// user also gets "0".
				if (application.isLogin()) {
					int getUserDeafultCarId = application
							.getUserDefaultCarId();
					if(getUserDeafultCarId == 0){
						getUserDeafultCarId = application.getOldVersionUserSelectCarId();
					}
					if (getUserDeafultCarId == 0) {
						if(application.getUser_2() != null && application.getUser_2().getCars() != null && application.getUser_2().getCars().size() != 0){
							getUserDeafultCarId = ((UserCar) application.getUser_2()
									.getCars().get(0)).getCarIdInt();
						}
					}
					result =  getUserDeafultCarId + "";
					
				} else {
					result = "0";
				}
			} else if (paramName.equals("cityId")) {
				result = cityId;
			} else {
				setJsResult("1001");
				result = "";
			}

			setData(result);

			return result;
		}

		/***
		 * web调用原生支付
		 */
		@JavascriptInterface
		public String callNativePay(String serviceId, String payMode, String authCode) {
			// When logged out, opens the login screen with the from_vip flag and sends nothing
			// back to the page.
			if (!application.isLogin()) {// 没登录
				Intent intent = new Intent(WebActivity.this,
						LoginActivity.class);
				intent.putExtra("com.torrotor.mobile.scj.from_vip", true);
				WebActivity.this.overridePendingTransition(R.anim.rise, R.anim.rise_out);
				WebActivity.this.startActivity(intent);
				return "";
			} else {
			// Always returns ""; the outcome reaches the page through getNativeResult, or later
			// through getPayResult once PayVipActivity returns.
			if(TextUtils.isEmpty(serviceId)||TextUtils.isEmpty(payMode)||TextUtils.isEmpty(authCode)){
				setJsResult("1000");//参数不能为空
			}else{
				if(!authCode.equals(application.getAuthCode())){
					setJsResult("1003");//authCode不对，不能支付
				}else{
					if(authCode.equals(application.getAuthCode())&&!TextUtils.isEmpty(serviceId)&&!TextUtils.isEmpty(payMode)){
						Intent payIntent = new Intent(WebActivity.this,PayVipActivity.class);
						payIntent.putExtra("serviceId", serviceId);
						payIntent.putExtra("payMode", payMode);
						// The request code is not examined for payment, because onActivityResult
						// decides on resultCode alone.
						startActivityForResult(payIntent, SHOW_SHARE);
					}
				}
			}
		}

			return "";
		}

		@JavascriptInterface
		public void getShareContent(String content) {
			// The only share setter that changes the icon: non-empty content shows it and empty
			// content hides it.
			if (!TextUtils.isEmpty(content)) {
				SHARE_CONTENT = content;
				mHandler.sendEmptyMessage(SHOW_SHARE);
			} else {
				mHandler.sendEmptyMessage(HIDE_SHARE);
			}
		}

		@JavascriptInterface
		public void getShareTitle(String title) {
			if (!TextUtils.isEmpty(title)) {
				SHARE_TITLE = title;
			}
		}

		@JavascriptInterface
		public void getShareImgUrl(String ImgUrl) {
			if (!TextUtils.isEmpty(ImgUrl)) {
				SHARE_IMAGE_URL = ImgUrl;
			}
		}

		@JavascriptInterface
		public void getShareUrl(String shareUrl) {
			if (!TextUtils.isEmpty(shareUrl)) {
				SHARE_URL = shareUrl;
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the back key's ACTION_DOWN is consumed: it steps back in WebView history or
		// finishes the activity. Key-up and all other keys go to super.
		boolean b = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				finish();
			}
		} else {

			b = super.dispatchKeyEvent(event);
		}
		return b;
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick an item. Index 0 opens the camera, 1
	 * opens the gallery, and any further item answers the page with null.
	 */
	private void showPicDialog() {

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (i == 0) {
					Intent intentCamera = new Intent(
							android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					// The photo is saved as DCIM/Images/<current millis>.jpg, and that Uri is kept
					// in picUri for onActivityResult.
					File externalDataDir = Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
					File cameraDataDir = new File(
							externalDataDir.getPath() + "/Images/");
					cameraDataDir.mkdirs();

					String mCameraFilePath = cameraDataDir.getPath()
							+ File.separator + System.currentTimeMillis()
							+ ".jpg";
					picUri = Uri.fromFile(new File(mCameraFilePath));
					intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, picUri);

					startActivityForResult(intentCamera, CAMERA_CODE);
				} else if (i == 1) {
					Intent intentGallery = new Intent(Intent.ACTION_PICK);
					intentGallery.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(intentGallery, GALLERY_CODE);
				} else {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
					dialogInterface.dismiss();
				}
			}
		};

		AlertDialog.Builder dialog = new AlertDialog.Builder(context).setItems(mUserPhoto,
				listener);

		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Reads the media DATA column for the Uri and returns null when it holds no path. managedQuery
	 * ties the cursor to the activity's lifecycle, so it is not closed here.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
}
