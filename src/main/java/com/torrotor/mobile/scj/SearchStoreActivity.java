/*
 * Lists the stores of one category, taken from the launching intent, on two swipeable pages that
 * request the same server list with a different sort type: page index 0 or 1. Both pages share one
 * StoreAdapter backed by mStoreList, so selecting a page resets mPageNo to 0 and reloads from the
 * first page. getListData posts location, city, category, page number and an optional keyword
 * through HttpRestClient.postSignRouter. Its handler switches the current page's progress, error
 * and empty views and appends parsed Store objects, advancing mPageNo only when the server reports
 * more. A search bar with a block view sets mSearchKey and restarts from page 0, and closing the
 * bar after a search reloads without the keyword.
 */
package com.torrotor.mobile.scj;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.model.Store;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchStoreActivity extends BaseActivity {

	/**
	 * Pager index of the distance page; the load callbacks treat any other index as the appraisal
	 * page.
	 */
	private final int INDEX_DISTANCE = 0;

	private LayoutInflater mInflater;

	private InputMethodManager mInputMethodManager;

	private StoreAdapter mAdapter;

	private ViewPager mPager;

	private ArrayList<View> mPageList = new ArrayList<View>();

	private String mCategory, mTitle;

	/**
	 * Sent as "sortType": it is the selected pager index as a string, "0" at start.
	 */
	private String mCurrent = "0";

	/**
	 * Format strings loaded once in onCreate and filled for each row by StoreAdapter.
	 */
	private String mAppText, mRateText, mContentText;

	/**
	 * Sent only while mIsSearch is true; reset to an empty string when the bar is closed after a
	 * search or the clear button is used.
	 */
	private String mSearchKey;

	/**
	 * Single backing list for both pages; a first-page response clears it, later pages append to
	 * it.
	 */
	private ArrayList<Store> mStoreList = new ArrayList<Store>();

	/**
	 * Overlay shown while the search bar is open with no active search; hidden once a search is
	 * submitted.
	 */
	private View mBlockView;

	private View mSearchLayout;

	private EditText mSearchText;

	private Button mClearButton;

	/**
	 * mPageNo is the next page number to request: it starts at 0, returns to 0 on every fresh load
	 * and rises only when a response says hasMore. mCurrentPage is the pager index currently
	 * selected.
	 */
	private int mPageNo, mCurrentPage;

	/**
	 * mIsDisLoad and mIsEvlLoad mark that a page's first load has finished, so later finishes only
	 * end the pull-to-refresh animation. mIsError keeps the error overlay from being hidden in
	 * onFinish.
	 */
	private boolean mIsEvlLoad, mIsDisLoad, mIsError;

	/**
	 * mIsSearch is true while the search bar is open and decides whether the keyword is sent;
	 * mIsLogon decides where the review button leads.
	 */
	private boolean mIsSearch, mIsLogon;

	/**
	 * Set once a search has been submitted, so closing the bar knows it must reload the unfiltered
	 * list.
	 */
	private boolean mHasSearched;

	// 距离
	private PullToRefreshListView mDisListView;
	/**
	 * Container for the progress, error and empty views of the distance page, covering its list
	 * during a first-page load.
	 */
	private View mDisBlockLayout;
	private View mDisProgressView;
	private View mDisErrorView;
	private View mDisEmptyView;

	// 评价
	private PullToRefreshListView mEvlListView;
	/**
	 * Same overlay views for the appraisal page, driven by the same callbacks when mCurrentPage is
	 * not INDEX_DISTANCE.
	 */
	private View mEvlBlockLayout;
	private View mEvlProgressView;
	private View mEvlErrorView;
	private View mEvlEmptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_store);

		// Read only here, so the rows' review button uses the login state from when the activity
		// was created.
		mIsLogon = application.isLogon();

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mAppText = getString(R.string.appraisal);
		mRateText = getString(R.string.rate_percent);
		mContentText = getString(R.string.store_content);

		Bundle bundle = getIntent().getExtras();
		// Without extras, mCategory and mTitle stay null and are used as they are.
		if (bundle != null) {
			mCategory = bundle.getString("category");
			mTitle = bundle.getString("title");
		}

		// Must run after the category and format strings are set, because it ends by issuing the
		// first load.
		initViews();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;

		// Only back key-down is handled here; back key-up and every other key go to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			if (mSearchLayout.getVisibility() == View.VISIBLE) {
				mInputMethodManager.hideSoftInputFromWindow(
						mSearchText.getWindowToken(), 0);
				mSearchLayout.setVisibility(View.GONE);
				// mIsSearch is cleared before the reload, so the request built by getListData
				// carries no keyword.
				mIsSearch = false;
				if (mHasSearched) {
					mHasSearched = false;
					mSearchText.setText("");
					mSearchKey = "";
					mPageNo = 0;
					getListData(mCurrent);
				}
				mBlockView.setVisibility(View.GONE);
			} else {
				finish();
			}
		} else {
			flag = super.dispatchKeyEvent(event);
		}

		return flag;
	}

	private View[] tabs;

	/**
	 * Wires the search bar, the two tab headers and two inflated list pages, then selects the
	 * distance tab and issues the first load.
	 */
	private void initViews() {
		((TextView) findViewById(R.id.txt_title)).setText(mTitle);

		mSearchLayout = findViewById(R.id.search_bar);

		mPager = (ViewPager) findViewById(R.id.pager);
		mBlockView = findViewById(R.id.block);

		mSearchText = (EditText) findViewById(R.id.edt_search);
		mSearchText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean flag = false;

						// The soft keyboard's search key reports the action with a null event.
						// Acting only on ACTION_DOWN keeps one key press from searching twice.
						if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH) {

							if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
								mInputMethodManager.hideSoftInputFromWindow(
										v.getWindowToken(), 0);
								String search = mSearchText.getText().toString();
								if (TextUtils.isEmpty(search)) {
									showToast(R.string.store_search_hint);
									mSearchText.requestFocus();
								} else {
									mSearchKey = search;
									mPageNo = 0;
									getListData(mCurrent);

									// The block view covers the results, so it is hidden once a
									// search is running.
									if (mBlockView.getVisibility() == View.VISIBLE) {
										mBlockView.setVisibility(View.GONE);
									}
								}

								// Set even when the field was empty, so closing the bar afterwards
								// still triggers a reload.
								if (!mHasSearched) {
									mHasSearched = true;
								}

								flag = true;
							}
						}

						return flag;
					}
				});
		// The clear button's visibility follows whether the field has text; emptying the field
		// brings back the block view but neither resets mSearchKey nor reloads.
		mSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				if (text.length() > 0) {
					if (mClearButton.getVisibility() == View.GONE) {
						mClearButton.setVisibility(View.VISIBLE);
					}
				} else {
					if (mClearButton.getVisibility() == View.VISIBLE) {
						mClearButton.setVisibility(View.GONE);
					}

					if (mBlockView.getVisibility() == View.GONE) {
						mBlockView.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		mClearButton = (Button) findViewById(R.id.btn_clear);
		// Clearing empties the keyword but does not reload, so the list keeps the last results
		// until the next search or until the bar is closed.
		mClearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mClearButton.setVisibility(View.GONE);
				mSearchText.setText("");
				mSearchKey = "";

				if (mBlockView.getVisibility() == View.GONE) {
					mBlockView.setVisibility(View.VISIBLE);
				}
			}
		});

		// Same submit steps as the keyboard search action: empty input shows a hint, otherwise the
		// keyword is stored and page 0 is loaded.
		findViewById(R.id.txt_search).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mInputMethodManager.hideSoftInputFromWindow(
								v.getWindowToken(), 0);
						String search = mSearchText.getText().toString();
						if (TextUtils.isEmpty(search)) {
							showToast(R.string.store_search_hint);
							mSearchText.requestFocus();
						} else {
							mSearchKey = search;
							mPageNo = 0;
							getListData(mCurrent);

							if (mBlockView.getVisibility() == View.VISIBLE) {
								mBlockView.setVisibility(View.GONE);
							}
						}

						if (!mHasSearched) {
							mHasSearched = true;
						}
					}
				});

		// Mirrors the back-key handling in dispatchKeyEvent: close the bar and reload if a search
		// was made, else finish.
		findViewById(R.id.img_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mSearchLayout.getVisibility() == View.VISIBLE) {
							mInputMethodManager.hideSoftInputFromWindow(
									v.getWindowToken(), 0);
							mSearchLayout.setVisibility(View.GONE);
							mIsSearch = false;
							if (mHasSearched) {
								mHasSearched = false;
								mSearchText.setText("");
								mSearchKey = "";
								mPageNo = 0;
								getListData(mCurrent);
							}
							mBlockView.setVisibility(View.GONE);
						} else {
							finish();
						}
					}
				});

		findViewById(R.id.img_search).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mSearchLayout.setVisibility(View.VISIBLE);
						mBlockView.setVisibility(View.VISIBLE);
						mSearchText.requestFocus();
						mInputMethodManager.showSoftInput(mSearchText, 0);
						// From here on, every load, including paging and tab switches, sends
						// mSearchKey until the bar is closed.
						mIsSearch = true;
					}
				});

		mAdapter = new StoreAdapter();

		tabs = new View[] { findViewById(R.id.txt_distance),
				findViewById(R.id.txt_appraise) };

		// Tab clicks only move the pager; selecting the state and loading happen in
		// onPageSelected.
		tabs[0].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCurrentPage != INDEX_DISTANCE) {
					mPager.setCurrentItem(INDEX_DISTANCE);
				}
			}
		});
		tabs[1].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCurrentPage == INDEX_DISTANCE) {
					mPager.setCurrentItem(1);
				}
			}
		});

		// 距离
		View disView = mInflater.inflate(R.layout.list_service, null);
		// Both pages inflate the same layout, so each has its own list, overlay views and reload
		// button, but both lists show mAdapter.
		mDisListView = (PullToRefreshListView) disView
				.findViewById(R.id.ptr_data);
		mDisBlockLayout = disView.findViewById(R.id.block);
		mDisProgressView = disView.findViewById(R.id.process);
		mDisErrorView = disView.findViewById(R.id.error);
		mDisEmptyView = disView.findViewById(R.id.empty);

		// Reload keeps mPageNo, so it repeats the request for the page that failed.
		mDisErrorView.findViewById(R.id.btn_reload).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getListData(mCurrent);
					}
				});

		mDisListView.setAdapter(mAdapter);
		mDisListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Only pull-up is handled: it requests mPageNo, which the last successful
						// response already advanced.
						getListData(mCurrent);
					}
				});
		mPageList.add(disView);

		// 评价
		View evlView = mInflater.inflate(R.layout.list_service, null);
		mEvlListView = (PullToRefreshListView) evlView
				.findViewById(R.id.ptr_data);
		mEvlBlockLayout = evlView.findViewById(R.id.block);
		mEvlProgressView = evlView.findViewById(R.id.process);
		mEvlErrorView = evlView.findViewById(R.id.error);
		mEvlEmptyView = evlView.findViewById(R.id.empty);

		mEvlErrorView.findViewById(R.id.btn_reload).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getListData(mCurrent);
					}
				});

		mEvlListView.setAdapter(mAdapter);
		mEvlListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getListData(mCurrent);
					}
				});
		mPageList.add(evlView);

		// The order of mPageList fixes the pager indexes: distance view at 0 and appraisal view at
		// 1, matching tabs[0] and tabs[1].
		mPager.setAdapter(new ViewPagerAdapter());
		mPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int index) {
				// The index doubles as the sort type, e.g. selecting page 1 sends sortType "1".
				mCurrent = String.valueOf(index);
				// The new tab is selected before the old one is cleared, because mCurrentPage
				// still holds the previous index until the next step.
				tabs[index].setSelected(true);
				tabs[mCurrentPage].setSelected(false);
				mCurrentPage = index;
				mPageNo = 0;
				getListData(mCurrent);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// The pager starts on page 0 without calling onPageSelected, so the first tab state and
		// first load are set here.
		tabs[INDEX_DISTANCE].setSelected(true);

		getListData(mCurrent);
	}

	/**
	 * 获取门店数据
	 */
	private void getListData(String mCurrent) {
		// Coordinates are formatted with six decimals, e.g. latitude 31.2 becomes "31.200000", and
		// the timestamp is in whole seconds.
		final RequestParams params = new RequestParams();
		params.put("method", "order.sp.get");
		params.put("bt", mCategory);
		params.put("pageNO", String.valueOf(mPageNo));
		LatLonPoint latlng = application.getCurrentLatLon();
		DecimalFormat decimalFormat = new DecimalFormat("#.000000");
		params.put("lat", decimalFormat.format(latlng.getLatitude()));
		params.put("lng", decimalFormat.format(latlng.getLongitude()));
		params.put("sortType", mCurrent);
		params.put("city", application.getCity());
		if (mIsSearch) {
			// The keyword goes out only while the search bar is open.
			params.put("keyword", mSearchKey);
		}
		params.put("timestamp",
				String.valueOf(System.currentTimeMillis() / 1000));
		

		HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				// Only a first-page load swaps the list for the progress overlay; later pages keep
				// the list visible and rely on the pull-to-refresh footer.
				if (mCurrentPage == INDEX_DISTANCE) {
					if (mPageNo == 0) {
						mDisListView.setVisibility(View.GONE);
						if (mDisBlockLayout.getVisibility() == View.GONE) {
							mDisBlockLayout.setVisibility(View.VISIBLE);
						}
						mDisProgressView.setVisibility(View.VISIBLE);
						if (mDisEmptyView.getVisibility() == View.VISIBLE) {
							mDisEmptyView.setVisibility(View.GONE);
						}
						if (mDisErrorView.getVisibility() == View.VISIBLE) {
							mDisErrorView.setVisibility(View.GONE);
						}
					}
				} else {
					if (mPageNo == 0) {
						mEvlListView.setVisibility(View.GONE);
						if (mEvlBlockLayout.getVisibility() == View.GONE) {
							mEvlBlockLayout.setVisibility(View.VISIBLE);
						}
						mEvlProgressView.setVisibility(View.VISIBLE);
						if (mEvlEmptyView.getVisibility() == View.VISIBLE) {
							mEvlEmptyView.setVisibility(View.GONE);
						}
						if (mEvlErrorView.getVisibility() == View.VISIBLE) {
							mEvlErrorView.setVisibility(View.GONE);
						}
					}
				}
			}

			@Override
			public void onFinish() {
				// The first finish for a page hides the overlay unless a failure set mIsError;
				// later finishes only end the refresh animation. A first-page success clears both
				// flags, so each fresh reload goes through the overlay path again.
				if (mCurrentPage == INDEX_DISTANCE) {
					if (mIsDisLoad) {
						mDisListView.onRefreshComplete();
					} else {
						mIsDisLoad = true;
						if (!mIsError) {
							mDisBlockLayout.setVisibility(View.GONE);
							mDisProgressView.setVisibility(View.GONE);
						}
					}
				} else {
					if (mIsEvlLoad) {
						mEvlListView.onRefreshComplete();
					} else {
						mIsEvlLoad = true;
						if (!mIsError) {
							mEvlBlockLayout.setVisibility(View.GONE);
							mEvlProgressView.setVisibility(View.GONE);
						}
					}
				}
			}

			@Override
			public void onSuccess(JSONObject response) {
				// The flags of both pages are cleared because they share mStoreList, which a
				// first-page response empties.
				if (mPageNo == 0) {
					mIsDisLoad = false;
					mIsEvlLoad = false;
					mStoreList.clear();
				}

				if (mIsError) {
					mIsError = false;
				}

				try {
					// hasMore decides paging: true advances mPageNo and enables pull-from-end,
					// false ends refreshing and disables pulling. E.g. page 0 with hasMore true
					// makes the next pull send pageNO 1; a missing key throws into the catch
					// below.
					boolean hasMore = response.getBoolean("hasMore");
					if (hasMore) {
						mPageNo++;
						if (mCurrentPage == INDEX_DISTANCE) {
							mDisListView
									.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						} else {
							mEvlListView
									.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						}
					} else {
						if (mCurrentPage == INDEX_DISTANCE) {
							mDisListView.onRefreshComplete();
							mDisListView.setMode(PullToRefreshBase.Mode.DISABLED);
						} else {
							mEvlListView.onRefreshComplete();
							mEvlListView.setMode(PullToRefreshBase.Mode.DISABLED);
						}
					}

					JSONArray array = response.getJSONArray("list");
					int size = array.length();
					// Every field is read with a throwing getter, so one missing key stops parsing
					// and keeps only the items added before it.
					for (int i = 0; i < size; i++) {
						JSONObject object = array.getJSONObject(i);
						Store store = new Store();
						store.setId(object.getString("sp_id"));
						store.setName(object.getString("sp_nm"));
						store.setContact(object.getString("sp_unm"));
						store.setTelephone(object.getString("sp_tel"));
						store.setAddress(object.getString("sp_addr"));
						store.setRate(object.getInt("rate"));
						store.setCommentCount(object.getInt("cmcnt"));
						store.setDistance(object.getInt("dis"));

						mStoreList.add(store);
					}

					// The empty view appears only when the whole list is empty; the list view
					// stays hidden from onStart.
					if (mStoreList.isEmpty()) {
						mAdapter.notifyDataSetChanged();
						if (mCurrentPage == INDEX_DISTANCE) {
							mDisEmptyView.setVisibility(View.VISIBLE);
						} else {
							mEvlEmptyView.setVisibility(View.VISIBLE);
						}
					} else {
						if (mCurrentPage == INDEX_DISTANCE) {
							if (mDisListView.getVisibility() == View.GONE) {
								mDisListView.setVisibility(View.VISIBLE);
							}
						} else {
							if (mEvlListView.getVisibility() == View.GONE) {
								mEvlListView.setVisibility(View.VISIBLE);
							}
						}

						mAdapter.notifyDataSetChanged();
					}

				} catch (JSONException e) {
					// A malformed response keeps whatever was parsed and only refreshes the
					// adapter, with no error view.
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// A first-page failure shows the error overlay with its reload button; a later
				// page only shows a toast and keeps the list. mIsError stops onFinish from hiding
				// that overlay.
				mIsError = true;
				if (mPageNo == 0) {
					if (mCurrentPage == INDEX_DISTANCE) {
						mDisErrorView.setVisibility(View.VISIBLE);
						mDisBlockLayout.setVisibility(View.VISIBLE);
						mDisProgressView.setVisibility(View.GONE);
					} else {
						mEvlErrorView.setVisibility(View.VISIBLE);
						mEvlBlockLayout.setVisibility(View.VISIBLE);
						mEvlProgressView.setVisibility(View.GONE);
					}
				} else {
					showToast(R.string.network_error);
				}
			}

			@Override
			public void onFailure(Throwable error, JSONObject errorResponse) {
				// An error response parsed as JSON only shows a toast; it does not set mIsError or
				// change the page's views.
				showToast(R.string.service_unavailable);
			}
		});
	}

	// viewPager适配器
	class ViewPagerAdapter extends PagerAdapter {

		/**
		 * Pages come from mPageList and are only added to and removed from the container, so the
		 * same two views and their list state are reused.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mPageList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mPageList.get(position);
			container.addView(view);

			return view;
		}

		@Override
		public int getCount() {
			return mPageList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so it is its own key object.
			return (view == object);
		}
	}

	// 门店适配器
	class StoreAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Both lists share this adapter, so whichever page is visible shows the same
			// mStoreList.
			return mStoreList.size();
		}

		@Override
		public Object getItem(int position) {
			return mStoreList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id; the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holders are cached in the row's tag; click listeners are set again on every bind so
			// they capture the row's current store.
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.list_service_item, null);

				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.txt_name);
				holder.appraisalView = (TextView) convertView
						.findViewById(R.id.txt_appraisal);
				holder.rateView = (TextView) convertView
						.findViewById(R.id.txt_rate);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.txt_content);
				holder.distanceView = (TextView) convertView
						.findViewById(R.id.txt_distance);

				holder.callView = convertView.findViewById(R.id.img_call);
				holder.addView = convertView.findViewById(R.id.txt_review);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Store store = mStoreList.get(position);
			holder.nameView.setText(store.getName());
			holder.nameView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens WebActivity with a merchant page address that ends in the store id;
					// the content text below opens the same page.
					Intent intent = new Intent(application, WebActivity.class);
					intent.putExtra("url",
							"http://merchant.example/csmerchant/getmerchantbyid.do?merchantId="
									+ store.getId());
					startActivity(intent);
				}
			});

			holder.appraisalView
					.setText(formatCommitCount(store.getCommentCount()));
			// The integer rate from the "rate" field is inserted into the rate_percent format
			// string.
			holder.rateView.setText(String.format(mRateText, store.getRate()));

			holder.contentView.setText(String.format(mContentText,
					store.getContact(), store.getTelephone(), store.getAddress()));
			holder.contentView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(application, WebActivity.class);
					intent.putExtra("url",
							"http://merchant.example/csmerchant/getmerchantbyid.do?merchantId="
									+ store.getId());
					startActivity(intent);
				}
			});

			// The distance comes from the integer "dis" field and is turned into display text by
			// DataUtils.convertMetre.
			holder.distanceView
					.setText(DataUtils.convertMetre(store.getDistance()));

			holder.callView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// ACTION_CALL places the call directly rather than opening the dialer, which
					// the platform allows only with the phone-call permission.
					Intent callIntent = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + store.getTelephone()));
					startActivity(callIntent);
				}
			});

			holder.addView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = null;
					// Guests are sent to LoginActivity instead of the evaluation screen.
					if (mIsLogon) {
						intent = new Intent(application,
								StoreEvaluationActivity.class);
						intent.putExtra("store_id", store.getId());
					} else {
						intent = new Intent(application, LoginActivity.class);
					}
					startActivity(intent);
				}
			});

			return convertView;
		}

		/**
		 * Counts below 100 are shown as they are and anything from 100 upward as "99+", e.g. 42
		 * gives "42" and 150 gives "99+", then inserted into mAppText.
		 */
		String formatCommitCount(int count) {
			String commentString = "";
			String appraisal = mAppText;
			if (count < 100) {
				commentString = String.valueOf(count);
			} else {
				commentString = "99+";
			}

			appraisal = String.format(appraisal, commentString);

			return appraisal;
		}

		/**
		 * Row views looked up once per inflated row and reused through the tag.
		 */
		class ViewHolder {
			TextView nameView;
			TextView appraisalView;
			TextView rateView;
			TextView contentView;
			TextView distanceView;
			View callView;
			View addView;
		}
	}
}
