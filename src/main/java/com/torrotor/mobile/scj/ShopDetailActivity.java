/*
 * Shows one shop's details and a pull-to-refresh list of its reviews, with a full-screen,
 * swipeable gallery of the shop's photos. The shop and the image base URL come from the launching
 * Intent. onCreate fires two requests: one for the shop's comment count and photo names, and one
 * for the first page of reviews. Reviews are paged by the created value of the first or last list
 * item. The scroll listener and the list's refresh mode work together so that reaching the bottom
 * loads the next page only once. The shop-detail response reaches the UI through mHandler, which
 * fills the photo count and builds the pager adapter.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.adapter.EvaluateAdapter;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.core.GetCommentListRequest;
import com.torrotor.mobile.scj.http.request.core.GetShopDetailRequest;
import com.torrotor.mobile.scj.model.Evaluate;
import com.torrotor.mobile.scj.model.Shop;
import com.torrotor.mobile.scj.util.ImageFetcher;
import com.torrotor.mobile.scj.utils.IntentUtils;
import com.torrotor.mobile.scj.view.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ShopDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Sort codes passed both to the comment request and to GetEvaluateListResponseHandler; in the
	 * handler, 0 replaces the list, 1 prepends and any other value appends.
	 */
	private static final int LOAD_REF = 0;
	private static final int LOAD_DEFAULT = 0;
	private static final int LOAD_MORE = 2;

	/**
	 * Message codes for mHandler; only the success code is ever sent in this class.
	 */
	private static final int GET_SHOP_INFO＿SUCCESS = 600;
	private static final int GET_SHOP_INFO＿FAILURE = 650;

	private ImageView mBackIv;
	private RelativeLayout mShopInfoRl;
	private LinearLayout mEvaluateContainerLl;

	private ImageView mChatIv;
	private ImageView mShopPhotoIv;
	private TextView mShopNameTv;
	private ImageView mEvaluateStar1Iv;
	private ImageView mEvaluateStar2Iv;
	private ImageView mEvaluateStar3Iv;
	private ImageView mEvaluateStar4Iv;
	private ImageView mEvaluateStar5Iv;
	private TextView mEvaluateScroeTv;
	private ImageView mTelephoneIv;
	private TextView mShopAddressTv;
	private LinearLayout mShopAddressLl;
	private TextView mEvaluateCountTv;
	private PullToRefreshListView mEvaluateLv;
	private LinearLayout mEmptyLl;
	private TextView mEmptyTv;
	private TextView mShopPhohtoCountTv;

	private TextView mBigPhotoTv;
	private RelativeLayout mBigPhotoRl;
	private HackyViewPager mBigPhotoVp;

	private ImageFetcher mImageFetcher;// 加载头像工具类
	private ImageFetcher mImageFetcherBig;// 加载大图工具类
	private EvaluateAdapter mAdapter;
	/**
	 * Backing list for the review adapter; the response handler may replace this reference, so
	 * code must read the field rather than keep its own copy.
	 */
	private List<Evaluate> mEvaluateList = new ArrayList<Evaluate>();

	/**
	 * Shop passed in by the caller; refreshShopDetailInfoViews and every request read it, so it
	 * must be present in the Intent.
	 */
	private Shop sp;
	/**
	 * True only after a response says more reviews exist; onStart clears it, so a pull-up during a
	 * request just closes the footer.
	 */
	private boolean hasMore;
	/**
	 * Base prefix joined to cover and photo names to build image URLs; when it is empty, the cover
	 * is not loaded.
	 */
	private String url = "";
	/**
	 * Photo names from the shop-detail response, shared with BigPhotoPagerAdapter, which reads its
	 * size and entries.
	 */
	private List<String> picList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The steps must run in this order: the fetchers and the extras must exist before
		// initViews reads sp and url, the views must be found before listeners are attached, and
		// the requests start last, once the adapter is set.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_detail);
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
		excuteTask();
	}

	/**
	 * Sizes are in dp scaled by density; for example, at density 2.0 the avatar fetcher gets
	 * 240x240 px and the large-image fetcher gets 720x1280 px.
	 */
	private void init() {
		// 设置头像图片格式
		mImageFetcher = new ImageFetcher(this, (int) (120 * SCJApplication.appDensity),
				(int) (120 * SCJApplication.appDensity));

		// 设置大图图片格式
		mImageFetcherBig = new ImageFetcher(context, (int) (360 * SCJApplication.appDensity),
				(int) (640 * SCJApplication.appDensity));
	}

	private void getExtraData() {
		// Both extras are read without defaults; a missing url gives null, which TextUtils.isEmpty
		// treats as empty.
		url = getIntent().getStringExtra("com.torrotor.mobile.scj.photo_url");
		sp = getIntent().getParcelableExtra("com.torrotor.mobile.scj.parcel_shop");
	}

	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_shop_detail_back_iv);
		mChatIv = (ImageView) findViewById(R.id.act_shop_detail_chat_iv);
		mShopPhotoIv = (ImageView) findViewById(R.id.act_shop_detail_shop_photo_iv);
		mShopNameTv = (TextView) findViewById(R.id.act_shop_detail_shop_name_tv);
		mEvaluateStar1Iv = (ImageView) findViewById(R.id.act_shop_detail_evaluate_star1_iv);
		mEvaluateStar2Iv = (ImageView) findViewById(R.id.act_shop_detail_evaluate_star2_iv);
		mEvaluateStar3Iv = (ImageView) findViewById(R.id.act_shop_detail_evaluate_star3_iv);
		mEvaluateStar4Iv = (ImageView) findViewById(R.id.act_shop_detail_evaluate_star4_iv);
		mEvaluateStar5Iv = (ImageView) findViewById(R.id.act_shop_detail_evaluate_star5_iv);
		mEvaluateScroeTv = (TextView) findViewById(R.id.act_shop_detail_evaluate_scroe_tv);
		mShopAddressTv = (TextView) findViewById(R.id.act_shop_detail_address_tv);
		mShopAddressLl = (LinearLayout) findViewById(R.id.act_shop_detail_address_ll);
		mTelephoneIv = (ImageView) findViewById(R.id.act_shop_detail_telephone_iv);
		mEvaluateCountTv = (TextView) findViewById(R.id.act_shop_detail_evaluate_count_tv);
		mEvaluateLv = (PullToRefreshListView) findViewById(R.id.act_shop_detail_evaluate_list_lv);
		mShopInfoRl = (RelativeLayout) findViewById(R.id.act_shop_detail_info_container_rl);
		mEvaluateContainerLl = (LinearLayout) findViewById(R.id.act_shop_detail_evaluate_container_ll);
		mEmptyLl = (LinearLayout) findViewById(R.id.act_evaluate_detail_empty_ll);
		mEmptyTv = (TextView) findViewById(R.id.act_evaluate_detail_empty_tv);
		mShopPhohtoCountTv = (TextView) findViewById(R.id.act_shop_detail_shop_photo_count_tv);

		mBigPhotoRl = (RelativeLayout) findViewById(R.id.act_shop_detail_big_photo_rl);
		mBigPhotoVp = (HackyViewPager) findViewById(R.id.act_shop_detail_big_photo_vp);
		mBigPhotoTv = (TextView) findViewById(R.id.act_shop_detail_big_photo_tv);

	}

	private void addListeners() {

		// 单击退出头像
		mBigPhotoRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBigPhotoRl.setVisibility(View.GONE);
			}
		});
		mBackIv.setOnClickListener(this);
		mChatIv.setOnClickListener(this);
		mTelephoneIv.setOnClickListener(this);
		mShopAddressLl.setOnClickListener(this);
		mShopPhotoIv.setOnClickListener(this);

		// OnRefreshListener2 splits the header pull (newer reviews) from the footer pull (older
		// reviews).
		mEvaluateLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The newest item's created value is the cursor; with an empty list the request is
				// sent with an empty cursor and sort 0, so it fetches the first page and replaces
				// the list.
				String created = getNewCreateTime(mEvaluateList);
				if (TextUtils.isEmpty(created)) {
					excuteGetEvaluateListTask("", LOAD_REF);
				} else {
					excuteGetEvaluateListTask(created, LOAD_REF);
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// When hasMore is false, no request is sent, but the footer still has to be
				// closed; the 500 ms delay lets the refresh animation start before
				// onRefreshComplete runs.
				if (hasMore) {
					// The oldest item's created value is the cursor for the next, older page.
					String created = getOldCreateTime(mEvaluateList);
					if (TextUtils.isEmpty(created)) {
						excuteGetEvaluateListTask("", LOAD_DEFAULT);
					} else {
						excuteGetEvaluateListTask(created, LOAD_MORE);
					}

				} else {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mEvaluateLv.onRefreshComplete();
						}
					}, 500);
				}
			}
		});

		mEvaluateLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when the last visible position is one before the end; for example, with
				// first=5, visible=4 and total=10, 9 equals 9. Switching the mode away from BOTH
				// before setRefreshing makes this fire once per page, and onSuccess sets BOTH
				// again only when hasMore is true.
				if ((visibleItemCount + firstVisibleItem) == (totalItemCount - 1)) {
					if (mEvaluateLv.getMode() == PullToRefreshBase.Mode.BOTH)// 当mEvaluateLv的刷新模式在双向刷新都开启时加载更多
					{
						mEvaluateLv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						mEvaluateLv.setRefreshing();// 当设置setRefreshing()则由代码触发刷新事件，模拟下来刷新的过程
					}
				}
			}
		});

	}

	private void initViews() {
		// The list is empty at this point; data arrives through GetEvaluateListResponseHandler.
		mAdapter = new EvaluateAdapter(context, mEvaluateList);
		mEvaluateLv.setAdapter(mAdapter);

		refreshShopDetailInfoViews();
	}

	private void excuteTask() {
		// 模拟刷新头部获取数据
		mEvaluateLv.setRefreshing();
		excuteGetShopDetailTask();
	}

	private void refreshShopDetailInfoViews() {
		// The shop fields are filled at once from the Intent's Shop; the comment count is
		// overwritten later by the GET_SHOP_INFO＿SUCCESS message.
		mShopInfoRl.setVisibility(View.VISIBLE);
		mEvaluateContainerLl.setVisibility(View.VISIBLE);

		if (!TextUtils.isEmpty(url)) {
			if (!TextUtils.isEmpty(sp.getCover())) {
				// A fixed query suffix is added to the cover path for loading, and the cover name
				// plus "_circle" is passed as the second argument.
				mImageFetcher.loadImage(url + sp.getCover()
						+ "?imageView/2/w/240", sp.getCover()
						+ "_circle", mShopPhotoIv);
			}
		}

		mShopNameTv.setText(sp.getSpNm());
		mBigPhotoTv.setText(sp.getSpNm());
		mShopAddressTv.setText(sp.getSpAddr());
		// getScore returns a String that is used as text here and parsed as a double by
		// showShopScoreStar; a non-numeric value makes that parse throw NumberFormatException.
		mEvaluateScroeTv.setText(sp.getScore() + "分");

		showShopScoreStar(sp.getScore());

		mEvaluateCountTv.setText(sp.getCommentCnt() + "已评价");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_shop_detail_back_iv:
			finish();
			break;
		case R.id.act_shop_detail_shop_photo_iv:
			// Opens the photo gallery overlay; its pages exist only after the shop-detail message
			// has set the pager adapter.
			mBigPhotoVp.setVisibility(View.VISIBLE);
			mBigPhotoRl.setVisibility(View.VISIBLE);
			break;
		case R.id.act_shop_detail_address_ll:
			Intent intent = new Intent(context, MapLocationActivity.class);
			intent.putExtra("currentPosition", true);
			// lat and lng are parsed with Double.parseDouble, so a null or non-numeric value
			// throws here before the map activity starts.
			intent.putExtra("lat", Double.parseDouble(sp.getLat()));
			intent.putExtra("lng", Double.parseDouble(sp.getLng()));
			intent.putExtra("address", sp.getSpAddr());
			intent.putExtra("spName", sp.getSpNm());
			startActivity(intent);
			break;
		case R.id.act_shop_detail_telephone_iv:
			startActivity(IntentUtils.startDial(sp.getPhone()));
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		// A back-key press while the photo overlay is shown only closes the overlay and consumes
		// the DOWN event; every other key or action, including the matching UP, goes to the
		// default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (mBigPhotoRl.getVisibility() == View.VISIBLE) {
					mBigPhotoRl.setVisibility(View.GONE);
					flag = true;
				} else {
					flag = super.dispatchKeyEvent(event);
				}
			} else {
				flag = super.dispatchKeyEvent(event);
			}
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	/**
	 * The same sort value goes to the server and to the handler, so the handler knows how to merge
	 * the returned page.
	 */
	private void excuteGetEvaluateListTask(String created, int sort) {
		GetCommentListRequest request = new GetCommentListRequest(
				new GetEvaluateListResponseHandler(sort), sp.getSpId(),
				created, sort);
		request.sendResquest();
	}

	/**
	 * Sent once from excuteTask; each success appends to picList, so calling it again would
	 * duplicate the photo names.
	 */
	private void excuteGetShopDetailTask() {
		GetShopDetailRequest request = new GetShopDetailRequest(
				new GetShopDetailResponseHandler(), sp.getSpId());
		request.sendResquest();
	}

	/**
	 * A new instance is made for each request, so each response keeps the sort type it was sent
	 * with.
	 */
	private class GetEvaluateListResponseHandler extends
			MyJsonHttpResponseHandler {
		// 0 下拉获取的最新数据，1 插入到列表前面的数据，其它为加载更多的数据
		private int sortType;

		public GetEvaluateListResponseHandler(int sort) {
			sortType = sort;
		}

		@Override
		public void onStart() {
			super.onStart();
			// Clearing hasMore here keeps a pull-up during an in-flight request from sending a
			// second page request.
			hasMore = false;
			mEmptyLl.setVisibility(View.GONE);
			// The spinner is shown only for loads not already shown by the list's own refresh
			// header.
			if (!mEvaluateLv.isRefreshing()) {
				showProgress();
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// Once isPageStop is set, the response is dropped without touching the views.
			if (isPageStop)
				return;
			try {
				// A missing key or a wrong type throws JSONException, which skips all list updates
				// and shows the error toast; onFinish still closes the refresh.
				hasMore = response.getBoolean("hasMore");
				JSONArray array = response.getJSONArray("list");

				int size = array.length();
				List<Evaluate> tempList = new ArrayList<Evaluate>();

				for (int i = 0; i < size; i++) {
					JSONObject item = array.getJSONObject(i);
					tempList.add(new Evaluate(item.getString("comid"), item
							.getString("uid"),
							item.getString("nick"),
							item.getString("created"),
							item.getString("score"), item
									.getString("content"),
									item.getString("reply"),
									item.getString("reqNm"),
									item.getString("seriesNm")));
				}
				// Row to select after the merge; it stays 0 for replace and prepend, so the list
				// jumps to the top.
				int listSelection = 0;
				if (sortType == LOAD_REF) {
					// 获取最新刷新的数据是，直接将原集合清空
					mEvaluateList.clear();
					mEvaluateList = tempList;
				} else if (sortType == 1) {
					// 将返回数据插入到原集合前面
					tempList.addAll(mEvaluateList);
					mEvaluateList = tempList;
				} else {
					// 拖拉列表底部时加载更多数据
					listSelection = mEvaluateList.size() - 1;
					// For appended pages the selection is the old last row; for example, 10 items
					// plus 10 new gives selection 9, which keeps the reader near where they were.
					mEvaluateList.addAll(tempList);
				}

				// A new adapter is built over the current field, because the replace and prepend
				// branches point mEvaluateList at a new list object.
				mAdapter = new EvaluateAdapter(context, mEvaluateList);
				mEvaluateLv.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();

				ListView actualListView = mEvaluateLv.getRefreshableView();
				// 选中原来的位置
				actualListView.setSelection(listSelection);

				// An empty result after the merge shows the no-data view and allows only a header
				// pull.
				if (mEvaluateList.size() == 0) {
					mEmptyLl.setVisibility(View.VISIBLE);
					mEmptyTv.setText(R.string.no_data);
					mEvaluateLv.onRefreshComplete();
					mEvaluateLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
				// 判断是否还有更多信息
				if (!hasMore) {
					// The mode decides whether the scroll listener can trigger auto-loading: only
					// BOTH enables it, so the last page ends at PULL_FROM_START.
					mEvaluateLv.onRefreshComplete();
					mEvaluateLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				} else {
					mEvaluateLv.setMode(PullToRefreshBase.Mode.BOTH);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(R.string.response_json_error_tip);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Runs after both success and failure, so the spinner and the refresh header are
			// always closed.
			dissProgress();
			mEvaluateLv.onRefreshComplete();
		}
	}

	/**
	 * Only success does work here; on failure the comment count from the Intent and an empty
	 * gallery remain.
	 */
	private class GetShopDetailResponseHandler extends
			MyJsonHttpResponseHandler {
		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if (isPageStop)
				return;

			try {
				JSONObject spObj = response.getJSONObject("sp");
				sp.setCommentCnt(spObj.getInt("commentCnt"));
				// Any JSON error here skips the message, so the pager keeps no adapter and the
				// photo count stays hidden.
				JSONArray spPicArray = response.getJSONArray("picList");
				int size = spPicArray.length();
				for (int i = 0; i < size; i++) {
					ShopDetailActivity.this.picList.add(spPicArray.getString(i));
				}
				// The view updates are sent through mHandler rather than done here.
				mHandler.sendEmptyMessage(GET_SHOP_INFO＿SUCCESS);
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(R.string.response_json_error_tip);
			}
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
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_SHOP_INFO＿SUCCESS: {
				mEvaluateCountTv.setText(sp.getCommentCnt() + "已评价");
				// The count badge is shown only when there are photos; it starts out hidden in
				// this code's flow.
				if (picList.size() != 0) {
					mShopPhohtoCountTv.setText(picList.size() + "");
					mShopPhohtoCountTv.setVisibility(View.VISIBLE);
				}
				// The pager adapter is set only after picList is complete, so getCount matches the
				// loaded names.
				BigPhotoPagerAdapter vpAdapter = new BigPhotoPagerAdapter();
				mBigPhotoVp.setAdapter(vpAdapter);
			}
				break;

			}
		}
	};

	/**
	 * Returns the created value of the last (oldest) review, or "" for a null or empty list;
	 * callers treat "" as no cursor.
	 */
	private String getOldCreateTime(List<Evaluate> list) {
		if (list != null && list.size() != 0) {
			Evaluate range = list.get(list.size() - 1);
			return range.getCreated();
		}
		return "";
	}

	/**
	 * Returns the created value of the first (newest) review, or "" for a null or empty list.
	 */
	private String getNewCreateTime(List<Evaluate> list) {
		if (list != null && list.size() != 0) {
			Evaluate range = list.get(0);
			return range.getCreated();
		}
		return "";
	}

	private void showShopScoreStar(String score) {
		double tempScore = Double.parseDouble(score);
		// The score is doubled and truncated to count half stars; for example, "3.7" gives 7.4,
		// then 7, which means three full stars, a half fourth star and an empty fifth.
		int star = (int) (tempScore * 2);

		// Only the values 0 through 10 match a case; any other value, such as a score above 5 or
		// below 0, leaves the stars as they were.
		switch (star) {
		case 0:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 1:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_half_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 2:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 3:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_half_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 4:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 5:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_half_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 6:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 7:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_half_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 8:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 9:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_half_md);
			break;
		case 10:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_md);
			break;
		}
	}

	private class BigPhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Reads the shared picList each time; entries are added only before this adapter is
			// built.
			return picList.size();
		}

		@SuppressLint("InflateParams")
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Each page is inflated from its own layout; the full image is loaded from url plus
			// the name, with the name as the second argument, over the shared loading placeholder.
			View view = getLayoutInflater().inflate(
					R.layout.vp_bigphoto_scale, null);
			PhotoView photoView = (PhotoView) view
					.findViewById(R.id.vp_bigphoto_scale_iv);
			mImageFetcherBig.setLoadingImage(R.drawable.img_bg);
			mImageFetcherBig.loadImage(
					url + picList.get(position),
					picList.get(position), photoView);

			TextView countTv = (TextView) view
					.findViewById(R.id.vp_bigphoto_scale_tv);
			// A 1-based position label; for example, position 0 of 3 photos shows "1/3".
			countTv.setText((position + 1) + "/" + picList.size());
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			// Tapping a photo closes the whole overlay, so the tap does not reach mBigPhotoRl's
			// click listener.
			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					mBigPhotoRl.setVisibility(View.GONE);
				}
			});

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			// The object is the page view returned by instantiateItem, so it can be removed
			// directly.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity works because instantiateItem returns the page view itself as the key.
			return view == object;
		}
	}

}
