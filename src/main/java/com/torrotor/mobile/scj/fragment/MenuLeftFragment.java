/*
 * Runs the app's left slide-out menu: it shows the user, default car plate, city and weather, and
 * sends taps on menu rows to other screens, routing logged-out users to login where a row needs an
 * account. On activity creation it registers four broadcast receivers, sends the weather and
 * base-info requests, reconciles the located city with the stored one and syncs the feedback
 * conversation. Response handlers refresh views or post codes to mHandler. Red-dot state lives in
 * the application object and MainActivity statics, so each path that sets or clears it also
 * toggles MainActivity's indicator.
 */
package com.torrotor.mobile.scj.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrotor.mobile.scj.EvaluateActivity;
import com.torrotor.mobile.scj.MainActivity;
import com.torrotor.mobile.scj.MessageListActivity;
import com.torrotor.mobile.scj.MyCarListActivity;
import com.torrotor.mobile.scj.OrderListActivity;
import com.torrotor.mobile.scj.PersonalCenterActivity;
import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.SelectCityActivity;
import com.torrotor.mobile.scj.SettingActivity;
import com.torrotor.mobile.scj.SplashActivity;
import com.torrotor.mobile.scj.WZResultListActivity;
import com.torrotor.mobile.scj.WebActivity;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.BaseOptRequest;
import com.torrotor.mobile.scj.http.request.GetWeatherInfoRequest;
import com.torrotor.mobile.scj.model.UserCar;
import com.torrotor.mobile.scj.service.UpdateService;
import com.torrotor.mobile.scj.util.ImageFetcher;
import com.torrotor.mobile.scj.utils.IntentUtils;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.torrotor.mobile.scj.view.LightDialog;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener serves every clickable row; onClick dispatches on the view id.
 */
public class MenuLeftFragment extends BaseFragment implements View.OnClickListener{

	/**
	 * View fields are filled by findViews during onCreateView and are only valid after that call.
	 */
	private TextView mMessageTv;
	private ImageView mMessageIv;
	private ImageView mHasMessageIv;
	private LinearLayout mMessageLl;
	private ImageView mPhotoViewIv;
	private TextView mUserNameTv;
	private TextView mCarModelTv;
	private LinearLayout mUserInfoLl;
	private TextView mCityTv;
	private TextView mSettingTv;
	private TextView mWeatherTv;
	private ImageView mWeatherIv;
	private LinearLayout mWeatherLl;
	/**拨打客服电话*/
	private LinearLayout mYcgwLl;
	/**违章查询*/
	private RelativeLayout mWzcxRl;
	/**违章查询红点标示*/
	private ImageView mWzRedCircleIv;
	/**免费洗车*/
	private LinearLayout mLmxcLl;
	/**我的钱包*/
	private LinearLayout mMyWalletLl;
	/**我的车券*/
	private LinearLayout mMyOrderLl;
	/**用于广播注册*/
	private AppNewMessageBroadcastReciver reciver;
	/**用户信息广播注册*/
	private AppUserInfoModifyBroadcastReciver accountReciver;
	/**登录成功广播*/
	private AppLoginBroadcastReciver LoginReciver;
	/**城市切换广播*/
	private AppCityModifyBroadcastReciver cityReciver;
	
	/**系统消息*/
	private static final int SYS_MSG = 450;
	/**强制更新*/
	private static final int FORCE_UPDATE = 520;
	/**非强制更新*/
	private static final int HAS_UPDATE = 530;
	/**用户反馈会话*/
	private Conversation mConversation;
	/**
	 * Created in onActivityCreated; its default conversation is synced once there.
	 */
	private FeedbackAgent mFeedbackAgent;
	/**是否有新的反馈回复*/
	private boolean mHasFeedback = false;
	/**加载图片显示组件*/
	private ImageFetcher mImageFetcher;

	/**
	 * Red dot beside settings; shown while mHasFeedback is true, and onResume re-applies that flag
	 * to it.
	 */
	private ImageView mFeedBackRedCircleIv;
	
	/**
	 * The Handler binds to the looper of the thread that builds the fragment, so messages posted
	 * from response handlers are handled there, one code per update state or message refresh.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A non-forced update only records the flag in the application; no dialog is shown.
			if(msg.what == HAS_UPDATE) {
				SCJApplication.getInstance().setHasUpdateApp(true);
			} else if(msg.what == FORCE_UPDATE) {
				// When the page is stopped the forced-update message is dropped entirely,
				// including the application flag.
				if(isPageStop) return;
				SCJApplication.getInstance().setHasUpdateApp(true);
				LightDialog.Builder builder = new LightDialog.Builder(activity);
				builder.setTitle(R.string.has_new_version_app);
				// Text and download URL are read from MainActivity statics that BaseOptResponse
				// fills before posting this code.
				builder.setMessage(MainActivity.appUpdateContent);
				builder.setPositiveButton(R.string.update_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent updateIntent = new Intent(activity, UpdateService.class);
						// UpdateService reads the download URL from this extra key.
						updateIntent.putExtra("com.torrotor.mobile.scj.app_update_url", MainActivity.appDownUrl);
						activity.startService(updateIntent);
					}
				});
				builder.setNegativeButton(R.string.see_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				LightDialog dialog = builder.create();
				// Not cancelable, so the back key cannot close it; only one of the two buttons
				// does.
				dialog.setCancelable(false);
				dialog.show();
			} else if(msg.what == SYS_MSG) {
				// refreshMessageView reads MainActivity.mSystemMsgCount, which BaseOptResponse set
				// just before posting.
				refreshMessageView();
			}
		};
	};
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// excuteTask sends weather and base-info requests with the stored city; getExtraData may
		// then switch city and send a second weather request.
		registReceivers();//注册广播
		excuteTask();
		getExtraData();
		//获取用户反馈会话
		mFeedbackAgent = new FeedbackAgent(application);
		mConversation = mFeedbackAgent.getDefaultConversation();
		// Developer replies arrive asynchronously; the callback only sets a flag and, if the view
		// exists, shows the dot.
		mConversation.sync(new SyncListener() {
			
			@Override
			public void onSendUserReply(List<Reply> replies) {
				// Sent user replies need no UI change, so this callback only returns.
				if(replies.size() == 0) return;
				
			}
			
			@Override
			public void onReceiveDevReply(List<Reply> replies) {
				if(replies.size() == 0) return;
				showToast(R.string.feedback_has_new_reply);
				mHasFeedback = true;
				// The view may not exist when the sync answers, so the dot is shown only if it
				// does; onResume re-applies the flag later.
				if(mFeedBackRedCircleIv != null) {
					mFeedBackRedCircleIv.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores indicators from application flags that receivers or other screens may have set
		// while the fragment was paused.
		if(application.isHasNewWzMessage()) {
			mWzRedCircleIv.setVisibility(View.VISIBLE);
			((MainActivity)getActivity()).leftToggleHasNew();
		}
		if(application.isHasNewSysMessage()) {
			// Setting the count to 1 makes refreshMessageView take its new-message branch, which
			// resets the count to 0 again.
			MainActivity.mSystemMsgCount = 1;
			refreshMessageView();
		}
		if(mHasFeedback) {
			// mFeedBackRedCircleIv must already be set by onCreateView when this runs.
			mFeedBackRedCircleIv.setVisibility(View.VISIBLE);
		} else {
			mFeedBackRedCircleIv.setVisibility(View.INVISIBLE);
		}
	}
	
	private void getExtraData() {
		resolveLocationResult();
	}

	/**
	 * 根据定位结果，做出相应处理
	 */
	private void resolveLocationResult() {
		// Four cases: located with no city name, located with a differing stored city, located
		// with no stored city, or not located at all.
		if (SplashActivity.isLocSuccess) {// 定位成功，首先纠正本地坐标，再更新当前位置天气预报，最后更新首页各模块的内容
			SCJApplication.getInstance().setCurrentLat(SplashActivity.geoLat);
			SCJApplication.getInstance().setCurrentLon(SplashActivity.geoLng);

			// Coordinates succeeded but no city name came back, so the user must pick one.
			if (TextUtils.isEmpty(SplashActivity.cityName)) {// 定位失败，跳转城市选择页面
				Toast.makeText(activity, "定位不给力，请选择当前城市",
						Toast.LENGTH_LONG).show();
				startActivity(new Intent(activity, SelectCityActivity.class));
			} else {
				// An empty stored city counts as unset; e.g. stored "" and located "X" adopts "X"
				// without asking.
				if (!SCJApplication.getInstance().getCity().equals("")) {
					if (!SCJApplication.getInstance().getCity().equals(
							SplashActivity.cityName)) {// 定位城市与本地记录城市不同
						// 询问用户
						if (PrefUtils.getBoolean(activity, "location_tips", false)) {// 如果用户选择过了，就不做提醒了
							// Once "location_tips" is true, later mismatches are ignored silently;
							// nothing shown here resets it.
							return;
						}
						LightDialog.Builder builder = new LightDialog.Builder(activity);
						builder.setTitle(R.string.tips);
						builder.setMessage("GPS定位城市为 "+SplashActivity.cityName+"，是否切换？");
						// The button labelled cancel only closes; the one labelled confirm adopts
						// the located city.
						builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Switching city re-runs weather plus the activity's service and
								// activity index requests, the same trio the city receiver runs.
								SCJApplication.getInstance().setCity(SplashActivity.cityName);
								getWeatherInfoTask();
								activity.getAppServiceIndexTask();
								activity.getAppActivityIndexTask();
							}
						});
						builder.setTipsButton("不再提醒" , new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Stores the choice that the check above reads on later launches.
								PrefUtils.writeBoolean(activity, "location_tips", true);
							}
						});
						LightDialog dialog = builder.create();
						dialog.setCancelable(false);
						dialog.show();
					}
				} else {
					SCJApplication.getInstance().setCity(SplashActivity.cityName);
					getWeatherInfoTask();
					activity.getAppServiceIndexTask();
					activity.getAppActivityIndexTask();
				}
			}
		} else {
			// Without a location, a stored city is kept silently; only an empty one sends the user
			// to the city picker.
			if (SCJApplication.getInstance().getCity().equals("")) {
				// 未定到位,跳转城市选择页面
				Toast.makeText(activity, "GPS定位不给力，请选择当前城市",
						Toast.LENGTH_LONG).show();
				startActivity(new Intent(activity, SelectCityActivity.class));
			}
		}
	}
	
	/**
	 * 执行网络请求
	 */
	private void excuteTask() {
		getWeatherInfoTask();
		getBaseOptTask();
	}
	
	@Override
	public void onDestroy() {
		// Only receivers actually created are unregistered, so destruction before
		// onActivityCreated does not touch unregistered ones.
		application.setAppRunning(false);
		if(reciver != null) {
			activity.unregisterReceiver(reciver);
		}
		if(accountReciver != null) {
			activity.unregisterReceiver(accountReciver);
		}
		if(LoginReciver != null) {
			activity.unregisterReceiver(LoginReciver);
		}
		if(cityReciver != null) {
			activity.unregisterReceiver(cityReciver);
		}
		super.onDestroy();
	}
	
	/**
	 * 注册广播
	 */
	private void registReceivers() {
		// Each receiver gets its own filter with one action string; broadcasts with these actions
		// drive the refresh paths below.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.torrotor.appNewPushMessage");
		reciver = new AppNewMessageBroadcastReciver();
		activity.registerReceiver(reciver, intentFilter);

		IntentFilter intentUserInfoFilter = new IntentFilter();
		intentUserInfoFilter.addAction("com.torrotor.accountModify");
		accountReciver = new AppUserInfoModifyBroadcastReciver();
		activity.registerReceiver(accountReciver, intentUserInfoFilter);
		
		IntentFilter intentAppLoginFilter = new IntentFilter();
		intentAppLoginFilter.addAction("com.torrotor.accountLogin");
		LoginReciver = new AppLoginBroadcastReciver();
		activity.registerReceiver(LoginReciver, intentAppLoginFilter);
		
		IntentFilter intentCityFilter = new IntentFilter();
		intentCityFilter.addAction("com.torrotor.cityModify");
		cityReciver = new AppCityModifyBroadcastReciver();
		activity.registerReceiver(cityReciver, intentCityFilter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_left_menu, container,false);
		// Fetcher targets a 90dp square; e.g. appDensity 2.0 gives 180 by 180 pixels.
		mImageFetcher = new ImageFetcher(getActivity(), (int)(90 * SCJApplication.appDensity),(int)(90 * SCJApplication.appDensity));
		// findViews must run first because addListeners and initViews use the fields it fills.
		findViews(view);
		addListeners();
		initViews();
		return view;
	}
	
	/**
	 * 根据ID获取相应控件
	 * 
	 * @param view
	 */
	private void findViews(View view) {
		mMessageIv = (ImageView) view.findViewById(R.id.act_main_message_iv);
		mMessageTv = (TextView) view.findViewById(R.id.act_main_message_tv);
		mHasMessageIv = (ImageView) view.findViewById(R.id.act_main_has_message_iv);
		mMessageLl = (LinearLayout) view.findViewById(R.id.act_main_message_ll);
		
		mPhotoViewIv = (ImageView) view.findViewById(R.id.act_main_use_photo_iv);
		mUserNameTv = (TextView) view.findViewById(R.id.act_main_user_name_tv);
		mCarModelTv = (TextView) view.findViewById(R.id.act_main_user_car_model_tv);
		mUserInfoLl = (LinearLayout) view.findViewById(R.id.act_main_user_info_ll);
		
		mCityTv = (TextView) view.findViewById(R.id.act_main_city_name_tv);
		mSettingTv = (TextView) view.findViewById(R.id.act_main_setting_tv);
		mWeatherTv = (TextView) view.findViewById(R.id.act_main_weather_tv);
		mWeatherIv = (ImageView) view.findViewById(R.id.act_main_weather_iv);
		mWeatherLl = (LinearLayout) view.findViewById(R.id.act_main_weather_ll);
		
		mMyOrderLl = (LinearLayout) view.findViewById(R.id.act_main_user_privilege_ysncp_ll);
		mMyWalletLl = (LinearLayout) view.findViewById(R.id.act_main_user_privilege_wdqb_ll);
		mLmxcLl = (LinearLayout) view.findViewById(R.id.act_main_user_privilege_mfxc_ll);
		mYcgwLl = (LinearLayout) view.findViewById(R.id.act_main_user_privilege_ycgw_ll);
		mWzcxRl = (RelativeLayout) view.findViewById(R.id.act_main_user_privilege_wzcx_rl);
		mWzRedCircleIv = (ImageView) view.findViewById(R.id.act_main_user_privilege_wzcx_red_circle_iv);
		mFeedBackRedCircleIv = (ImageView) view.findViewById(R.id.act_main_feedback_red_circle_iv);
	}
	
	/**
	 * Set listeners on views which need to be clicked
	 */
	private void addListeners() {
		mUserInfoLl.setOnClickListener(this);
		mMyOrderLl.setOnClickListener(this);
		mMyWalletLl.setOnClickListener(this);
		mLmxcLl.setOnClickListener(this);
		mYcgwLl.setOnClickListener(this);
		mWzcxRl.setOnClickListener(this);
		mSettingTv.setOnClickListener(this);
		mCityTv.setOnClickListener(this);
		mWeatherLl.setOnClickListener(this);
		mMessageLl.setOnClickListener(this);
	}
	
	private void initViews() {
		refreshUserInfoViews();
		mWeatherTv.requestFocus();
	}

	
	
	@Override
	public void onClick(View v) {
		// Rows needing an account call startLoginActivity when logged out; weather, customer dial,
		// settings and city open without login.
		switch (v.getId()) {
		case R.id.act_main_user_info_ll:// 用户信息
			if (application.isLogin()) {
				// Started through the activity, so the result reaches the activity's
				// onActivityResult, not this fragment's.
				activity.startActivityForResult(new Intent(activity, PersonalCenterActivity.class),880);
			} else {// 去登录
				activity.startLoginActivity();
			}
			break;
		case R.id.act_main_weather_ll:// 天气
			// Tapping the weather row re-fetches weather for the stored city.
			getWeatherInfoTask();
			break;
			
		case R.id.act_main_user_privilege_mfxc_ll:// 免费洗车
			if (application.isLogin()) {
				activity.getVipTimesTask();
			} else {
				activity.startLoginActivity();
			}
			break;

		case R.id.act_main_user_privilege_wzcx_rl:// 违章查询
			if (application.isLogin()) {
				//默认车辆已配置违章查询则直接查询，否则进入我的车辆列表
				if(application.getUserDefaultCar() != null && application.getUserDefaultCar().getWzCfgId() > 0) {
					Intent intent = new Intent(activity, WZResultListActivity.class);
					String carId = application.getUserDefaultCar().getCarId();
					String carNO = application.getUserDefaultCar().getCarNO();
					intent.putExtra("com.torrotor.mobile.scj.carId", carId);
					intent.putExtra("com.torrotor.mobile.scj.carNO", carNO);
					startActivity(intent);
				} else {
					Intent intent = new Intent(activity, MyCarListActivity.class);
					intent.putExtra("com.torrotor.mobile.scj.from_wz", true);
					startActivity(intent);
				}
				// The application flag, the dot and MainActivity's indicator are cleared together
				// so onResume does not bring the dot back.
				application.setHasNewWzMessage(false);
				mWzRedCircleIv.setVisibility(View.GONE);
				((MainActivity)getActivity()).leftToggleNoMessage();
			} else {
				activity.startLoginActivity();
			}
			break;
			
			
		case R.id.act_main_user_privilege_ysncp_ll:// 已购车券
			if (application.isLogin()) {
				activity.startActivityForResult(new Intent(activity, OrderListActivity.class),800);
			} else {
				activity.startLoginActivity();
			}
			break;
		case R.id.act_main_user_privilege_wdqb_ll:// 我的钱包
			if (application.isLogin()) {
				Intent intent = new Intent(activity, WebActivity.class);
				intent.putExtra("url", "http://mp.app.example/client/wallet/v_index");
				startActivity(intent);
			} else {
				activity.startLoginActivity();
			}
			break;
			
		case R.id.act_main_user_privilege_ycgw_ll:// 拨打客服电话
			// The number comes from a string resource; IntentUtils.startDial builds the intent.
			startActivity(IntentUtils.startDial(getString(R.string.contact_us_telnum)));
			break;
		case R.id.act_main_message_ll://系统消息
			if (application.isLogin()) {
				// Clears the message row the same way refreshMessageView's empty branch does, and
				// also resets the application flag and shared count before opening the list.
				mMessageTv.setText(getResources().getString(R.string.has_no_message));
				mHasMessageIv.setVisibility(View.INVISIBLE);
				mMessageIv.setBackgroundResource(R.drawable.slide_sound_none);
				application.setHasNewSysMessage(false);
				MainActivity.mSystemMsgCount = 0;
				((MainActivity)getActivity()).leftToggleNoMessage();
				startActivity(new Intent(activity, MessageListActivity.class));
			} else {
				activity.startLoginActivity();
			}
			break;
		case R.id.act_main_setting_tv:// 设置
			// The has_feedback extra is sent only while a reply is pending; clearing the flag
			// first keeps onResume from showing the dot again.
			if(mHasFeedback) {
				mHasFeedback = false;
				mFeedBackRedCircleIv.setVisibility(View.INVISIBLE);
				Intent settingIntent = new Intent(activity, SettingActivity.class);
				settingIntent.putExtra("com.torrotor.mobile.scj.has_feedback", true);
				startActivity(settingIntent);
			}else {
				startActivity(new Intent(activity, SettingActivity.class));
			}
			break;
		case R.id.act_main_city_name_tv:// 城市切换
			startActivity(new Intent(activity, SelectCityActivity.class));
			break;
		default:
			break;
		}
	}
	
	/**
	 * 刷新系统消息
	 */
	private void refreshMessageView() {
		// The count is consumed: a positive value shows the new state and resets to 0, so a second
		// call without a new count shows the empty state. The empty branch does not call
		// leftToggleNoMessage.
		if(MainActivity.mSystemMsgCount > 0) {//有新系统消息
			MainActivity.mSystemMsgCount = 0;
			mMessageTv.setText(getResources().getString(R.string.has_new_message));
			mMessageIv.setBackgroundResource(R.drawable.slide_sound);
			mHasMessageIv.setVisibility(View.VISIBLE);
			((MainActivity)getActivity()).leftToggleHasNew();
		} else {//无新系统消息
			mMessageTv.setText(getResources().getString(R.string.has_no_message));
			mMessageIv.setBackgroundResource(R.drawable.slide_sound_none);
			mHasMessageIv.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 刷新用户信息UI
	 */
	private void refreshUserInfoViews() {
		// Photo URL is pUrl + photo + resize suffix, cached under photo + "_sm"; an empty photo
		// leaves the image as it was.
		if (application.isLogin()) {
			mUserNameTv.setText(application.getUser_2().getNick());
			if(!TextUtils.isEmpty(application.getUser_2().getPhoto()))
				mImageFetcher.loadImage(application.getUser_2().getpUrl()+application.getUser_2().getPhoto()+"?imageView/1/w/128/h/128", application.getUser_2().getPhoto()+"_sm", mPhotoViewIv,128);
			//用户默认车辆信息
			if(application.getUserDefaultCar() != null) {
				mCarModelTv.setText(application.getUserDefaultCar().getCarNO());
			} else if(application.getUserDefaultCar() == null &&  application.getUser_2() != null && application.getUser_2().getCars() != null && application.getUser_2().getCars().size() != 0) {
				mCarModelTv.setText(((UserCar) application.getUser_2().getCars().get(0)).getCarNO());
			} 
			else {
				mCarModelTv.setText(R.string.has_no_car);
			}
		} else {
			mUserNameTv.setText(R.string.not_login);
			mCarModelTv.setText(R.string.has_no_car);
			// Logging out clears the photo so the last user's picture does not remain.
			mPhotoViewIv.setImageBitmap(null);
		}
		
		// The city label only changes for a non-empty city, so an empty one leaves the previous
		// text.
		if (!TextUtils.isEmpty(SCJApplication.getInstance().getCity())) {
			mCityTv.setText(SCJApplication.getInstance().getCity());
		}
	}
	
	/**
	 * 刷新天气UI
	 * 
	 * @param temperature
	 * @param washIndex
	 * @param wid
	 * @param weather
	 */
	private void refreshWeatherViews(String temperature, String washIndex,
			String wid, String weather) {
		// Icon comes from the asset "wid_" + wid + ".png"; e.g. wid "3" loads "wid_3.png". A
		// missing asset throws IOException, which is printed and leaves the icon unchanged.
		if (!TextUtils.isEmpty(wid)) {// 天气状态ID
			try {
				Bitmap bm = BitmapFactory.decodeStream(getResources().getAssets().open("wid_"+wid+".png"));
				mWeatherIv.setImageBitmap(bm);
				mWeatherIv.setVisibility(View.VISIBLE);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Text joins three fields with spaces; e.g. "18", "Sunny", "Good" gives "18 Sunny Good".
		// An empty temperature leaves the old text.
		if (!TextUtils.isEmpty(temperature)) {
			mWeatherTv.setText(temperature + " " + weather + " " + washIndex);
		}
	}
	
	/**
	 * 基本操作信息请求
	 */
	private void getBaseOptTask() {
		// Sends push token, a fixed device type and app version; uid is replaced by the user's id
		// only when logged in.
		String deviceCode = application.getPushToken();
		String deviceType = "2";
		String appVer = SCJApplication.getInstance().getAppVerName();
		String uid = "1";
		if (application.isLogin()) {
			uid = application.getUser_2().getUid();
		}
		BaseOptRequest request = new BaseOptRequest(new BaseOptResponse(),deviceCode, deviceType, appVer, uid);
		request.sendResquest();
	}
	
	/**
	 * 天气
	 */
	private void getWeatherInfoTask() {
		// Without a stored city no request is sent; the label update is guarded because the view
		// may not exist yet.
		if ( !TextUtils.isEmpty(application.getCity())) {
			if (mCityTv != null) {
				mCityTv.setText(application.getCity());
			}
			GetWeatherInfoRequest request = new GetWeatherInfoRequest(
					new GetWeatherInfoResponseHandler(), application.getCity());
			request.sendResquest();
		}
	}
	
	/**
	 * 
	 *	获取天气信息  响应处理
	 */
	private class GetWeatherInfoResponseHandler extends MyJsonHttpResponseHandler {
		
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// Responses arriving after the page stopped are dropped; any missing key throws
			// JSONException, shows a toast and keeps the old weather.
			if(isPageStop) return;
			try {
				String temperature = response.getString("temperature");
				String washIndex = response.getString("washIndex");
				String wid = response.getString("wid");
				String weather = response.getString("weather");
				refreshWeatherViews(temperature, washIndex, wid, weather);
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(R.string.response_json_error_tip);
			}
		}
		

		@Override
		public void onFinish() {
			super.onFinish();
		}
	}
	
	
	
	
	/**
	 * 
	 *	基本操作信息请求  响应处理
	 */
	private class BaseOptResponse extends MyJsonHttpResponseHandler {
		
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// As with weather, responses after the page stopped are ignored.
			if(isPageStop) return;
			try {
				String appVer = response.getString("appVer");
				int unReadedCount = response.getInt("unReadedCount");
				int newWzCount = response.getInt("newWzCnt");
				// A positive violation count sets the application flag, then shows the dot and
				// MainActivity's indicator.
				if(newWzCount > 0) {
					application.setHasNewWzMessage(true);
					if(application.isHasNewWzMessage()) {
						mWzRedCircleIv.setVisibility(View.VISIBLE);
						((MainActivity)getActivity()).leftToggleHasNew();
					}
				}
				
				// The ignore flag suppresses at most one response: whenever the count is not
				// applied, the flag is reset to false. E.g. ignore true with 3 unread shows
				// nothing and clears the flag; the next response with 3 unread shows them.
				if (unReadedCount > 0 && !application.isIgnoreBaseOptMsg()) {
					MainActivity.mSystemMsgCount = unReadedCount;
					mHandler.sendEmptyMessage(SYS_MSG);
				} else {
					application.setIgnoreBaseOptMsg(false);
				}
				
				// Any mismatch with the local version name, in either direction, enters the update
				// path.
				if(!appVer.equals(SCJApplication.getInstance().getAppVerName())) {
					MainActivity.appDownUrl = "";
					MainActivity.appUpdateContent = "";
					MainActivity.appDownUrl = response.getString("appDownUrl");
					MainActivity.appUpdateContent = response.getString("upt");
					// Replaces each backslash-backslash-n sequence in the text with a real newline
					// before the dialog shows it.
					MainActivity.appUpdateContent = MainActivity.appUpdateContent.replace("\\\\n", "\n");
					// "forced" is compared as the string "true"; any other value gives the
					// non-forced path.
					if(response.getString("forced").equals("true")) {//强制更新
						mHandler.sendEmptyMessage(FORCE_UPDATE);
					} else {
						mHandler.sendEmptyMessage(HAS_UPDATE);
					}
				}
				
			} catch (JSONException e) {
				// Parse failures here are only printed; no toast is shown.
				e.printStackTrace();
			}
		}
	}
	
	
	
	/**
	 * 
	 *	新消息接收广播
	 */
	private class AppNewMessageBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The type comes from the application object, not from the broadcast intent.
			int messageType = SCJApplication.getInstance().getMessageType();
			// Opens evaluation with the stored trade code, then clears it, marks a new system
			// message and broadcasts orderStateChange for other listeners.
			if (messageType == 6) {// 服务完成，提醒评价
				Toast.makeText(
						context,
						"您的服务已完成,评价商家,可以获得红包哦！", Toast.LENGTH_LONG).show();
				Intent evaluateIntent = new Intent(activity, EvaluateActivity.class);
				evaluateIntent.putExtra("com.torrotor.mobile.scj.from_push", true);
				evaluateIntent.putExtra("com.torrotor.mobile.scj.tradeCode", SCJApplication.getInstance().getTradeCode());
				startActivity(evaluateIntent);
				SCJApplication.getInstance().setTradeCode("");
				MainActivity.mSystemMsgCount = 1;
				refreshMessageView();
				Intent intentBrocast = new Intent();
				intentBrocast.setAction("com.torrotor.orderStateChange");
				context.sendBroadcast(intentBrocast);		
			} else if(messageType == 8) {// 新系统消息
				// Clears the stored link and forces the new-message branch of refreshMessageView.
				SCJApplication.getInstance().setNewLink("");
				MainActivity.mSystemMsgCount = 1;
				refreshMessageView();
				showToast(R.string.has_new_sys_message);
			} else if(messageType == 9) {// 新违章消息
				// Only the dot and MainActivity's indicator change; the application's
				// new-violation flag is left as it is.
				mWzRedCircleIv.setVisibility(View.VISIBLE);
				((MainActivity)getActivity()).leftToggleHasNew();
				showToast(R.string.has_new_wz_message);
			}
		}
	}
	
	/**
	 * 
	 *	用户信息修改广播
	 */
	private class AppUserInfoModifyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-reads nickname, photo, car plate and city from the application object.
			refreshUserInfoViews();
		}
	}
	
	/**
	 * 
	 *	登录广播
	 */
	private class AppLoginBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-sends base info so the request now carries the logged-in user's uid.
			getBaseOptTask();
		}
	}
	
	/**
	 * 
	 *	城市切换广播
	 */
	private class AppCityModifyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Same refresh trio as confirming a city switch in the location dialog.
			getWeatherInfoTask();
			activity.getAppServiceIndexTask();
			activity.getAppActivityIndexTask();
		}
	}
}
