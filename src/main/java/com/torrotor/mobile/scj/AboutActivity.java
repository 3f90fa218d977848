/*
 * Runs the about screen: it shows the app version, checks for updates on demand, opens feedback
 * and a policy page, and hosts a two-layer share panel. Tapping share shows the share bar with
 * preset text; Sina or Tencent Weibo opens an edit pane and sets mIsWeibo, which the send button
 * reads to pick the platform, while WeChat, Moments and QQ post fixed content at once. Weibo
 * results come back through mActionListener, which posts to mHandler for a toast and stores the
 * first token per account. Back closes the edit pane, then the bar, then the activity.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.util.ImageFetcher;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.HashMap;

public class AboutActivity extends BaseActivity {

	/**
	 * Message codes for mHandler; any what other than MESSAGE_SHARE_SUCCESS shows the failure
	 * toast.
	 */
	private static final int MESSAGE_SHARE_FAILED = 0;
	private static final int MESSAGE_SHARE_SUCCESS = 1;

	private static final String SHARE_CONTENT = "随车记是专为车主打造的驾车必备手机App，快来和我一起体验实景语音路况和一键挪车吧。";
	private static final String SHARE_TITLE = "我正在使用随车记，大家快来一起体验一下吧";
	private static final String SHARE_URL = "http://www.sharedemo.example";
	private static final String SHARE_IMAGE_URL = "http://files.sharedemo.example/appShare.jpg";

	private TextView mUpdateView;
	private ImageView mPreView;
	private EditText mShareText;
	private View mShareEditView;
	private View mShareView;
	private TextView mTagView;

	private String mShareTo;
	private String mSina;
	private String mTentent;
	private boolean mIsWeibo;
	private ImageFetcher mImageFetcher;

	private InputMethodManager mInputMethodManager;

	/**
	 * The share listener posts messages instead of showing toasts itself, so the toasts run on the
	 * thread that built this handler, the main thread, since the activity is constructed there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_SHARE_SUCCESS) {
				showToast(R.string.share_completed);
			} else {
				showToast(R.string.share_failed);
			}
		}

	};

	private PlatformActionListener mActionListener = new PlatformActionListener() {

		@Override
		public void onError(Platform platform, int errorCode, Throwable throwable) {
			mHandler.sendEmptyMessage(MESSAGE_SHARE_FAILED);
		}

		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
			mHandler.sendEmptyMessage(MESSAGE_SHARE_SUCCESS);
			// Preferences file is named by the logged-in account. Token and name are written only
			// when no token is stored yet, so the first successful share keeps its values: a later
			// share under a different Weibo user leaves the stored name unchanged.
			final SharedPreferences sp = getSharedPreferences(application.getUserInfo().getAccount(),
					MODE_PRIVATE);
			final PlatformDb platDB = platform.getDb();
			if (SinaWeibo.NAME.equals(platform.getName())) {
				String token = sp.getString("sina_token", "");
				if (TextUtils.isEmpty(token)) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("sina_token", platDB.getToken());
					// Both puts go through the same editor, so the single commit saves token and
					// name together.
					editor.putString("sina_name", platDB.getUserName()).commit();
				}
			} else {
				String token = sp.getString("tencent_token", "");
				if (TextUtils.isEmpty(token)) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("tencent_token", platDB.getToken());
					editor.putString("tencent_name", platDB.getUserName());
					editor.putString("tencent_id", platDB.getUserId()).commit();
				}
			}
		}

		@Override
		public void onCancel(Platform platform, int action) {
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		ShareSDK.initSDK(context);
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mShareTo = getString(R.string.share_to_plat);
		mSina = getString(R.string.sinaweibo);
		mTentent = getString(R.string.tencentweibo);
		initViews();
	}

	@Override
	protected void onDestroy() {
		ShareSDK.stopSDK(context);
		super.onDestroy();
	}

	/**
	 * Only ACTION_DOWN of the back key is consumed here; the matching ACTION_UP, like any other
	 * key, falls through to super. Each press closes one layer, topmost first.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isHandle = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mShareEditView.getVisibility() == View.VISIBLE) {
				mShareEditView.setVisibility(View.GONE);
			} else {
				if (mShareView.getVisibility() == View.VISIBLE) {
					mShareView.setVisibility(View.GONE);
				} else {
					finish();
				}
			}
		} else {
			isHandle = super.dispatchKeyEvent(event);
		}
		return isHandle;
	}

	/**
	 * Must run after setContentView; it ends with initShareView, which assigns the share fields
	 * the listeners below use when clicked.
	 */
	private void initViews() {
		findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mShareEditView.getVisibility() == View.VISIBLE) {
					mShareEditView.setVisibility(View.GONE);
				} else {
					if (mShareView.getVisibility() == View.VISIBLE) {
						mShareView.setVisibility(View.GONE);
					} else {
						finish();
					}
				}
			}
		});
		((TextView) findViewById(R.id.txt_version)).setText(DataUtils.getCurrentVersion(context));
		mUpdateView = (TextView) findViewById(R.id.txt_update);
		// Auto popup is off so the listener decides what to show; wifi-only is off so the check
		// runs on any network. The checking label is cleared on every result: status 0 opens the
		// update dialog, 1 toasts no update, and any other value is treated as a network error.
		findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mUpdateView.setText(getString(R.string.checking));
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.setUpdateAutoPopup(false);
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

					@Override
					public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
						mUpdateView.setText("");
						switch (updateStatus) {
							// update available
							case 0:
								UmengUpdateAgent.showUpdateDialog(context, updateInfo);
								break;
							// no update
							case 1:
								showToast(R.string.no_update);
								break;
							default:
								showToast(R.string.network_error);
								break;
						}
					}
				});
				UmengUpdateAgent.update(context);
			}
		});
		findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(application, FeedBackActivity.class));
			}
		});
		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resets the text on every open, discarding edits left from an earlier share.
				mShareText.setText(SHARE_CONTENT);
				mShareText.requestFocus();
				mShareView.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.policy).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(application, WebActivity.class);
				intent.putExtra("url", "http://www.sharedemo.example/conceal.html");
				startActivity(intent);
			}
		});
		initShareView();
	}

	private void initShareView() {
		mShareView = findViewById(R.id.sharebar);
		mShareEditView = findViewById(R.id.share_edit);
		mPreView = (ImageView) findViewById(R.id.img_share);
		mShareText = (EditText) findViewById(R.id.edt_share);
		mTagView = (TextView) findViewById(R.id.txt_share_to);
		// Tapping the bar itself (outside a child button) hides it.
		mShareView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});
		mImageFetcher = new ImageFetcher(context);
		// The preview asks for the share image with an extra query string appended, while posts
		// send the plain image URL.
		mImageFetcher.loadImage(SHARE_IMAGE_URL + "?imageView/2/q/50/w/150", "share", mPreView);
		findViewById(R.id.btn_share_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				mShareEditView.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mShareView.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.btn_share_send).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Text is read before the keyboard is hidden. Empty text keeps both panes open and
				// returns focus to the field.
				String text = mShareText.getText().toString();
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				if (TextUtils.isEmpty(text)) {
					showToast(R.string.share_content_is_empty);
					mShareText.requestFocus();
				} else {
					if (mIsWeibo) {
						Platform sina = ShareSDK.getPlatform(context, SinaWeibo.NAME);
						SinaWeibo.ShareParams data = new SinaWeibo.ShareParams();
						// The link is appended with no separator: "hi" becomes "hi" followed
						// directly by SHARE_URL.
						data.text = text + SHARE_URL;
						data.imageUrl = SHARE_IMAGE_URL;
						sina.setPlatformActionListener(mActionListener);
						sina.share(data);
					} else {
						Platform tencent = ShareSDK.getPlatform(context, TencentWeibo.NAME);
						TencentWeibo.ShareParams data = new TencentWeibo.ShareParams();
						data.text = text + SHARE_URL;
						data.imageUrl = SHARE_IMAGE_URL;
						tencent.setPlatformActionListener(mActionListener);
						tencent.share(data);
					}
					// Both layers close as soon as the request is sent; success or failure is
					// reported later through mActionListener.
					mShareEditView.setVisibility(View.GONE);
					mShareView.setVisibility(View.GONE);
				}
			}
		});
		// The counter shows the UTF-16 length after each edit, so "ab" shows 2; setText in the
		// share button also triggers it, so opening the panel fills the counter.
		final TextView lenView = (TextView) findViewById(R.id.txt_length);
		mShareText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				lenView.setText(String.valueOf(text.length()));
			}

		});
		// mIsWeibo true makes send use Sina; the share-to label formats the share_to_plat string
		// with the platform name.
		findViewById(R.id.txt_sina).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mIsWeibo = true;
				mTagView.setText(String.format(mShareTo, mSina));
				mInputMethodManager.showSoftInput(mShareText, 0);
				mShareEditView.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.txt_tentect).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mIsWeibo = false;
				mTagView.setText(String.format(mShareTo, mTentent));
				mInputMethodManager.showSoftInput(mShareText, 0);
				mShareEditView.setVisibility(View.VISIBLE);
			}
		});
		// WeChat shares the fixed title and content as a webpage, ignoring the edit box; no
		// listener is set, so no result toast appears.
		findViewById(R.id.txt_wechat).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Platform wechat = ShareSDK.getPlatform(context, Wechat.NAME);
				Wechat.ShareParams data = new Wechat.ShareParams();
				data.title = SHARE_TITLE;
				data.text = SHARE_CONTENT;
				data.shareType = Platform.SHARE_WEBPAGE;
				data.url = SHARE_URL;
				data.imageUrl = SHARE_IMAGE_URL;
				wechat.share(data);
				mShareView.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.txt_moments).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Platform friends = ShareSDK.getPlatform(context, WechatMoments.NAME);
				WechatMoments.ShareParams data = new WechatMoments.ShareParams();
				data.title = SHARE_TITLE;
				data.text = SHARE_CONTENT;
				data.shareType = Platform.SHARE_WEBPAGE;
				data.url = SHARE_URL;
				data.imageUrl = SHARE_IMAGE_URL;
				friends.share(data);
				mShareView.setVisibility(View.GONE);
			}
		});
		// QQ carries the link in titleUrl rather than a url field, and also gets no action
		// listener.
		findViewById(R.id.txt_qq).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Platform qq = ShareSDK.getPlatform(context, QQ.NAME);
				QQ.ShareParams data = new QQ.ShareParams();
				data.title = SHARE_TITLE;
				data.titleUrl = SHARE_URL;
				data.text = SHARE_CONTENT;
				data.imageUrl = SHARE_IMAGE_URL;
				qq.share(data);
				mShareView.setVisibility(View.GONE);
			}
		});
	}
}
