/*
 * Lets the user pick a vehicle by drilling down from brand to series to model, loading each level
 * with a signed POST request. The chosen values go into the shared list DataUtils.sCarModel: brand
 * id at index 0, series id at 1, then model id, name and displacement at 2 to 4. mType holds the
 * level on screen and decides which request getData sends. A successful response is what moves
 * mType forward. The back button and the back key move up one level and trim sCarModel to match.
 * One adapter draws whichever list mDataList points to.
 */
package com.torrotor.mobile.scj;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.model.Model;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.util.ImageFetcher;
import com.torrotor.mobile.scj.view.LetterIndexView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleModelActivity extends BaseActivity {

	/**
	 * Level values held by mType, which stays -1 until the brand list has loaded.
	 */
	private static final int BRAND = 0;

	private static final int SERIES = 1;

	private static final int MODEL = 2;

	private TextView mTitleView;

	private ListView mListView;

	private TextView mHintView;

	private LetterIndexView mIndexView;

	/**
	 * The list on screen, swapped by setDataSource; the adapter, item clicks and the letter index
	 * all index it, so their positions agree.
	 */
	private ArrayList<Model> mDataList = new ArrayList<Model>();

	/**
	 * Filled only by the first successful request and reused on going back, while the series and
	 * model lists are cleared and refilled on each load.
	 */
	private ArrayList<Model> mBrandList = new ArrayList<Model>();

	private ArrayList<Model> mSeriesList = new ArrayList<Model>();

	private ArrayList<Model> mModelList = new ArrayList<Model>();

	private Handler mHandler = new Handler();

	private ListAdapter mAdapter;

	private ImageFetcher mImageFetcher;

	private int mType = -1;

	/**
	 * Set after the first request finishes, so the empty image is attached only once loading has
	 * happened and stays hidden while the first request is pending.
	 */
	private boolean mIsLoad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle_model);
		mImageFetcher = new ImageFetcher(context);
		mImageFetcher.setLoadingImage(R.drawable.ic_brand_default);
		initViews();
		// With mType at -1, getData asks for brands and ignores this key.
		getData("");
	}

	private void initViews() {
		findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving series clears the whole selection, brand id included; the brand list is
				// shown again from memory with no request.
				if (mType == SERIES) {
					DataUtils.sCarModel.clear();
					mType = BRAND;
					mTitleView.setText(R.string.select_brand);
					mIndexView.setVisibility(View.VISIBLE);
					mAdapter.setDataSource(mBrandList);
				} else if (mType == MODEL) {
					// Leaving model keeps only index 0, e.g. [brand, series, model, name,
					// displacement] becomes [brand].
					DataUtils.sCarModel.subList(1, DataUtils.sCarModel.size()).clear();
					mType = SERIES;
					mTitleView.setText(R.string.select_series);
					mAdapter.setDataSource(mSeriesList);
				} else {
					finish();
				}
			}
		});

		mTitleView = (TextView) findViewById(R.id.txt_title);
		mListView = (ListView) findViewById(R.id.list_data);
		mHintView = (TextView) findViewById(R.id.txt_hint);
		mIndexView = (LetterIndexView) findViewById(R.id.index_bar);
		mIndexView.setOnTouchingLetterChangedListener(new LetterIndexView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Scans in order, so it scrolls to the first row whose group matches the touched
				// letter.
				for (int i = 0, size = mDataList.size(); i < size; i++) {
					if (mDataList.get(i).getGroup().equals(s)) {
						mListView.setSelection(i);
						mHintView.setText(s);
						mHintView.setVisibility(View.VISIBLE);
						// Removing the pending hide before posting again keeps the hint visible
						// one second after the last letter change.
						mHandler.removeCallbacks(mOverlayRunner);
						mHandler.postDelayed(mOverlayRunner, 1000);
						break;
					}
				}
			}
		});
		mAdapter = new ListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Model model = mDataList.get(pos);
				String selectedId = model.getId();
				if (mType == BRAND) {
					// Index 0 is the brand slot; set replaces an earlier brand instead of
					// appending a second one. mType is still BRAND here, so getData requests
					// series.
					if (DataUtils.sCarModel.isEmpty()) {
						DataUtils.sCarModel.add(selectedId);
					} else {
						DataUtils.sCarModel.set(0, selectedId);
					}
					getData(selectedId);
				} else if (mType == SERIES) {
					if (DataUtils.sCarModel.size() < 2) {
						DataUtils.sCarModel.add(selectedId);
					} else {
						DataUtils.sCarModel.set(1, selectedId);
					}
					getData(selectedId);
				} else if (mType == MODEL) {
					// A model choice fills indices 2 to 4; with an earlier model choice the list
					// already holds 5 entries and they are overwritten. finish then closes the
					// picker with the choice left in sCarModel.
					if (DataUtils.sCarModel.size() < 4) {
						DataUtils.sCarModel.add(selectedId);
						DataUtils.sCarModel.add(model.getName());
						DataUtils.sCarModel.add(model.getDisplacement());
					} else {
						DataUtils.sCarModel.set(2, selectedId);
						DataUtils.sCarModel.set(3, model.getName());
						DataUtils.sCarModel.set(4, model.getDisplacement());
					}
					finish();
				}
			}
		});
	}

	/**
	 * 请求下一级数据：品牌、车系或车型
	 * 
	 * @param key 上一级选中项的 id
	 */
	private void getData(String key) {
		RequestParams params = new RequestParams();
		// Timestamp in whole seconds; a rejected time comes back as error code 39 in onFailure.
		params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		// The method follows the current level; any level past BRAND falls to the model request
		// with key as seriesId.
		if (mType < 0) {
			params.put("method", "manager.brand.get");
		} else if (mType == BRAND) {
			params.put("method", "manager.series.get");
			params.put("brandId", key);
		} else {
			params.put("method", "manager.model.get");
			params.put("seriesId", key);
		}
		// mType only advances in onSuccess, so after a failed request the level is unchanged and
		// clicking the row again retries.
		HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (mType < 0) {
						// Each logo address is this base plus the item's c field plus ".png", e.g.
						// base "P/" and c "12" give "P/12.png".
						String path = response.getString("url");
						JSONArray data = response.getJSONArray("list");
						int size = data.length();
						int pos = 0;
						for (int i = 0; i < size; i++) {
							JSONObject jsonObject = data.getJSONObject(i);
							String id = jsonObject.getString("id");
							mBrandList.add(new Model(id, jsonObject.getString("k"), path
									+ jsonObject.getString("c") + ".png", jsonObject.getString("c"),
									jsonObject.getString("n")));
							// Finds the row of a brand chosen earlier; pos stays 0 if there is
							// none.
							if (DataUtils.sCarModel.size() > 0 && DataUtils.sCarModel.get(0).equals(id)) {
								pos = i;
							}
						}
						mType = BRAND;
						mAdapter.setDataSource(mBrandList);
						// Must come after setDataSource, which scrolls to row 0 first.
						mListView.setSelection(pos);
					} else if (mType == BRAND) {
						mSeriesList.clear();
						JSONArray mfrsArray = response.getJSONArray("mfrs");
						JSONArray seriesArray = response.getJSONArray("series");
						int mfrsSize = mfrsArray.length();
						int seriesSize = seriesArray.length();
						// 车系按厂商顺序排列，索引在各厂商之间连续推进
						int j = 0;
						int pos = 0;
						for (int i = 0; i < mfrsSize; i++) {
							JSONObject mfrsObject = mfrsArray.getJSONObject(i);
							String mfrsId = mfrsObject.getString("id");
							String group = mfrsObject.getString("n");
							for (; j < seriesSize; j++) {
								JSONObject seriesObject = seriesArray.getJSONObject(j);
								String k = seriesObject.getString("k");
								if (!mfrsId.equals(k)) {
									break;
								}
								String id = seriesObject.getString("id");
								mSeriesList.add(new Model(id, group, "", "", seriesObject.getString("n")));
								if (DataUtils.sCarModel.size() > 1 && DataUtils.sCarModel.get(1).equals(id)) {
									pos = j;
								}
							}
						}
						mType = SERIES;
						mTitleView.setText(R.string.select_series);
						// Series rows are grouped under manufacturer names, not letters, so the
						// index bar is hidden; going back to brands shows it again.
						mIndexView.setVisibility(View.GONE);
						mAdapter.setDataSource(mSeriesList);
						mListView.setSelection(pos);
					} else {
						mModelList.clear();
						JSONArray data = response.getJSONArray("list");
						int size = data.length();
						int pos = 0;
						for (int i = 0; i < size; i++) {
							JSONObject jsonObject = data.getJSONObject(i);
							String id = jsonObject.getString("id");
							Model model = new Model(id, "", "", "", jsonObject.getString("n"));
							// Kept so a click can store it at sCarModel index 4.
							model.setDisplacement(jsonObject.getString("d"));
							mModelList.add(model);
							if (DataUtils.sCarModel.size() > 2 && DataUtils.sCarModel.get(2).equals(id)) {
								pos = i;
							}
						}
						mType = MODEL;
						mTitleView.setText(R.string.select_model);
						mAdapter.setDataSource(mModelList);
						mListView.setSelection(pos);
					}
				} catch (JSONException e) {
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// This variant gets a body that is not JSON and is reported as a network error.
				showToast(R.string.network_error);
			}

			@Override
			public void onFailure(Throwable e, JSONObject response) {
				try {
					// Code 39 gets the time message; any other code, or a body without code, gets
					// the service message.
					if (response.getInt("code") == 39) {
						showToast(R.string.invalid_mobile_time);
						return;
					}
				} catch (JSONException e1) {
				}
				showToast(R.string.service_unavailable);
			}

			@Override
			public void onStart() {
				showProgress(true);
			}

			@Override
			public void onFinish() {
				dissProgress();
				if (!mIsLoad) {
					mListView.setEmptyView(findViewById(R.id.img_empty));
					mIsLoad = true;
				}
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Same steps as the back button. Acting only on ACTION_DOWN and returning true consumes
		// the key, so the default back handling does not also run.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mType == SERIES) {
				DataUtils.sCarModel.clear();
				mType = BRAND;
				mTitleView.setText(R.string.select_brand);
				mIndexView.setVisibility(View.VISIBLE);
				mAdapter.setDataSource(mBrandList);
			} else if (mType == MODEL) {
				DataUtils.sCarModel.subList(1, DataUtils.sCarModel.size()).clear();
				mType = SERIES;
				mTitleView.setText(R.string.select_series);
				mAdapter.setDataSource(mSeriesList);
			} else {
				finish();
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	private class ListAdapter extends BaseAdapter {

		/**
		 * Points mDataList at the given list itself, then redraws and scrolls to the top.
		 */
		public void setDataSource(ArrayList<Model> dataSource) {
			mDataList = dataSource;
			notifyDataSetChanged();
			mListView.setSelection(0);
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_vehicle_model_item, null);
				viewHolder = new ViewHolder();
				viewHolder.indexView = (TextView) convertView
						.findViewById(R.id.txt_index);
				viewHolder.logoView = (ImageView) convertView
						.findViewById(R.id.img_logo);
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.txt_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Model model = mDataList.get(position);
			// Series and model rows have empty logo URLs, so the image view is hidden. Recycled
			// rows need visibility set both ways.
			if (TextUtils.isEmpty(model.getLogoUrl())) {
				viewHolder.logoView.setVisibility(View.GONE);
			} else {
				viewHolder.logoView.setVisibility(View.VISIBLE);
				mImageFetcher.loadImage(model.getLogoUrl(), model.getImageName(),
						viewHolder.logoView);
			}
			viewHolder.nameView.setText(model.getName());

			// A header shows on the first row of each group: the group is compared with the
			// previous row's, and row 0 is compared with "". E.g. groups A, A, B give headers on
			// rows 0 and 2.
			String mCurrent = model.getGroup();
			if (TextUtils.isEmpty(mCurrent)) {
				viewHolder.indexView.setVisibility(View.GONE);
			} else {
				String mBefore;
				if (position - 1 >= 0) {
					mBefore = mDataList.get(position - 1).getGroup();
				} else {
					mBefore = "";
				}
				viewHolder.indexView.setText(mCurrent);
				if (!mBefore.equals(mCurrent)) {
					viewHolder.indexView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.indexView.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView indexView;
			ImageView logoView;
			TextView nameView;
		}
	}

	/**
	 * Hides the letter hint; posted with a one-second delay from the index bar listener.
	 */
	private Runnable mOverlayRunner = new Runnable() {
		@Override
		public void run() {
			mHintView.setVisibility(View.GONE);
		}
	};
}
