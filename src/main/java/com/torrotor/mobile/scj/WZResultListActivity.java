/*
 * Shows the violation list for one car, identified by intent extras and loaded page by page from
 * the server with pull-to-refresh. Pulling down reloads from scratch. Pulling up, or scrolling to
 * one row before the end, asks for the next page, using the wzTime of the last loaded item as a
 * cursor. Each request gets its own response handler that carries its sort mode; onSuccess merges
 * the page into mViolationList, rebuilds the adapter and sets the refresh mode from hasMore. The
 * header lets the user go back or jump to the car list to pick another car.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.adapter.WZListAdapter;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.GetWzListRequest;
import com.torrotor.mobile.scj.model.UserCar;
import com.torrotor.mobile.scj.model.Violation;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WZResultListActivity extends BaseActivity implements
		View.OnClickListener {

	private PullToRefreshListView mWzListView;
	private TextView mCarPlateTitleTv;
	private ImageView mBackIv;
	private TextView mChangeCarTv;
	private LinearLayout mEmptyLl;

	private WZListAdapter adapter;
	private String carId;
	private String carNO;
	private List<Violation> mViolationList;
	/**
	 * Set from each response; it decides whether pull-up loads another page and whether the list
	 * stays in BOTH mode for the scroll trigger.
	 */
	private boolean hasMore = false;

	/**
	 * Sort codes are sent with the request and also pick the merge in onSuccess: 2 appends, 1 (no
	 * constant here) prepends, and any other value replaces the list.
	 */
	private static final int LOAD_DEFAULT = 0;
	private static final int LOAD_MORE = 2;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wz_result_list);
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
	}

	private void init() {
		mViolationList = new ArrayList<Violation>();
	}

	private void getExtraData() {
		carId = getIntent().getStringExtra("com.torrotor.mobile.scj.carId");
		carNO = getIntent().getStringExtra("com.torrotor.mobile.scj.carNO");

	}

	private void findViews() {
		mWzListView = (PullToRefreshListView) findViewById(R.id.act_wz_list_lv);
		mCarPlateTitleTv = (TextView) findViewById(R.id.act_wz_list_car_plate_title_tv);
		mBackIv = (ImageView) findViewById(R.id.act_wz_list_back_iv);
		mChangeCarTv = (TextView) findViewById(R.id.act_wz_list_car_change_car_tv);
		mEmptyLl = (LinearLayout) findViewById(R.id.act_wz_list_empty_ll);

	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mChangeCarTv.setOnClickListener(this);

		mWzListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				excuteTask("", LOAD_DEFAULT);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (hasMore) {
					// The cursor is the last item's wzTime; an empty cursor falls back to a full
					// reload instead of a page request.
					String id = getOldCreateTime(mViolationList);
					if (TextUtils.isEmpty(id)) {
						id = "";
						excuteTask(id, LOAD_DEFAULT);
					} else {
						excuteTask(id, LOAD_MORE);

					}
				} else {
					// With no more pages, the refresh indicator is still closed after 500 ms so
					// the pull gesture ends.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mWzListView.onRefreshComplete();
						}
					}, 500);

				}
			}
		});
		mWzListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when one row remains below the visible rows, for example first 5, visible
				// 4, total 10 gives 9 == 9. The BOTH check limits it to once per response, because
				// switching to PULL_FROM_END holds until the next success sets the mode again.
				if (visibleItemCount + firstVisibleItem == totalItemCount - 1
						&& mWzListView.getMode() == PullToRefreshBase.Mode.BOTH) {
					mWzListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
					mWzListView.setRefreshing();
				}

			}
		});
	}

	private void initViews() {
		// The title comes from the user's car with the matching id; if none matches, the title is
		// left unchanged. setRefreshing then fires the refresh listener for the first load.
		List<UserCar> cars = application.getUser_2().getCars();
		for (UserCar userCar : cars) {
			if (userCar.getCarId().equals(carId)) {
				mCarPlateTitleTv.setText(userCar.getCarNO());
			}
		}
		adapter = new WZListAdapter(context, mViolationList);
		mWzListView.setAdapter(adapter);
		mWzListView.setRefreshing();
	}

	private void excuteTask(String wzTime, int sort) {
		GetWzListRequest carRequest = new GetWzListRequest(
				new GetWzListResponseHandler(sort), carId, carNO, wzTime, sort);
		carRequest.sendResquest();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_wz_list_back_iv:
			finish();
			break;
		case R.id.act_wz_list_car_change_car_tv:
			// RESULT_OK is set before finishing so a caller that started this screen for a result
			// receives it; CLEAR_TOP brings an existing car list forward instead of stacking
			// another one.
			setResult(RESULT_OK);
			Intent intent = new Intent(WZResultListActivity.this,
					MyCarListActivity.class);
			intent.putExtra("com.torrotor.mobile.scj.from_wz", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	private class GetWzListResponseHandler extends MyJsonHttpResponseHandler {
		private int sortType;

		public GetWzListResponseHandler(int sortType) {
			this.sortType = sortType;
		}

		@Override
		public void onStart() {
			super.onStart();
			mEmptyLl.setVisibility(View.GONE);
			// The progress dialog appears only when the pull indicator is not already showing.
			if (!mWzListView.isRefreshing()) {
				showProgress();
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if (!isPageStop) {
				try {
					JSONArray jsonArray = null;
					// A missing list or hasMore key, or a missing field in an item, throws
					// JSONException, and the list then stays as it was.
					jsonArray = response.getJSONArray("list");
					hasMore = response.getBoolean("hasMore");
					int length = jsonArray.length();
					int selection = 0;
					List<Violation> tempViolations = new ArrayList<Violation>();
					for (int i = 0; i < length; i++) {
						JSONObject activityJson = jsonArray.getJSONObject(i);
						Violation violation = new Violation(activityJson
								.getString("wzTime"),
								activityJson.getString("wzArea"),
								activityJson.getString("wzFen"),
								activityJson
										.getString("wzMoney"),
								activityJson.getString("wzAct"),
								activityJson.getInt("status"));
						tempViolations.add(violation);
					}

					// For LOAD_MORE, selection = old size - 1 keeps the previous last row in view;
					// for example, 10 rows plus 5 new gives selection 9.
					if (sortType == LOAD_MORE) {
						selection = mViolationList.size() - 1;
						mViolationList.addAll(tempViolations);
					} else if (sortType != 1) {
						mViolationList.clear();
						mViolationList = tempViolations;

					} else {
						tempViolations.addAll(mViolationList);
						mViolationList = tempViolations;
					}

					// The adapter is rebuilt because the branches above may swap mViolationList
					// for a different list object.
					adapter = new WZListAdapter(WZResultListActivity.this,
							mViolationList);
					mWzListView.setAdapter(adapter);
					ListView refreshableView = mWzListView.getRefreshableView();
					refreshableView.setSelection(selection);
					// An empty result shows the empty view; the hasMore check below still sets the
					// final mode.
					if (mViolationList.size() == 0) {
						mEmptyLl.setVisibility(View.VISIBLE);
						mWzListView.onRefreshComplete();
						mWzListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					// BOTH lets the scroll trigger and pull-up request the next page;
					// PULL_FROM_START allows only reloads.
					if (!hasMore) {
						mWzListView.onRefreshComplete();
						mWzListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						mWzListView.setMode(PullToRefreshBase.Mode.BOTH);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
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
			if (!isPageStop && errorResponse == null) {

			}
		}

		@Override
		public void onFinish() {
			// Closes the progress dialog and the refresh indicator after either outcome.
			super.onFinish();
			dissProgress();
			mWzListView.onRefreshComplete();
		}

	}

	/**
	 * Returns the wzTime of the last item as the paging cursor, or an empty string for a null or
	 * empty list.
	 */
	private String getOldCreateTime(List<Violation> mActivityModelList) {
		String wzId = "";
		if (mActivityModelList == null || mActivityModelList.size() == 0) {
			return wzId;
		} else {
			return mActivityModelList.get(mActivityModelList.size() - 1).getWzTime();
		}
	}
}
