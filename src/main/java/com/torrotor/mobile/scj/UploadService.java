/*
 * Uploads a report in the background, either a photo with an optional voice clip or a voice clip
 * alone, then registers it with the app server and, for photo posts, shares it to the chosen
 * social platforms. onStartCommand fills the shared Draft from the intent extras, then either
 * reuses the cached upload token or fetches one through getUploadToken; both paths start
 * uploadImage and/or uploadVoice. Each upload callback sets its own flag, and the one that finds
 * the other flag already true calls noticeToServer. Every stage reports through onNotification,
 * which also keeps the draft record and, a second after a final result, shares and stops the
 * service.
 */
package com.torrotor.mobile.scj;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.amap.api.services.core.LatLonPoint;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.db.DraftDataHelper;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.model.Draft;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends Service {
	private final static String SHARE_CONTENT = "奔走相告，我在#随车记#发了一张照片，大家快来看看吧！";
	private final static String SHARE_TITLE = "我分享了一条随车记，大家快来看看吧！";
	private final static String IMAGE_URL = "http://cdn.example/";
	private final static String METHOD_VOICE = "traffic.voice.share";
	/**
	 * Notification types passed to onNotification; any type other than UPLOAD or SUCCESS falls
	 * into the failure branch.
	 */
	private final static int SUCCESS = 0;
	private final static int FAILED = 1;
	private final static int UPLOAD = 2;
	
	/**
	 * Stage markers passed with each notification; only the UPLOAD call for a photo post stores
	 * one in the Draft.
	 */
	private final static int STEP_NONE = 0;
	private final static int STEP_TOKEN = 1;
	private final static int STEP_IMAGE = 2;
	private final static int STEP_VOICE = 3;
	private final static int STEP_OTHER = 4;
	
	/**
	 * Parses the "expires" text of the token response into epoch milliseconds.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	private Context mContext;
	private SCJApplication mApplication;
	private NotificationManager mNotificationManager;
	private Draft mDraft;
	private String mToken = "";
	/**
	 * Three flags read by index in share: 0, 1 and 2 choose the three platforms. Only photo posts
	 * fill it from the "share_point" extra.
	 */
	private boolean[] mShareTag;
	/**
	 * Id returned by the photo-post server call. share does nothing but stop the service while it
	 * is empty.
	 */
	private String mShareId = "";
	/**
	 * Row id returned by DraftDataHelper.addDraft, so a successful upload can delete the same
	 * draft.
	 */
	private String mUploadId = "";
	private String mImgKey = "";
	private String mVoiceKey = "";
	private String mWidth = "";
	private String mHeight = "";
	/**
	 * True when the extras carry a "voice" key. Such a post has no photo, so the image step is
	 * treated as already done.
	 */
	private boolean mIsNews;
	/**
	 * Join flags for the two parallel uploads. Whichever callback finds the other flag true makes
	 * the single noticeToServer call.
	 */
	private boolean mIsImageOk;
	private boolean mIsVoiceOk;
	/**
	 * Notification id. Each delayed runnable increments it, so the next notification normally gets
	 * a fresh slot.
	 */
	private int mId = 0;
	/**
	 * Created on the thread that builds the service, so the delayed notification work in
	 * onNotification is posted to that thread's looper.
	 */
	private Handler mHandler = new Handler();

	@Override
	public IBinder onBind(Intent arg0) {
		// Not bindable; the service is driven only through startService intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = (SCJApplication) getApplication();
		mContext = this;
		// One Draft per service instance, so a later start reuses this object; onStartCommand
		// resets the flags, keys and share id.
		mDraft = new Draft();
		mDraft.setUser(mApplication.getAccount());
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Paired with stopSDK in onDestroy; share initialises the SDK again before each use.
		ShareSDK.initSDK(mContext);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			// A null intent carries no extras, so there is nothing to upload.
			stopSelf();
		} else {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Clears results of any earlier upload, because the service instance and its
				// fields outlive a single start.
				mIsImageOk = false;
				mIsVoiceOk = false;
				mImgKey = "";
				mVoiceKey = "";
				mShareId = "";
				if (bundle.containsKey("voice")) {
					mIsNews = true;
				} else {
					mIsNews = false;
					mDraft.setPhoto(bundle.getString("image_path"));
					mShareTag = bundle.getBooleanArray("share_point"); // 分享点
				}
				mDraft.setVoice(bundle.getString("voice_path"));
				mDraft.setPeriod(bundle.getString("second"));
				// The location extra must be a LatLonPoint; a missing extra makes point null and
				// the next line throws.
				LatLonPoint point = (LatLonPoint) bundle.get("get_location");
				mDraft.setLatitude(point.getLatitude());
				mDraft.setLongitude(point.getLongitude());
				mDraft.setAddress(bundle.getString("address"));

				// Shows the "uploading" notification and, for photo posts, saves the draft before
				// any network work starts.
				onNotification(UPLOAD, STEP_NONE);

				// 检查 Token
				if (mApplication.getTokenExpire() != 0
						&& mApplication.getTokenExpire() >= System
								.currentTimeMillis()
						&& !TextUtils.isEmpty(mApplication.getUploadToken())) {
					mToken = mApplication.getUploadToken();

					try {
						if (mIsNews) {
							// A voice-only post has no image, so marking it done lets the voice
							// callback call noticeToServer by itself.
							mIsImageOk = true;
							uploadVoice();
						} else {
							uploadImage();
							// The period string must parse as an integer. For example, "0" skips
							// the voice upload and marks it done, while "5" uploads the clip.
							if (Integer.valueOf(mDraft.getPeriod()) > 0) {
								uploadVoice();
							} else {
								mIsVoiceOk = true;
							}
						}
					} catch (FileNotFoundException e) {
					}
				} else {
					getUploadToken();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		ShareSDK.stopSDK(mContext);
		super.onDestroy();
	}

	/**
	 * 获取上传 Token
	 */
	private void getUploadToken() {
		// Declared final so the error handler can pass the same parameters to failedSessionProcess
		// for another attempt.
		final RequestParams params = new RequestParams();
		params.put("method", "traffic.uptoken.get");
		params.put("sessionId", mApplication.getSessionId());
		params.put("deviceType", "2");
		params.put("timestamp",
				String.valueOf(System.currentTimeMillis() / 1000));
		HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					mToken = response.getString("uptoken");
					long expire = mFormat.parse(response.getString("expires"))
							.getTime();

					// Writes the token and expiry to preferences under "upload_token" and
					// "expire", then starts the same upload sequence as onStartCommand.
					PrefUtils.writeString(mApplication, "upload_token", mToken);
					PrefUtils.writeLong(mApplication, "expire", expire);

					if (mIsNews) {
						mIsImageOk = true;
						uploadVoice();
					} else {
						uploadImage();
						if (Integer.valueOf(mDraft.getPeriod()) > 0) {
							uploadVoice();
						} else {
							mIsVoiceOk = true;
						}
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				onNotification(FAILED, STEP_TOKEN);
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				try {
					int code = errorResponse.getInt("code");
					// Code 21 passes the request and this handler to
					// HttpRestClient.failedSessionProcess instead of reporting failure; any other
					// code, or a body without a code, reports a token failure.
					if (code == 21) {
						HttpRestClient.failedSessionProcess(mApplication,
								params, this);
					} else {
						onNotification(FAILED, STEP_TOKEN);
					}
				} catch (JSONException e1) {
					onNotification(FAILED, STEP_TOKEN);
				}
			}
		});
	}

	/**
	 * 上传图片
	 */
	private void uploadImage() throws FileNotFoundException {
		RequestParams params = new RequestParams();
		params.put("token", mToken);
		// The multipart "file" part is the photo at the Draft's path.
		params.put("file", new File(mDraft.getPhoto()));
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("http://up.qiniu.com", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				// Set before the key is read, so the flag is true even if parsing the response
				// fails afterwards.
				mIsImageOk = true;

				try {
					mImgKey = response.getString("key");
					// Width and height come back as strings. The width also sizes the share image
					// URLs, and both go to the photo-post call.
					mWidth = response.getString("w");
					mHeight = response.getString("h");

					// If the voice upload already finished, or was skipped, this is the last
					// upload, so the server is told now.
					if (mIsVoiceOk) {
						noticeToServer(mIsNews);
					}
				} catch (JSONException e) {
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				onNotification(FAILED, STEP_IMAGE);
			}

			@Override
			public void onFailure(Throwable arg0, JSONObject arg1) {
				onNotification(FAILED, STEP_IMAGE);
			}
		});
	}

	/**
	 * 上传语音
	 */
	private void uploadVoice() throws FileNotFoundException {
		RequestParams params = new RequestParams();
		params.put("token", mToken);
		File file = new File(mDraft.getVoice());
		params.put("file", file);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("http://up.qiniu.com", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// The voice key is later sent as the "voice" parameter for both post types.
					mIsVoiceOk = true;
					mVoiceKey = response.getString("key");

					// Mirrors the image callback: only the second upload to finish calls
					// noticeToServer.
					if (mIsImageOk) {
						noticeToServer(mIsNews);
					}
				} catch (JSONException e){
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				onNotification(FAILED, STEP_VOICE);
			}

			@Override
			public void onFailure(Throwable arg0, JSONObject arg1) {
				onNotification(FAILED, STEP_VOICE);
			}
		});
	}
	
	/**
	 * 状态栏通知
	 * @param type 状态
	 */
	private void onNotification(final int type, int step) {
		Notification notification;
		
		// A new helper for each call. The draft is written for UPLOAD and deleted for SUCCESS, and
		// only on photo posts.
		DraftDataHelper helper = new DraftDataHelper(UploadService.this);
		if (mIsNews) {
			if (type == UPLOAD) {
				// 发布
				notification = new Notification(R.drawable.ic_launcher, "正在发布", System.currentTimeMillis());
				notification.setLatestEventInfo(mApplication, "正在发布", "", null);
			} else if (type == SUCCESS) {
				// 发布
				notification = new Notification(R.drawable.ic_launcher, "发布成功", System.currentTimeMillis());
				notification.setLatestEventInfo(mApplication, "发布成功", "发布成功！", null);
			} else {
				// 失败
				notification = new Notification(R.drawable.ic_launcher, "报料失败", System.currentTimeMillis());
				notification.setLatestEventInfo(mApplication, "报料失败", "报料失败,请重试！", null);
			}
		} else {
			if (type == UPLOAD) {
				// 上传
				notification = new Notification(R.drawable.ic_launcher, "正在上传", System.currentTimeMillis());
				notification.setLatestEventInfo(mApplication, "正在上传", "", null);
				
				// Records the stage and time with the draft, so a failed photo upload stays saved.
				mDraft.setStep(step);
				mDraft.setDate(System.currentTimeMillis());
				mUploadId = helper.addDraft(mDraft);
			} else if (type == SUCCESS) {
				// 成功
				notification = new Notification(R.drawable.ic_launcher, "上传成功", System.currentTimeMillis());
				notification.setLatestEventInfo(mApplication, "上传成功", "已成功分享！", null);

				// Removes the draft saved at start; a failure leaves it in place.
				helper.deleteDraft(mUploadId);
			} else {
				// 失败
				notification = new Notification(R.drawable.ic_launcher, "上传失败,已存草稿箱！", System.currentTimeMillis());
				notification.setLatestEventInfo(mApplication, "上传失败", "已存草稿箱！", null);
			}
		}
		
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// 启发通知
		mNotificationManager.notify(mId, notification);
		// After one second a final result clears every notification, shares photo posts and stops
		// the service, while the "uploading" notice only cancels its own id.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (type != UPLOAD) {
					mNotificationManager.cancelAll();
					
					if (!mIsNews) {
						share(mShareId);
					}
					stopSelf();
				} else {
					mNotificationManager.cancel(mId);
				}
				mId++;
			}
		}, 1000);
	}
	
	/**
	 * 第三方分享
	 * @param id 随记 ID
	 */
	private void share(String id) {
		// An empty id means the server call gave no post id, so there is nothing to link to.
		if (TextUtils.isEmpty(id)) {
			stopSelf();
		} else {
			ShareSDK.initSDK(mContext);
			// 新浪微博分享
			if (mShareTag[0]) {
				Platform sina = ShareSDK.getPlatform(mContext, SinaWeibo.NAME);
				sina.setPlatformActionListener(mActionListener);
				SinaWeibo.ShareParams sinaParams = new SinaWeibo.ShareParams();
				sinaParams.text = SHARE_CONTENT + "http://view.example/view/" + id;
				// Builds the image URL from the base, the uploaded key and the returned width. For
				// example, key "abc" and width "640" append "abc?imageView/2/w/640".
				sinaParams.imageUrl = IMAGE_URL + mImgKey + "?imageView/2/w/" + mWidth;
				sina.share(sinaParams);
			}
			// 腾讯微博分享
			if (mShareTag[1]) {
				Platform qqWeibo = ShareSDK.getPlatform(mContext, TencentWeibo.NAME);
				qqWeibo.setPlatformActionListener(mActionListener);
				TencentWeibo.ShareParams qqParams = new TencentWeibo.ShareParams();
				qqParams.text = SHARE_CONTENT + "http://view.example/view/" + id;
				qqParams.imageUrl = IMAGE_URL + mImgKey + "?imageView/2/w/" + mWidth;
				qqWeibo.share(qqParams);
			}
			// 微信朋友圈分享
			if (mShareTag[2]) {
				Platform moments = ShareSDK.getPlatform(mContext, WechatMoments.NAME);
				WechatMoments.ShareParams momentsParams = new WechatMoments.ShareParams();
				momentsParams.title = SHARE_TITLE;
				// Drops the "#" marks from the share sentence for this platform.
				momentsParams.text = SHARE_CONTENT.replace("#", "");
				momentsParams.shareType = 4;
				momentsParams.url = "http://view.example/view/" + id;
				// 缩略图 URL
				momentsParams.imageUrl = IMAGE_URL + mImgKey + "?imageView/2/w/" + mWidth;
				// 缩略图 Bitmap
				Bitmap bitmap = BitmapFactory.decodeFile(mDraft.getPhoto());
				// The scaled 150×150 copy is a separate bitmap, so the full-size decode can be
				// recycled straight after.
				momentsParams.imageData = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
				bitmap.recycle();
				moments.share(momentsParams);
			} else {
				// Only the Moments branch goes without a stop here; the other two platforms end
				// with this call whenever Moments is not chosen.
				stopSelf();
			}
		}
	}

	private void noticeToServer(boolean isNews) {
		// Final so the session-retry path can resend the same parameters.
		final RequestParams params = new RequestParams();

		if (isNews) {
			params.put("method", METHOD_VOICE);
			params.put("sessionId", mApplication.getSessionId());
			// Pattern "#.000000" always gives six decimals with an optional integer part. For
			// example, 31.2 becomes "31.200000" and 0.5 becomes ".500000".
			DecimalFormat formater = new DecimalFormat("#.000000");
			params.put("lat", formater.format(mDraft.getLatitude()));
			params.put("lng", formater.format(mDraft.getLongitude()));
			params.put("city", mApplication.getCity());
			// Voice posts send the address only when it is set, while photo posts always send it.
			if (!TextUtils.isEmpty(mDraft.getAddress())) {
				params.put("addr", mDraft.getAddress());
			}
			params.put("voice", mVoiceKey);
			params.put("sec", mDraft.getPeriod());
			params.put("timestamp",
					String.valueOf(System.currentTimeMillis() / 1000));
			HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(final JSONObject response) {
					// A success response without "id" shows no notification, so the service keeps
					// running.
					if (response.has("id")) {
						onNotification(SUCCESS, 0);
					}
				}

				@Override
				public void onFailure(Throwable arg0, String arg1) {
					onNotification(FAILED, STEP_OTHER);
				}
				
				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					try {
						int code = errorResponse.getInt("code");
						if (code == 21) {
							HttpRestClient.failedSessionProcess(mApplication, params, this);
						} else {
							onNotification(FAILED, STEP_OTHER);
						}
					} catch (JSONException e1) {
						onNotification(FAILED, STEP_OTHER);
					}
				}
			});
		} else {
			params.put("method", "traffic.info.share");
			params.put("sessionId", mApplication.getSessionId());
			params.put("timestamp",
					String.valueOf(System.currentTimeMillis() / 1000));
			DecimalFormat formater = new DecimalFormat("#.000000");
			params.put("lat", formater.format(mDraft.getLatitude()));
			params.put("lng", formater.format(mDraft.getLongitude()));
			params.put("city", mApplication.getCity());
			params.put("img", mImgKey);
			params.put("voice", mVoiceKey);
			params.put("w", mWidth);
			params.put("h", mHeight);
			params.put("addr", mDraft.getAddress());
			params.put("sec", mDraft.getPeriod());
			// Photo posts call postSignRouter with an extra "2.2" argument, unlike the voice post.
			HttpRestClient.postSignRouter(params, "2.2", new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(final JSONObject response) {
					try {
						// A missing id leaves mShareId empty. Success is still reported, and share
						// then only stops the service.
						mShareId = response.getString("id");
					} catch (JSONException e1) {
					}

					onNotification(SUCCESS, 0);
				}

				@Override
				public void onFailure(Throwable arg0, String arg1) {
					onNotification(FAILED, STEP_OTHER);
				}
				
				@Override
				public void onFailure(Throwable arg0, JSONObject response) {
					try {
						int code = response.getInt("code");
						// Same code 21 handling as in getUploadToken, resending these parameters
						// with this handler.
						if (code == 21) {
							HttpRestClient.failedSessionProcess(mApplication, params, this);
						} else {
							onNotification(FAILED, STEP_OTHER);
						}
					} catch (JSONException e1) {
						onNotification(FAILED, STEP_OTHER);
					}
				}
			});
		}
	}

	/**
	 * Given to the two weibo platforms; it only prints errors and ignores completion and
	 * cancellation.
	 */
	private PlatformActionListener mActionListener = new PlatformActionListener() {
		@Override
		public void onComplete(Platform platform, int i,
				HashMap<String, Object> hashMap) {
		}

		@Override
		public void onError(Platform platform, int i, Throwable throwable) {
			throwable.printStackTrace();
		}

		@Override
		public void onCancel(Platform platform, int i) {
		}
	};
}
