/*
 * Shows one shared point passed in as the "share_point" Parcelable extra: a main photo sized from
 * the screen metrics, an optional voice clip, a map snapshot, a praise count and a paged comment
 * list. Comments come from signed POST requests, and the created value of the last item loaded
 * becomes the cursor (mCreated) for the next pull-up page. Sending a comment puts it at the top of
 * the list first with a loading flag, then clears the flag or removes it when the server replies.
 * Sharing goes through ShareSDK: the two microblog platforms use an edit panel and
 * mActionListener, which reports the result through mHandler and saves the first token obtained,
 * while WeChat, Moments and QQ share directly. Back closes the open overlays one at a time before
 * it leaves the page.
 */
package com.torrotor.mobile.scj;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.model.Comment;
import com.torrotor.mobile.scj.model.SharePoint;
import com.torrotor.mobile.scj.model.UserInfo;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.util.DiskLruCache;
import com.torrotor.mobile.scj.util.ImageFetcher;
import com.torrotor.mobile.scj.view.AudioPlayer;
import com.torrotor.mobile.scj.view.ExtendImageView;
import com.torrotor.mobile.scj.view.LinearListView;
import com.torrotor.mobile.scj.view.VoiceButton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享点详细页面
 * 
 */
public class ShareDetailActivity extends BaseActivity {

	/**
	 * Page length the server is expected to return; it is used only to decide whether pull-up
	 * loading stays enabled.
	 */
	private static final int PAGE_SIZE = 15;
	/**
	 * Appended to the voice length in seconds on the voice button, so "12" is shown as 12''.
	 */
	private static final String VOI_SUFFIX = "''";
	/**
	 * IMG_SUFFIX and MAP_SUFFIX are appended to the point id to form cache keys, so the photo and
	 * the map snapshot of one point get different keys.
	 */
	private static final String IMG_SUFFIX = "L";
	private static final String MAP_SUFFIX = "M";
	/**
	 * SHARE_TITLE is the title for WeChat, Moments and QQ. SHARE_CONTENT prefills the share editor
	 * and is sent with '#' removed to those three platforms.
	 */
	private static final String SHARE_TITLE = "我分享了一条随车记，大家快来看看吧！";
	private static final String SHARE_CONTENT = "我分享了一条#随车记#，默默转载，深藏功与名！";

	private PullToRefreshScrollView mPullToRefreshScrollView;
	private LinearListView mCommentView;
	private TextView mCommentCountView;
	private View mPraiseLayout;
	private TextView mPraiseTextView;
	private ExtendImageView mPhotoView;
	private ExtendImageView mShotView;
	private ImageView mPraiseView;
	private EditText mCommentText;
	private View mEmptyView;
	/**
	 * Id of the shown point. It is sent as tid or id in every request and is also used in share
	 * links and cache keys.
	 */
	private String mId;
	/**
	 * Built in initViews from the point's base url, image name, processing query and chosen width.
	 * It is used both for the photo and as the share image.
	 */
	private String mImageUrl;
	/**
	 * Format string and the two platform labels, loaded in onCreate and combined when a microblog
	 * platform is tapped.
	 */
	private String mShareTo;
	private String mSina;
	private String mTentent;
	private View mProcessView;
	private View mContentLayout;
	private View mMapView;
	private CommentAdapter mAdapter;
	private InputMethodManager mInputMethodManager;
	/**
	 * Shared by the adapter and the network callbacks. sendComment swaps in a new list, so the
	 * adapter must always read this field and never keep its own reference.
	 */
	private ArrayList<Comment> mCommentList = new ArrayList<Comment>();
	/**
	 * Paging cursor. It is "0" for the first request and afterwards holds the created value of the
	 * last item of the latest page.
	 */
	private String mCreated = "0";
	/**
	 * Becomes true on the first pull-up and stays true. It decides whether getComments shows the
	 * process view or completes the pull-to-refresh indicator.
	 */
	private boolean mIsLoadMore;
	/**
	 * mScrollHeight is the screen height in pixels and mHeadHeight is 50dp in pixels. Both correct
	 * the scroll position after a comment is sent.
	 */
	private int mScrollHeight;
	private int mHeadHeight;
	private RelativeLayout mShareLayout;
	private ImageView mPreView;
	private EditText mShareText;
	private TextView mTagView;
	/**
	 * Chooses Sina Weibo (true) or Tencent Weibo (false) when the edit panel's send button is
	 * pressed. It is set by the two platform taps.
	 */
	private boolean mIsWeibo;
	private View mShareEditView;
	/**
	 * Created only when the point has a voice length above zero; otherwise it stays null.
	 */
	private AudioPlayer mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_detail);
		// The SDK is initialized here, before any getPlatform call in the share handlers.
		ShareSDK.initSDK(context);
		mShareTo = getString(R.string.share_to_plat);
		mSina = getString(R.string.sinaweibo);
		mTentent = getString(R.string.tencentweibo);
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// initViews uses the strings and the input manager set above, so it must run after them.
		initViews();
	}

	@Override
	protected void onPause() {
		// Stops playback when the screen leaves the foreground. The null check covers points with
		// no voice.
		if (mPlayer != null) {
			mPlayer.stop();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the main photo's image before the activity goes away.
		mPhotoView.recycle();
		mPlayer = null;
		super.onDestroy();
	}

	/**
	 * 处理Back键
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_DOWN is handled, so one press closes one overlay. The checks run in order
		// (edit panel, share bar, map) and consume the event. Back falls through to the default
		// only when none is visible.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mShareEditView.getVisibility() == View.VISIBLE) {
				mShareEditView.setVisibility(View.GONE);
				return true;
			} else if (mShareLayout.getVisibility() == View.VISIBLE) {
				mShareLayout.setVisibility(View.GONE);
				return true;
			} else if (mMapView.getVisibility() == View.VISIBLE) {
				mMapView.setVisibility(View.GONE);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		findViewById(R.id.img_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A user who is not logged in only gets a toast; otherwise report() runs after a
		// confirmation dialog.
		findViewById(R.id.img_report).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 判断用户是否登录
				if (!application.isLogon()) {
					showToast(R.string.unable_to_operate);
				} else {
					showConfirm(R.string.hint, R.string.report_confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							report();
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
			}
		});

		findViewById(R.id.img_share).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The 150x150 preview is made once from the bitmap the photo view holds and is
				// reused on later openings because the drawable is then non-null.
				if (mPreView.getDrawable() == null) {
					mPreView.setImageBitmap(Bitmap.createScaledBitmap(mPhotoView.getImage(), 150, 150, true));
				}
				// Each opening resets the share text to the default content.
				mShareText.setText(SHARE_CONTENT);
				mShareText.requestFocus();
				mShareLayout.setVisibility(View.VISIBLE);
			}
		});

		mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.scroll);
		mContentLayout = findViewById(R.id.content);
		mPhotoView = (ExtendImageView) findViewById(R.id.img_photo);
		mShotView = (ExtendImageView) findViewById(R.id.img_shot);
		mCommentCountView = (TextView) findViewById(R.id.txt_comment);
		mPraiseLayout = findViewById(R.id.praise);
		mPraiseView = (ImageView) findViewById(R.id.img_praise);
		mPraiseTextView = (TextView) findViewById(R.id.txt_praise);
		mCommentView = (LinearListView) findViewById(R.id.lst_comments);
		mCommentText = (EditText) findViewById(R.id.edt_comment);
		mEmptyView = findViewById(R.id.txt_empty);
		mProcessView = findViewById(R.id.process);
		mShareLayout = (RelativeLayout) findViewById(R.id.sharebar);
		mShareEditView = findViewById(R.id.share_edit);
		mPreView = (ImageView) findViewById(R.id.img_share_prew);
		mShareText = (EditText) findViewById(R.id.edt_share);
		mTagView = (TextView) findViewById(R.id.txt_share_to);
		mMapView = findViewById(R.id.share_map);

		// 设置点赞按钮
		mPraiseLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The layout is disabled so a praise is sent only once. getComments also disables
				// it when the server says this user has already praised.
				v.setEnabled(false);
				mPraiseView.setImageResource(R.drawable.ic_praise_blue);
				praise();
				// Scales from 1 to 1.3 about the view's center over 500 ms.
				Animation animation = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(500);
				animation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The shown count is raised locally when the animation ends, without
						// waiting for the praise response, e.g. "8" becomes "9".
						int count = Integer.parseInt(mPraiseTextView.getText().toString()) + 1;
						mPraiseTextView.setText(String.valueOf(count));
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				v.startAnimation(animation);
			}
		});

		// 设置上拉刷新监听
		mPullToRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Pull-up loads the next page with the current mCreated cursor; the results are
				// appended to the list.
				mIsLoadMore = true;
				getComments();
			}
		});

		// 发布评论
		findViewById(R.id.txt_send).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a login the button opens the login screen with the rise animation.
				// Otherwise the button stays disabled until sendComment finishes or rejects empty
				// input.
				if (application.isLogon()) {
					v.setEnabled(false);
					sendComment(v);
				} else {
					startActivity(new Intent(application, LoginActivity.class));
					overridePendingTransition(R.anim.rise, 0);
				}
			}
		});

		// Tapping the map overlay anywhere hides it.
		mMapView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});

		// 设置分享控件
		findViewById(R.id.btn_share_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The keyboard is hidden before the edit panel is hidden.
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				mShareEditView.setVisibility(View.GONE);
			}
		});

		findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mShareLayout.setVisibility(View.GONE);
			}
		});

		findViewById(R.id.btn_share_send).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = mShareText.getText().toString();
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Empty text keeps the panel open and moves focus back to the editor.
				if (TextUtils.isEmpty(content)) {
					showToast(R.string.share_content_is_empty);
					mShareText.requestFocus();
				} else {
					// The posted text is the user's text followed by the point's page link. Both
					// platforms get mActionListener, so the result shows as a toast and the token
					// is stored.
					if (mIsWeibo) {
						Platform plat = ShareSDK.getPlatform(context, SinaWeibo.NAME);
						SinaWeibo.ShareParams shareParams = new SinaWeibo.ShareParams();
						shareParams.text = content + "http://share.example/view/" + mId;
						shareParams.imageUrl = mImageUrl;
						plat.setPlatformActionListener(mActionListener);
						plat.share(shareParams);
					} else {
						Platform plat = ShareSDK.getPlatform(context, TencentWeibo.NAME);
						TencentWeibo.ShareParams shareParams = new TencentWeibo.ShareParams();
						shareParams.text = content + "http://share.example/view/" + mId;
						shareParams.imageUrl = mImageUrl;
						plat.setPlatformActionListener(mActionListener);
						plat.share(shareParams);
					}
					// Both panels close right after share is called, before its result arrives.
					mShareEditView.setVisibility(View.GONE);
					mShareLayout.setVisibility(View.GONE);
				}
			}
		});

		// Shows the current character count of the share text after every edit.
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

		// 获取Intent传递的数据
		Bundle bundle = getIntent().getExtras();
		// Without extras there is no point data, so no comments are requested and no adapter is
		// set.
		if (bundle != null) {
			final SharePoint point = (SharePoint) bundle.getParcelable("share_point");
			if (!TextUtils.isEmpty(point.getNickname())) {
				((TextView) findViewById(R.id.txt_title)).setText(point.getNickname());
			}

			VoiceButton voiceButton = (VoiceButton) findViewById(R.id.btn_voice);
			mPhotoView = (ExtendImageView) findViewById(R.id.img_photo);
			mId = point.getId();
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			mScrollHeight = metrics.heightPixels;
			// 50dp in pixels; density 2 gives 100.
			mHeadHeight = (int) (50 * metrics.density);
			mImageUrl = point.getUrl() + point.getImage() + "?imageView/2/q/70/";

			// 初始化主图
			int defaultHeight = (int) (320 * metrics.density);
			int width = metrics.widthPixels;
			int height;

			// 主图小于规定值的处理
			if (point.getHeight() < defaultHeight) {
				float rate = defaultHeight / (float) point.getHeight();
				width = (int) (point.getWidth() * rate);
				mImageUrl += "w/" + width;
				height = defaultHeight;
			} else {
				width = (int) (width - 40 * metrics.density);
				if (width > 640) {
					width = 640;
				}
				mImageUrl += "w/" + width;
				float rate = width / (float) point.getWidth();
				height = (int) (point.getHeight() * rate);
			}

			mPhotoView.setWidth(width);
			mPhotoView.setHeight(height);
			// A per-point png in the disk cache's "temp" directory is shown while the URL loads.
			mPhotoView.setLoadingImage(DiskLruCache.getDiskCacheDir(context, "temp") + "/" + mId + ".png");
			mPhotoView.setImageUrl(mImageUrl, mId + IMG_SUFFIX);

			((TextView) findViewById(R.id.txt_time)).setText(DataUtils.getShortDate(point.getTime()));
			((TextView) findViewById(R.id.txt_address)).setText(point.getAddress());
			mPraiseTextView.setText(point.getPraiseCount());
			mCommentCountView.setText(point.getCommentCount());

			// 初始化语音点
			if (Integer.parseInt(point.getVoiceLength()) > 0) {
				mPlayer = new AudioPlayer(context, voiceButton);
				voiceButton.setVisibility(View.VISIBLE);
				voiceButton.setText(point.getVoiceLength() + VOI_SUFFIX);
				voiceButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 播放器状态：0 停止，2 播放中，3 暂停
						if (mPlayer.getStatus() == 0) {
							mPlayer.play(point.getUrl(), point.getVoice());
							application.setPlay(true);
						} else if (mPlayer.getStatus() == 2) {
							mPlayer.pause();
						} else if (mPlayer.getStatus() == 3) {
							mPlayer.restart();
						}
					}
				});
			}

			// 初始化地图快照
			int mapWidth = (int) (metrics.density * 240);
			if (mapWidth > 640) {
				mapWidth = 640;
			}
			final int mapHeight = (int) (mapWidth * 1.5);

			// Longitude comes before latitude in xys, and the size matches the snapshot view set
			// below.
			final String mapUrl = "http://restapi.amap.com/gss/simple?sid=3027&content=MAP&xys=" + point.getLongitude() + "," + point.getLatitude()
					+ "&key=YOUR_AMAP_KEY&width=" + mapWidth + "&height=" + mapHeight
					+ "&showLogo=false&maplevel=1&site=2&format=gif&iconheight=60&iconwidth=43&icons=http://static1.qiniudn.com/app_static_map_pos.gif";
			mShotView.setWidth(mapWidth);
			mShotView.setHeight(mapHeight);

			// Each tap requests the snapshot under the point's map cache key and fades the overlay
			// in from 0.1 to full alpha over 300 ms.
			findViewById(R.id.img_show).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mShotView.setImageUrl(mapUrl, point.getId() + MAP_SUFFIX);
					AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
					animation.setDuration(300);
					mMapView.setAnimation(animation);
					mMapView.setVisibility(View.VISIBLE);
					animation.start();
				}
			});

			// The first page is requested with mCreated still "0"; the adapter is bound to the
			// list right after.
			getComments();
			mAdapter = new CommentAdapter();
			mCommentView.setAdapter(mAdapter);
		}

		/*
		 * 分享控件事件
		 */
		mShareLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});

		findViewById(R.id.txt_sina).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only records the platform, labels the panel, shows the keyboard and opens the
				// edit panel. Sending happens from btn_share_send.
				mIsWeibo = true;
				mTagView.setText(String.format(mShareTo, mSina));
				mInputMethodManager.showSoftInput(mShareText, 0);
				mShareEditView.setVisibility(View.VISIBLE);
			}
		});

		findViewById(R.id.txt_tentect).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mIsWeibo = false;
				mTagView.setText(String.format(mShareTo, mTentent));
				mInputMethodManager.showSoftInput(mShareText, 0);
				mShareEditView.setVisibility(View.VISIBLE);
			}
		});

		findViewById(R.id.txt_wechat).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// WeChat gets a web page share: title, text without '#', the point's link and the
				// photo URL.
				Platform plat = ShareSDK.getPlatform(context, Wechat.NAME);
				Wechat.ShareParams shareParams = new Wechat.ShareParams();
				shareParams.title = SHARE_TITLE;
				shareParams.text = SHARE_CONTENT.replace("#", "");
				shareParams.shareType = Platform.SHARE_WEBPAGE;
				shareParams.url = "http://share.example/view/" + mId;
				shareParams.imageUrl = mImageUrl;
				plat.share(shareParams);
				mShareLayout.setVisibility(View.GONE);
			}
		});

		findViewById(R.id.txt_moments).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Platform plat = ShareSDK.getPlatform(context, WechatMoments.NAME);
				WechatMoments.ShareParams shareParams = new WechatMoments.ShareParams();
				shareParams.title = SHARE_TITLE;
				shareParams.text = SHARE_CONTENT.replace("#", "");
				shareParams.shareType = Platform.SHARE_WEBPAGE;
				shareParams.url = "http://share.example/view/" + mId;
				shareParams.imageUrl = mImageUrl;
				plat.share(shareParams);
				mShareLayout.setVisibility(View.GONE);
			}
		});

		findViewById(R.id.txt_qq).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// QQ carries the link in titleUrl instead of a url field.
				Platform plat = ShareSDK.getPlatform(context, QQ.NAME);
				QQ.ShareParams shareParams = new QQ.ShareParams();
				shareParams.title = SHARE_TITLE;
				shareParams.titleUrl = "http://share.example/view/" + mId;
				shareParams.text = SHARE_CONTENT.replace("#", "");
				shareParams.imageUrl = mImageUrl;
				plat.share(shareParams);
				mShareLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Attached only to the two microblog platforms. Results are passed to mHandler as message
	 * codes: 1 for done, 0 for error.
	 */
	private PlatformActionListener mActionListener = new PlatformActionListener() {

		@Override
		public void onError(Platform arg0, int arg1, Throwable arg2) {
			mHandler.sendEmptyMessage(0);
		}

		@Override
		public void onComplete(Platform platform, int arg1, HashMap<String, Object> arg2) {
			mHandler.sendEmptyMessage(1);
			// Preferences are stored per logged-in account. A token is written only when none is
			// stored yet, so the first authorization is kept. Sina saves token and name; the other
			// branch also saves the user id.
			SharedPreferences preferences = getSharedPreferences(application.getUserInfo().getAccount(), MODE_PRIVATE);
			PlatformDb platformDb = platform.getDb();
			if (SinaWeibo.NAME.equals(platform.getName())) {
				String sinaToken = preferences.getString("sina_token", "");
				// 保存新浪微博授权信息
				if (TextUtils.isEmpty(sinaToken)) {
					Editor editor = preferences.edit();
					editor.putString("sina_token", platformDb.getToken());
					editor.putString("sina_name", platformDb.getUserName()).commit();
				}
			} else {
				String tencentToken = preferences.getString("tencent_token", "");
				// 保存腾讯网微博授权信息
				if (TextUtils.isEmpty(tencentToken)) {
					Editor editor = preferences.edit();
					editor.putString("tencent_token", platformDb.getToken());
					editor.putString("tencent_name", platformDb.getUserName());
					editor.putString("tencent_id", platformDb.getUserId()).commit();
				}
			}
		}

		@Override
		public void onCancel(Platform arg0, int arg1) {
		}
	};
	/**
	 * what 1 shows the completed toast; any other value, including 0, shows the failure toast.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				showToast(R.string.share_completed);
			} else {
				showToast(R.string.share_failed);
			}
		}
	};

	/**
	 * 执行用户点赞
	 */
	private void praise() {
		// The praise request carries the session, the point id and a timestamp in seconds.
		RequestParams params = new RequestParams();
		params.put("method", "traffic.info.great");
		params.put("sessionId", application.getSessionId());
		params.put("tid", mId);
		params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));

		HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject result) {
				// A successful reply sets the shared DataUtils flag for new praise.
				if (result.has("successful")) {
					if (!DataUtils.sHasNewPraise) {
						DataUtils.sHasNewPraise = true;
					}
				}
			}

			@Override
			public void onFailure(Throwable error, JSONObject response) {
				try {
					// Code 21 hands the same params and this handler to
					// HttpRestClient.failedSessionProcess. Other codes and unparsable responses
					// are ignored.
					if (response.getInt("code") == 21) {
						HttpRestClient.failedSessionProcess(application, params, this);
					}
				} catch (JSONException e) {
					// 暂不处理
				}
			}
		});

	}

	/**
	 * 获取最新评论
	 */
	private void getComments() {
		RequestParams params = new RequestParams();
		params.put("method", "traffic.comment.get");
		params.put("tid", mId);
		// Sends the current user's id along with the cursor, so the reply can report whether this
		// user has already praised.
		params.put("uid", application.getUserInfo().getId());
		params.put("created", mCreated);
		params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));

		HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject data) {
				JSONObject item = null;
				try {
					// isGreated true shows the blue icon and disables praising.
					if (data.getBoolean("isGreated")) {
						mPraiseView.setImageResource(R.drawable.ic_praise_blue);
						mPraiseLayout.setEnabled(false);
					}

					// Each item's user object gives uid, nickname, photo and sex. The
					// response-level "url" is stored as the avatar base for every comment.
					JSONArray arr = data.getJSONArray("list");
					String url = data.getString("url");
					int len = arr.length();
					for (int i = 0; i < len; i++) {
						item = arr.getJSONObject(i);
						JSONObject userData = item.getJSONObject("user");
						Comment comment = new Comment();
						comment.setUserId(userData.getString("uid"));
						comment.setNickName(userData.getString("nk"));
						comment.setAvatar(userData.getString("photo"));
						comment.setUrl(url);
						comment.setGender(userData.getInt("sex"));
						comment.setContent(item.getString("content"));
						comment.setDate(item.getLong("created"));
						// New items are appended after the existing ones, so pages build up in
						// order.
						mCommentList.add(comment);
					}

					// item holds the last parsed entry, and its created value becomes the cursor.
					// An empty page leaves the cursor unchanged.
					if (item != null) {
						mCreated = item.getString("created");
					}
					// Pull-up is turned back on for every page and then turned off again when the
					// page is short.
					mPullToRefreshScrollView.setMode(Mode.PULL_FROM_END);
					// A page shorter than PAGE_SIZE means the server has nothing older, so pull-up
					// is switched off. A page of 15 keeps pull-up on; a page of 7 disables it. A
					// response with no items at all also disables it.
					if (len < PAGE_SIZE) {
						mPullToRefreshScrollView.setMode(Mode.DISABLED);
					} else if (item == null) {
						mPullToRefreshScrollView.setMode(Mode.DISABLED);
					}
				} catch (JSONException e) {
					// 不做处理，防止崩溃
				}

				// The empty view appears only when no comments are loaded at all. Otherwise the
				// adapter is notified and bindViews rebuilds the rows, as everywhere the list
				// changes.
				if (mCommentList.isEmpty()) {
					mEmptyView.setVisibility(View.VISIBLE);
				} else {
					mAdapter.notifyDataSetChanged();
					mCommentView.bindViews();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// A failure without JSON means the network failed. With JSON, code 39 shows the
				// invalid device time toast and anything else shows service unavailable.
				showToast(R.string.network_error);
			}

			@Override
			public void onFailure(Throwable error, JSONObject response) {
				try {
					if (response.getInt("code") == 39) {
						showToast(R.string.invalid_mobile_time);
						return;
					}
				} catch (JSONException e) {
					// 暂不处理
				}

				showToast(R.string.service_unavailable);
			}

			@Override
			public void onStart() {
				// The spinner is only for the initial load; pull-up uses the pull widget's own
				// indicator.
				if (!mIsLoadMore) {
					if (mProcessView.getVisibility() == View.INVISIBLE) {
						mProcessView.setVisibility(View.VISIBLE);
					}
				}

				// 隐藏空视图
				if (mEmptyView.getVisibility() == View.VISIBLE) {
					mEmptyView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFinish() {
				// This mirrors onStart: it completes the pull indicator or hides the spinner.
				if (mIsLoadMore) {
					mPullToRefreshScrollView.onRefreshComplete();
				} else {
					mProcessView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 发表评论
	 * 
	 * @param view
	 */
	private void sendComment(final View view) {
		// A local input manager hides the keyboard before the input is checked.
		InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		// 判断输入数据
		String content = mCommentText.getText().toString();
		// Empty input re-enables the button here because no request will run to reach onFinish.
		if (TextUtils.isEmpty(content)) {
			showToast(R.string.comment_is_empty);
			mCommentText.requestFocus();
			view.setEnabled(true);
		} else {
			// 添加最晚评论
			Comment comment = new Comment();
			UserInfo userInfo = application.getUserInfo();
			comment.setUserId(userInfo.getId());
			comment.setNickName(userInfo.getNickName());
			comment.setAvatar(userInfo.getAvatarId());
			comment.setUrl(userInfo.getAvatarUrl());
			comment.setGender(userInfo.getGender());
			comment.setContent(content);
			comment.setDate(System.currentTimeMillis());
			comment.setLoading(true);

			// 插入评论
			ArrayList<Comment> list = new ArrayList<Comment>();
			list.add(comment);
			list.addAll(mCommentList);
			mCommentList = list;
			mAdapter.notifyDataSetChanged();
			mCommentView.bindViews();

			// 调整滚动条高度
			if (mContentLayout.getMeasuredHeight() > mScrollHeight) {
				final int[] loc = new int[2];
				mCommentView.getLocationInWindow(loc);
				mPullToRefreshScrollView.getRefreshableView().post(new Runnable() {

					@Override
					public void run() {
						// A lone comment scrolls to the bottom. Otherwise a positive y other than
						// the header height loses the header (900 with a 100 header → 800), and a
						// negative y gains the screen height (-300 with 1920 → 1620).
						if (mAdapter.getCount() == 1) {
							((ScrollView) mPullToRefreshScrollView.getRefreshableView()).fullScroll(ScrollView.FOCUS_DOWN);
						} else {
							int y = loc[1];
							if (y > 0 && y != mHeadHeight) {
								y -= mHeadHeight;
							} else if (y < 0) {
								y += mScrollHeight;
							}
							((ScrollView) mPullToRefreshScrollView.getRefreshableView()).scrollTo(0, y);
							((ScrollView) mPullToRefreshScrollView.getRefreshableView()).postInvalidate();
						}
					}
				});
			}

			// 提交评论
			RequestParams params = new RequestParams();
			// The body carries the session, the point id and the typed content.
			params.put("method", "traffic.info.comment");
			params.put("sessionId", application.getSessionId());
			params.put("tid", mId);
			params.put("content", content);
			params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));

			HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(JSONObject data) {
					// On success the input is cleared, index 0 stops loading and the count rises,
					// e.g. "4" to "5". The shared new-comment counter is also increased.
					mCommentText.setText("");
					mCommentList.get(0).setLoading(false);
					String number = mCommentCountView.getText().toString();
					int count = Integer.parseInt(number) + 1;
					mCommentCountView.setText(String.valueOf(count));
					mAdapter.notifyDataSetChanged();
					mCommentView.bindViews();
					DataUtils.sNewComment++;

					// 如果有空视图则隐藏
					if (mEmptyView.getVisibility() == View.VISIBLE) {
						mEmptyView.setVisibility(View.GONE);
					}
				}

				@Override
				public void onFailure(Throwable error, String reason) {
					// A network failure removes the pending comment again.
					mCommentList.remove(0);
					mAdapter.notifyDataSetChanged();
					mCommentView.bindViews();
					showToast(R.string.network_error);
				}

				@Override
				public void onFailure(Throwable error, JSONObject response) {
					try {
						int code = response.getInt("code");
						// Code 9 removes the pending comment and shows comment_failed. Code 21
						// retries through failedSessionProcess and keeps the pending comment.
						// Other codes fall through to removal.
						if (code == 9) {
							mCommentList.remove(0);
							mAdapter.notifyDataSetChanged();
							showToast(R.string.comment_failed);
							return;
						} else if (code == 21) {
							HttpRestClient.failedSessionProcess(context, params, this);
							return;
						}
					} catch (JSONException e) {
					}

					mCommentList.remove(0);
					mAdapter.notifyDataSetChanged();
					mCommentView.bindViews();
					showToast(R.string.service_unavailable);
				}

				@Override
				public void onFinish() {
					// The send button is re-enabled after any result.
					view.setEnabled(true);
				}
			});
		}
	}

	/**
	 * 举报随车记
	 */
	private void report() {
		// This request names the point with "id" rather than "tid".
		RequestParams params = new RequestParams();
		params.put("method", "traffic.info.report");
		params.put("sessionId", application.getSessionId());
		params.put("id", mId);
		params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));

		HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject data) {
				// The success toast appears only when the reply has "successful".
				if (data.has("successful")) {
					showToast(R.string.report_success);
				}
			}

			@Override
			public void onFailure(Throwable error, String reason) {
				showToast(R.string.network_error);
			}

			@Override
			public void onFailure(Throwable error, JSONObject response) {
				try {
					if (response.getInt("code") == 21) {
						// Code 21 shows the progress dialog again before handing the request to
						// failedSessionProcess.
						showProgress();
						HttpRestClient.failedSessionProcess(context, params, this);
						return;
					}
				} catch (JSONException e) {
					// 暂不处理
				}

				showToast(R.string.service_unavailable);
			}

			@Override
			public void onStart() {
				// A progress dialog covers the request and is dismissed in onFinish.
				showProgress();
			}

			@Override
			public void onFinish() {
				dissProgress();
			}
		});
	}

	/**
	 * 评论列表的adapter类
	 */
	class CommentAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * One fetcher serves all rows, with the default avatar as its loading image.
		 */
		private ImageFetcher mImageFetcher;

		public CommentAdapter() {
			mInflater = LayoutInflater.from(context);
			mImageFetcher = new ImageFetcher(context);
			mImageFetcher.setLoadingImage(R.drawable.img_avatar);
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are not clickable.
			return false;
		}

		@Override
		public int getCount() {
			// Reads the field on every call, so the list swapped in by sendComment is seen.
			return mCommentList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCommentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every field below is set again for each position.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_comment_item, null);
			}

			ImageView iconView = (ImageView) convertView.findViewById(R.id.img_avatar);
			TextView contentView = (TextView) convertView.findViewById(R.id.txt_content);
			TextView timeView = (TextView) convertView.findViewById(R.id.txt_time);
			View pgbView = convertView.findViewById(R.id.pgb_loading);

			Comment comment = mCommentList.get(position);
			// An empty avatar shows the default image. Otherwise the base url plus the avatar name
			// is loaded, with the avatar name as the key.
			if (TextUtils.isEmpty(comment.getAvatar())) {
				iconView.setImageResource(R.drawable.img_avatar);
			} else {
				String url = comment.getUrl() + comment.getAvatar();
				mImageFetcher.loadImage(url, comment.getAvatar(), iconView, 6);
			}
			contentView.setText(comment.getNickName() + ": " + comment.getContent());
			timeView.setText(DataUtils.convertMillisToHourAndMinute(comment.getDate()));

			// A pending comment shows a spinner in place of its time.
			if (comment.isLoading()) {
				pgbView.setVisibility(View.VISIBLE);
				timeView.setVisibility(View.GONE);
			} else {
				pgbView.setVisibility(View.GONE);
				timeView.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
	}
}
