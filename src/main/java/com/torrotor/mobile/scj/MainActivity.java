/*
 * Hosts the app's home screen: a side drawer, a two-page pager (a service list and an activity
 * list, each pull-to-refresh), and a category layer that filters the service list. Both lists load
 * through HTTP requests keyed by a city id looked up in a bundled city database; each response
 * handler swaps in a new list and adapter, then ends the pull animation. The static
 * currentFilterType is shared by the category callback, the service request, the response handler
 * and the item-click logic, which all agree that filter 0 or 1 puts a fixed car-wash entry first.
 * onResume routes pending push state (trade code, links, system and violation messages) to other
 * screens, and gestures and the back key open the drawer or exit the process.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.adapter.ClassifyAdapter;
import com.torrotor.mobile.scj.adapter.ProductAdapter;
import com.torrotor.mobile.scj.adapter.ScjActivityAdapter;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.core.GetAppActivityRequest;
import com.torrotor.mobile.scj.http.request.core.GetAppFilterRequest;
import com.torrotor.mobile.scj.http.request.core.GetAppIndexRequest;
import com.torrotor.mobile.scj.http.request.vip.GetVipTimesRequest;
import com.torrotor.mobile.scj.model.Product;
import com.torrotor.mobile.scj.model.ScjActivity;
import com.torrotor.mobile.scj.model.ServiceCategory;
import com.torrotor.mobile.scj.utils.DBUtils;
import com.torrotor.mobile.scj.utils.IntentUtils;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.torrotor.mobile.scj.view.RestrictionViewPager;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ClassifyAdapter.CategoryFilter so the category grid can call filterServiceCategory
 * when a category is picked.
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener, AMapLocationListener,
		ClassifyAdapter.CategoryFilter {
	private static final String TAG = "MainFragmentActivity";

	/**
	 * Arbitrary ids for the two tabs; changeTab maps TAB_SERVICE to pager page 0 and TAB_ACTIVITY
	 * to page 1.
	 */
	private static final int TAB_SERVICE = 120;
	private static final int TAB_ACTIVITY = 125;
	/**
	 * Holds the last tab passed to changeTab, but changeTab resets it to 0 before comparing.
	 */
	private int mCurrentTab = 0;

	private DrawerLayout mDrawerLayout;
	private RestrictionViewPager mViewPager;

	private TextView mClassifyTv, mTabServieTv, mTabActivityTv;
	private RelativeLayout mTabServiceRl, mTabActivityRl;
	private View mTabServiceLine, mTabActivityLine;
	private ImageView mCloseClassifyLayerIv, mToggleHasNewIv;
	/**
	 * Refers to the same view as mToggleHasNewIv; findViews assigns both at once.
	 */
	public ImageView mNewView; // 菜单按钮上的新标记（即 mToggleHasNewIv），CardsFragment 读取

	private PullToRefreshListView mServiceLv;
	private RelativeLayout mServiceRl;
	private ProductAdapter mServiceAdapter;
	/**
	 * Backing list for the service page; it is replaced, not mutated, whenever a service response
	 * arrives.
	 */
	private List<Product> mServiceProductList;

	private PullToRefreshListView mActivityLv;
	private RelativeLayout mActivityRl;
	private ScjActivityAdapter mActivityAdapter;
	private List<ScjActivity> mActivityProductList;

	private LinearLayout mClassifyLayerLl, mActivityEmptyLl;
	private GridView mClassifyGv;
	private ClassifyAdapter mClassifyAdapter;
	private List<ServiceCategory> mDataList;

	private Button mActEmptyBtn;
	private ImageView mActEmptyIv;

	/**
	 * Static flag shared with other screens: onResume sets it to 1 for an unread system message,
	 * and leftToggleNoMessage hides the marker only while it is 0.
	 */
	public static int mSystemMsgCount = 0;// 是否有未读消息，默认0条

	public static String appUpdateContent = "";
	public static String appDownUrl = "";

	/**
	 * Base address returned by the last service or activity response and passed to each new
	 * adapter; it is empty until the first response arrives.
	 */
	private String url = "";

	public static final int ORDER_LIST_REQ = 800;
	/**
	 * Static service filter type; 0 is the "ALL" entry that initClassifyLayer and the filter
	 * handler always put first.
	 */
	public static int currentFilterType = 0;// 当前服务分类的级别

	// 上次按返回键的时间
	private long mExitTime;
	/**
	 * Registered in init and unregistered in onDestroy, so both calls stay paired with this
	 * activity's lifetime.
	 */
	private OpenServiceListBroadcastReciver openServiceListReciver;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ORDER_LIST_REQ) {
				Intent intent = new Intent(MainActivity.this, EvaluateActivity.class);
				intent.putExtra("com.torrotor.mobile.scj.from_push", true);
				intent.putExtra("com.torrotor.mobile.scj.tradeCode", SCJApplication.getInstance().getTradeCode());
				// The trade code is cleared once it has been read, so the next onResume neither
				// posts this message again nor reopens the screen.
				SCJApplication.getInstance().setTradeCode("");
				startActivity(intent);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The flag is only raised here, never cleared, so a later intent without the extra cannot
		// wipe a pending notification state before onResume handles it.
		if (getIntent() != null && !application.isFromNotification()) {
			application.setFromNotification(getIntent().getBooleanExtra(
					"com.torrotor.mobile.scj.pushFromNotification", false));
		}

		// Order matters: views must be found before listeners and adapters are attached, and
		// excuteTask needs the list built in initViews.
		init();
		findViews();
		addListeners();
		initViews();
		excuteTask();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Same rule as in onCreate: a notification flag that is already set stays set until
		// onResume consumes it.
		if (!application.isFromNotification()) {
			application.setFromNotification(intent.getBooleanExtra("com.torrotor.mobile.scj.pushFromNotification",
					false));
		}
		super.onNewIntent(intent);
	}

	public void leftToggle(View v) {
		mDrawerLayout.openDrawer(Gravity.LEFT);
	}

	public void leftToggleHasNew() {
		mToggleHasNewIv.setVisibility(View.VISIBLE);
	}

	public void leftToggleNoMessage() {
		// The marker stays visible while either an unread system message or a new violation
		// message is pending.
		if (mSystemMsgCount == 0 && !application.isHasNewWzMessage()) {
			mToggleHasNewIv.setVisibility(View.GONE);
		}
	}

	/**
	 * Marks the app as running and listens for the broadcast that switches back to the service
	 * list.
	 */
	private void init() {
		((SCJApplication) getApplication()).setAppRunning(true);

		// 切换服务分类
		IntentFilter intentUserInfoFilter = new IntentFilter();
		intentUserInfoFilter.addAction("com.torrotor.mobile.openServiceList");
		openServiceListReciver = new OpenServiceListBroadcastReciver();
		registerReceiver(openServiceListReciver, intentUserInfoFilter);
	}

	private void findViews() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
		// A scrim color of 0 removes the dark overlay DrawerLayout normally draws over the content
		// while a drawer is open.
		mDrawerLayout.setScrimColor(0);

		mClassifyTv = (TextView) findViewById(R.id.act_main_classify_tv);
		mClassifyLayerLl = (LinearLayout) findViewById(R.id.act_main_classify_layer_Ll);
		mCloseClassifyLayerIv = (ImageView) findViewById(R.id.act_main_classify_close_iv);

		mTabServieTv = (TextView) findViewById(R.id.act_main_tab_service_tv);
		mTabServiceLine = findViewById(R.id.act_main_service_line);
		mTabServiceRl = (RelativeLayout) findViewById(R.id.act_main_tab_service_rl);

		mTabActivityTv = (TextView) findViewById(R.id.act_main_tab_activity_tv);
		mTabActivityLine = findViewById(R.id.act_main_activity_line);
		mTabActivityRl = (RelativeLayout) findViewById(R.id.act_main_tab_activity_rl);

		mViewPager = (RestrictionViewPager) findViewById(R.id.act_main_vp);
		mClassifyGv = (GridView) findViewById(R.id.act_main_classify_gv);
		mNewView = mToggleHasNewIv = (ImageView) findViewById(R.id.act_main_menu_toggle_has_new_iv);
	}

	private void addListeners() {
		addDrawerLayoutListener();
		mClassifyTv.setOnClickListener(this);
		mCloseClassifyLayerIv.setOnClickListener(this);
		mTabServiceRl.setOnClickListener(this);
		mTabActivityRl.setOnClickListener(this);
		mClassifyLayerLl.setOnClickListener(this);

		// Holds the uptime of the last five title taps, oldest first; zeros mean no tap has been
		// recorded yet.
		long[] mHits = new long[5];
		findViewById(R.id.act_main_title_tv).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
				// 将mHits的最后一位设置为当前的开机时间
				mHits[mHits.length - 1] = SystemClock.uptimeMillis();
				// The last five tap times form a sliding window: each tap shifts the older times
				// left and appends the current uptime, so the check holds when the first of five
				// taps falls within 2500 ms of the fifth; then the server address setting opens and
				// the newest slot is cleared.
				if (mHits[0] > (mHits[mHits.length - 1] - 2500) && mHits[mHits.length - 1] != 0) {
					startActivityForResult(new Intent(MainActivity.this, SettingIPActivity.class), SettingIPActivity.SETTING_IP_REQUEST);
					// Clearing the newest slot means the next four taps cannot complete a new
					// window; a fresh run of five taps is needed to open the screen again.
					mHits[mHits.length - 1] = 0;
				}
			}
		});
	}

	private void addDrawerLayoutListener() {
		// Animates the content as a drawer moves, so the main screen shrinks and shifts aside
		// instead of being covered.
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				View mContent = mDrawerLayout.getChildAt(0);
				View mMenu = drawerView;
				float scale = 1 - slideOffset;
				// rightScale runs from 1 when the drawer is closed to 0.8 when it is fully open;
				// at slideOffset 0.5 it is 0.8 + 0.5 * 0.2 = 0.9.
				float rightScale = 0.8f + scale * 0.2f;

				// Menus tagged "LEFT" in the layout take this branch; any other drawer takes the
				// mirrored branch below.
				if (drawerView.getTag().equals("LEFT")) {
					// The menu grows from 0.7 (closed) to 1 (open) and fades from 0.6 to 1
					// opacity, while the content slides right by the menu's width times
					// slideOffset.
					float leftScale = 1 - 0.3f * scale;

					ViewHelper.setScaleX(mMenu, leftScale);
					ViewHelper.setScaleY(mMenu, leftScale);
					ViewHelper.setAlpha(mMenu, 0.6f + 0.4f * (1 - scale));
					ViewHelper.setTranslationX(mContent, mMenu.getMeasuredWidth() * (1 - scale));
					// The pivot sits at the content's left edge and vertical middle, so shrinking
					// keeps that edge next to the menu.
					ViewHelper.setPivotX(mContent, 0);
					ViewHelper.setPivotY(mContent, mContent.getMeasuredHeight() / 2);
					mContent.invalidate();
					ViewHelper.setScaleX(mContent, rightScale);
					ViewHelper.setScaleY(mContent, rightScale);
				} else {
					ViewHelper.setTranslationX(mContent, -mMenu.getMeasuredWidth() * slideOffset);
					// For the other drawer the content slides left and shrinks toward its right
					// edge instead.
					ViewHelper.setPivotX(mContent, mContent.getMeasuredWidth());
					ViewHelper.setPivotY(mContent, mContent.getMeasuredHeight() / 2);
					mContent.invalidate();
					ViewHelper.setScaleX(mContent, rightScale);
					ViewHelper.setScaleY(mContent, rightScale);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				// Whenever any drawer closes, the right drawer is locked closed so it cannot be
				// dragged open by a swipe.
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
			}
		});
	}

	@SuppressLint("InflateParams")
	private void initViews() {
		// The category layer is set up first because it reads the cached filter list that the
		// service page depends on.
		initClassifyLayer();

		// 初始化service列表
		mServiceProductList = new ArrayList<Product>();
		// Seeds the list with the fixed car-wash entry, so the later changeTab(TAB_SERVICE) sees a
		// non-empty list and leaves the first load to excuteTask.
		mServiceProductList.add(new Product("365全年免费洗车", "SUICHEJI", "0", "365全年免费洗车"));
		mServiceAdapter = new ProductAdapter(context, mServiceProductList, url);

		// 初始化活动列表
		mActivityProductList = new ArrayList<ScjActivity>();
		mActivityAdapter = new ScjActivityAdapter(context, mActivityProductList, url);

		LayoutInflater inflater = getLayoutInflater();
		// Both pages inflate the same layout; only the activity page uses the empty-state views
		// and the contact button.
		View serviceView = inflater.inflate(R.layout.vp_product_new_lv, null);
		View activityView = inflater.inflate(R.layout.vp_product_new_lv, null);

		mServiceLv = (PullToRefreshListView) serviceView.findViewById(R.id.act_main_product_new_lv);
		mServiceRl = (RelativeLayout) serviceView.findViewById(R.id.act_main_product_new_rl);
		mActivityLv = (PullToRefreshListView) activityView.findViewById(R.id.act_main_product_new_lv);
		mActivityRl = (RelativeLayout) activityView.findViewById(R.id.act_main_product_new_rl);
		mActivityEmptyLl = (LinearLayout) activityView.findViewById(R.id.vp_product_new_empty_ll);
		mActEmptyBtn = (Button) activityView.findViewById(R.id.vp_product_new_contact_us_btn);
		mActEmptyIv = (ImageView) activityView.findViewById(R.id.vp_product_new_empty_iv);
		mActEmptyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(IntentUtils.startDial(getString(R.string.contact_us_telnum)));
			}
		});

		mServiceLv.setAdapter(mServiceAdapter);
		mServiceLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mActivityLv.setAdapter(mActivityAdapter);
		mActivityLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		mServiceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The pull-to-refresh list counts its header row, so list index is position - 1
				// and position 1 is the first row; with filter 0 or 1 that row is the fixed
				// car-wash entry, which goes to the VIP check instead of a web page.
				if (position==1) {
					if (MainActivity.currentFilterType == 0 || MainActivity.currentFilterType == 1) {
						getVipTimesTask();
					} else {
						openSerAndActWebActivity(mServiceProductList.get(position - 1).getServiceUrl());
					}
				} else {
					openSerAndActWebActivity(mServiceProductList.get(position - 1).getServiceUrl());
				}
			}
		});

		mServiceLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling down reloads the service list; setRefreshing elsewhere also ends up
				// here.
				getAppServiceIndexTask();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
		});

		mActivityLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Uses the same header offset as the service list: row index is position - 1.
				openSerAndActWebActivity(mActivityProductList.get(position - 1).getActivityUrl());
			}

		});

		mActivityLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getAppActivityIndexTask();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
		});

		mViewPager.setAdapter(new ListPagerAdapter());
		// Selecting the service tab here highlights it and shows page 0.
		changeTab(TAB_SERVICE);
	}

	/**
	 * Builds the category list: "ALL" with type 0 comes first, then the entries from the cached
	 * filter response stored in preferences.
	 */
	private void initClassifyLayer() {
		mDataList = new ArrayList<ServiceCategory>();
		mDataList.add(new ServiceCategory("ALL", 0));

		if (!PrefUtils.getString(context, "com.torrotor.mobile.scj.filter_data", "").equals("")) {
			try {
				JSONArray jsonArray = new JSONObject(PrefUtils.getString(context,
						"com.torrotor.mobile.scj.filter_data", "")).getJSONArray("list");
				int size = jsonArray.length();

				List<ServiceCategory> tempCategory = new ArrayList<ServiceCategory>();
				tempCategory.add(new ServiceCategory("ALL", 0));
				for (int i = 0; i < size; i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					tempCategory.add(new ServiceCategory(item.getString("serviceDesc"), item.getInt("serviceType")));
				}

				// The parsed list replaces mDataList only after every item has parsed, so a
				// malformed cache leaves just the "ALL" entry.
				mDataList = tempCategory;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		mClassifyAdapter = new ClassifyAdapter(context, mDataList, this);

		// Column count follows list size, "ALL" included: more than 8 entries give 3 columns, 5 to
		// 8 give 2, and up to 4 give 1; for example 6 categories plus "ALL" make 7 entries and 2
		// columns.
		if (mDataList.size() > 8) {
			mClassifyGv.setNumColumns(3);
		} else if (mDataList.size() > 4) {
			mClassifyGv.setNumColumns(2);
		} else {
			mClassifyGv.setNumColumns(1);
		}

		mClassifyGv.setAdapter(mClassifyAdapter);
	}

	/**
	 * 打开服务及活动网页
	 * 
	 * @param url
	 */
	private void openSerAndActWebActivity(String url) {
		// Without a chosen city, the user is sent to pick one instead of seeing the page.
		if (!TextUtils.isEmpty(application.getCity())) {
			Intent intentProduct = new Intent(this, WebActivity.class);
			intentProduct.putExtra("url", url);
			startActivity(intentProduct);
		} else {
			startActivity(new Intent(this, SelectCityActivity.class));
		}
	}

	private void excuteTask() {
		// setRefreshing shows the pull header and fires onPullDownToRefresh, which sends the first
		// service request.
		mServiceLv.setRefreshing();
	}

	/**
	 * Serves the two prebuilt page containers instead of inflating new ones; page 0 is the service
	 * list and any other position is the activity list.
	 */
	private class ListPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			RelativeLayout view = null;
			if (position == 0) {
				container.addView(mServiceRl);
				view = mServiceRl;
			} else {
				container.addView(mActivityRl);
				view = mActivityRl;
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The same container instances are added again later, so they must be detached here; a
			// view that still has a parent cannot be added to the pager again.
			container.removeView((View) object);
		}
	}

	private float startX, endX;
	private float startY, endY;

	/**
	 * Treats a rightward swipe anywhere on screen as a request to open the left drawer.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = ev.getX();
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			endX = ev.getX();
			endY = ev.getY();

			float sensitivity = 40;
			float sensitivityY = 160;
			// A swipe counts when the finger moves right at least 40 px with under 160 px of
			// vertical drift; down at (100,500) and up at (150,560) gives dx 50 and dy 60, which
			// opens the drawer.
			if ((endX - startX) >= sensitivity && Math.abs(endY - startY) < sensitivityY) {
				if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
					mDrawerLayout.openDrawer(Gravity.LEFT);
					// Returning true consumes the release, so views underneath do not also get a
					// click from the swipe.
					return true;
				}
			}
			break;
		default:
			break;
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Result 880 only clears the stored user data; result 990 clears it and then ends the
			// whole process.
			if (requestCode == 880) {
				quitApp();
			} else if (requestCode == 990) {// 清空所有的用户信息
				SCJApplication.getInstance().clearAppUserData();
				SCJApplication.getInstance().setAppRunning(false);

				finish();
				// Analytics is told the process is ending before it is killed.
				MobclickAgent.onKillProcess(getApplicationContext());
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A logged-in user with a pending trade code goes to the evaluation screen 800 ms later
		// through mHandler; all other notification handling waits until no trade code is pending.
		if (SCJApplication.getInstance().isLogin() && !TextUtils.isEmpty(SCJApplication.getInstance().getTradeCode())) {
			mHandler.sendEmptyMessageDelayed(ORDER_LIST_REQ, 800);
		} else {
			if (application.isFromNotification()) {
				// A pushed link takes priority: it is opened in the web screen, then cleared along
				// with the system-message flag.
				if (!TextUtils.isEmpty(SCJApplication.getInstance().getNewLink())) {
					Intent intentW = new Intent(this, WebActivity.class);
					intentW.putExtra("url", SCJApplication.getInstance().getNewLink());

					SCJApplication.getInstance().setNewLink("");
					application.setHasNewSysMessage(false);
					startActivity(intentW);
					application.setFromNotification(false);
				} else {
					if (application.isHasNewSysMessage()) {
						// A logged-in user goes straight to the message list and the rest of
						// onResume is skipped; otherwise the unread count is raised so the drawer
						// marker stays visible.
						if (application.isLogin()) {
							startActivity(new Intent(this, MessageListActivity.class));
							application.setHasNewSysMessage(false);
							application.setFromNotification(false);
							return;
						} else {
							MainActivity.mSystemMsgCount = 1;
							application.setFromNotification(false);
						}
					}

					if (application.isHasNewWzMessage() && application.isLogin()) {
						// Violation results can only be opened for a default car that has a
						// positive violation config id; otherwise only a toast is shown and the
						// new-message flag stays set.
						if (application.getUserDefaultCar() != null && application.getUserDefaultCar().getWzCfgId() > 0) {
							Intent intent = new Intent(this, WZResultListActivity.class);
							String carId = application.getUserDefaultCar().getCarId();
							String carNO = application.getUserDefaultCar().getCarNO();
							intent.putExtra("com.torrotor.mobile.scj.carId", carId);
							intent.putExtra("com.torrotor.mobile.scj.carNO", carNO);
							startActivity(intent);
							application.setHasNewWzMessage(false);
						} else {
							showToast(R.string.has_new_wz_message);
						}
						// The notification state is consumed whether or not the results screen
						// could be opened.
						application.setFromNotification(false);
					}
				}
			} else {
				// Outside a notification launch, a pending system message only raises the unread
				// count for the drawer marker.
				if (application.isHasNewSysMessage()) {
					MainActivity.mSystemMsgCount = 1;
				}


				if (application.isHasNewWzMessage()) {

				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (openServiceListReciver != null) {
			unregisterReceiver(openServiceListReciver);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_main_classify_tv:
			// The cached categories are shown at once while a fresh filter request runs; its
			// response may swap in a new adapter while the layer is open.
			getAppFilterTask();
			showClassifyLayer();
			break;
		case R.id.act_main_tab_service_rl:
			changeTab(TAB_SERVICE);
			break;
		case R.id.act_main_tab_activity_rl:
			changeTab(TAB_ACTIVITY);
			break;
		case R.id.act_main_classify_close_iv:
			hideClassifyLayer();
			break;
		default:
			break;
		}
	}

	private void showClassifyLayer() {
		// A new adapter is built from the current mDataList each time the layer opens.
		mClassifyAdapter = new ClassifyAdapter(context, mDataList, this);
		mClassifyGv.setAdapter(mClassifyAdapter);

		final Animation zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
		mClassifyLayerLl.startAnimation(zoomInAnimation);
		zoomInAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		mClassifyLayerLl.setVisibility(View.VISIBLE);
	}

	private void hideClassifyLayer() {
		final Animation animation = AnimationUtils.loadAnimation(this, R.anim.zoom_out);
		mClassifyLayerLl.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mClassifyLayerLl.setVisibility(View.GONE);
			}
		});
		mClassifyLayerLl.setVisibility(View.GONE);
	}

	/**
	 * Only the back key's press event is handled here; its release and all other keys go to the
	 * default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// An open category layer takes the back press first and is closed instead of counting
			// toward exit.
			if (mClassifyLayerLl.getVisibility() == View.VISIBLE) {
				hideClassifyLayer();
			} else {
				// Two presses within 1500 ms exit: a first press at time t shows a toast and
				// stores t; a second at t + 1000 ends the process, while one at t + 2000 shows the
				// toast again.
				if ((System.currentTimeMillis() - mExitTime) > 1500) {
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();
				} else {// 默认直接退出app
					SCJApplication.getInstance().setAppRunning(false);
					finish();
					MobclickAgent.onKillProcess(getApplicationContext());
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
			}
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	private void changeTab(int tab) {
		// Because the field is reset to 0 first, any nonzero tab id passes the check, so every
		// call restyles the tabs, even when the same tab is chosen again.
		this.mCurrentTab = 0;
		if (this.mCurrentTab != tab) {
			this.mCurrentTab = tab;

			int grey = getResources().getColor(R.color.scj_grey);
			mTabServieTv.setTextColor(grey);
			mTabActivityTv.setTextColor(grey);

			mTabServiceLine.setVisibility(View.GONE);
			mTabActivityLine.setVisibility(View.GONE);

			int blue = getResources().getColor(R.color.scj_blue);
			switch (tab) {
			case TAB_SERVICE:
				mClassifyTv.setVisibility(View.VISIBLE);
				mViewPager.setCurrentItem(0, true);
				mTabServieTv.setTextColor(blue);
				mTabServiceLine.setVisibility(View.VISIBLE);
				// The service page loads only when its list is empty; after initViews it holds the
				// fixed entry, so switching back does not reload it.
				if (mServiceProductList.size() == 0) {
					getAppServiceIndexTask();
				}
				break;
			case TAB_ACTIVITY:
				mClassifyTv.setVisibility(View.GONE);
				mViewPager.setCurrentItem(1, true);
				mTabActivityTv.setTextColor(blue);
				mTabActivityLine.setVisibility(View.VISIBLE);
				if (mActivityProductList.size() == 0) {
					// setRefreshing fires the activity list's pull listener, which calls
					// getAppActivityIndexTask.
					mActivityLv.setRefreshing();
				}
				break;
			default:
				break;
			}
		}
	}

	private void quitApp() {
		SCJApplication.getInstance().clearAppUserData();
	}

	/**
	 * Parses the service response into a new list and adapter; onFinish always ends the pull
	 * animation, so the list never stays stuck refreshing.
	 */
	private class GetAppIndexResponseHandler extends MyJsonHttpResponseHandler {

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			try {
				// The returned url becomes the base address given to the new adapter and is also
				// read later by the activity adapter.
				url = response.getString("url");
				JSONArray jsonArray = response.getJSONArray("serviceList");
				int size = jsonArray.length();
				List<Product> tempList = new ArrayList<Product>();

				// This check matches the item-click logic: only for filters 0 and 1 is the first
				// row the fixed car-wash entry.
				if (MainActivity.currentFilterType == 0 || MainActivity.currentFilterType == 1) {
					tempList.add(new Product("365全年免费洗车", "SUICHEJI", "0", "365全年免费洗车"));
				}

				for (int i = 0; i < size; i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					tempList.add(new Product(item.getString("serviceUrl"), item.getString("picture"), item.getString("id"),
							item.getString("title")));
				}

				mServiceProductList = tempList;
				mServiceAdapter = new ProductAdapter(context, mServiceProductList, url);
				// Setting a fresh adapter replaces the whole list, so rows from the previous
				// filter never mix with the new ones.
				mServiceLv.setAdapter(mServiceAdapter);
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(R.string.response_json_error_tip);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			mServiceLv.onRefreshComplete();
		}
	}

	/**
	 * Refreshes the category list from the server, but only when the response text differs from
	 * the cached copy, so an unchanged response keeps the current adapter.
	 */
	private class GetAppFilterResponseHandler extends MyJsonHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);

			if (!PrefUtils.getString(context, "com.torrotor.mobile.scj.filter_data", "").equals(response.toString())) {
				try {
					// The cache is written before parsing, so initClassifyLayer on the next launch
					// reads this same response.
					PrefUtils.writeString(context, "com.torrotor.mobile.scj.filter_data", response.toString());

					JSONArray jsonArray = response.getJSONArray("list");
					int size = jsonArray.length();

					List<ServiceCategory> tempCategory = new ArrayList<ServiceCategory>();
					tempCategory.add(new ServiceCategory("ALL", 0));
					for (int i = 0; i < size; i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						tempCategory.add(new ServiceCategory(item.getString("serviceDesc"), item.getInt("serviceType")));
					}

					mDataList = tempCategory;
					mClassifyAdapter = new ClassifyAdapter(context, mDataList, MainActivity.this);

					if (mDataList.size() > 8) {
						mClassifyGv.setNumColumns(3);
					} else if (mDataList.size() > 4) {
						mClassifyGv.setNumColumns(2);
					} else {
						mClassifyGv.setNumColumns(1);
					}

					mClassifyGv.setAdapter(mClassifyAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(R.string.response_json_error_tip);
				}

			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}
	}

	/**
	 * Looks up the numeric city id for the chosen city and requests services for that city and the
	 * current filter; with no city the id stays "0".
	 */
	public void getAppServiceIndexTask() {
		String cityId = "0";
		if (!TextUtils.isEmpty(application.getCity())) {
			SQLiteDatabase db = DBUtils.openDatabase(context, "city_v5.db", R.raw.city_v5);
			Cursor cursor = db.rawQuery("SELECT CITY_ID FROM T_B_CITY WHERE CITY = ?",
					new String[] { application.getCity() });
			cursor.moveToFirst();
			// If more than one row matches the city name, the last one wins; with no match the id
			// stays "0".
			while (!cursor.isAfterLast()) {
				cityId = cursor.getString(0);
				cursor.moveToNext();
			}
			db.close();
			cursor.close();
		}

		GetAppIndexRequest request = new GetAppIndexRequest(new GetAppIndexResponseHandler(), cityId, currentFilterType);
		request.sendResquest();
	}

	private void getAppFilterTask() {
		GetAppFilterRequest filterRequest = new GetAppFilterRequest(new GetAppFilterResponseHandler());
		filterRequest.sendResquest();
	}

	/**
	 * Loads the activity list for the current city; the empty-state layout is hidden when a
	 * request starts and shown again only when a successful response has no items.
	 */
	private class GetAppActivityResponseHandler extends MyJsonHttpResponseHandler {

		@Override
		public void onStart() {
			mActivityEmptyLl.setVisibility(View.GONE);
			super.onStart();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			try {
				url = response.getString("url");
				JSONArray jsonArray = response.getJSONArray("list");
				int size = jsonArray.length();

				List<ScjActivity> tempActivityList = new ArrayList<ScjActivity>();
				for (int i = 0; i < size; i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					tempActivityList.add(new ScjActivity(item.getInt("status"), item.getString("activityUrl"), item
							.getString("activityPic")));
				}

				mActivityProductList = tempActivityList;
				mActivityAdapter = new ScjActivityAdapter(context, mActivityProductList, url);
				mActivityLv.setAdapter(mActivityAdapter);
				
				if (mActivityProductList.size()==0) {
					mActivityEmptyLl.setVisibility(View.VISIBLE);
					// The empty layout gets its image only when it is shown; the contact button
					// next to it dials the support number.
					mActEmptyIv.setBackgroundResource(R.drawable.empty3);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(R.string.response_json_error_tip);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			mActivityLv.onRefreshComplete();
		}
	}

	/**
	 * Uses the same city id lookup as getAppServiceIndexTask, without a filter type.
	 */
	public void getAppActivityIndexTask() {
		String cityId = "0";
		if (!TextUtils.isEmpty(application.getCity())) {
			SQLiteDatabase db = DBUtils.openDatabase(context, "city_v5.db", R.raw.city_v5);
			Cursor cursor = db.rawQuery("SELECT CITY_ID FROM T_B_CITY WHERE CITY = ?",
					new String[] { application.getCity() });
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				cityId = cursor.getString(0);
				cursor.moveToNext();
			}
			db.close();
			cursor.close();
		}
		GetAppActivityRequest activityRequest = new GetAppActivityRequest(new GetAppActivityResponseHandler(), cityId);
		activityRequest.sendResquest();
	}

	/**
	 * Decides the VIP screen from the account's VIP data; a progress dialog covers the request
	 * from onStart to onFinish.
	 */
	private class GetVipTimesHandler extends MyJsonHttpResponseHandler {

		@Override
		public void onStart() {
			showProgress(getResources().getString(R.string.loading), true);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// isPageStop is checked so that no new screen is started after this activity has
			// stopped.
			if (!isPageStop) {
				try {
					int times = response.getInt("times");
					String serviceId = response.getString("serviceId");
					String expired = response.getString("expired");
					// An empty expiry opens a fixed web page in WebActivity; otherwise the VIP
					// screen receives the use count, expiry and service id.
					if (TextUtils.isEmpty(expired)) {
						Intent intent=new Intent(MainActivity.this,WebActivity.class);
						intent.putExtra("url", "http://mp.carservice.example/client/vip/v_detail?scode=F6D99C7A187B4EC4B5CF0EBA08B9B0E8");
						startActivity(intent);
					}else {
						Intent intent=new Intent(MainActivity.this,VipActivity.class);
						intent.putExtra("times", times);
						intent.putExtra("expired", expired);
						intent.putExtra("serviceId", serviceId);
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			if (!isPageStop) {
				if (errorResponse == null) {
				}
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			dissProgress();
		}
	}

	/**
	 * Starts a location request first so the app's stored coordinates can update, then asks for
	 * VIP data; a user who is not logged in opens the VIP screen without those extras.
	 */
	public void getVipTimesTask() {
		getLocation();

		if (application.isLogin()) {
			GetVipTimesRequest request = new GetVipTimesRequest(new GetVipTimesHandler(), application.getUser_2().getUid());
			request.sendResquest();
		} else {
			startActivity(new Intent(this, VipActivity.class));
		}
	}

	private LocationManagerProxy mLocationManagerProxy;

	/**
	 * 请求定位，并开启GPS
	 */
	private void getLocation() {
		if (mLocationManagerProxy == null) {
			mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		}
		mLocationManagerProxy.requestLocationData("lbs", -1, 500, this);
		mLocationManagerProxy.setGpsEnable(true);
	}

	public void startLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		// The extra tells the login screen it was opened from this screen.
		intent.putExtra("com.torrotor.mobile.scj.from_main", true);
		overridePendingTransition(R.anim.rise, R.anim.rise_out);
		startActivity(intent);
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	/**
	 * Both branches store the coordinates on the application only when the error code is 0; the
	 * result then serves the whole app.
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (amapLocation.getProvider().equals("gps")) {

			if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
				SCJApplication.getInstance().setCurrentLat(amapLocation.getLatitude());// 获取纬度
				SCJApplication.getInstance().setCurrentLon(amapLocation.getLongitude());// 获取经度
			}

		} else {
			if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
				Bundle locBundle = amapLocation.getExtras();
				if (locBundle != null) {
					locBundle.getString("desc");
				}
				SCJApplication.getInstance().setCurrentLat(amapLocation.getLatitude());// 获取纬度
				SCJApplication.getInstance().setCurrentLon(amapLocation.getLongitude());// 获取经度
			}
		}
	}

	@Override
	public void filterServiceCategory(int filterType) {
		// Picking the current filter only closes the layer; a new filter updates the shared type,
		// redraws the grid, and refreshes the service list through its pull listener.
		if (filterType == currentFilterType) {
			hideClassifyLayer();
		} else {
			currentFilterType = filterType;
			mClassifyAdapter.notifyDataSetChanged();
			hideClassifyLayer();
			mServiceLv.setRefreshing();
		}
	}
	
	/**
	 * Handles the broadcast registered in init: it closes the drawer and shows the service tab.
	 */
	private class OpenServiceListBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			changeTab(TAB_SERVICE);
		}
	}
}
