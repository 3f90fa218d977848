/*
 * Lets the user pick a car by drilling down from brand to series to model, all read from a local
 * SQLite car database, and stores the chosen ids and names in public static fields. onCreate loads
 * the brand list. Tapping a brand fills the series list and tapping a series fills the model list;
 * each step swaps the adapter and click listener on the one ListView and updates currentList,
 * which the back icon and the hardware back key read to step up one level. A search overlay runs a
 * LIKE query on a background thread and posts the results to mHandler, and tapping a hit jumps
 * straight to that series' models. At start a server check may download a different database file
 * and record its name in preferences, which every later query reads to choose the file.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotor.mobile.scj.adapter.CarBrandAdapter;
import com.torrotor.mobile.scj.adapter.CarMFRSSeriesAdapter;
import com.torrotor.mobile.scj.adapter.CarModelAdapter;
import com.torrotor.mobile.scj.adapter.CarSearchAdapter;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.MyBinaryHttpResponseHandler;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.CheckAppBrandRequest;
import com.torrotor.mobile.scj.model.CarBrand;
import com.torrotor.mobile.scj.model.CarModel;
import com.torrotor.mobile.scj.model.CarSearch;
import com.torrotor.mobile.scj.model.CarSeries;
import com.torrotor.mobile.scj.utils.DBUtils;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.torrotor.mobile.scj.view.SideBar;
import com.torrotor.mobile.scj.view.SideBar.OnTouchingLetterChangedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: PickCarBrandActivity
 * @Description: 选择车品牌
 * 
 */
public class PickCarBrandActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Values held in currentList, naming which level carListView is showing.
	 */
	private static final int BRAND_LIST_TAG = 600;
	private static final int SERIES_LIST_TAG = 620;
	private static final int MODEL_LIST_TAG = 640;
	/**
	 * Message what code that the search thread posts to mHandler along with its result list.
	 */
	private static final int SEARCH_SUCCESS = 100;

	private SideBar sideBar;
	private TextView dialog;
	private CarBrandAdapter adapter;
	private ListView carListView;

	private List<CarBrand> carBrandList;

	/**
	 * Starts at brand level because onCreate shows the brand list; both back handlers branch on
	 * it.
	 */
	private int currentList = BRAND_LIST_TAG;

	private CarModelAdapter mModelAdapter;
	private CarMFRSSeriesAdapter mFSeriesAdapter;

	private List<CarSeries> carSeriesList;
	private List<CarModel> carModelList;
	private TextView mCenterTitleTv;
	private RelativeLayout mSearchRl;

	/**
	 * Public static, so the selection outlives this activity instance until clearPickCar resets
	 * it.
	 */
	public static String mTargetBrandId;
	public static String mTargetMRFSId;
	public static String mTargetSeriesId;
	public static String mTargetModelId;

	public static String mTargetBrandName;
	public static String mTargetSeriesName;
	public static String mTargetModelName;
	private ImageView mBackIv;
	private TextView mCancelFilterTv;
	private InputMethodManager mInputMethodManager;
	private EditText mSearchEdt;
	private ListView carSearchLv;
	private CarSearchAdapter mSearchAdapter;
	private List<CarSearch> carSearchList;

	/**
	 * Resets every selection field to an empty string rather than null; the back icon calls it
	 * when leaving from brand level.
	 */
	public static void clearPickCar() {
		mTargetBrandId = "";
		mTargetBrandName = "";

		mTargetMRFSId = "";

		mTargetSeriesId = "";
		mTargetSeriesName = "";

		mTargetModelId = "";
		mTargetModelName = "";
	}

	public static final String MY_CAR_ADD = "mycaradd";
	/**
	 * Read from the intent extra MY_CAR_ADD; when true, tapping a model returns RESULT_OK and
	 * finishes, otherwise the tap only records the model.
	 */
	private boolean isMyCarAdd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_car_brand);
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		isMyCarAdd = getIntent().getBooleanExtra(MY_CAR_ADD, false);
		// Order matters: initViews builds the brand adapter from carBrandList, so initCarModelData
		// must run first, and findViews supplies the title and search views that the list methods
		// change.
		findViews();
		initCarModelData();
		initViews();
		excuteTask();
	}

	/**
	 * 检查是否有品牌数据更新，如果有就需要下载并同步数据库
	 */
	private void excuteTask() {
		// The request's reply goes to CheckAppBrandResponseHandle, which decides whether to
		// download a new database file.
		CheckAppBrandRequest request = new CheckAppBrandRequest(
				new CheckAppBrandResponseHandle());
		request.sendResquest();
	}

	/**
	 * 检查car_modelDb是否需要更新
	 * 
	 * @ClassName: CheckAppBrandResponseHandle
	 * 
	 */
	private class CheckAppBrandResponseHandle extends
			MyJsonHttpResponseHandler {
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			try {
				// If either key is missing, a JSONException skips the download entirely, and
				// super.onSuccess below still runs.
				final String dbFileName = response.getString("fileName");
				final String downLoadUrl = response.getString("downloadUrl");
				// The default name is the same one the query methods fall back to, so with no
				// recorded update everything opens the same file.
				String oldFileNameString = PrefUtils.getString(PickCarBrandActivity.this.context,
						"com.torrotor.mobile.scj.car_modelDb", "carModel_20140702.db");
				// 旧数据库名称与新数据库不同，数据需要更新
				if (!oldFileNameString.equals(dbFileName)) {
					new Thread(new Runnable() {
						public void run() {
							HttpRestClient.getFile(
									downLoadUrl,
									new MyBinaryHttpResponseHandler() {
										@SuppressLint("SdCardPath")
										public void onSuccess(int statusCode,
												Header[] headers,
												byte[] binaryData) {
											FileOutputStream fos = null;
											try {
												// Builds the app's databases directory path by hand
												// from the package name; the new file is written
												// there under the server's name.
												File dir = new File("/data/data/"
														+ PickCarBrandActivity.this.context
																.getPackageName()
														+ "/databases");
												File file = new File(dir, dbFileName);
												// getCanonicalPath resolves "..", so a name such as
												// "../x.db" lands outside dir and the method returns
												// without writing or updating the preference.
												if (!file.getCanonicalPath().startsWith(
														dir.getCanonicalPath() + File.separator)) {
													return;
												}
												// Any existing file of the same name is deleted,
												// then the whole downloaded byte array is written in
												// one call.
												if (file.exists()) {
													file.delete();
												}
												fos = new FileOutputStream(file);
												fos.write(binaryData);
												// The preference changes only after the write
												// succeeds; if writing throws, the old name stays
												// and the next launch checks again. Lists already
												// loaded in this session keep their old data until
												// requeried.
												PrefUtils
														.writeString(
																PickCarBrandActivity.this.context,
																"com.torrotor.mobile.scj.car_modelDb",
																dbFileName);
												
											} catch (Exception e) {
												e.printStackTrace();
											} finally{
												if (fos != null) {
													try {
														fos.close();
													} catch (IOException e) {
													}
												}
											}
										}
									});
						}

					}).start();

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Called whether or not the JSON parse succeeded.
			super.onSuccess(statusCode, headers, response);
		}
	}

	/**
	 * On back key down, first closes the search overlay if shown, then steps model to series or
	 * series to brand. At brand level the event goes to default handling, which, unlike the back
	 * icon, does not call clearPickCar.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			if (findViewById(R.id.act_pick_car_brand_filter_layer_ll)
					.getVisibility() == View.VISIBLE) {
				findViewById(R.id.act_pick_car_brand_filter_layer_ll)
						.setVisibility(View.GONE);
				return true;
			}
			// 车型列表->车系列表
			if (currentList == MODEL_LIST_TAG) {
				// Reuses the adapter and carSeriesList built by the last getCarMFRSSeriesList
				// call, so no query runs; the series click listener must be reinstalled because
				// the model level replaced it.
				carListView.setAdapter(mFSeriesAdapter);
				carListView.setOnItemClickListener(new OnItemClickListener() {

					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						mTargetMRFSId = carSeriesList.get(arg2).getMFRSId();
						mTargetSeriesId = carSeriesList.get(arg2).getSeriesId();
						mTargetSeriesName = carSeriesList.get(arg2)
								.getSeriesName();
						getCarModel(mTargetSeriesId);
						currentList = MODEL_LIST_TAG;
					}
				});
				currentList = SERIES_LIST_TAG;
				mCenterTitleTv.setText("选择系列");
				return true;
			} else if (currentList == SERIES_LIST_TAG) { // 车系列表->品牌列表
				// Restores the brand adapter from initViews and shows the sidebar and search bar
				// again, which the series and model levels hide.
				carListView.setAdapter(adapter);
				/** 设置listview点击事件 */
				carListView.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						mTargetBrandId = carBrandList.get(arg2).getBrandId();
						mTargetBrandName = carBrandList.get(arg2)
								.getBrandName();
						getCarMFRSSeriesList(mTargetBrandId);
						currentList = SERIES_LIST_TAG;
					}
				});
				currentList = BRAND_LIST_TAG;
				mCenterTitleTv.setText("选择品牌");
				findViewById(R.id.sidrbar).setVisibility(View.VISIBLE);
				mSearchRl.setVisibility(View.VISIBLE);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private void findViews() {
		// Only these two views are looked up here; initViews finds the rest.
		mSearchRl = (RelativeLayout) findViewById(R.id.act_pick_car_brand_search_rl);
		mCenterTitleTv = (TextView) findViewById(R.id.act_pick_car_brand_center_title_tv);
	}

	/**
	 * 获取品牌列表
	 */
	private void initCarModelData() {
		// Reads the whole brand table once; with no ORDER BY the list keeps the query's row order,
		// which the sidebar's section lookup relies on.
		carBrandList = new ArrayList<CarBrand>();
		SQLiteDatabase database = DBUtils.openDatabase(context,
				PrefUtils.getString(context, "com.torrotor.mobile.scj.car_modelDb",
						"carModel_20140702.db"),
				R.raw.carmodel_v3);
		Cursor cursor = database.rawQuery(
				"SELECT BRAND_ID, BRAND_KEY, BRAND_CD, BRAND_NM FROM T_B_BRAND ",
				null);
		// On an empty result moveToFirst leaves isAfterLast true, so the loop adds nothing and the
		// list stays empty.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			CarBrand cBrand = new CarBrand();
			cBrand.setBrandId(cursor.getString(0));
			cBrand.setBrandKey(cursor.getString(1));
			cBrand.setBrandCD(cursor.getString(2));
			cBrand.setBrandName(cursor.getString(3));
			carBrandList.add(cBrand);

			cursor.moveToNext();
		}
		cursor.close();
		database.close();
	}

	/**
	 * 根据品牌ID获取车辆级别系列
	 * 
	 * @param brandId
	 *            品牌ID
	 */
	private void getCarMFRSSeriesList(String brandId) {
		// Two nested queries: for each manufacturer of the brand, the series of that manufacturer
		// are appended, so the list is grouped by manufacturer. For example, two manufacturers
		// with 3 and 2 series give 5 entries, the first 3 carrying the first manufacturer's name.
		carSeriesList = new ArrayList<CarSeries>();
		SQLiteDatabase database = DBUtils.openDatabase(context,
				PrefUtils.getString(context, "com.torrotor.mobile.scj.car_modelDb",
						"carModel_20140702.db"),
				R.raw.carmodel_v3);
		Cursor cursor = database
				.rawQuery(
						"SELECT MFRS_ID, MFRS_NM, BRAND_ID FROM T_B_MFRS WHERE BRAND_ID = ? ",
						new String[] { brandId });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Cursor cursorSeries = database
					.rawQuery(
							"SELECT SERIES_ID, SERIES_NM, MFRS_ID FROM T_B_SERIES WHERE MFRS_ID = ? ",
							new String[] { cursor.getString(0) });
			cursorSeries.moveToFirst();
			while (!cursorSeries.isAfterLast()) {
				CarSeries cSeries = new CarSeries();
				// The manufacturer name comes from the outer cursor, the other fields from the
				// inner series cursor.
				cSeries.setmFRSName(cursor.getString(1));
				cSeries.setSeriesId(cursorSeries.getString(0));
				cSeries.setSeriesName(cursorSeries.getString(1));
				cSeries.setMFRSId(cursorSeries.getString(2));
				carSeriesList.add(cSeries);

				cursorSeries.moveToNext();
			}
			cursor.moveToNext();
		}
		cursor.close();
		database.close();
		// Hides the letter sidebar and search bar because they apply only to brands; callers, not
		// this method, set currentList.
		findViewById(R.id.sidrbar).setVisibility(View.GONE);
		mCenterTitleTv.setText("选择系列");
		mSearchRl.setVisibility(View.GONE);
		// The adapter is kept in a field so the back handlers can restore this level without
		// requerying.
		mFSeriesAdapter = new CarMFRSSeriesAdapter(context, carSeriesList);
		carListView.setAdapter(mFSeriesAdapter);
		carListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				mTargetMRFSId = carSeriesList.get(arg2).getMFRSId();
				mTargetSeriesId = carSeriesList.get(arg2).getSeriesId();
				mTargetSeriesName = carSeriesList.get(arg2).getSeriesName();
				getCarModel(mTargetSeriesId);
				currentList = MODEL_LIST_TAG;
			}
		});
	}

	/**
	 * 根据车系ID获取车型
	 * 
	 * @param seriesId
	 *            车系ID
	 */
	private void getCarModel(String seriesId) {
		// Same pattern as the series query but one level down, filtering models by series id.
		carModelList = new ArrayList<CarModel>();
		SQLiteDatabase database = DBUtils.openDatabase(context,
				PrefUtils.getString(context, "com.torrotor.mobile.scj.car_modelDb",
						"carModel_20140702.db"),
				R.raw.carmodel_v3);
		Cursor cursor = database
				.rawQuery(
						"SELECT MODEL_ID, MODEL_NM, SERIES_ID FROM T_B_MODEL WHERE SERIES_ID = ? ",
						new String[] { seriesId });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			CarModel cModel = new CarModel();
			/** 填充数据 */
			cModel.setModelId(cursor.getString(0));
			cModel.setModelName(cursor.getString(1));
			cModel.setSeriesId(cursor.getString(2));
			carModelList.add(cModel);
			cursor.moveToNext();
		}
		cursor.close();
		database.close();
		findViewById(R.id.sidrbar).setVisibility(View.GONE);
		// As with the series level, the caller sets currentList to MODEL_LIST_TAG after this
		// returns.
		mCenterTitleTv.setText("选择型号");
		mSearchRl.setVisibility(View.GONE);
		mModelAdapter = new CarModelAdapter(context, carModelList);
		carListView.setAdapter(mModelAdapter);
		carListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				mTargetModelId = carModelList.get(arg2).getModelId();
				mTargetModelName = carModelList.get(arg2).getModelName();
				// When not adding a car, the tap only stores the model id and name and the screen
				// stays open.
				if (isMyCarAdd) {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
	}

	/**
	 * Created on the UI thread during construction, so handleMessage runs there and may touch
	 * views posted from search threads.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCH_SUCCESS:
				// Each keystroke starts its own query thread, so results can arrive out of order;
				// results whose query no longer matches the box text are dropped. For example,
				// typing "ab" then "abc" ignores late "ab" results.
				if (!mSearchEdt.getText().toString()
						.equals(msg.getData().getString("query"))) {
					break;
				}
				carSearchList.clear();
				// Refills carSearchList in place because the adapter holds that same list object.
				carSearchList.addAll((List<CarSearch>) msg.obj);
				carSearchLv.setVisibility(View.VISIBLE);
				if (mSearchAdapter == null) {
					mSearchAdapter = new CarSearchAdapter(context,
							carSearchList);
					carSearchLv.setAdapter(mSearchAdapter);
				} else {
					mSearchAdapter.notifyDataSetChanged();
				}
				carSearchLv.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						mTargetBrandId = carSearchList.get(arg2).getBrandId();
						mTargetSeriesId = carSearchList.get(arg2).getSeriesId();
						mTargetSeriesName = carSearchList.get(arg2)
								.getSeriesName();
						// Builds the brand's series list first so that back from the model list
						// has a series level to return to, then loads the hit's models.
						getCarMFRSSeriesList(mTargetBrandId);
						getCarModel(mTargetSeriesId);
						currentList = MODEL_LIST_TAG;
						// Closes the keyboard and overlay so the model list is visible.
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
				        imm.hideSoftInputFromWindow(mSearchEdt.getWindowToken(), 0); 
				        findViewById(R.id.act_pick_car_brand_filter_layer_ll)
						.setVisibility(View.GONE);
					}
				});
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Wires the back icon, search bar, letter sidebar, brand list and search box; carSearchList is
	 * created lazily on first non-empty text.
	 */
	private void initViews() {
		mBackIv = (ImageView) findViewById(R.id.act_pick_car_brand_back_iv);
		mBackIv.setOnClickListener(new OnClickListener() {
			// Mirrors dispatchKeyEvent except at brand level, where it clears the selection and
			// finishes.
			public void onClick(View arg0) {
				// 车型列表->车系列表
				if (currentList == MODEL_LIST_TAG) {
					carListView.setAdapter(mFSeriesAdapter);
					carListView.setOnItemClickListener(new OnItemClickListener() {

						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							mTargetMRFSId = carSeriesList.get(arg2).getMFRSId();
							mTargetSeriesId = carSeriesList.get(arg2)
									.getSeriesId();
							mTargetSeriesName = carSeriesList.get(arg2)
									.getSeriesName();
							getCarModel(mTargetSeriesId);
							currentList = MODEL_LIST_TAG;
						}
					});
					currentList = SERIES_LIST_TAG;
					mCenterTitleTv.setText("选择系列");
				} else if (currentList == SERIES_LIST_TAG) { // 车系列表->品牌列表
					carListView.setAdapter(adapter);
					/** 设置listview点击事件 */
					carListView.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							mTargetBrandId = carBrandList.get(arg2).getBrandId();
							mTargetBrandName = carBrandList.get(arg2)
									.getBrandName();
							getCarMFRSSeriesList(mTargetBrandId);
							currentList = SERIES_LIST_TAG;
						}
					});
					currentList = BRAND_LIST_TAG;
					mCenterTitleTv.setText("选择品牌");
					findViewById(R.id.sidrbar).setVisibility(View.VISIBLE);
					mSearchRl.setVisibility(View.VISIBLE);
				} else {
					clearPickCar();
					finish();
				}
			}
		});

		carSearchLv = (ListView) findViewById(R.id.act_pick_car_brand_filter_lv);

		mCancelFilterTv = (TextView) findViewById(R.id.act_pick_car_brand_search_cancel_tv);
		mCancelFilterTv.setOnClickListener(this);
		findViewById(R.id.act_pick_car_brand_search_ll).setOnClickListener(
				new OnClickListener() {
					public void onClick(View arg0) {
						findViewById(R.id.act_pick_car_brand_filter_layer_ll)
								.setVisibility(View.VISIBLE);
						mSearchEdt.requestFocus();
						mInputMethodManager.showSoftInput(mSearchEdt, 0);
					}
				});

		mSearchEdt = (EditText) findViewById(R.id.act_pick_car_brand_search_edt);

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		sideBar.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {

			public void onTouchingLetterChanged(String s) {
				// Jumps to the first brand whose section matches the touched letter's first
				// character; -1 means no brand for that letter, so the list does not move.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					carListView.setSelection(position);
				}

			}
		});
		carListView = (ListView) findViewById(R.id.country_lvcountry);
		// Brand-level listener; the back handlers install an identical one when returning to this
		// level.
		carListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				mTargetBrandId = carBrandList.get(arg2).getBrandId();
				mTargetBrandName = carBrandList.get(arg2).getBrandName();
				getCarMFRSSeriesList(mTargetBrandId);
				currentList = SERIES_LIST_TAG;
			}
		});
		adapter = new CarBrandAdapter(this, carBrandList);
		carListView.setAdapter(adapter);
		mSearchEdt.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(final Editable str) {
				// Non-empty text hides the old results and empties the list before the new query
				// starts.
				if (!TextUtils.isEmpty(str.toString())) {
					carSearchLv.setVisibility(View.GONE);
					if (carSearchList == null) {
						carSearchList = new ArrayList<CarSearch>();
					} else {
						carSearchList.clear();
					}
					final String query = str.toString();
					// Each keystroke opens its own database connection on a new thread, using the
					// file name current at that moment.
					new Thread(new Runnable() {
						public void run() {
							final List<CarSearch> results = new ArrayList<CarSearch>();
							SQLiteDatabase database = DBUtils.openDatabase(
									context,
									PrefUtils.getString(context,
											"com.torrotor.mobile.scj.car_modelDb",
											"carModel_20140702.db"),
									R.raw.carmodel_v3);
							// LEFT JOINs reach the brand through the manufacturer, so a hit
							// matches either the series name or the brand name; the % wrapping
							// makes it a substring match, e.g. "ab" matches any name containing
							// "ab".
							Cursor cursor = database
									.rawQuery(
											"SELECT A.SERIES_ID,A.SERIES_NM,B.BRAND_ID FROM T_B_SERIES A"
													+ " LEFT JOIN T_B_MFRS B ON A.MFRS_ID= B.MFRS_ID "
													+ " LEFT JOIN T_B_BRAND C ON B.BRAND_ID = C.BRAND_ID"
													+ " WHERE A.SERIES_NM LIKE ? OR C.BRAND_NM LIKE ?",
											new String[] {
													"%" + query + "%",
													"%" + query + "%" });
							cursor.moveToFirst();
							while (!cursor.isAfterLast()) {
								CarSearch cs = new CarSearch();
								cs.setSeriesId(cursor.getString(0));
								cs.setSeriesName(cursor.getString(1));
								cs.setBrandId(cursor.getString(2));
								results.add(cs);
								cursor.moveToNext();
							}
							// Nothing is posted for zero matches, so the results list stays hidden
							// and empty from the step above.
							if (results.size() != 0) {
								Message msg = mHandler.obtainMessage(SEARCH_SUCCESS, results);
								msg.getData().putString("query", query);
								mHandler.sendMessage(msg);
							}
							database.close();
							cursor.close();
						}
					}).start();
				} else {
					// Clearing the text empties the results and refreshes the adapter if one
					// exists.
					carSearchList.clear();
					if (mSearchAdapter != null) {
						mSearchAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	/**
	 * Cancel hides the keyboard and overlay but keeps the typed text and results for the next time
	 * the overlay opens.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_pick_car_brand_search_cancel_tv:
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
	        imm.hideSoftInputFromWindow(mSearchEdt.getWindowToken(), 0);  
			findViewById(R.id.act_pick_car_brand_filter_layer_ll)
					.setVisibility(View.GONE);
			break;
		}
	}
}
