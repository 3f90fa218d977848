/*
 * Lets the user pick a current city from a grid of hot cities read from the bundled city database,
 * two fixed shortcut buttons, a free-text search over all cities, or a network location fix. Each
 * choice ends the screen in one of two ways. When started with the from_wz flag it returns the
 * name in a "city" result extra; otherwise it stores the name on the application object and sends
 * the city-modify broadcast. The static city field carries the last choice across instances, and
 * leaving by back is refused while it is empty. Database searches run on worker threads and post
 * their rows to mHandler, which updates the list on the main thread.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.torrotor.mobile.scj.adapter.CityAdapter;
import com.torrotor.mobile.scj.adapter.CitySearchAdapter;
import com.torrotor.mobile.scj.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;

/*
 * 选择城市
 */
public class SelectCityActivity extends BaseActivity implements AMapLocationListener, View.OnClickListener{

	
	/**
	 * Message codes for mHandler. Search results arrive as SEARCH_SUCCESS with the row list in
	 * obj; the three location codes are sent empty from onLocationChanged.
	 */
	private static final int SEARCH_SUCCESS = 100;
	private static final int LOCATION_SUCCESS = 500;
	private static final int LOCATION_FALURE = 510;
	private static final int LOCATION_SUCCESS_WZ = 520;

	/**
	 * Static, so it is shared across instances. initViews compares it with the two shortcut names
	 * to show a mark, and back navigation is refused while it is empty.
	 */
	public static String city = "";

	private GridView mCityGv;
	private ListView mSearchLv;
	private ImageView mBackIv;
	private LinearLayout mSearchLl;
	private EditText mSearchEdt;
	private TextView mCancelTv;
	private CityAdapter mCityAdapter;
	private CitySearchAdapter mSearchAdapter;
	/**
	 * Backing list handed to mSearchAdapter. It is mutated only in afterTextChanged and mHandler,
	 * both on the main thread, and each change is followed by notifyDataSetChanged.
	 */
	private List<String> mSearchCity = new ArrayList<String>();
	private TextView mSelectCityDlTv;
	private TextView mSelectCityBjTv;
	private ImageView mSelectCityDlIv;
	private ImageView mSelectCityBjIv;
	
	/**
	 * True when the caller wants the pick returned as an activity result instead of an
	 * application-wide change.
	 */
	private boolean mFromWZ;
	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Grid entries. Index 0 is always the "定位" placeholder, so grid positions index this list
	 * directly and position 0 is handled separately.
	 */
	private List<String> mCityNames;
	private InputMethodManager mInputMethodManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_city);
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		// init must run before findViews because findViews attaches mCityAdapter, which init
		// builds. getExtraData runs after init so that a city from the intent overrides the one
		// from the application.
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
		excuteTask();
	}

	private void init() {
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
		// Seeds the static city from the application only when the application holds a non-empty
		// name; otherwise the earlier static value is kept.
		if(!application.getCity().equals("")){
			city = application.getCity();
		}
		mCityNames = new ArrayList<String>();
		mCityNames.add("定位");
		// Hot cities come from the bundled city_v5 database, skipping "大连" and "北京" because they
		// have their own buttons; for example, rows A, 北京, B give the grid [定位, A, B].
		SQLiteDatabase db = DBUtils.openDatabase(context, "city_v5.db", R.raw.city_v5);
		Cursor cursor = db.rawQuery("SELECT CITY FROM T_B_HOT_CITY", null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			if(!cursor.getString(0).equals("大连") && !cursor.getString(0).equals("北京"))
				mCityNames.add(cursor.getString(0));
			cursor.moveToNext();
		}
		mCityAdapter = new CityAdapter(context,mCityNames);
		db.close();
		cursor.close();
	}

	private void getExtraData() {
		mFromWZ = getIntent().getBooleanExtra("com.torrotor.mobile.scj.from_wz", false);
		if(mFromWZ){
			// In result mode, the caller's city from the intent replaces the one taken from the
			// application.
			city = getIntent().getStringExtra("com.torrotor.mobile.scj.from_wz_city_name");
		}
	}

	private void findViews() {
		mCityGv = (GridView) findViewById(R.id.act_select_city_gv);
		mCityGv.setAdapter(mCityAdapter);
		mBackIv = (ImageView) findViewById(R.id.act_select_city_back_iv);
		mSearchLl = (LinearLayout) findViewById(R.id.act_select_city_search_ll);
		mSearchEdt = (EditText) findViewById(R.id.act_select_city_search_edt);
		mCancelTv = (TextView) findViewById(R.id.act_select_city_search_cancel_tv);
		mSearchLv = (ListView) findViewById(R.id.act_select_city_filter_lv);
		mSelectCityDlTv = (TextView) findViewById(R.id.act_select_city_dl_tv);
		mSelectCityBjTv = (TextView) findViewById(R.id.act_select_city_bj_tv);
		mSelectCityDlIv = (ImageView) findViewById(R.id.act_select_city_dl_iv);
		mSelectCityBjIv = (ImageView) findViewById(R.id.act_select_city_bj_iv);
	}

	private void addListeners() {
		mSelectCityDlTv.setOnClickListener(this);
		mSelectCityBjTv.setOnClickListener(this);
		mSearchLl.setOnClickListener(this);
		mCityGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 starts a location request on the "lbs" provider with a 500 m minimum
				// distance and GPS switched off. The result arrives in
				// onLocationChanged(AMapLocation).
				if(position == 0){
					// onStop destroys and nulls the proxy, so it is recreated here when the screen
					// is used again.
					if(mLocationManagerProxy==null) mLocationManagerProxy = LocationManagerProxy.getInstance(SelectCityActivity.this);
					showProgress("定位中...", true);
					mLocationManagerProxy.requestLocationData("lbs", -1L, 500.0F, SelectCityActivity.this);
					mLocationManagerProxy.setGpsEnable(false);
				}else{
					if(mFromWZ){
						Intent dataIntent = new Intent();
						dataIntent.putExtra("city", mCityNames.get(position));
						setResult(RESULT_OK,dataIntent);
					}else{
						application.setCity(mCityNames.get(position));
						sendModifyCityBroadcast();
					}
					// city is set on both result paths, so the empty-city check on back navigation
					// passes afterwards.
					city = mCityNames.get(position);
					mCityAdapter.notifyDataSetChanged();
					finish();
				}
			}
		});
		mBackIv.setOnClickListener(this);
		mCancelTv.setOnClickListener(this);
		mSearchEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// An empty query clears the results without touching the database. The adapter is
				// null until a first search has completed.
				if(TextUtils.isEmpty(s.toString())){
					mSearchCity.clear();
					if(mSearchAdapter!=null) mSearchAdapter.notifyDataSetChanged();
				}else{
					// Copied into a final local because the worker thread reads it after the field
					// may have changed.
					final String query = s.toString();
					// Each text change starts its own thread, which keeps database work off the
					// main thread.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							SQLiteDatabase db = DBUtils.openDatabase(context, "city_v5.db", R.raw.city_v5);
							// Substring match with the query bound as an argument, so typing "大"
							// matches any CITY containing it. Column 1 of each row is taken as the
							// city name.
							Cursor cursor = db.rawQuery("SELECT * FROM T_B_CITY WHERE CITY LIKE ? ", new String[]{"%"+query+"%"});
							List<String> result = new ArrayList<String>();
							cursor.moveToFirst();
							while(!cursor.isAfterLast()){
								result.add(cursor.getString(1));
								cursor.moveToNext();
							}
							db.close();
							cursor.close();
							// The list is passed to the main thread through mHandler instead of
							// touching views from this thread.
							mHandler.obtainMessage(SEARCH_SUCCESS, result).sendToTarget();
						}
					}).start();
				}
			}
		});
		
	}
	
	
	
	@Override
	protected void onStop() {
		stopLocation();
		super.onStop();
	}

	/**
	 * Destroys and clears the proxy so that no location callbacks arrive after the screen stops.
	 */
	private void stopLocation() {
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.destroy();
		}
		mLocationManagerProxy = null;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			// The contents are replaced rather than the list object, because the adapter holds
			// mSearchCity. The adapter is created on the first result.
			if(msg.what == SEARCH_SUCCESS){
				mSearchCity.clear();
				mSearchCity.addAll((List<String>) msg.obj);
				if(mSearchAdapter == null){
					mSearchAdapter = new CitySearchAdapter(context,mSearchCity);
					mSearchLv.setAdapter(mSearchAdapter);
				}else{
					mSearchAdapter.notifyDataSetChanged();
				}
				// The item listener is reinstalled on every result. It applies the same two result
				// paths as the grid, then hides the keyboard and the search layer before
				// finishing.
				mSearchLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (mFromWZ) {
							Intent dataIntent = new Intent();
							dataIntent.putExtra("city",
									mSearchCity.get(position));
							setResult(RESULT_OK, dataIntent);
						} else {
							application.setCity(mSearchCity.get(position));
							sendModifyCityBroadcast();
						}
						city = mSearchCity.get(position);
						mCityAdapter.notifyDataSetChanged();
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mSearchEdt.getWindowToken(), 0);
						findViewById(R.id.act_select_city_filter_layer_ll).setVisibility(View.GONE);
						SelectCityActivity.this.finish();
					}
				});
				// Touching the list hides the keyboard. Returning false lets scrolling and clicks
				// carry on as usual.
				mSearchLv.setOnTouchListener(new View.OnTouchListener() {

					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						if (imm != null) {
						 imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
						   0);
						  }
						return false;
					}
				});
			}else if(msg.what == LOCATION_SUCCESS){
				// The UI update is skipped when the base-class flags show the progress was
				// cancelled or the page has stopped.
				if (isProCanceledCallBackAbort || isPageStop) {
					return;
				}
				dissProgress();
				showToast("定位成功");
				city = "定位";
				mCityAdapter.notifyDataSetChanged();
				sendModifyCityBroadcast();
				finish();
			}else if(msg.what == LOCATION_FALURE){
				dissProgress();
				showToast("定位失败");
			}else if(msg.what==LOCATION_SUCCESS_WZ){
				// In result mode, onLocationChanged has already put the trimmed city name into
				// city before sending this message.
				Intent dataIntent = new Intent();
				dataIntent.putExtra("city", city);
				setResult(RESULT_OK,dataIntent);
				SelectCityActivity.this.finish();
			}
		}
	};
	
	private void initViews() {
		// Marks whichever shortcut matches the current city; any other city leaves both marks in
		// their layout state.
		if(city.equals("大连")){
			mSelectCityDlIv.setVisibility(View.VISIBLE);
		}
		if(city.equals("北京")){
			mSelectCityBjIv.setVisibility(View.VISIBLE);
		}
	}

	private void excuteTask() {
		
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		 // The back key is consumed with a prompt while no city is chosen, and is handled normally
		 // otherwise.
		 if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {  
			 if(TextUtils.isEmpty(city)){
				 showToast("请选择当前城市");
			 }else{
				 return super.dispatchKeyEvent(event);
			 }
              return true;  
         }  
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.act_select_city_back_iv:
			if(TextUtils.isEmpty(city)){
				showToast("请选择当前城市");
			}else{
				finish();
			}
			break;
		case R.id.act_select_city_search_ll:
			// Shows the search overlay and focuses the field so the soft keyboard opens on it.
			SelectCityActivity.this.findViewById(R.id.act_select_city_filter_layer_ll).setVisibility(View.VISIBLE);
			mSearchEdt.requestFocus();
			mInputMethodManager.showSoftInput(mSearchEdt, 0);
			break;
		case R.id.act_select_city_search_cancel_tv:
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchEdt.getWindowToken(), 0);
			// Hides the overlay 200 ms after the keyboard hide request, posted through mHandler.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SelectCityActivity.this.findViewById(R.id.act_select_city_filter_layer_ll).setVisibility(View.GONE);
				}
			}, 200);
			break;
		// Each shortcut swaps the marks and applies the same result-or-broadcast choice as the
		// grid items, but leaves the static city unchanged.
		case R.id.act_select_city_dl_tv:
			mSelectCityBjIv.setVisibility(View.INVISIBLE);
			mSelectCityDlIv.setVisibility(View.VISIBLE);
			if(mFromWZ){
				Intent dataIntent = new Intent();
				dataIntent.putExtra("city", "大连");
				setResult(RESULT_OK,dataIntent);
			}else{
				application.setCity("大连");
				sendModifyCityBroadcast();
			}
			finish();
			break;
		case R.id.act_select_city_bj_tv:
			mSelectCityDlIv.setVisibility(View.INVISIBLE);
			mSelectCityBjIv.setVisibility(View.VISIBLE);
			if(mFromWZ){
				Intent dataIntent = new Intent();
				dataIntent.putExtra("city", "北京");
				setResult(RESULT_OK,dataIntent);
			}else{
				application.setCity("北京");
				sendModifyCityBroadcast();
			}
			finish();
			break;
		default:
			break;
		}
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

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// A fix counts only when it is non-null and its error code is 0; anything else reports
		// failure.
		if (amapLocation != null&& amapLocation.getAMapException().getErrorCode() == 0) {
			Bundle locBundle = amapLocation.getExtras();
			if (locBundle != null) {
				locBundle.getString("desc");
			}
			// Coordinates are stored on the application in both modes. Only the non-result mode
			// also stores the city there.
			application.setCurrentLat(amapLocation.getLatitude());
			application.setCurrentLon(amapLocation.getLongitude());
			String amapCity = amapLocation.getCity();
			// For example, "大连市" becomes "大连" before it is stored or returned.
			String mapCity = getLocationCityName(amapCity);
			if(mFromWZ){
				city = mapCity;
				mHandler.sendEmptyMessage(LOCATION_SUCCESS_WZ);
			}else{
				application.setCity(mapCity);
				city = mapCity;
				mHandler.sendEmptyMessage(LOCATION_SUCCESS);
			}
		} else {
			mHandler.sendEmptyMessage(LOCATION_FALURE);
		}
	}

	/**
	 * 发送修改城市广播。
	 */
	private void sendModifyCityBroadcast() {
		// The intent carries no extras; every caller stores the new name with application.setCity
		// before sending it.
		Intent intentBrocast = new Intent();
		intentBrocast.setAction("com.torrotor.cityModify");
		context.sendBroadcast(intentBrocast);
	}
	
	/**
	 * Cuts the name at the first 市, otherwise at the first 县, otherwise at the first 省. For
	 * example, "北京市" gives "北京", "XX县" gives "XX", and a name with none of these is returned
	 * unchanged.
	 */
	private String getLocationCityName(String locCity){
		String resultCityNm = "";
		if(locCity.contains("市")){
			resultCityNm = locCity.substring(0, locCity.indexOf("市"));
		}else if(locCity.contains("县")){
			resultCityNm = locCity.substring(0, locCity.indexOf("县"));
		}else if(!locCity.contains("市")&&locCity.contains("省")){
			resultCityNm = locCity.substring(0, locCity.indexOf("省"));
		}else{
			resultCityNm = locCity;
		}
		return resultCityNm;
	}
}
