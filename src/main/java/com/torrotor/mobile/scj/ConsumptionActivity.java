/*
 * Shows the member's card transaction history as a pull-to-refresh list, fetched page by page from
 * the server method member.trans.all. The first load and each pull-down call getCardRecord with
 * the newest known created value, while a pull-up sends the oldest one. The sort code tells
 * onSuccess whether to replace, prepend or append the parsed CardRecord objects in mRecordList,
 * which RecordAdapter renders. Tapping a row opens ConsumptionDetailActivity and remembers its
 * index. When that screen deletes the record it sets the static DataUtils.sIsFlowDeleted flag, and
 * onResume drops the row here.
 */
package com.torrotor.mobile.scj;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.model.CardRecord;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 消费流水界面
 *
 */
public class ConsumptionActivity extends BaseActivity {

	/**
	 * Backing list for RecordAdapter. onSuccess replaces this reference when it prepends, and
	 * every adapter method reads the field directly.
	 */
	private ArrayList<CardRecord> mRecordList = new ArrayList<CardRecord>();
	
	private PullToRefreshListView mListView;
	private View mErrorView;
	private View mEmptyView;
	private RecordAdapter mAdapter;

	/**
	 * Created value of the newest record seen, sent on pull-down. It stays empty until the first
	 * page with records arrives.
	 */
	private String mNewCreated = "";
	/**
	 * Created value of the last record in the most recently appended page, sent on pull-up to
	 * fetch older entries.
	 */
	private String mOldCreated = "";
	/**
	 * Request mode shared with onSuccess: "0" clears and reloads, "1" puts newer records in front,
	 * "2" appends older records at the end. It is never reset after a request, so it keeps its
	 * last value.
	 */
	private String mSort = "0";
	
	/**
	 * Index into mRecordList of the row last opened, kept so onResume can remove it if the detail
	 * screen deleted it.
	 */
	private int mPosition;

	private boolean mIsLoadMore;

	/**
	 * Server hasMore flag from the last parsed page; onFinish uses it to enable or disable
	 * pull-up.
	 */
	private boolean mHasMore;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consumption);
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The static flag is set by the detail screen after a successful delete. It is cleared
		// here so a later resume does not remove another row.
		if (DataUtils.sIsFlowDeleted) {
			mRecordList.remove(mPosition);
			mAdapter.notifyDataSetChanged();
			if (mRecordList.isEmpty()) {
				mEmptyView.setVisibility(View.VISIBLE);
			}
			DataUtils.sIsFlowDeleted = false;
		}
	}
	
	private void initViews() {
		findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mErrorView = findViewById(R.id.error);
		mEmptyView = findViewById(R.id.empty);
		mErrorView.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts the refresh listener, which calls getCardRecord just as a manual
				// pull-down would.
				mListView.setRefreshing();
			}
		});
		
		mListView = (PullToRefreshListView) findViewById(R.id.ptr_data);
		mAdapter = new RecordAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mIsLoadMore = false;
				// Before the first records arrive mNewCreated is empty and mSort stays at its
				// initial "0", so the response clears and refills the list instead of prepending.
				if (!TextUtils.isEmpty(mNewCreated)) {
					mSort = "1";
				}
				getCardRecord();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				mIsLoadMore = true;
				mSort = "2";
				getCardRecord();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions reported by the list are one higher than indices in mRecordList:
				// tapping the first record gives position 1 and index 0.
				mPosition = position - 1;
				CardRecord record = mRecordList.get(mPosition);
				Intent intent = new Intent(application, ConsumptionDetailActivity.class);
				intent.putExtra("card_record", record);
				intent.putExtra("store_id", record.getStoreId());
				startActivity(intent);
			}
		});
		mListView.setRefreshing();
	}

	private void getCardRecord() {
		RequestParams params = new RequestParams();
		params.put("method", "member.trans.all");
		params.put("uid", application.getUserInfo().getId());
		// Example: after a page whose last record had created X, a pull-up sends created X with
		// sort "2".
		params.put("created", mIsLoadMore ? mOldCreated : mNewCreated);
        params.put("sort", mSort);
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        
        HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				ArrayList<CardRecord> tempList = new ArrayList<CardRecord>();
				// Cleared before parsing, so a full reload drops old rows even when the response
				// holds no records.
				if ("0".equals(mSort)) {
					mRecordList.clear();
				}
				try {
					JSONArray array = response.getJSONArray("list");
					int size = array.length();
					JSONObject json = null;
					// Read before the loop. If this key or the list key is missing, the exception
					// skips all parsing and mHasMore keeps its previous value.
					mHasMore = response.getBoolean("hasMore");
					for (int i = 0; i < size; i++) {
						json = array.getJSONObject(i);
						// Only the first record of a full or newer-records page updates
						// mNewCreated; pages fetched with sort "2" leave it untouched.
						if (("0".equals(mSort) || "1".equals(mSort)) && i == 0) {
							mNewCreated = json.getString("created");
						}
						CardRecord record = new CardRecord();
						record.setId(json.getString("transId"));
						record.setCardId(json.getString("cardId"));
						record.setStoreId(json.getString("sp_id"));
						record.setStoreName(json.getString("sp_nm"));
						record.setType(json.getInt("transType"));
						record.setCreated(json.getString("created"));
						record.setCategories(json.getString("btnms"));
						record.setItems(json.getString("stnms"));
						record.setMoney(json.getInt("price"));
						record.setSerials(json.getString("seqNO"));
						record.setInfo(json.getString("msg"));
						record.setOperator(json.getString("sp_unm"));
						record.setCommentId(json.getLong("comId"));
						
						tempList.add(record);
					}
					
					if (!tempList.isEmpty()) {
						// Newer records go in front: the fresh page becomes the head of a new
						// list, the old contents follow, and then the field points at it.
						if ("1".equals(mSort)) {
							tempList.addAll(mRecordList);
							mRecordList = tempList;
						} else if ("0".equals(mSort) || "2".equals(mSort)) {
							mRecordList.addAll(tempList);
							// After the loop, json holds the last parsed record, so its created
							// value becomes the cursor for the next pull-up.
							if (json != null) {
								mOldCreated = json.getString("created");
							}
						}
					}
				} catch (JSONException e) {
				}
				// Runs even after a parse error. Because the page is merged only after the loop,
				// an error partway through discards the whole page.
				mAdapter.notifyDataSetChanged();
				if (mRecordList.isEmpty()) {
					mEmptyView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// The full-screen error view appears only when there is nothing to show and it is
				// not already visible; otherwise a toast leaves the existing rows in place.
				if (mRecordList.isEmpty() && mErrorView.getVisibility() == View.GONE) {
					mErrorView.setVisibility(View.VISIBLE);
				} else {
					showToast(R.string.network_error);
				}
			}

			@Override
			public void onFailure(Throwable error, JSONObject response) {
				try {
					// Code 39 gets its own message. Any other code, or a body without one, falls
					// through to the generic message.
					if (response.getInt("code") == 39) {
						showToast(R.string.invalid_mobile_time);
						return;
					}
				} catch (JSONException e) {
				}
				
				showToast(R.string.service_unavailable);
			}

			@Override
			public void onStart() {
				// Hides both placeholder views before each request, so the callbacks decide afresh
				// which one, if any, to show.
				if (mErrorView.getVisibility() == View.VISIBLE) {
					mErrorView.setVisibility(View.GONE);
				}
				if (mEmptyView.getVisibility() == View.VISIBLE) {
					mEmptyView.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onFinish() {
				mListView.onRefreshComplete();
				// With no more data only pull-down is allowed, so a sort "2" request cannot fire
				// again until a page reports hasMore true.
				if (!mHasMore) {
					mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				} else {
					mListView.setMode(PullToRefreshBase.Mode.BOTH);
				}
			}
		});
	}
	
	/**
	 * Inflates list_flow_item rows for the activity's mRecordList and recycles them through a
	 * ViewHolder stored as the view tag.
	 */
	class RecordAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public RecordAdapter() {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mRecordList.size();
		}

		@Override
		public Object getItem(int position) {
			return mRecordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_flow_item, null);
				holder = new ViewHolder();
				holder.dateView = (TextView) convertView.findViewById(R.id.txt_date);
				holder.typeView = (ImageView) convertView.findViewById(R.id.img_type);
				holder.titleView = (TextView) convertView.findViewById(R.id.txt_title);
				holder.cateView = (TextView) convertView.findViewById(R.id.txt_category);
				holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.items);
				holder.moneyView = (TextView) convertView.findViewById(R.id.txt_money);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CardRecord record = mRecordList.get(position);
			SpannableString dateSpan = new SpannableString(DataUtils.getDate(record.getCreated()));
			// Enlarges the first two characters of the formatted date, so DataUtils.getDate must
			// return at least two characters.
			dateSpan.setSpan(new RelativeSizeSpan(1.8f), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.dateView.setText(dateSpan);
			// Type 2 gets the recharge icon and its own money colour; every other type is shown as
			// consumption.
			holder.typeView.setImageResource(record.getType() == 2 ? 
					R.drawable.ic_recharge : R.drawable.ic_consumption);
			// TYPE_DESC is indexed from zero while types start at one, so type 1 reads
			// TYPE_DESC[0].
			holder.titleView.setText(record.getStoreName() + CardRecord.TYPE_DESC[record.getType() - 1]);
			holder.cateView.setText(record.getCategories());
			holder.moneyView.setText(DataUtils.convertMoney(record.getMoney(), true));
			if (record.getType() == 2) {
				holder.moneyView.setTextColor(0xFFCF372D);
			} else {
				holder.moneyView.setTextColor(0xFF03A200);
			}
			
			// Item labels are rebuilt on every bind because a recycled row may still hold another
			// record's items.
			if (record.getItems().isEmpty()) {
				holder.itemLayout.setVisibility(View.GONE);
			} else {
				holder.itemLayout.setVisibility(View.VISIBLE);
				holder.itemLayout.removeAllViews();
				
				for (String item : record.getItems()) {
					TextView textView = new TextView(context);
					textView.setTextColor(0xFF898E91);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_item, 0, 0, 0);
					textView.setCompoundDrawablePadding(10);
					textView.setText(item);
					holder.itemLayout.addView(textView);
				}
			}

			return convertView;
		}

		class ViewHolder {
			TextView dateView;
			ImageView typeView;
			TextView titleView;
			TextView cateView;
			LinearLayout itemLayout;
			TextView moneyView;
		}

	}
}
