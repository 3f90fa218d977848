/*
 * Shows a QR code for the string passed in the "data" extra, and replaces it with a new one from
 * the server each time a progress-bar countdown runs out. The window stays awake, is marked secure
 * and is set to full brightness while shown. Each QR_CODE_SUCCESS message draws the current data
 * and starts a new CodeRunner. When the countdown ends, getQRCodeTask fetches a fresh code, and
 * its success handler sends QR_CODE_SUCCESS again. A tap, the back key or any onStop closes the
 * screen, and onStop first asks the server to clear a code that was on show.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.vip.ClearVipQrRequest;
import com.torrotor.mobile.scj.http.request.vip.GetQRCodeRequest;
import com.torrotor.mobile.scj.utils.ScreenBrightnessTool;

import java.util.Hashtable;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class QRActivity extends BaseActivity {

	private static final int QR_WIDTH = 400;
	private static final int QR_HEIGHT = 400;
	private static final int QR_CODE_SUCCESS = 400;

	private ImageView mQrIv;
	private LinearLayout mQrContainerLl;
	private CodeRunner mRunner;
	private ProgressBar progressbar;
	/**
	 * Countdown position for the progress bar. CodeRunner increments it before use and resets it
	 * to 0 when it passes 100.
	 */
	private int time = 1;

	private String data = "";

	private double lati;
	private double longi;
	/**
	 * Overwritten in onCreate, where the intent default is 0, so -1 is never sent from here.
	 */
	private float accuracy = -1f;

	/**
	 * True only while a drawn code is current. onStop uses it to decide whether to send
	 * ClearVipQrRequest.
	 */
	private boolean isQrShow = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//经纬度
		lati = getIntent().getDoubleExtra("com.torrotor.mobile.scj.latitude", 0);
		longi = getIntent().getDoubleExtra("com.torrotor.mobile.scj.longitude",0);
		accuracy = getIntent().getFloatExtra("com.torrotor.mobile.scj.location_accuracy", 0);

		setContentView(R.layout.activity_qr);

		// 防止屏幕休眠
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 禁止截屏及在最近任务中显示内容
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		// 屏幕调亮
		ScreenBrightnessTool.brightnessPreview(this, 1.0f);
		progressbar = (ProgressBar) findViewById(R.id.qr_pb);
		mQrIv = (ImageView) findViewById(R.id.qr_iv);
		mQrContainerLl = (LinearLayout) findViewById(R.id.act_vip_qrcode_container_ll);
		mQrContainerLl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		data = getIntent().getStringExtra("data");

		// Even when data is empty and nothing is drawn, this message starts the countdown, so a
		// code is still fetched when it ends.
		mHandler.sendEmptyMessage(QR_CODE_SUCCESS);
	}
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case QR_CODE_SUCCESS:
				if (!TextUtils.isEmpty(data)) {
					isQrShow  = true;
					mQrContainerLl.setVisibility(View.VISIBLE);
					createQRImage(data, mQrIv);
				}
				// Only one runner chain is alive at a time, because the previous runner stops
				// reposting once it triggers a fetch.
				mRunner = new CodeRunner();
				mHandler.post(mRunner);
				break;
			default:
				break;
			}
			
		}
	};

	/**
	 * The first pass runs at once, then one step runs every 500 ms. The first cycle covers 2 to
	 * 100, which is 99 steps or about 49.5 s; later cycles start from 0 and take 50 s. Once
	 * isPageStop is true the chain stops.
	 */
	class CodeRunner implements Runnable {

		@Override
		public void run() {
			if (!isPageStop) {
				time++;
				if (time <= 100) {
					QRActivity.this.progressbar.setProgress(time);
					mHandler.postDelayed(this, 500);
				} else {
					// No repost happens here. The countdown restarts only after a successful fetch
					// sends QR_CODE_SUCCESS.
					time = 0;
					QRActivity.this.progressbar.setProgress(time);
					getQRCodeTask();
				}
			}

		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			setResult(RESULT_OK);
			finish();
			return true;
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	/**
	 * Encodes target as UTF-8 with a 1-module margin into a 400 by 400 matrix and copies it row by
	 * row into ARGB pixels. For example, x=5, y=2 lands at index 2*400+5 = 805. On a
	 * WriterException only the stack trace is printed and the image is left as it was.
	 */
	public void createQRImage(String target, final ImageView View) {

		try {
			// 生成二维矩阵,编码时指定大小
			Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
			// 字符编码
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix bitMatrix = new QRCodeWriter().encode(target, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
			int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
			for (int y = 0; y < QR_HEIGHT; y++) {
				for (int x = 0; x < QR_WIDTH; x++) {
					if (bitMatrix.get(x, y)) {
						pixels[y * QR_WIDTH + x] = 0xff000000;
					} else {
						pixels[y * QR_WIDTH + x] = 0xffffffff;
					}
				}
			}

			Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
			// 显示到一个ImageView上面
			View.setImageBitmap(bitmap);

		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any stop closes the screen, so a code is never left on show in the background.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (isQrShow) {
			ClearVipQrRequest request = new ClearVipQrRequest(application, new ClearVipQrResponseHandler());
			request.sendResquest();
		}
		finish();
	}
	
	/**
	 * 清除二维码
	 */
	private class ClearVipQrResponseHandler extends MyJsonHttpResponseHandler {

		/**
		 * Left empty, so clearing the code shows no loading dialog.
		 */
		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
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
		}
		
		@Override
		public void onFinish() {
			super.onFinish();
		}
	}
	
	/**
	 * 获取vip用户二维码
	 */
	private void getQRCodeTask() {
		// The float accuracy goes as text, so 0 from a missing extra is sent as "0.0".
		GetQRCodeRequest request = new GetQRCodeRequest(application, getDeviceUUID2(), lati, longi, accuracy + "");
		request.setResponseHandler(new GetQrCodeHandler(request));
		request.sendResquest();
	}

	/**
	 * Keeps the request so that a session failure can resend it with this same handler.
	 */
	private class GetQrCodeHandler extends MyJsonHttpResponseHandler {

		GetQRCodeRequest request;
		
		public GetQrCodeHandler(GetQRCodeRequest req) {
			this.request  = req;
		}
		
		@Override
		public void onStart() {
			// isQrShow is cleared while a new code is pending, so a stop during the fetch sends no
			// clear request.
			if (!isPageStop) {
				showProgress(getResources().getString(R.string.loading), true);
				isQrShow = false;
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if (!isPageStop) {
				try {
					// A response without "data" shows a toast, and the countdown is not restarted.
					data = response.getString("data");
					mHandler.sendEmptyMessage(QR_CODE_SUCCESS);
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(R.string.response_json_error_tip);
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			// A JSON body goes on to the JSONObject form below, which resends on code 21.
			if (!isPageStop && (responseString == null || !responseString.trim().startsWith("{"))) {
				finish();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			// Any failure other than code 21, including a missing JSON body, closes the screen.
			// Code 21 keeps it open and resends the request below.
			if (!isPageStop && (errorResponse == null || errorResponse.optInt("code") != 21)) {
				finish();
			}
			if (!isPageStop) {
				if (errorResponse != null) {
					try {
						int errorCode = errorResponse.getInt("code");
						// 会话失效时重新发送
						if (errorCode == 21) {
							request.failedSessionReSend(application, this);
						} 
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Skipped once the page is stopped, which matches the onStart check that showed the
			// dialog.
			if (!isPageStop) {
				dissProgress();
			}
		}
	}

}
