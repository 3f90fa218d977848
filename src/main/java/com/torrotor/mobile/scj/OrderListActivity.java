/*
 * Lists the user's orders on three ViewPager pages: all orders, not yet serviced, and serviced.
 * Each page has its own Order list, OrderListAdapter, pull-to-refresh list view and has-more flag.
 * Tab clicks go through changeTab and swipes through onPageSelected, and either one starts a
 * refresh on the chosen page when its list is empty. Pull-down, pull-up and a scroll near the
 * bottom call excuteGetOrderListTask, whose per-request handler parses the JSON reply into that
 * page's list and rebuilds its adapter. An order-state broadcast sets a flag that makes onResume
 * clear all three lists and reload the current page.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.adapter.OrderListAdapter;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.core.GetOrderListRequest;
import com.torrotor.mobile.scj.model.Order;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's orders on three pager pages (all, not serviced, serviced). Each page has its
 * own order list, adapter, pull-to-refresh list and "has more" flag, and the tab that sent a
 * request decides which set its server response updates.
 */
public class OrderListActivity extends BaseActivity implements OnClickListener{

	/**
	 * Adapter of the all-orders page; onSuccess replaces it with a new instance whenever that page
	 * gets a reply.
	 */
	private OrderListAdapter adapter;

	/**
	 * Sort modes sent with each request. LOAD_REF has the same value 0 as LOAD_DEFAULT, so
	 * onSuccess treats a refresh as a replace (sortType 0), and only LOAD_MORE (2) appends to the
	 * existing list.
	 */
	private static final int LOAD_DEFAULT = 0;
	private static final int LOAD_REF = 0;
	private static final int LOAD_MORE = 2;

	/**
	 * Query types sent to the server as the type parameter; excuteGetOrderListTask maps 0 to
	 * TAB_ALL, 1 to TAB_NOT_SERVICE and anything else to TAB_ALREADY_SERVICE.
	 */
	private static final int QUERY_ALL = 0;// 查询全部订单
	private static final int QUERY_NOT_SERVICE = 1;// 查询未服务订单
	private static final int QUERY_NOT_EVALUATE = 2;// 查询已服务订单

	/**
	 * Tab ids read by changeTab, clearQueryListParam and the response handler. Their values differ
	 * from the query types and from pager positions 0 to 2, so they have to be converted rather
	 * than passed across.
	 */
	private static final int TAB_ALL = 120;
	private static final int TAB_NOT_SERVICE = 125;// 未服务
	private static final int TAB_ALREADY_SERVICE = 130;// 已服务
	/**
	 * The starting value 0 matches no TAB_ constant.
	 */
	private int mCurrentTab = 0;

	/**
	 * ViewPager容器的View
	 */
	private RelativeLayout mListViewRL;
	private RelativeLayout mNotServiceRl;
	private RelativeLayout mAlreadyServiceRl;
	/**
	 * One pull-to-refresh list per page, each inside the RelativeLayout of the same page that the
	 * pager adds to its container.
	 */
	private PullToRefreshListView mListView;
	private PullToRefreshListView mNotServiceListView;
	private PullToRefreshListView mAlreadyServiceListView;
	/**
	 * Empty-state layouts: pull-down hides them, and onSuccess shows one when its page's list ends
	 * up empty.
	 */
	private LinearLayout mListViewEmptyLl;
	private LinearLayout mNotServiceEmptyLl;
	private LinearLayout mAlreadyServiceEmptyLl;
	private ImageView mNotSerEmptyIv;
	private ImageView mAlreadySerEmptyIv;
	private TextView mNotSerEmptyTv1;
	private TextView mAlreadySerEmptyTv1;
	private TextView mNotSerEmptyTv2;
	private TextView mAlreadySerEmptyTv2;
	/**
	 * The all-orders page keeps its first empty-state button; initView hides that button on the
	 * other two pages and shows their second button instead.
	 */
	private Button mListViewEmptyBtn;
	private Button mNotSerEmptyBtn;
	private Button mNotSerEmptyBtn2;
	private Button mAlreadySerEmptyBtn;
	private Button mAlreadySerEmptyBtn2;

	/**
	 * Set by OrderStateChangeBroadcastReciver and cleared in onResume once it has started the
	 * reload.
	 */
	private boolean needRefresh = false;
	private OrderStateChangeBroadcastReciver orderReciver;

	/**
	 * Backing lists of the three pages. On a refresh, onSuccess assigns the parsed list to the
	 * field, so the adapter built earlier no longer holds the same list object; onSuccess
	 * therefore builds a new adapter around the current list after each reply.
	 */
	private List<Order> mOrderList = new ArrayList<Order>();
	private List<Order> mNotServiceList = new ArrayList<Order>();
	private List<Order> mAlreadyServiceList = new ArrayList<Order>();
	private ImageView mBackIv;
	private TextView mTabAllTv;
	private TextView mTabNotServiceTv;
	private TextView mTabAlreadyServiceTv;
	private View mTabAllLine;
	private View mTabNotServiceLine;
	private View mTabAlreadyServiceLine;
	private ViewPager mViewPager;

	private OrderListAdapter mNotServiceAdapter;
	private OrderListAdapter mAlreadyServiceAdapter;

	/**
	 * Last "url" value read from a reply, passed to every adapter created afterwards; the adapters
	 * built in initView get the initial value.
	 */
	private String url = "";

	/**
	 * Whether the server reported more orders for each page. hasMore starts false while the others
	 * start true, but clearQueryListParam sets a page's flag to true before its first load, and
	 * onSuccess overwrites it from each reply.
	 */
	private boolean hasMore = false;
	private boolean hasMoreNotService = true;
	private boolean hasMoreAlreadyService = true;

	/**
	 * Handler bound to the main thread, used in this class to post delayed Runnables; a message
	 * with what 400 reaches an empty case and does nothing.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 400:

				break;
			}
		};
	};

	/**
	 * The order matters: init registers the receiver, and findViewByIdAndAddListeners must run
	 * before initView, because initView sets the pager adapter and calls changeTab, which use
	 * mViewPager and the tab views found there.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		init();
		findViewByIdAndAddListeners();
		initView();
	}

	/**
	 * Registers the receiver for the order-state action, and onDestroy unregisters it, so the
	 * receiver stays live while the activity is in the background.
	 */
	private void init() {
		IntentFilter intentUserInfoFilter;
		intentUserInfoFilter = new IntentFilter();
		intentUserInfoFilter.addAction("com.torrotor.orderStateChange");
		this.orderReciver = new OrderStateChangeBroadcastReciver();
		registerReceiver(this.orderReciver, intentUserInfoFilter);
	}

	/**
	 * After a broadcast, all three lists are cleared. changeTab(mCurrentTab) then finds the
	 * current page empty and starts its refresh, and the other pages reload when they are next
	 * selected because their lists are empty too.
	 */
	@Override
	protected void onResume() {
		if (needRefresh) {
			// 刷新列表
			needRefresh = false;
			mOrderList.clear();
			mNotServiceList.clear();
			mAlreadyServiceList.clear();
			changeTab(mCurrentTab);
		}
		// Only the all-orders adapter is notified here.
		adapter.notifyDataSetChanged();

		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.orderReciver != null)
			unregisterReceiver(this.orderReciver);
	}

	/**
	 * Builds all three pages from the one layout vp_order_lv, inflated three times, so each page
	 * has its own copy of the same view ids and every lookup must go through that page's root
	 * view. The per-page listeners below differ only in the list, flag, view and query type they
	 * use, so a change to one usually has to be made to all three. Finally it sets up the pager
	 * and selects the all-orders tab, which starts the first load.
	 */
	@SuppressLint("InflateParams")
	private void initView() {

		LayoutInflater inflater = getLayoutInflater();

		// Inflated without a parent; ListPagerAdapter later adds each page's act_order_list_rl
		// view to the pager.
		View orderAllView = inflater.inflate(R.layout.vp_order_lv, null);
		View notServiceView = inflater.inflate(R.layout.vp_order_lv, null);
		View alreadyServiceView = inflater.inflate(R.layout.vp_order_lv, null);

		// 所有订单
		mListViewRL = (RelativeLayout) orderAllView.findViewById(R.id.act_order_list_rl);
		mListView = (PullToRefreshListView) orderAllView.findViewById(R.id.act_order_list_lv);
		mListViewEmptyLl = (LinearLayout) orderAllView.findViewById(R.id.act_order_list_empty_ll);
		mListViewEmptyBtn = (Button) orderAllView.findViewById(R.id.vp_order_lv_empty_btn);
		// Opens WebActivity on the fixed card page, clears the application's new-link value
		// through setNewLink, and finishes this screen.
		mListViewEmptyBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 打开洗车卡页
				Intent intentW = new Intent(OrderListActivity.this, WebActivity.class);
				intentW.putExtra("url", "http://mp.carwash.example/client/vip/v_detail?type=card");
				SCJApplication.getInstance().setNewLink("");
				startActivity(intentW);
				finish();
			}
		});

		// 未服务订单
		mNotServiceRl = (RelativeLayout) notServiceView.findViewById(R.id.act_order_list_rl);
		mNotServiceListView = (PullToRefreshListView) notServiceView.findViewById(R.id.act_order_list_lv);
		mNotServiceEmptyLl = (LinearLayout) notServiceView.findViewById(R.id.act_order_list_empty_ll);
		mNotSerEmptyIv = (ImageView) notServiceView.findViewById(R.id.act_order_list_empty_iv);
		// The not-serviced page overrides the shared layout's empty-state image and texts, hides
		// the first button and shows the second one.
		mNotSerEmptyIv.setBackgroundResource(R.drawable.empty2);
		mNotSerEmptyTv1 = (TextView) notServiceView.findViewById(R.id.act_order_list_empty_tv);
		mNotSerEmptyTv1.setText(R.string.order_list_empty_tips);
		mNotSerEmptyTv2 = (TextView) notServiceView.findViewById(R.id.act_order_list_empty_tv2);
		mNotSerEmptyTv2.setText(R.string.order_list_empty_tips2);
		mNotSerEmptyBtn = (Button) notServiceView.findViewById(R.id.vp_order_lv_empty_btn);
		mNotSerEmptyBtn.setVisibility(View.GONE);
		mNotSerEmptyBtn2 = (Button) notServiceView.findViewById(R.id.act_order_list_empty_btn2);
		mNotSerEmptyBtn2.setVisibility(View.VISIBLE);

		// Sends the open-service-list broadcast, then finishes this activity 600 ms later through
		// mHandler instead of at once.
		mNotSerEmptyBtn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 去下单
				// 切换到服务项目页

				Intent intent = new Intent();
				intent.setAction("com.torrotor.mobile.openServiceList");
				sendBroadcast(intent);

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 600);
			}
		});

		// 已服务订单
		mAlreadyServiceRl = (RelativeLayout) alreadyServiceView.findViewById(R.id.act_order_list_rl);
		mAlreadyServiceListView = (PullToRefreshListView) alreadyServiceView.findViewById(R.id.act_order_list_lv);
		mAlreadyServiceEmptyLl = (LinearLayout) alreadyServiceView.findViewById(R.id.act_order_list_empty_ll);
		mAlreadySerEmptyIv = (ImageView) alreadyServiceView.findViewById(R.id.act_order_list_empty_iv);
		mAlreadySerEmptyIv.setBackgroundResource(R.drawable.empty2);
		mAlreadySerEmptyTv1 = (TextView) alreadyServiceView.findViewById(R.id.act_order_list_empty_tv);
		mAlreadySerEmptyTv1.setText(R.string.order_list_empty_tips);
		mAlreadySerEmptyTv2 = (TextView) alreadyServiceView.findViewById(R.id.act_order_list_empty_tv2);
		mAlreadySerEmptyTv2.setText(R.string.order_list_empty_tips2);
		mAlreadySerEmptyBtn = (Button) alreadyServiceView.findViewById(R.id.vp_order_lv_empty_btn);
		mAlreadySerEmptyBtn.setVisibility(View.GONE);
		mAlreadySerEmptyBtn2 = (Button) alreadyServiceView.findViewById(R.id.act_order_list_empty_btn2);
		mAlreadySerEmptyBtn2.setVisibility(View.VISIBLE);

		// Same behaviour as the not-serviced page's second button.
		mAlreadySerEmptyBtn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 去下单
				// 切换到服务项目页

				Intent intent = new Intent();
				intent.setAction("com.torrotor.mobile.openServiceList");
				sendBroadcast(intent);

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 600);
			}
		});

		// All three adapters start from the current lists and url, and onSuccess swaps each one
		// for a new adapter after a reply.
		adapter = new OrderListAdapter(context, mOrderList, url);
		mListView.setAdapter(adapter);

		mNotServiceAdapter = new OrderListAdapter(context, mNotServiceList, url);
		mNotServiceListView.setAdapter(mNotServiceAdapter);

		mAlreadyServiceAdapter = new OrderListAdapter(context, mAlreadyServiceList, url);
		mAlreadyServiceListView.setAdapter(mAlreadyServiceAdapter);

		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(OrderListActivity.this, OrderDetailActivity.class);
				// The click position is one higher than the list index, so position 1 opens
				// mOrderList.get(0); the same offset is used on the other two pages.
				intent.putExtra("com.torrotor.mobile.scj.tradeCode", mOrderList.get(position - 1).getTradeCode());
				startActivity(intent);
			}
		});

		mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down hides the empty state, re-enables both pull directions and scrolls to
				// the top. It then requests with the newest order's created time (index 0), or an
				// empty value when there are no orders, and uses LOAD_REF so that onSuccess
				// replaces the whole list.
				mListViewEmptyLl.setVisibility(View.GONE);
				mListView.setMode(Mode.BOTH);
				ListView actualListView = mListView.getRefreshableView();
				actualListView.setSelection(0);
				String created = getNewCreateTime(mOrderList);
				if (TextUtils.isEmpty(created))
					excuteGetOrderListTask(QUERY_ALL, "", LOAD_REF);
				else
					excuteGetOrderListTask(QUERY_ALL, created, LOAD_REF);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// When more orders exist, requests those after the last order's created time with
				// LOAD_MORE so that onSuccess appends them; an empty list falls back to a full
				// refresh. Without more orders no request is sent, and the refresh indicator is
				// closed after 500 ms.
				if (hasMore) {
					String created = getOldCreateTime(mOrderList);
					if (TextUtils.isEmpty(created))
						excuteGetOrderListTask(QUERY_ALL, "", LOAD_REF);
					else
						excuteGetOrderListTask(QUERY_ALL, created, LOAD_MORE);
				} else {
					mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									mListView.onRefreshComplete();
								}
							}, 500);
				}
			}
		});

		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Auto-loads when the visible rows reach one short of the total count: with first
				// 5 and 6 visible, 5 + 6 == 12 - 1 fires at 12 rows. Requiring Mode.BOTH and then
				// switching to PULL_FROM_END makes this fire once per load, because the refresh
				// started in that mode goes to onPullUpToRefresh, and the mode stays there until
				// onSuccess or onFinish changes it.
				if ((firstVisibleItem + visibleItemCount == totalItemCount - 1)
						&& (mListView.getMode() == Mode.BOTH)) {
					mListView.setMode(Mode.PULL_FROM_END);
					mListView.setRefreshing();
				}
			}
		});

		// Same wiring as the all-orders list, using mNotServiceList, hasMoreNotService and
		// QUERY_NOT_SERVICE.
		mNotServiceListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent(OrderListActivity.this, OrderDetailActivity.class);
				intent.putExtra("com.torrotor.mobile.scj.tradeCode", mNotServiceList.get(arg2 - 1).getTradeCode());
				startActivity(intent);
			}
		});

		mNotServiceListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mNotServiceEmptyLl.setVisibility(View.GONE);
				mNotServiceListView.setMode(Mode.BOTH);
				ListView actualListView = mNotServiceListView.getRefreshableView();
				actualListView.setSelection(0);
				String created = getNewCreateTime(mNotServiceList);
				if (TextUtils.isEmpty(created))
					excuteGetOrderListTask(QUERY_NOT_SERVICE, "", LOAD_REF);
				else
					excuteGetOrderListTask(QUERY_NOT_SERVICE, created, LOAD_REF);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (hasMoreNotService) {
					String created = getOldCreateTime(mNotServiceList);
					if (TextUtils.isEmpty(created))
						excuteGetOrderListTask(QUERY_NOT_SERVICE, "", LOAD_REF);
					else
						excuteGetOrderListTask(QUERY_NOT_SERVICE, created, LOAD_MORE);
				} else {
					mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									mNotServiceListView.onRefreshComplete();
								}
							}, 500);
				}
			}
		});

		mNotServiceListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if ((firstVisibleItem + visibleItemCount == totalItemCount - 1)
						&& (mNotServiceListView.getMode() == Mode.BOTH)) {
					mNotServiceListView.setMode(Mode.PULL_FROM_END);
					mNotServiceListView.setRefreshing();
				}
			}
		});

		// Same wiring again, using mAlreadyServiceList, hasMoreAlreadyService and
		// QUERY_NOT_EVALUATE, whose replies land on TAB_ALREADY_SERVICE.
		mAlreadyServiceListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent(OrderListActivity.this, OrderDetailActivity.class);
				intent.putExtra("com.torrotor.mobile.scj.tradeCode", mAlreadyServiceList.get(arg2 - 1).getTradeCode());
				startActivity(intent);
			}
		});

		mAlreadyServiceListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mAlreadyServiceEmptyLl.setVisibility(View.GONE);
				mAlreadyServiceListView.setMode(Mode.BOTH);
				ListView actualListView = mAlreadyServiceListView.getRefreshableView();
				actualListView.setSelection(0);
				String created = getNewCreateTime(mAlreadyServiceList);
				if (TextUtils.isEmpty(created))
					excuteGetOrderListTask(QUERY_NOT_EVALUATE, "", LOAD_REF);
				else
					excuteGetOrderListTask(QUERY_NOT_EVALUATE, created,
							LOAD_REF);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (hasMoreAlreadyService) {
					String created = getOldCreateTime(mAlreadyServiceList);
					if (TextUtils.isEmpty(created))
						excuteGetOrderListTask(QUERY_NOT_EVALUATE, "", LOAD_REF);
					else
						excuteGetOrderListTask(QUERY_NOT_EVALUATE, created,
								LOAD_MORE);
				} else {
					mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									mAlreadyServiceListView.onRefreshComplete();
								}
							}, 500);
				}
			}
		});

		mAlreadyServiceListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if ((firstVisibleItem + visibleItemCount == totalItemCount - 1)
						&& (mAlreadyServiceListView.getMode() == Mode.BOTH)) {
					mAlreadyServiceListView.setMode(Mode.PULL_FROM_END);
					mAlreadyServiceListView.setRefreshing();
				}
			}
		});

		// 给ViewPager添加Adapter
		mViewPager.setAdapter(new ListPagerAdapter());
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				// Runs after a swipe, and also when changeTab's setCurrentItem changes the page.
				// It repeats changeTab's highlighting and empty-list load for pager position 0 to
				// 2, and records the matching TAB_ id in mCurrentTab.
				int gray = getResources().getColor(R.color.scj_grey);
				mTabAllTv.setTextColor(gray);
				mTabNotServiceTv.setTextColor(gray);
				mTabAlreadyServiceTv.setTextColor(gray);
				mTabAllLine.setVisibility(View.GONE);
				mTabNotServiceLine.setVisibility(View.GONE);
				mTabAlreadyServiceLine.setVisibility(View.GONE);

				int mSelectedColor = getResources().getColor(R.color.scj_blue);
				switch (arg0) {
				case 0:

					mCurrentTab = TAB_ALL;
					mTabAllTv.setTextColor(mSelectedColor);
					mTabAllLine.setVisibility(View.VISIBLE);

					if (mOrderList.size() == 0) {
						clearQueryListParam(TAB_ALL);
						adapter.notifyDataSetChanged();
						mListView.setRefreshing();
					}

					break;
				case 1:

					mCurrentTab = TAB_NOT_SERVICE;
					mTabNotServiceTv.setTextColor(mSelectedColor);
					mTabNotServiceLine.setVisibility(View.VISIBLE);

					if (mNotServiceList.size() == 0) {
						clearQueryListParam(TAB_NOT_SERVICE);
						mNotServiceAdapter.notifyDataSetChanged();
						mNotServiceListView.setRefreshing();
					}

					break;
				case 2:

					mCurrentTab = TAB_ALREADY_SERVICE;
					mTabAlreadyServiceTv.setTextColor(mSelectedColor);
					mTabAlreadyServiceLine.setVisibility(View.VISIBLE);

					if (mAlreadyServiceList.size() == 0) {
						clearQueryListParam(TAB_ALREADY_SERVICE);
						mAlreadyServiceAdapter.notifyDataSetChanged();
						mAlreadyServiceListView.setRefreshing();
					}

					break;
				default:
					break;
				}
			}
		});

		 // Moves the pager to page 0 and, because mOrderList is still empty, calls setRefreshing
		 // on the all-orders list for the first load.
		 changeTab(TAB_ALL);
	}

	private void findViewByIdAndAddListeners() {
		mBackIv = (ImageView) findViewById(R.id.act_order_list_back_iv);
		mBackIv.setOnClickListener(this);

		mTabAllTv = (TextView) findViewById(R.id.act_all_order_tv);
		mTabAllTv.setOnClickListener(this);
		mTabAllLine = (View) findViewById(R.id.act_order_all_line);

		mTabNotServiceTv = (TextView) findViewById(R.id.act_seller_program_tab_price_tv);
		mTabNotServiceTv.setOnClickListener(this);
		mTabNotServiceLine = (View) findViewById(R.id.act_order_not_service_line);

		mTabAlreadyServiceTv = (TextView) findViewById(R.id.act_seller_program_tab_evaluation_tv);
		mTabAlreadyServiceTv.setOnClickListener(this);
		mTabAlreadyServiceLine = (View) findViewById(R.id.act_order_already_service_line);

		mViewPager = (ViewPager) findViewById(R.id.act_order_list_vp);
	}

	/**
	 * Handles the back icon and the three tab labels registered in findViewByIdAndAddListeners;
	 * the page views in initView use their own anonymous listeners.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_order_list_back_iv:
			finish();
			break;
		case R.id.act_all_order_tv:
			changeTab(TAB_ALL);
			break;
		case R.id.act_seller_program_tab_price_tv:
			changeTab(TAB_NOT_SERVICE);
			break;
		case R.id.act_seller_program_tab_evaluation_tv:
			changeTab(TAB_ALREADY_SERVICE);
			break;
		default:
			break;
		}
	}

	/**
	 * ViewPager的Adapter
	 */
	private class ListPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// The three page views are built once in initView and reused. Each view is returned as
			// its own key, which is why isViewFromObject compares references and destroyItem casts
			// the key back to a View. Any position other than 0 or 1 gets the serviced page.
			View view = null;
			if (position == 0) {
				view = mListViewRL;
				container.addView(mListViewRL);
			} else if (position == 1) {
				view = mNotServiceRl;
				container.addView(mNotServiceRl);
			}else{
				view = mAlreadyServiceRl;
				container.addView(mAlreadyServiceRl);
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			if (arg0 == arg1)
				return true;
			return false;
		}
	}

	/**
	 * 切换Tab
	 */
	private void changeTab(int index) {
		// mCurrentTab is reset to 0 first, so for any TAB_ id the check below passes. The tab is
		// then re-highlighted, and reloaded if its list is empty, even when it is already current;
		// onResume's changeTab(mCurrentTab) call goes through this path.
		mCurrentTab = 0;
		if (mCurrentTab != index) {

			mCurrentTab = index;

			int gray = getResources().getColor(R.color.scj_grey);
			mTabAllTv.setTextColor(gray);
			mTabNotServiceTv.setTextColor(gray);
			mTabAlreadyServiceTv.setTextColor(gray);
			mTabAllLine.setVisibility(View.GONE);
			mTabNotServiceLine.setVisibility(View.GONE);
			mTabAlreadyServiceLine.setVisibility(View.GONE);

			int mSelectedColor = getResources().getColor(R.color.scj_blue);
			switch (index) {
			case TAB_ALL:
				mViewPager.setCurrentItem(0, true);
				mTabAllTv.setTextColor(mSelectedColor);
				mTabAllLine.setVisibility(View.VISIBLE);
				
				// clearQueryListParam re-arms the has-more flag before the load, and setRefreshing
				// then starts the page's refresh handler.
				if (mOrderList.size() == 0) {
					clearQueryListParam(TAB_ALL);
					adapter.notifyDataSetChanged();
					mListView.setRefreshing();
				}
				
				break;
			case TAB_NOT_SERVICE:
				mViewPager.setCurrentItem(1, true);
				mTabNotServiceTv.setTextColor(mSelectedColor);
				mTabNotServiceLine.setVisibility(View.VISIBLE);
				
				if (mNotServiceList.size() == 0) {
					clearQueryListParam(TAB_NOT_SERVICE);
					mNotServiceAdapter.notifyDataSetChanged();
					mNotServiceListView.setRefreshing();
				}
				
				break;
			case TAB_ALREADY_SERVICE:
				mViewPager.setCurrentItem(2, true);
				mTabAlreadyServiceTv.setTextColor(mSelectedColor);
				mTabAlreadyServiceLine.setVisibility(View.VISIBLE);
				
				if (mAlreadyServiceList.size() == 0) {
					clearQueryListParam(TAB_ALREADY_SERVICE);
					mAlreadyServiceAdapter.notifyDataSetChanged();
					mAlreadyServiceListView.setRefreshing();
				}
				
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Empties the page's list and sets its has-more flag to true, so the next pull-up may request
	 * more orders; an unknown index changes nothing.
	 */
	private void clearQueryListParam(int index) {
		switch (index) {
		case TAB_ALL:
			mOrderList.clear();
			hasMore = true;
			break;
		case TAB_NOT_SERVICE:
			mNotServiceList.clear();
			hasMoreNotService = true;
			break;
		case TAB_ALREADY_SERVICE:
			mAlreadyServiceList.clear();
			hasMoreAlreadyService = true;
			break;
		default:
			break;
		}
	}

	// 获取订单列表
	private void excuteGetOrderListTask(int type, String created, int sort) {
		// Creates a fresh handler for each request, carrying the sort mode and the page's tab.
		// Sort and type are sent as decimal strings: LOAD_MORE on the serviced page sends "2" and
		// "2". The uid comes from application.getUser_2().
		GetOrderListResponseHandler handler = new GetOrderListResponseHandler(sort);
		handler.tab = type == QUERY_ALL ? TAB_ALL : type == QUERY_NOT_SERVICE ? TAB_NOT_SERVICE : TAB_ALREADY_SERVICE;
		GetOrderListRequest request = new GetOrderListRequest(
				handler, application.getUser_2()
						.getUid(), created, sort + "", type + "");
		request.sendResquest();
	}

	/**
	 * Returns the last entry's created value, or "" for a null or empty list; pull-up sends it
	 * with LOAD_MORE.
	 */
	private String getOldCreateTime(List<Order> list) {
		String lastTime = "";

		if (list != null && list.size() != 0)
			lastTime = list.get(list.size() - 1).getCreated();

		return lastTime;
	}

	/**
	 * Returns the first entry's created value, or "" for a null or empty list; pull-down sends it
	 * with LOAD_REF.
	 */
	private String getNewCreateTime(List<Order> list) {
		String firstTime = "";
		if (list != null && list.size() != 0)
			firstTime = list.get(0).getCreated();

		return firstTime;
	}

	/**
	 * One instance per request. sortType is fixed by the constructor, and tab is set by
	 * excuteGetOrderListTask right after construction; together they decide which page's flag,
	 * list, adapter and view the reply updates.
	 */
	private class GetOrderListResponseHandler extends MyJsonHttpResponseHandler {
		private int sortType;
		private int tab;

		public GetOrderListResponseHandler(int sortType) {
			this.sortType = sortType;
		}

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// Replies that arrive after isPageStop is set are dropped before any state changes.
			if (isPageStop)
				return;
			int lastSize = 0;
			try {
				// The response goes to the tab that sent the request, kept in the handler, even if
				// another tab is current when it arrives.
				switch (tab) {
				case TAB_ALL:
					// A true hasMore keeps both pull directions. False closes the indicator and
					// leaves only pull-down, which also stops onScroll's auto-load, because that
					// needs Mode.BOTH.
					hasMore = response.getBoolean("hasMore");
					if (hasMore)
						mListView.setMode(Mode.BOTH);
					else {
						mListView.onRefreshComplete();
						mListView.setMode(Mode.PULL_FROM_START);
					}
					break;
				case TAB_NOT_SERVICE:
					hasMoreNotService = response.getBoolean("hasMore");
					if (hasMoreNotService)
						mNotServiceListView.setMode(Mode.BOTH);
					else {
						mNotServiceListView.onRefreshComplete();
						mNotServiceListView.setMode(Mode.PULL_FROM_START);
					}
					break;
				case TAB_ALREADY_SERVICE:
					hasMoreAlreadyService = response.getBoolean("hasMore");
					if (hasMoreAlreadyService)
						mAlreadyServiceListView.setMode(Mode.BOTH);
					else {
						mAlreadyServiceListView.onRefreshComplete();
						mAlreadyServiceListView.setMode(Mode.PULL_FROM_START);
					}
					break;
				default:
					break;
				}

				// The flag and mode change before anything else is parsed. If "url", "list" or an
				// order field is missing, the JSONException comes after they have changed, and the
				// page's list and adapter stay as they were.
				url = response.getString("url");

				JSONArray array = response
						.getJSONArray("list");
				int length = array.length();
				List<Order> tempList = new ArrayList<Order>();

				// Every element needs each field read here; getString or getInt throws for a
				// missing value, and getInt also throws for a non-numeric status, score or
				// orderType, which aborts the whole reply.
				for (int i = 0; i < length; i++) {
					JSONObject jo = array.getJSONObject(i);
					Order order = new Order(
							jo.getString("tradeCode"),
							jo.getString("title"), jo
									.getString("payMoney"),
							jo.getString("created"), jo
									.getString("commId"),
							jo.getInt("status"),
							jo.getInt("score"),
							jo.getInt("orderType"),
							jo.getString("picture"));
					tempList.add(order);
				}

				switch (tab) {
				case TAB_ALL:
					// sortType 0 replaces the list with the parsed one, even when it is empty; any
					// other value appends. lastSize is two rows before the old end: with 10 orders
					// plus 10 new, lastSize is 8, and once the new adapter is set the list is
					// moved to row 8, near the join between old and new rows.
					if (sortType == 0) {
						mOrderList.clear();
						mOrderList = tempList;
					} else {
						lastSize = mOrderList.size() - 2;
						mOrderList.addAll(tempList);
					}

					// A new adapter is needed here because mOrderList may now be a different
					// object from the one the previous adapter holds.
					adapter = new OrderListAdapter(context, mOrderList, url);
					mListView.setAdapter(adapter);
					// The empty state is shown here and hidden again on pull-down.
					if (mOrderList.size() == 0) {
						mListViewEmptyLl.setVisibility(View.VISIBLE);
					}

					if (sortType == 2) {
						ListView lv = mListView.getRefreshableView();
						lv.setSelection(lastSize);
					}
					break;
				// Same update as the all-orders case, applied to the not-serviced page's list,
				// adapter and views; the serviced case below follows the same steps.
				case TAB_NOT_SERVICE:
					if (sortType == 0) {
						mNotServiceList.clear();
						mNotServiceList = tempList;
					} else {
						lastSize = mNotServiceList.size() - 2;
						mNotServiceList.addAll(tempList);
					}

					mNotServiceAdapter = new OrderListAdapter(context,
							mNotServiceList, url);
					mNotServiceListView.setAdapter(mNotServiceAdapter);
					if (mNotServiceList.size() == 0) {
						mNotServiceEmptyLl.setVisibility(View.VISIBLE);
					}

					if (sortType == 2) {
						ListView lv = mNotServiceListView.getRefreshableView();
						lv.setSelection(lastSize);
					}
					break;
				case TAB_ALREADY_SERVICE:
					if (sortType == 0) {
						mAlreadyServiceList.clear();
						mAlreadyServiceList = tempList;
					} else {
						lastSize = mAlreadyServiceList.size() - 2;
						mAlreadyServiceList.addAll(tempList);
					}

					mAlreadyServiceAdapter = new OrderListAdapter(context,
							mAlreadyServiceList, url);
					mAlreadyServiceListView.setAdapter(mAlreadyServiceAdapter);
					if (mAlreadyServiceList.size() == 0) {
						mAlreadyServiceEmptyLl.setVisibility(View.VISIBLE);
					}

					if (sortType == 2) {
						ListView lv = mAlreadyServiceListView
								.getRefreshableView();
						lv.setSelection(lastSize);
					}
					break;
				default:
					break;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Defers to the base class only; the refresh indicators are closed and the modes restored
		 * in onFinish.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			// Apart from the base call and the isPageStop check, no state changes here; cleanup is
			// left to onFinish.
			super.onFailure(statusCode, headers, throwable, errorResponse);
			if (isPageStop)
				return;
			if (errorResponse != null) {
			} else {
			}
		}

		@Override
		public void onFinish() {
			// Closes the indicator on all three lists, not only on this request's page, including
			// lists whose own request may still be running.
			super.onFinish();
			mListView.onRefreshComplete();
			mNotServiceListView.onRefreshComplete();
			mAlreadyServiceListView.onRefreshComplete();
			// A failed or dropped auto-load leaves its list in PULL_FROM_END; re-arm it.
			if (mListView.getMode() == Mode.PULL_FROM_END)
				mListView.setMode(hasMore ? Mode.BOTH : Mode.PULL_FROM_START);
			if (mNotServiceListView.getMode() == Mode.PULL_FROM_END)
				mNotServiceListView.setMode(hasMoreNotService ? Mode.BOTH : Mode.PULL_FROM_START);
			if (mAlreadyServiceListView.getMode() == Mode.PULL_FROM_END)
				mAlreadyServiceListView.setMode(hasMoreAlreadyService ? Mode.BOTH : Mode.PULL_FROM_START);
		}
	}


	private class OrderStateChangeBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only sets the flag; the reload waits for onResume, so no list is touched while the
			// activity is in the background.
			needRefresh = true;
		}
	}

}
