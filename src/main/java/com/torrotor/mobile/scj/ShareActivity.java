/*
 * Shares a web page link to WeChat, either to a chat session or to the timeline, with a thumbnail
 * image. Intent extras can replace the default title, content, link and image URL. When an image
 * URL is present, a click shows progress and loads the image from a cached file in the app's files
 * folder, or downloads it to that file on a background thread. It then posts code 510 or 520 to
 * mHandler, which on the main thread dismisses progress and calls wechatShare with the matching
 * scene. mShareBitmap and path are shared by the click handlers, the download callback and
 * wechatShare.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.MyBinaryHttpResponseHandler;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;

@SuppressLint("SdCardPath")
public class ShareActivity extends BaseActivity {

	/**
	 * The minimum WeChat API level, compared with getWXAppSupportAPI() before sharing.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	/**
	 * Handler codes: WX1 leads to a timeline share (flag 1) and WX2 to a session share (flag 0).
	 * Each is posted whether the image was loaded or its download failed.
	 */
	public static final int DOWNLOAD_SUCCESS_WX1 = 510;
	public static final int DOWNLOAD_SUCCESS_WX2 = 520;

	private RelativeLayout mMomentRl;
	private RelativeLayout mWechatRl;

	private LinearLayout mCancelLl;

	public static final String APPID = "YOUR_WECHAT_APP_ID";
	private IWXAPI wxApi;

	/**
	 * Thumbnail loaded from share_image_url; when it is null, wechatShare uses the bundled logo
	 * instead.
	 */
	private Bitmap mShareBitmap = null;
	private String path = "";

	private String share_title = "我用随车记APP轻松搞定了养车问题，服务好有保障，推荐给大家";
	/**
	 * Before sending, every '#' is removed from this text, so "#随车记#" is sent as "随车记".
	 */
	private String share_content = "我用#随车记#APP轻松搞定了养车问题，服务好有保障，推荐给大家";
	private String share_url = "http://www.app.example/wxs.html";
	private String share_image_url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		init(); // 初始化
		getExtraData(); // 获取Intent中传过来的信息
		findViews(); // 查找所有控件
		addListeners(); // 添加监听事件
		initViews(); // 初始化控件
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back closes the screen with the same slide-out animation as the cancel row; every other
		// key gets the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_DEL
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			return super.dispatchKeyEvent(event);
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			overridePendingTransition(0, R.anim.rise_out_down);
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	private void init() {
		// 注册微信sdk
		wxApi = WXAPIFactory.createWXAPI(this, APPID);
		// Registers the app id with the SDK before any sendReq call.
		wxApi.registerApp(APPID);
	}

	// 获取Intent中传过来的信息值
	private void getExtraData() {
		// Each extra replaces its default only when it is non-null and non-empty, so an empty
		// "title" keeps the built-in title.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
			share_title = getIntent().getStringExtra("title");
		}

		if (!TextUtils.isEmpty(getIntent().getStringExtra("content"))) {
			share_content = getIntent().getStringExtra("content");
		}

		if (!TextUtils.isEmpty(getIntent().getStringExtra("url"))) {
			share_url = getIntent().getStringExtra("url");
		}

		if (!TextUtils.isEmpty(getIntent().getStringExtra("image"))) {
			share_image_url = getIntent().getStringExtra("image");
		}
	}

	// 查找所有控件
	private void findViews() {
		mMomentRl = (RelativeLayout) findViewById(R.id.share_moment_rl);
		mWechatRl = (RelativeLayout) findViewById(R.id.share_wechat_rl);
		mCancelLl = (LinearLayout) findViewById(R.id.ll_cancel);
	}

	// 添加监听事件
	private void addListeners() {
		// 分享到微信朋友圈
		mMomentRl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The share goes ahead when WeChat is reported installed or its API level reaches
				// the constant; the toast is shown only when both checks fail.
				if (wxApi.isWXAppInstalled()
						|| wxApi.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {

					if (!TextUtils.isEmpty(share_image_url)) {
						String fileNameString = DataUtils
								.getUrlFileName(share_image_url);
						// The cache file is named by DataUtils from the image URL, so sharing the
						// same URL again reuses the saved file instead of downloading it.
						path = "/data/data/"
								+ getApplicationContext().getPackageName()
								+ "/files/" + fileNameString;
						showProgress(true);

						final File file = new File(path);
						if (file.exists()) {
							// On a cache hit the file is decoded at once and control goes straight
							// to the handler.
							mShareBitmap = DataUtils.getBitmapFromFile(file,
									320, 320);
							mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS_WX1);
						} else {
							// The download runs on its own thread; onSuccess writes the bytes to
							// the cache file and then decodes the thumbnail from that file.
							new Thread(new Runnable() {

								@Override
								public void run() {
									HttpRestClient
											.getFile(
													share_image_url,
													new MyBinaryHttpResponseHandler() {

														@Override
														@SuppressLint("SdCardPath")
														public void onSuccess(
																int statusCode,
																Header[] headers,
																byte[] binaryData) {
															super.onSuccess(
																	statusCode,
																	headers,
																	binaryData);

															FileOutputStream fos = null;
															try {
																fos = new FileOutputStream(
																		file);
																fos.write(binaryData);

																mShareBitmap = DataUtils
																		.getBitmapFromFile(
																				file,
																				320,
																				320);
																// Posting to mHandler moves the progress dismissal
																// and the share onto the main thread.
																mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS_WX1);
															} catch (Exception e) {
																e.printStackTrace();
																// If writing or decoding throws, the partial file is
																// deleted so it won't be reused later, and the
																// thumbnail is cleared so the logo is used; the
																// share still goes ahead.
																file.delete();
																mShareBitmap = null;
																mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS_WX1);
															} finally {
																try {
																	if (fos != null) {
																		fos.close();
																	}
																} catch (IOException e) {

																}
															}
														}
													});
								}
							}).start();
						}
					} else {
						// share_image_url doesn't change after onCreate, so mShareBitmap is still
						// null here and the bundled logo becomes the thumbnail.
						wechatShare(1);
					}
				} else {
					showToast("您的手机未安装微信，或微信版本过低，无法完成当前操作");
				}
			}
		});

		// 分享到微信好友
		mWechatRl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flow as the timeline listener, but it posts WX2 and calls wechatShare(0)
				// for a chat session.
				if (wxApi.isWXAppInstalled()
						|| wxApi.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {

					if (!TextUtils.isEmpty(share_image_url)) {
						String fileNameString = DataUtils
								.getUrlFileName(share_image_url);
						path = "/data/data/"
								+ getApplicationContext().getPackageName()
								+ "/files/" + fileNameString;
						showProgress(true);

						final File file = new File(path);
						if (file.exists()) {
							mShareBitmap = DataUtils.getBitmapFromFile(file,
									320, 320);

							mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS_WX2);
						} else {
							new Thread(new Runnable() {

								@Override
								public void run() {
									HttpRestClient
											.getFile(
													share_image_url,
													new MyBinaryHttpResponseHandler() {

														@Override
														@SuppressLint("SdCardPath")
														public void onSuccess(
																int statusCode,
																Header[] headers,
																byte[] binaryData) {
															super.onSuccess(
																	statusCode,
																	headers,
																	binaryData);

															FileOutputStream fos = null;
															try {
																fos = new FileOutputStream(
																		file);
																fos.write(binaryData);

																mShareBitmap = DataUtils
																		.getBitmapFromFile(
																				file,
																				320,
																				320);
																mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS_WX2);
															} catch (Exception e) {
																e.printStackTrace();
																file.delete();
																mShareBitmap = null;
																mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS_WX2);
															} finally {
																try {
																	if (fos != null) {
																		fos.close();
																	}
																} catch (IOException e) {
																}
															}
														}
													});
								}
							}).start();
						}
					} else {
						wechatShare(0);
					}

				} else {
					showToast("您的手机未安装微信，或微信版本过低，无法完成当前操作");
				}
			}
		});

		// 取消
		mCancelLl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0,
						R.anim.rise_out_down);
			}
		});
	}

	// 初始化控件
	private void initViews() {

	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == DOWNLOAD_SUCCESS_WX1) {
				// 分享到微信朋友圈
				dissProgress();

				wechatShare(1);
			} else if (msg.what == DOWNLOAD_SUCCESS_WX2) {
				// 分享到微信好友
				dissProgress();

				wechatShare(0);
			}
		}
	};

	// 微信分享
	private void wechatShare(int flag) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = share_url;

		WXMediaMessage msg = new WXMediaMessage(webpage);

		// For example, "a#b#c" becomes "abc".
		String content = share_content.replace("#", "");
		msg.title = share_title;
		msg.description = content;

		if (mShareBitmap != null) {
			msg.setThumbImage(mShareBitmap);
		} else {
			// Fallback used when there is no image URL or the image failed to load.
			Bitmap thumb = BitmapFactory.decodeResource(getResources(),
					R.drawable.share_logo);
			msg.setThumbImage(thumb);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// A timestamp from DataUtils serves as the request's transaction id.
		req.transaction = DataUtils.getTimeStamp();
		req.message = msg;
		// Flag 0 selects a chat session; any other value selects the timeline, so wechatShare(1)
		// posts to the timeline.
		req.scene = (flag == 0) ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}

}
