/*
 * Shows the user's cards in a pull-to-refresh list and loads them from the server with signed
 * "member.card.get" requests, using two "created" timestamps as cursors. A full load (sort "0")
 * clears and refills the list, a pull-down with a known newest timestamp prepends newer cards, and
 * a pull-up appends older ones. onResume first applies static DataUtils flags (new balance,
 * deleted card, new card) to the list, then applies the application's store mark map to each
 * card's new-flow and new-message flags. CardsAdapter renders mCardList directly, so every change
 * to it is followed by notifyDataSetChanged.
 */
package com.torrotor.mobile.scj.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.CardActivity;
import com.torrotor.mobile.scj.ConsumptionActivity;
import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.RecommendListActivity;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.model.Card;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 卡包
 */
public class CardsFragment extends BaseFragment {
	/**
	 * Values sent as the "sort" parameter: "0" reloads everything and clears the list on success,
	 * "1" asks for cards newer than mNewCreated, "2" asks for cards older than mOldCreated.
	 */
	private static final String SORT_NEW = "1", SORT_OLD = "2", SORT_NULL = "0";
	private PullToRefreshListView mCardsView;
	private View mErrorView, mEmptyView;
	private CardsAdapter mAdapter; // 列表适配器
	private ArrayList<Card> mCardList = new ArrayList<Card>(); // 我的卡列表
	/**
	 * The card last opened from the list; onResume applies a returned balance or a deletion to
	 * this instance.
	 */
	private Card mCard;
	/**
	 * Store ids from the mark map that matched no loaded card in refreshDataList; getCards applies
	 * their marks when such a card arrives and then drops the id.
	 */
	private ArrayList<String> mNewList = new ArrayList<String>();
	/**
	 * mNewCreated comes from the first item of a full or newer response and mOldCreated from the
	 * last item of a full or older response; while mNewCreated is empty, pull-down stays a full
	 * load.
	 */
	private String mNewCreated = "", mOldCreated = "", mSort = SORT_NULL;
	/**
	 * mIsLoadMore picks which cursor is sent; mHasMore, from the last response, decides whether
	 * pull-up stays enabled.
	 */
	private boolean mIsLoadMore, mHasMore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A positive value is a pending balance for mCard; resetting it to -1 makes sure it is
		// applied only once.
		if (DataUtils.sMoney > 0) {
			mCard.setMoney(DataUtils.sMoney);
			DataUtils.sMoney = -1;
		}
		if (DataUtils.sIsCardDeleted) {
			mCardList.remove(mCard);
			mAdapter.notifyDataSetChanged();
			if (mCardList.isEmpty()) {
				mEmptyView.setVisibility(View.VISIBLE);
			}
			DataUtils.sIsCardDeleted = false;
		}
		// A new card resets to a full reload, but the pull-down listener switches to SORT_NEW if
		// mNewCreated is already set, so only newer cards are fetched.
		if (DataUtils.sHasNewCard) {
			mIsLoadMore = false;
			mSort = SORT_NULL;
			mCardsView.setRefreshing();
			DataUtils.sHasNewCard = false;
		}
		// Runs on every resume so marks that changed while away are shown.
		refreshDataList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cards, container, false);
		view.findViewById(R.id.img_recommend).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (application.getCurrentLatLon() == null) {
							showToast(R.string.unable_to_locate_position);
						} else {
							startActivity(new Intent(application,
									RecommendListActivity.class));
						}
					}
				});
		view.findViewById(R.id.img_list).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(application,
								ConsumptionActivity.class));
					}
				});
		mErrorView = view.findViewById(R.id.error);
		mEmptyView = view.findViewById(R.id.empty);
		mErrorView.findViewById(R.id.btn_reload).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCardsView.setRefreshing();
					}
				});
		mCardsView = (PullToRefreshListView) view.findViewById(R.id.ptr_cards);
		mAdapter = new CardsAdapter();
		mCardsView.setAdapter(mAdapter);
		mCardsView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The pull-to-refresh list puts its header at position 0, so list
						// positions are one ahead of mCardList indexes.
						mCard = mCardList.get(position - 1);
						Intent intent = new Intent(application,
								CardActivity.class);
						intent.putExtra("card", mCard);
						startActivity(intent);
					}
				});
		mCardsView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						mIsLoadMore = false;
						// Only the first pull-down, with no newest timestamp yet, keeps the
						// current sort, which is "0" at start, so it becomes a full load.
						if (!TextUtils.isEmpty(mNewCreated)) {
							mSort = SORT_NEW;
						}
						getCards();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						mIsLoadMore = true;
						mSort = SORT_OLD;
						getCards();
					}
				});
		// Triggers the first load through the refresh listener.
		mCardsView.setRefreshing();
		return view;
	}


	// 刷新新流量的状态
	public void refreshDataList() {
		// An empty mark map means nothing is new, so the activity's indicator is hidden.
		if (application.getStoreMarkMap().isEmpty()) {
			if (activity.mNewView.getVisibility() == View.VISIBLE) {
				activity.mNewView.setVisibility(View.GONE);
			}
		} else {
			// n counts the stores with mark 0 that matched a loaded card. For example, the map
			// {A:0, B:0} with both cards loaded gives n = 2, equal to the map size, so the
			// indicator is hidden; if B's card is not loaded yet, n = 1 and the indicator stays.
			int n = 0;
			HashMap<String, Integer> newMap = application.getStoreMarkMap();
			// Every store id is added first and removed once a card matches, so only stores whose
			// cards are not loaded yet remain for getCards to mark.
			for (String storeId : newMap.keySet()) { // 标记新流量
				mNewList.add(storeId);
				for (Card card : mCardList) {
					if (storeId.equals(card.getStoreId())) {
						card.setHasNewFlow(false);
						card.setHasNewMsg(false);
						// Mark codes: 0 clears both flags, 1 sets new flow, 2 sets new message,
						// and any other value sets both.
						if (newMap.get(storeId) == 0) {
							n++;
						} else if (newMap.get(storeId) == 1) {
							card.setHasNewFlow(true);
						} else if (newMap.get(storeId) == 2) {
							card.setHasNewMsg(true);
						} else {
							card.setHasNewFlow(true);
							card.setHasNewMsg(true);
						}
						mNewList.remove(storeId);
						break;
					}
				}
			}
			if (n == newMap.size() && activity.mNewView.getVisibility() == View.VISIBLE) { // 所有标记均为0
				activity.mNewView.setVisibility(View.GONE);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	// 获取卡包/卡包升序时间戳/卡包降序时间戳
	private void getCards() {
		RequestParams params = new RequestParams();
		params.put("method", "member.card.get");
		params.put("uid", application.getUserInfo().getId());
		// A load-more request pages back from the oldest card; every other request sends the
		// newest timestamp, which is empty on the first load.
		params.put("created", mIsLoadMore ? mOldCreated : mNewCreated);
		params.put("sort", mSort);
		// Seconds since the epoch; the server's code 39, handled below, reports that the device
		// clock is off.
		params.put("timestamp",
				String.valueOf(System.currentTimeMillis() / 1000));
		HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				ArrayList<Card> tempList = new ArrayList<Card>();
				// The list is cleared before parsing, so a parse error during a full load leaves
				// it empty.
				if (SORT_NULL.equals(mSort)) {
					mCardList.clear();
				}
				try {
					mHasMore = response.getBoolean("hasMore");
					JSONArray array = response.getJSONArray("list");
					JSONObject obj = null;
					int size = array.length();
					for (int i = 0; i < size; i++) {
						obj = array.getJSONObject(i);
						// The first item of a full or newer response is taken as the newest card.
						if ((SORT_NULL.equals(mSort) || SORT_NEW.equals(mSort))
								&& i == 0) { // 记住最新卡包的时间戳
							mNewCreated = obj.getString("created");
						}
						Card card = new Card();
						card.setId(obj.getString("cardId"));
						card.setNumber(obj.getString("cardNO"));
						card.setName(obj.getString("cardName"));
						card.setType(obj.getInt("cardType"));
						card.setExpire(obj.getString("expireDate"));
						card.setDiscount(obj.getString("discount"));
						card.setStoreId(obj.getString("mainSpId"));
						card.setBranchId(obj.getString("sp_id"));
						card.setContact(obj.getString("tel"));
						card.setAddress(obj.getString("addr"));
						card.setMoney(obj.getInt("balance"));
						tempList.add(card);
						// Applies marks to cards whose stores were left unmatched in
						// refreshDataList, using the same codes.
						if (!mNewList.isEmpty()
								&& mNewList.contains(card.getStoreId())) {
							HashMap<String, Integer> newMap = application
									.getStoreMarkMap();
							if (newMap.get(card.getStoreId()) == 0) {
								card.setHasNewFlow(false);
								card.setHasNewMsg(false);
							} else if (newMap.get(card.getStoreId()) == 1) {
								card.setHasNewFlow(true);
							} else if (newMap.get(card.getStoreId()) == 2) {
								card.setHasNewMsg(true);
							} else {
								card.setHasNewFlow(true);
								card.setHasNewMsg(true);
							}
							mNewList.remove(card.getStoreId());
						}
					}
					// Newer cards go in front, so [C, D] plus the response [A, B] becomes [A, B,
					// C, D]; full and older results are appended, and the last parsed object
					// becomes the older-page cursor.
					if (!tempList.isEmpty()) {
						if (SORT_NEW.equals(mSort)) {
							tempList.addAll(mCardList);
							mCardList = tempList;
						} else if (SORT_NULL.equals(mSort)
								|| SORT_OLD.equals(mSort)) {
							mCardList.addAll(tempList);
							if (obj != null) {
								mOldCreated = obj.getString("created");
							}
						}
					}
					mAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					mAdapter.notifyDataSetChanged();
					showToast(R.string.service_unavailable);
				}
				// Runs after both success and parse errors, so an empty result always shows the
				// empty view.
				if (mCardList.isEmpty()) {
					mEmptyView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				// The full error view replaces the list only when nothing is loaded; otherwise a
				// toast keeps the existing cards visible.
				if(mCardList.isEmpty() && mErrorView.getVisibility() == View.GONE){
					mErrorView.setVisibility(View.VISIBLE);
				} else {
					showToast(R.string.network_error);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject error) {
				try {
					// A JSON error body without an int "code" falls through to the generic
					// message.
					if (error.getInt("code") == 39) {
						showToast(R.string.invalid_mobile_time);
						return;
					}
				} catch (JSONException ex) {
				}
				showToast(R.string.service_unavailable);
			}

			@Override
			public void onStart() {
				// Hides both overlays before each request so a stale error or empty state does not
				// stay on top of the results.
				if (mErrorView.getVisibility() == View.VISIBLE) {
					mErrorView.setVisibility(View.GONE);
				}
				if(mEmptyView.getVisibility() == View.VISIBLE){
					mEmptyView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFinish() {
				mCardsView.onRefreshComplete();
				// Once the server reports no more older cards, pull-up is turned off, and it is
				// turned back on when a full or older load reports more.
				if (!SORT_NEW.equals(mSort)) {
					mCardsView
							.setMode(mHasMore ? PullToRefreshBase.Mode.BOTH
									: PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}
		});
	}

	/**
	 * Reads the fragment's mCardList on every call, so it sees the new list even after getCards
	 * replaces it on a newer-card load.
	 */
	class CardsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public CardsAdapter() {
			mInflater = LayoutInflater.from(activity);
		}

		public int getCount() {
			return mCardList.size();
		}

		public Object getItem(int position) {
			return mCardList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the row's ViewHolder from the view tag. Type 2 cards show the discount, other
		 * cards show the balance, and a card with an empty number gets a third background that
		 * overrides either one.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				view = mInflater.inflate(R.layout.list_card_item, null);
				holder = new ViewHolder();
				holder.markView = (ImageView) view.findViewById(R.id.img_new);
				holder.storeView = (TextView) view.findViewById(R.id.txt_store);
				holder.valueView = (TextView) view.findViewById(R.id.txt_value);
				holder.shadowView = view.findViewById(R.id.shadow);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			Card card = mCardList.get(position);
			if (card.getType() == 2) {
				view.setBackgroundResource(R.drawable.bg_card_item_1);
				holder.valueView.setText(card.getDiscount());
			} else {
				view.setBackgroundResource(R.drawable.bg_card_item_0);
				holder.valueView.setText(DataUtils.convertMoney(card.getMoney(),
						true));
			}
			if (TextUtils.isEmpty(card.getNumber())) {
				view.setBackgroundResource(R.drawable.bg_card_item_2);
			}
			// The mark is shown if either flag is set.
			if (card.hasNewFlow() || card.isHasNewMsg()) {
				holder.markView.setVisibility(View.VISIBLE);
			} else {
				holder.markView.setVisibility(View.GONE);
			}
			holder.storeView.setText(card.getName());
			if (position == getCount() - 1) { // 最后一行隐藏阴影
				holder.shadowView.setVisibility(View.GONE);
			} else {
				holder.shadowView.setVisibility(View.VISIBLE);
			}
			return view;
		}

		class ViewHolder {
			ImageView markView;
			TextView storeView;
			TextView valueView;
			View shadowView;
		}
	}
}
