/*
 * Lets the user add a car, or edit an existing one, and then submits the car's model, plate prefix
 * and number, the mCJHMEdt and mFDJHEdt codes and a query city through GetWzInfoRequest. onCreate
 * reads the intent to choose between add mode (mEditCarIndex stays -1) and edit mode. It fills the
 * plate prefix from the local city_v5.db for the app's current city. In edit mode it also fetches
 * the stored car through GetCarInfoRequest, whose handler parses the reply into mEditCar and posts
 * to mHandler to fill the form. The model choice comes back through static fields of
 * PickCarBrandActivity, which onResume reads only after flags are set by startPickCarBrandActivity
 * and onActivityResult. On save the form is validated and the city name is resolved to an id;
 * after a successful reply the app's car list is updated, a change broadcast is sent and
 * WZResultListActivity opens, and its OK result closes this screen.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torrotor.mobile.scj.adapter.AbstractWheelAdapter;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.GetCarInfoRequest;
import com.torrotor.mobile.scj.http.request.GetWzInfoRequest;
import com.torrotor.mobile.scj.model.UserCar;
import com.torrotor.mobile.scj.utils.DBUtils;
import com.torrotor.mobile.scj.utils.InputLowerToUpper;
import com.torrotor.mobile.scj.view.SideBar;
import com.torrotor.mobile.scj.view.WheelView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class EditVehicleWZActivity extends BaseActivity implements
		OnClickListener {
	private static final String TAG = "EditVehicleWZActivity";

	/**
	 * Message code that GetCarInfoResponseHandler.onSuccess posts to mHandler once mEditCar is
	 * parsed; it is the only code mHandler acts on.
	 */
	private static final int GET_CAR_INFO_SUCCESS = 220;

	/** 点击选择车型 */
	private static final int REQEST_CODE_PICK_BRAND = 300;
	/** 点击问号 */
	private static final int NOTHING = 500;
	/** 违章查询成功 */
	private static final int WZ_RESULT_REQUEST_CODE = 900;
	/** 选择违章查询城市 */
	private static final int REQEST_CODE_SELECT_CITY = 310;

	/** 从帮助页面返回 */
	private boolean fromHelp = false;
	/** 是否选择车型返回 */
	private boolean isResult = false;
	/** 是否是编辑车辆页面 */
	private boolean isEditCar = false;

	/**
	 * Position in application.getUser_2().getCars() of the car being edited. It is read from the
	 * intent only when EDIT_TAG is true, so -1 means add mode and no GetCarInfoRequest is sent.
	 */
	private int mEditCarIndex = -1; // 选择的车辆序号

	/******************* 标签对应的变量名 *****************/
	public static final String EDIT_TAG = "edit_tag";
	/**
	 * Intent extra holding mEditCarIndex; it is ignored unless EDIT_TAG is also true.
	 */
	public static final String EDIT_VEHICLE_INDEX = "car_index";
	/******************* 标签对应的变量名 *****************/

	private ImageView mBackIv;// 返回
	private LinearLayout mModelLl;// 选择车型
	private TextView mModelTv;// 选择车型并展示在textview总
	private LinearLayout mCarNoLl;// 车号
	private EditText mCarNoEdt;// 输入车牌号码
	private Button mSaveBtn;// 保存

	private TextView mCarNoPrefixTv;

	private LinearLayout mBlackShadeLl;

	private EditText mCJHMEdt;

	private EditText mFDJHEdt;

	private TextView mCityTv;

	/****************** 号牌选择 ******************/
	private PopupWindow mPopupWindow;
	private WheelView mPrefWheel;
	private WheelView mLetterWheel;
	/**
	 * Loaded from R.array.pref in init. The first wheel's positions index into this array, so it
	 * must be filled before initPopup builds the adapters.
	 */
	private String[] mPref = null; // 前缀
	/**
	 * The second wheel's positions index into this array; the confirm button joins one entry of
	 * each array to form mPlatePre.
	 */
	private final String[] mLetters = SideBar.b; // 字母
	/****************** 号牌选择 ******************/

	private ImageView mFDJHTipsIv;
	private ImageView mCJHMTipsIv;

	private LinearLayout mSelectCityLl;

	/**
	 * Set to true only when PickCarBrandActivity is launched. It is reset by a non-OK result, and
	 * the next onResume consumes it, so the static model fields are read at most once per pick.
	 */
	private boolean modifyBack = false;
	private int wzCount = 0; // 违章数量
	/**
	 * Sent as the plate prefix on save and required to be non-empty by checkInputCarInfo. It is
	 * set from city_v5.db in initViews, from the wheels on confirm, or from the fetched car in
	 * edit mode.
	 */
	private String mPlatePre; // 号牌前缀
	private String mPlateNumber; // 车牌号

	/**
	 * Stays null until GetCarInfoResponseHandler succeeds. Its presence decides the carId sent on
	 * save ("0" when absent) and how the result screen's car is chosen.
	 */
	private EditCarInfo mEditCar;

	/**
	 * Ids sent with the save request. They are filled from the fetched car, or in onResume from
	 * PickCarBrandActivity's static fields after a model is picked.
	 */
	private String mTempBrandId;
	private String mTempSeriesId;
	private String mTempModelId;
	private String mTempSeriesName;
	private String mTempModelName;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_CAR_INFO_SUCCESS:
				// The model text combines series and model names with two spaces, the same format
				// onResume uses after a fresh pick.
				mModelTv.setText(mEditCar.seriesNM + "  " + mEditCar.modelNM);
				mCarNoPrefixTv.setText(mEditCar.prefix);
				mCarNoEdt.setText(mEditCar.carNO);
				// Empty motorNO and vin values do not overwrite the fields, so any text already
				// typed stays.
				if (!TextUtils.isEmpty(mEditCar.motorNO)) {
					mFDJHEdt.setText(mEditCar.motorNO);
				}

				if (!TextUtils.isEmpty(mEditCar.vin)) {
					mCJHMEdt.setText(mEditCar.vin);
				}
				// A city id of "0" is skipped because save sends "0" when no city was matched; in
				// that case the city text keeps the app's current city set in initViews.
				if (!TextUtils.isEmpty(mEditCar.wzQueryCityId)
						&& !mEditCar.wzQueryCityId.equals("0")) {
					showWzQueryCity();
				}

				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: init fills mPref before initViews builds the wheel adapters,
		// getExtraData sets mEditCarIndex before excuteTask tests it, and findViews must run
		// before listeners or texts are applied.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_car_wz);
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();

		excuteTask();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so isResult or fromHelp is already set when this
		// block reads it; modifyBack is cleared first so this block runs once per launch of the
		// picker.
		if (modifyBack) {
			modifyBack = false;
			if (fromHelp) {
				fromHelp = false;
			} else {
				// Edit and add mode copy the same five static values; the edit branch calls
				// clearPickCar before setting the model text, the add branch after, and in both
				// the values are copied before the clear.
				if (mEditCarIndex != -1) {
					if (isResult) {
						mTempBrandId = PickCarBrandActivity.mTargetBrandId;
						mTempSeriesId = PickCarBrandActivity.mTargetSeriesId;
						mTempSeriesName = PickCarBrandActivity.mTargetSeriesName;
						mTempModelId = PickCarBrandActivity.mTargetModelId;
						mTempModelName = PickCarBrandActivity.mTargetModelName;

						PickCarBrandActivity.clearPickCar();

						mModelTv.setText(mTempSeriesName + "  " + mTempModelName);// 在添加父车型的时候动作
					}
				} else {
					if (isResult) {
						mTempBrandId = PickCarBrandActivity.mTargetBrandId;
						mTempSeriesId = PickCarBrandActivity.mTargetSeriesId;
						mTempSeriesName = PickCarBrandActivity.mTargetSeriesName;
						mTempModelId = PickCarBrandActivity.mTargetModelId;
						mTempModelName = PickCarBrandActivity.mTargetModelName;

						mModelTv.setText(mTempSeriesName + "  " + mTempModelName);// 在添加父车型的时候动作

						PickCarBrandActivity.clearPickCar();
					}
				}

			}

		}
	}

	/**
	 * Runs before initViews because PrefAdpter.getItemsCount and the wheel positions read mPref.
	 */
	private void init() {
		mPref = getResources().getStringArray(R.array.pref);
	}

	/**
	 * 获取传递的数据
	 */
	private void getExtraData() {
		// mEditCarIndex is read only in edit mode; without the flag it stays -1 even if an index
		// extra is present.
		isEditCar = getIntent().getBooleanExtra(EDIT_TAG, false);
		if (isEditCar) {// 编辑车辆
			mEditCarIndex = getIntent().getIntExtra(EDIT_VEHICLE_INDEX, -1);
		}
	}

	/**
	 * 获取view
	 */
	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_edit_car_wz_back_iv);
		mModelLl = (LinearLayout) findViewById(R.id.act_edit_car_wz_select_car_ll);
		mModelTv = (TextView) findViewById(R.id.act_edit_car_wz_select_car_brand_tv);
		mCarNoLl = (LinearLayout) findViewById(R.id.act_edit_car_wz_number_ll);
		mCarNoEdt = (EditText) findViewById(R.id.act_edit_car_wz_num_edt);
		mSaveBtn = (Button) findViewById(R.id.act_edit_car_wz_save_btn);
		mCarNoPrefixTv = (TextView) findViewById(R.id.act_edit_car_wz_number_prefix_tv);
		mCJHMEdt = (EditText) findViewById(R.id.act_edit_car_wz_cjhm_edt);
		mFDJHEdt = (EditText) findViewById(R.id.act_edit_car_wz_fdjh_edt);
		mCityTv = (TextView) findViewById(R.id.act_edit_car_wz_city_tv);
		mBlackShadeLl = (LinearLayout) findViewById(R.id.act_edit_car_wz_black_shade_Ll);
		mFDJHTipsIv = (ImageView) findViewById(R.id.act_edit_car_wz_fdjh_help_iv);
		mCJHMTipsIv = (ImageView) findViewById(R.id.act_edit_car_wz_cjhm_help_iv);
		mSelectCityLl = (LinearLayout) findViewById(R.id.act_edit_car_wz_select_city_ll);
	}

	/**
	 * 设置事件监听
	 */
	private void addListeners() {
		// 输入内容为大写字母
		mCJHMEdt.setTransformationMethod(new InputLowerToUpper());
		mFDJHEdt.setTransformationMethod(new InputLowerToUpper());
		mCarNoEdt.setTransformationMethod(new InputLowerToUpper());
		mBackIv.setOnClickListener(this);
		mModelLl.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
		mCarNoLl.setOnClickListener(this);
		mCarNoPrefixTv.setOnClickListener(this);
		mFDJHTipsIv.setOnClickListener(this);
		mCJHMTipsIv.setOnClickListener(this);
		mSelectCityLl.setOnClickListener(this);
		mBlackShadeLl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mBlackShadeLl.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * 界面初始化
	 */
	private void initViews() {
		// The shown city comes from application.getCity(), and the same name is used as the key
		// for the prefix lookup.
		mCityTv.setText(application.getCity());
		String city = application.getCity();
		// 从数据库中获取默认城市对应的号牌前缀
		SQLiteDatabase db = DBUtils.openDatabase(context, "city_v5.db",
				R.raw.city_v5);
		Cursor cursor = db.rawQuery(
				"SELECT PLATE_PRE FROM T_B_PLATE_PRE WHERE CITY_NAME = ?",
				new String[] { city });
		// The loop keeps the last matching row, so with several rows the last prefix wins; with
		// none mPlatePre stays null, the prefix text is empty, and a later click on the prefix
		// falls back to a default.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			mPlatePre = cursor.getString(0);
			cursor.moveToNext();
		}
		db.close();
		cursor.close();

		mCarNoPrefixTv.setText(mPlatePre);
		initPopup();
		mCarNoEdt.clearFocus();
	}

	/**
	 * 网络请求
	 */
	private void excuteTask() {
		// Runs only in edit mode; the car id is taken from the user's car list at mEditCarIndex
		// and the reply is handled by GetCarInfoResponseHandler.
		if (mEditCarIndex != -1) {
			GetCarInfoRequest request = new GetCarInfoRequest(application,
					((UserCar) application.getUser_2().getCars()
							.get(mEditCarIndex)).getCarId());
			GetCarInfoResponseHandler reaponse = new GetCarInfoResponseHandler(
					request);
			request.setResponseHandler(reaponse);
			request.sendResquest();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Each OK result is routed by request code. An OK result from the result list closes this
		// screen, and any non-OK result clears modifyBack so onResume copies no model.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQEST_CODE_PICK_BRAND) {
				isResult = true;
			} else if (requestCode == NOTHING) {
				fromHelp = true;
			} else if (requestCode == REQEST_CODE_SELECT_CITY) {
				// SelectCityActivity returns the chosen name in the "city" extra; the id is looked
				// up only at save time.
				mCityTv.setText(data.getStringExtra("city"));
			} else if (requestCode == WZ_RESULT_REQUEST_CODE) {
				EditVehicleWZActivity.this.finish();
			}
		} else {
			modifyBack = false;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isDispatch = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_DEL
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			return super.dispatchKeyEvent(event);
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& mBlackShadeLl.getVisibility() == View.VISIBLE) {
			mBlackShadeLl.setVisibility(View.GONE);
			isDispatch = true;
		} else {
			isDispatch = super.dispatchKeyEvent(event);
		}
		return isDispatch;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_edit_car_wz_back_iv:
			hideKeyboard(v);
			finish();
			break;
		case R.id.act_edit_car_wz_select_car_ll:// 选择车型
			hideKeyboard(v);
			startPickCarBrandActivity();
			break;
		case R.id.act_edit_car_wz_number_prefix_tv:// 号牌前缀选择
			hideKeyboard(v);
			// When no prefix is shown, a default is chosen by city: "辽B" when the app city is
			// "大连", otherwise "京A". The text is assumed to have at least two characters because
			// charAt(1) is read below.
			String pref = mCarNoPrefixTv.getText().toString();
			if (TextUtils.isEmpty(pref)) {
				if (application.getCity().equals("大连")) {
					pref = "辽B";
				} else {
					pref = "京A";
				}
			}

			// 默认选中展示城市的号牌前缀
			for (int i = 0; i < mPref.length; i++) {
				if (mPref[i].equals(String.valueOf(pref.charAt(0)))) {
					mPrefWheel.setCurrentItem(i);
					break;
				}
			}
			// 默认选中展示城市的号牌前缀
			for (int i = 0; i < mLetters.length; i++) {
				if (mLetters[i].equals(String.valueOf(pref.charAt(1)))) {
					mLetterWheel.setCurrentItem(i);
					break;
				}
			}
			mPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.act_edit_car_wz_number_ll:// 车牌号输入
			// The field is enabled and focused, and the cursor is moved to the end of existing
			// text so typing appends to it.
			showKeyboard(mCarNoEdt);
			mCarNoEdt.setEnabled(true);
			mCarNoEdt.requestFocus();
			if (!TextUtils.isEmpty(mCarNoEdt.getText().toString())) {
				mCarNoEdt.setSelection(mCarNoEdt.getText().toString().length());
			}
			break;
		case R.id.act_edit_car_wz_select_city_ll:// 选择违章查询城市
			hideSoftInput();
			Intent selectCityIntent = new Intent(EditVehicleWZActivity.this,
					SelectCityActivity.class);
			// The current city name is passed so the picker can show it; the reply arrives in
			// onActivityResult under REQEST_CODE_SELECT_CITY.
			selectCityIntent.putExtra("com.torrotor.mobile.scj.from_wz",
					true);
			selectCityIntent.putExtra(
					"com.torrotor.mobile.scj.from_wz_city_name", mCityTv
							.getText().toString());
			this.startActivityForResult(selectCityIntent,
					REQEST_CODE_SELECT_CITY);
			break;
		case R.id.act_edit_car_wz_cjhm_help_iv:// vin帮助提示
			// Both help icons show the same shade; tapping the shade or pressing back hides it.
			mBlackShadeLl.setVisibility(View.VISIBLE);
			break;
		case R.id.act_edit_car_wz_fdjh_help_iv:// 机动车登记证书
			mBlackShadeLl.setVisibility(View.VISIBLE);
			break;
		case R.id.act_edit_car_wz_save_btn: // 保存车辆
			hideKeyboard(v);

			if (checkInputCarInfo()) {
				// cityId stays "0" when the city text is empty or has no row in T_B_CITY; with
				// several rows the last one wins.
				String cityId = "0";
				if (!TextUtils.isEmpty(mCityTv.getText())) {
					SQLiteDatabase db = DBUtils.openDatabase(context,
							"city_v5.db", R.raw.city_v5);
					Cursor cursor = db.rawQuery(
							"SELECT CITY_ID FROM T_B_CITY WHERE CITY = ?",
							new String[] { mCityTv.getText().toString() });
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						cityId = cursor.getString(0);
						cursor.moveToNext();
					}
					db.close();
					cursor.close();
				}
				// setTransformationMethod changes only how text is displayed, not what getText
				// returns, so the values are trimmed and uppercased here before sending.
				String vin = mCJHMEdt.getText().toString().trim()
						.toUpperCase();
				String motorNo = mFDJHEdt.getText().toString().trim()
						.toUpperCase();
				// carId stays "0" in add mode, where mEditCar is null.
				String carId = "0";
				if (mEditCar != null) {
					carId = mEditCar.carId;
				}

				GetWzInfoRequest request = new GetWzInfoRequest(
						application,
						mPlatePre,
						carId,
						mCarNoEdt.getText().toString().trim().toUpperCase(),
						mTempBrandId, mTempSeriesId, mTempModelId, cityId,
						vin, motorNo);
				GetWzInfoResponseHandler responseHandler = new GetWzInfoResponseHandler(request);
				request.setResponseHandler(responseHandler);
				request.sendResquest();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 校验信息是否填写
	 * 
	 * @return
	 */
	private boolean checkInputCarInfo() {
		// Checks run in a fixed order and only the first failure shows a toast: placeholder model
		// text, plate number shorter than 5 characters ("ABC99" passes, "ABC9" fails), empty
		// prefix, empty mCJHMEdt, empty mFDJHEdt, then an mCJHMEdt that is not exactly 17
		// characters after trimming.
		boolean isCheckSuccess = false;// 检测成功
		if (mModelTv.getText().toString().equals("请选择车型")) {
			showToast(R.string.please_select_car_model);
		} else if (TextUtils.isEmpty(mCarNoEdt.getText().toString())
				|| mCarNoEdt.getText().toString().length() < 5) {
			showToast(R.string.please_input_plate_number);
		} else if (TextUtils.isEmpty(mPlatePre)) {
			showToast(R.string.please_select_plate_number_pre);
		} else if (TextUtils.isEmpty(mCJHMEdt.getText().toString().trim())) {
			showToast(R.string.please_input_chejia_number);
		} else if (TextUtils.isEmpty(mFDJHEdt.getText().toString().trim())) {
			showToast(R.string.please_input_fdj_number);
		} else if (!TextUtils.isEmpty(mCJHMEdt.getText().toString().trim())
				&& mCJHMEdt.getText().toString().trim().length() != 17) {
			showToast(R.string.please_input_correct_chejia_number);
		} else {// 验证通过
			isCheckSuccess = true;
		}
		return isCheckSuccess;
	}

	/**
	 * 号牌选择器PopupWindow
	 */
	@SuppressLint("InflateParams")
	private void initPopup() {
		// 加载布局
		View view = LayoutInflater.from(context).inflate(
				R.layout.popup_wheel_time_new, null);

		// Each wheel gets its own adapter over mPref and mLetters, so a wheel position is a direct
		// index into those arrays.
		mPrefWheel = (WheelView) view.findViewById(R.id.wheel_time_start);
		mPrefWheel.setViewAdapter(new PrefAdpter(context));

		mLetterWheel = (WheelView) view.findViewById(R.id.wheel_time_end);
		mLetterWheel.setViewAdapter(new LetterAdpter(context));

		view.findViewById(R.id.time_popup_confirm_tv).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The prefix joins the selected entries: position i of mPref "京" with
						// letter "A" gives "京A". The number field is then focused with the cursor
						// at its end, and the keyboard is shown.
						mPlatePre = new StringBuilder()
								.append(mPref[mPrefWheel.getCurrentItem()])
								.append(mLetters[mLetterWheel.getCurrentItem()])
								.toString();
						mCarNoPrefixTv.setText(mPlatePre);

						mCarNoEdt.setEnabled(true);
						mCarNoEdt.requestFocus();
						if (!TextUtils.isEmpty(mCarNoEdt.getText().toString())) {
							mCarNoEdt.setSelection(mCarNoEdt.getText()
									.toString().length());
						}
						mPopupWindow.dismiss();

						showKeyboard(mCarNoEdt);
					}
				});
		view.findViewById(R.id.time_popup_cancel_tv).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
					}
				});

		DisplayMetrics dm = getResources().getDisplayMetrics();

		// The popup is as wide as the screen and focusable. A background drawable is set together
		// with setOutsideTouchable so that a touch outside the popup dismisses it.
		mPopupWindow = new PopupWindow(view, dm.widthPixels,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
		mPopupWindow.setOutsideTouchable(true);
	}

	// 号牌前缀显示信息
	class PrefAdpter extends AbstractWheelAdapter {

		public PrefAdpter(Context context) {
		}

		public int getItemsCount() {
			return mPref == null ? 0 : mPref.length;
		}

		@SuppressLint("InflateParams")
		public View getItem(int index, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused; an empty entry
			// leaves the row text blank.
			ViewHolder viewHolder = new ViewHolder();
			View view = LayoutInflater.from(EditVehicleWZActivity.this)
					.inflate(R.layout.item_wheel_time, null);
			viewHolder.mTitleTv = (TextView) view
					.findViewById(R.id.item_area_name_tv);

			if (!TextUtils.isEmpty(mPref[index])) {
				viewHolder.mTitleTv.setText(mPref[index]);
			}
			return view;
		}

		class ViewHolder {
			TextView mTitleTv;
		}
	}

	// 号牌字母显示
	class LetterAdpter extends AbstractWheelAdapter {

		public LetterAdpter(Context context) {
		}

		public int getItemsCount() {
			return mLetters == null ? 0 : mLetters.length;
		}

		@SuppressLint("InflateParams")
		public View getItem(int index, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = new ViewHolder();
			View view = LayoutInflater.from(EditVehicleWZActivity.this)
					.inflate(R.layout.item_wheel_time, null);
			viewHolder.mTitleTv = (TextView) view
					.findViewById(R.id.item_area_name_tv);
			if (!TextUtils.isEmpty(mLetters[index])) {
				viewHolder.mTitleTv.setText(mLetters[index]);
			}
			return view;
		}

		class ViewHolder {
			TextView mTitleTv;
		}
	}

	/**
	 * 发送车辆信息更改广播
	 */
	private void sendAccountInfoModifyBroadcast() {
		// An implicit broadcast with action "com.torrotor.accountModify" and no extras, sent after
		// a successful save.
		Intent intentBrocast = new Intent();
		intentBrocast.setAction("com.torrotor.accountModify");
		context.sendBroadcast(intentBrocast);
	}

	/**
	 * 启动选择车品牌的页面
	 */
	private void startPickCarBrandActivity() {
		// The "mycaradd" extra is passed to the picker. modifyBack is set here so that the next
		// onResume reads the picker's static selection.
		Intent intent = new Intent(EditVehicleWZActivity.this,
				PickCarBrandActivity.class);
		intent.putExtra("mycaradd", true);
		startActivityForResult(intent, REQEST_CODE_PICK_BRAND);
		modifyBack = true;
	}

	/**
	 * 展示键盘
	 * 
	 * @param view
	 */
	public void showKeyboard(View view) {
		InputMethodManager inputManager = null;
		// toggleSoftInput with SHOW_FORCED switches the keyboard for the whole window, so the view
		// argument has no effect on which field receives input.
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 隐藏键盘
	 * 
	 * @param view
	 */
	public void hideKeyboard(View view) {
		InputMethodManager inputMgr = null;
		// The keyboard is hidden through the token of the window that holds the given view.
		inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 车辆信息类，用来存放返回的车辆信息
	 * 
	 */
	private class EditCarInfo {
		/**
		 * Holds the car fetched in edit mode. carId defaults to "0", the same value save sends for
		 * a new car; every other field is filled only by GetCarInfoResponseHandler.onSuccess.
		 */
		private String carId = "0";
		private String prefix;// 号牌前缀，例如： 京A
		private String carNO;// 车牌号，例如：ABC999
		private String brand;// 品牌id
		private String series;// 车系id
		private String model;// 车型id
		private String seriesNM;// 车系车型，例如：吉利SC7170福瑞迪
		private String tcpId;// 动力类型
		private String driverId;// 驾驶证id
		private String buyDate;// 购车时间
		private String modelNM;// 车型车型，例如：吉利SC7170福瑞迪 1.8MT标准型
		private int isDefault;// 0：不默认，1：默认
		private int wzCfgId;
		private String motorNO;
		private String vin;
		private String wzQueryCityId;

	}

	private class GetCarInfoResponseHandler extends
			MyJsonHttpResponseHandler {
	/**
	 * The same request object is kept so that an expired session can resend it with this handler.
	 */
	private GetCarInfoRequest request;
		public GetCarInfoResponseHandler(GetCarInfoRequest req) {
			request = req;
		}	@Override
		public void onStart() {
			super.onStart();
			// Progress is dismissed in onFinish and in the string failure callback.
			showProgress(getResources().getString(R.string.loading), true);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// isPageStop guards against updating a stopped page; when it is set the reply is
			// dropped and the form is not filled.
			if (!isPageStop) {
				try {
					if (mEditCar == null) {
						mEditCar = new EditCarInfo();
					}

					/**
					 * 数据解析
					 */
					JSONObject data = response.getJSONObject("data");
					// getString and getInt throw JSONException on a missing key, so one absent
					// field stops parsing, skips the form update and shows the JSON error toast.
					// Prefix, number and ids are copied into the save fields as they are parsed.
					mEditCar.carId = data.getString("carId");
					mEditCar.prefix = data.getString("prefix");
					mPlatePre = mEditCar.prefix;
					mEditCar.carNO = data.getString("carNO");
					mPlateNumber = mEditCar.carNO;
					mEditCar.brand = data.getString("brand");
					mTempBrandId = mEditCar.brand;
					mEditCar.series = data.getString("series");
					mTempSeriesId = mEditCar.series;
					mEditCar.model = data.getString("model");
					mTempModelId = mEditCar.model;
					mEditCar.seriesNM = data.getString("seriesNM");
					mEditCar.tcpId = data.getString("tcpId");
					mEditCar.driverId = data.getString("driverId");
					mEditCar.buyDate = data.getString("buyDate");
					mEditCar.modelNM = data.getString("modelNM");
					mEditCar.isDefault = data.getInt("isDefault");
					mEditCar.wzCfgId = data.getInt("wzCfgId");
					mEditCar.motorNO = data.getString("motorNO");
					mEditCar.vin = data.getString("vin");
					mEditCar.wzQueryCityId = data.getString("wzQueryCityId");
					
					mHandler.sendEmptyMessage(GET_CAR_INFO_SUCCESS);
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(R.string.response_json_error_tip);
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			dissProgress();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			// Error code 21 triggers failedSessionReSend with this same handler, so a successful
			// retry still fills the form; other codes and unparsable bodies are ignored.
			if (!isPageStop && errorResponse != null) {
				try {
					int code = errorResponse.getInt("code");
					// 会话失效时重新发送请求
					if (code == 21) {
						request.failedSessionReSend(application, GetCarInfoResponseHandler.this);
					}				
				} catch (JSONException e) {
				}
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			dissProgress();
		}

	}
	
	private class GetWzInfoResponseHandler extends MyJsonHttpResponseHandler {
		
		/**
		 * The same request object is kept so that an expired session can resend it with this
		 * handler.
		 */
		private GetWzInfoRequest request;
		
		public GetWzInfoResponseHandler(GetWzInfoRequest req) {
			request = req;
		}
		@Override
		public void onStart() {
			super.onStart();
			showProgress(getResources().getString(R.string.loading), true);
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if (!isPageStop) {
				try {
					// The reply's "list" array goes to application.updateUserCarsInfo; only a true
					// result leads on to the result screen, and false shows the "添加失败" toast.
					if (application.updateUserCarsInfo(response.getJSONArray("list"))) {
						wzCount = response.getInt("wzCount");
						sendAccountInfoModifyBroadcast();
						hideKeyboard(mBackIv);
						Intent intent = new Intent(EditVehicleWZActivity.this, WZResultListActivity.class);
						String carId = "0";
						String carNO = "";
						// In edit mode the plate shown on the result screen is the prefix text
						// plus the uppercased number, for example "京A" and "abc999" give
						// "京AABC999". In add mode the car id and plate come from the last entry of
						// the user's car list after the update.
						if (mEditCar != null) {
							carId = mEditCar.carId;
							carNO = mCarNoPrefixTv.getText().toString() + mCarNoEdt.getText().toString().trim().toUpperCase();
						} else {
							int index = application.getUser_2().getCars().size();
							carId = ((UserCar) application.getUser_2().getCars().get(index - 1)).getCarId();
							carNO = ((UserCar) application.getUser_2().getCars().get(index - 1)).getCarNO();
						}
						intent.putExtra("com.torrotor.mobile.scj.carId", carId);
						intent.putExtra("com.torrotor.mobile.scj.carNO", carNO);
						// Started for result so that an OK result from WZResultListActivity closes
						// this screen in onActivityResult.
						startActivityForResult(intent, WZ_RESULT_REQUEST_CODE);
					} else {
						showToast("添加失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(R.string.response_json_error_tip);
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
		
			// Error code 21 resends the save through failedSessionReSend with this handler; other
			// codes are only logged.
			if(!isPageStop && errorResponse != null) {
				try {
					int code = errorResponse.getInt("code");
					// 会话失效时重新发送请求
					if (code == 21) {
						request.failedSessionReSend(application, GetWzInfoResponseHandler.this);
					}				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Unlike GetCarInfoResponseHandler, the progress is dismissed here only while the page
			// is not stopped.
			if (!isPageStop) {
				dissProgress();
			}
		}
	}
	
	/**
	 * 根据违章查询城市id显示城市名称
	 */
	private void showWzQueryCity() {
		// Reverse lookup of the query city id in T_B_CITY; the last matching row wins, and an
		// empty result leaves the current city text unchanged.
		String city = "";
		SQLiteDatabase db = DBUtils.openDatabase(context,
				"city_v5.db", R.raw.city_v5);
		Cursor cursor = db.rawQuery(
				"SELECT CITY FROM T_B_CITY WHERE CITY_ID = ?", new String[] { mEditCar.wzQueryCityId });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			city = cursor.getString(0);
			cursor.moveToNext();
		}
		db.close();
		cursor.close();
		
		if (!TextUtils.isEmpty(city)) {
			mCityTv.setText(city);
		}
	}
}
