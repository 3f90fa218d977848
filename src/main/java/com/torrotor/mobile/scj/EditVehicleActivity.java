/*
 * Lets the user add a new vehicle or edit one of their stored vehicles, then sends it to the
 * server through insert, update or delete requests. onCreate reads the intent extras and wires the
 * views. It also fills the plate prefix from a bundled city database and, in edit mode, fetches
 * the car's details. The fetch handler fills mEditCar and the plate and ID fields, then posts
 * GET_CAR_INFO_SUCCESS so mHandler populates the form on the UI thread. The model choice comes
 * back through static fields of PickCarBrandActivity read in onResume, the city through
 * onActivityResult, and the plate prefix through a two-wheel popup. Each successful save or delete
 * replaces the application's car list from the response, broadcasts the change and closes the
 * screen.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrotor.mobile.scj.adapter.AbstractWheelAdapter;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.DeleteCarInfoRequest;
import com.torrotor.mobile.scj.http.request.GetCarInfoRequest;
import com.torrotor.mobile.scj.http.request.InsertCarInfoRequest;
import com.torrotor.mobile.scj.http.request.UpdateCarInfoRequest;
import com.torrotor.mobile.scj.model.UserCar;
import com.torrotor.mobile.scj.utils.DBUtils;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.InputLowerToUpper;
import com.torrotor.mobile.scj.view.SideBar;
import com.torrotor.mobile.scj.view.WheelView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class EditVehicleActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Posted by GetCarInfoResponseHandler once mEditCar has been filled; mHandler is the only
	 * consumer.
	 */
	private static final int GET_CAR_INFO_SUCCESS = 220;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQEST_CODE_PICK_BRAND = 300;
	private static final int REQEST_CODE_SELECT_CITY = 310;
	/**
	 * A RESULT_OK with this request code sets fromHelp, so the next onResume leaves the selected
	 * model untouched.
	 */
	private static final int NOTHING = 0x1f4;
	//页面头部
	private TextView mCenterTitleTv;
	//页面底部
	private Button mSaveBtn;
	//view
	private ImageView mBackIv,mDeleteIv;//头部
	private ImageView mWhatMovePlateIv,mCJHMHelpIv,mFDJHHelpIv;//移车代码/帮助
	private TextView mCarNoPrefixTv;//车牌号前缀
	private EditText mMovePlateEdt;
	private LinearLayout mCarNoLl,mModelLl,mSelectCityLl,mHelpLayerLl;//车牌号/添加型号/选择城市/遮罩层
	private EditText mCarNoEdt,mCJHMEdt,mFDJHEdt;
	private TextView mModelTv,mCityTv;//车的型号/城市
	//车牌号弹框内容
	private PopupWindow mPopupWindow;
	//edit
	private EditCarInfo mEditCar;
	//isEditCar
	private boolean fromHelp = false;
	/**
	 * Set when PickCarBrandActivity returns RESULT_OK; onResume then copies that activity's static
	 * selection into the mTemp fields.
	 */
	private boolean isResult = false;
	public static final String EDIT_TAG = "edit_tag";
	/**
	 * True when the intent carries EDIT_TAG; it chooses update over insert on save, and save is
	 * refused until mEditCar has loaded.
	 */
	private boolean isEditCar = false;
	//edit_car_index
	public static final String EDIT_VEHICLE_INDEX = "car_index";
	/**
	 * -1 means add mode; any other value indexes the user's cached car list and supplies the car
	 * ID that excuteTask fetches.
	 */
	private int mEditCarIndex = -1;
	//cascade wheelview view
	private WheelView mPrefWheel;//车牌号第一个
	private WheelView mLetterWheel;//车牌号第二个
	//车牌号第二个
	private final String[] mLetters = SideBar.b;
	/**
	 * mPlatePre is the prefix sent on save. initViews sets it from the city table,
	 * GetCarInfoResponseHandler replaces it with the server value, and confirming the popup
	 * replaces it again.
	 */
	private String mPlatePre,mPlateNumber;
	/**
	 * Items of the first prefix wheel, loaded in init() before initPopup builds PrefAdpter over
	 * it.
	 */
	private String[] mPref = null;
	//是否从选择车型页面返回
	private boolean modifyBack = false;
	//选中的车辆信息
	private String mBuyDate = "";
	/**
	 * Brand, series and model IDs sent on save, plus the names used for display. Edit mode seeds
	 * the IDs from the server; a pick from PickCarBrandActivity overwrites all five.
	 */
	private String mTempBrandId,mTempSeriesId,mTempSeriesName,mTempModelId,mTempModelName;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == GET_CAR_INFO_SUCCESS){
				//修改车型
				mCenterTitleTv.setText(getResources().getString(R.string.edit_vehicle));
				// Series and model names are joined with two spaces, the same format onResume uses
				// after a new pick.
				mModelTv.setText(mEditCar.seriesNM + "  " + mEditCar.modelNM);
				//车牌号
				mCarNoPrefixTv.setText(mEditCar.prefix);
				mCarNoEdt.setText(mEditCar.carNO);
				if (!TextUtils.isEmpty(mEditCar.driverId)){
					mMovePlateEdt.setText(mEditCar.driverId);
				}
				if (!TextUtils.isEmpty(mEditCar.motorNO)){
					mFDJHEdt.setText(mEditCar.motorNO);
				}
				if (!TextUtils.isEmpty(mEditCar.vin)){
					mCJHMEdt.setText(mEditCar.vin);
				}
				// An empty value or "0" counts as no city, so the city shown by initViews stays in
				// place.
				if (!TextUtils.isEmpty(mEditCar.wzQueryCityId) && !mEditCar.wzQueryCityId.equals("0")){
					showWzQueryCity();
				}
				// The delete icon appears only after details have loaded, which is what lets the
				// delete click read mEditCar.carId.
				mDeleteIv.setVisibility(View.VISIBLE);
			}

		};
	};
	/**
	 * Looks up the name for mEditCar.wzQueryCityId in the bundled city database. If no row
	 * matches, mCityTv keeps its current text.
	 */
	private void showWzQueryCity() {
		String sql = "SELECT CITY FROM T_B_CITY WHERE CITY_ID = ?";
		//GET CITY ID
		String cityName = "";
		SQLiteDatabase db = DBUtils.openDatabase(context, "city_v5.db", R.raw.city_v5);
		Cursor cursor = db.rawQuery(sql, new String[] {mEditCar.wzQueryCityId});
		cursor.moveToFirst();
		// Every row is walked and the last one wins; an empty cursor leaves cityName as "".
		while (!cursor.isAfterLast()) {
			cityName = cursor.getString(0);
			cursor.moveToNext();
		}
		db.close();
		cursor.close();
		//SET CITY NAME
		if (!TextUtils.isEmpty(cityName)){
			mCityTv.setText(cityName);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order below matters. init fills mPref before initViews calls initPopup, getExtraData
		// sets mEditCarIndex before excuteTask reads it, and findViews runs before listeners and
		// texts are applied.
		setContentView(R.layout.activity_edit_car);
		//init mPrefs'array
		init();
		//get extra data
		getExtraData();
		//findView
		findViews();
		//add listener
		addListeners();
		//init
		initViews();
		//excute task
		excuteTask();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// modifyBack is set when the brand picker starts; onActivityResult, which runs before
		// onResume on return, clears it for any non-OK result, so a cancelled pick changes nothing
		// here.
		if (modifyBack){
			modifyBack = false;
			if (fromHelp){
				//从帮助页面返回，不做处理
				fromHelp = false;
			}else {
				// In edit mode with a new pick, the selection replaces the server-loaded IDs;
				// without a pick, only the title is reset.
				if (mEditCarIndex != -1){
					if (isResult){
						//重新显示选择brand的model
						mTempBrandId = PickCarBrandActivity.mTargetBrandId;
						mTempSeriesId = PickCarBrandActivity.mTargetSeriesId;
						mTempSeriesName = PickCarBrandActivity.mTargetSeriesName;
						mTempModelId = PickCarBrandActivity.mTargetModelId;
						mTempModelName = PickCarBrandActivity.mTargetModelName;
						// Clearing the picker's static fields right after copying them keeps a
						// stale selection from being read on a later return.
						PickCarBrandActivity.clearPickCar();
						//显示
						mModelTv.setText(mTempSeriesName + "  " + mTempModelName);
					}else{
						//恢复标题
						mCenterTitleTv.setText(getResources().getString(R.string.edit_vehicle));
					}
				}else {
					//ADD
					if (isResult){
						//重新显示选择brand的model
						mTempBrandId = PickCarBrandActivity.mTargetBrandId;
						mTempSeriesId = PickCarBrandActivity.mTargetSeriesId;
						mTempSeriesName = PickCarBrandActivity.mTargetSeriesName;
						mTempModelId = PickCarBrandActivity.mTargetModelId;
						mTempModelName = PickCarBrandActivity.mTargetModelName;
						//显示
						mModelTv.setText(mTempSeriesName + "  " + mTempModelName);
						PickCarBrandActivity.clearPickCar();
					}
				}
			}
		}
	}
	private void init() {
		mPref = getResources().getStringArray(R.array.pref);
	}
	private void getExtraData() {
		// The index is read only in edit mode, so add mode always keeps -1 and excuteTask skips
		// the fetch.
		isEditCar = getIntent().getBooleanExtra(EDIT_TAG, false);
		if (isEditCar){
			mEditCarIndex = getIntent().getIntExtra(EDIT_VEHICLE_INDEX, -1);
		}
	}
	private void findViews() {
		//top layout
		mDeleteIv = (ImageView) findViewById(R.id.act_edit_car_right_delete_iv);
		mBackIv = (ImageView) findViewById(R.id.act_edit_car_back_iv);
		mCenterTitleTv = (TextView) findViewById(R.id.act_edit_car_center_title_tv);
		mModelLl = (LinearLayout) findViewById(R.id.act_edit_car_select_car_ll);
		mModelTv = (TextView) findViewById(R.id.act_edit_car_select_car_brand_tv);
		//centet layout
		mCarNoLl = (LinearLayout) findViewById(R.id.act_edit_car_number_ll);
		mCarNoEdt = (EditText) findViewById(R.id.act_edit_car_num_edt);
		mMovePlateEdt = (EditText) findViewById(R.id.act_edit_move_car_code_edt);
		mSaveBtn = (Button) findViewById(R.id.act_edit_vehicle_save_btn);
		mCarNoPrefixTv = (TextView) findViewById(R.id.act_edit_car_number_prefix_tv);
		mWhatMovePlateIv = (ImageView) findViewById(R.id.act_edit_vehicle_what_move_plate_iv);
		//select city
		mSelectCityLl = (LinearLayout) findViewById(R.id.act_edit_car_select_city_ll);
		mCityTv = (TextView) findViewById(R.id.act_edit_car_city_tv);
		//车架号
		mCJHMEdt = (EditText) findViewById(R.id.act_edit_car_cjhm_edt);
		//发动机号
		mFDJHEdt = (EditText) findViewById(R.id.act_edit_car_fdjh_edt);
		//帮助按钮
		mCJHMHelpIv = (ImageView) findViewById(R.id.act_edit_car_cjhm_help_iv);
		mFDJHHelpIv = (ImageView) findViewById(R.id.act_edit_car_fdjh_help_iv);
		//遮罩层和帮助图片框
		mHelpLayerLl = (LinearLayout) findViewById(R.id.act_edit_car_black_shade_Ll);
		
	}
	private void addListeners() {
		//转换大写
		mCJHMEdt.setTransformationMethod(new InputLowerToUpper());
		mFDJHEdt.setTransformationMethod(new InputLowerToUpper());
		mCarNoEdt.setTransformationMethod(new InputLowerToUpper());
		//top layout
		mBackIv.setOnClickListener(this);
		mDeleteIv.setOnClickListener(this);
		mModelLl.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
		//center layout
		mCarNoLl.setOnClickListener(this);
		mCarNoPrefixTv.setOnClickListener(this);
		mWhatMovePlateIv.setOnClickListener(this);
		//城市
		mSelectCityLl.setOnClickListener(this);
		//被掩藏的edt帮助
		mCJHMHelpIv.setOnClickListener(this);
		mFDJHHelpIv.setOnClickListener(this);
		//遮罩层事件
		mHelpLayerLl.setOnClickListener(this);
		
		//车架号/发动机号获得焦点时滚动到底部
		mCJHMEdt.setOnFocusChangeListener(new View.OnFocusChangeListener () {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus)
						scrollToBottom((ScrollView) findViewById(R.id.sc), findViewById(R.id.inner), mCJHMEdt);
				}
		});
		mFDJHEdt.setOnFocusChangeListener(new View.OnFocusChangeListener () {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					scrollToBottom((ScrollView) findViewById(R.id.sc), findViewById(R.id.inner), mFDJHEdt);
			}
	    });
		
	}
	private void initViews() {
		// In add mode the title keeps whatever the layout defines.
		if (isEditCar){
			mCenterTitleTv.setText(getResources().getString(R.string.edit_vehicle));
		}
		//initView city
		mCityTv.setText(application.getCity());
		// Maps the application's current city to its plate prefix. If no row matches, mPlatePre
		// stays null, and checkInputCarInfo rejects saving until the popup supplies one.
		String sql = "SELECT PLATE_PRE FROM T_B_PLATE_PRE WHERE CITY_NAME = ?";
		//GET PLATE_PRE
		String city = application.getCity();
		SQLiteDatabase db = DBUtils.openDatabase(context, "city_v5.db", R.raw.city_v5);
		Cursor cursor = db.rawQuery(sql, new String[] {city});
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			mPlatePre = cursor.getString(0);
			cursor.moveToNext();
		}
		db.close();
		cursor.close();
		mCarNoPrefixTv.setText(mPlatePre);
		// Must run after init(), because the wheel adapters read mPref and mLetters for their
		// counts.
		initPopup();
	}
	private void excuteTask() {
		//修改车辆 - 请求汽车详细信息
		if (mEditCarIndex != -1){
			GetCarInfoRequest request = new GetCarInfoRequest(application, ((UserCar)application.getUser_2().getCars().get(mEditCarIndex)).getCarId());
			GetCarInfoResponseHandler reaponse = new GetCarInfoResponseHandler(request);
			request.setResponseHandler(reaponse);
			request.sendResquest();
		}
	}
	//回退键
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A Back press while the help shade is showing only hides the shade and consumes the
		// event; every other key, DEL included, goes to the default dispatch.
		boolean flag = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
			flag = super.dispatchKeyEvent(event);
		}else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && mHelpLayerLl.getVisibility() == View.VISIBLE){
			mHelpLayerLl.setVisibility(View.GONE);
			flag = true;
		}else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK){
			if (requestCode == REQEST_CODE_PICK_BRAND){
				isResult = true;
			}else if (requestCode == NOTHING){
				fromHelp = true;
			}else if (requestCode == REQEST_CODE_SELECT_CITY){
				// Only the city name is kept; its ID is looked up from that name at save time.
				mCityTv.setText(data.getStringExtra("city"));
			}
		}else{
			// Clearing modifyBack makes the next onResume skip copying any picker selection.
			modifyBack = false;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@SuppressLint("DefaultLocale")
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.act_edit_car_back_iv: 
				HideKeyboard(view);
				finish();
				break;
			case R.id.act_edit_car_right_delete_iv:
				// Deletion needs confirmation; the negative button does nothing, and the dialog
				// simply closes.
				showConfirm(context, R.string.tips, R.string.tips_delete_car, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						DeleteCarInfoRequest request = new DeleteCarInfoRequest(application, mEditCar.carId);
						DeleteCarInfoResponseHandler deleteCarInfoResponse = new DeleteCarInfoResponseHandler(request);
						request.setResponseHandler(deleteCarInfoResponse);
						request.sendResquest();
					} 
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {}
				});
				break;
			case R.id.act_edit_car_select_car_ll: 
				HideKeyboard(view);
				startPickCarBrandActivity();
				break;
			case R.id.act_edit_car_number_prefix_tv: 
				HideKeyboard(view);
				// Preselects both wheels from the current prefix text, falling back to a fixed
				// two-character prefix chosen by the application city. For text "XY", the first
				// wheel moves to the mPref entry equal to "X" and the second to the mLetters entry
				// equal to "Y". A wheel with no matching entry keeps its position.
				String pref = mCarNoPrefixTv.getText().toString();
				if (TextUtils.isEmpty(pref)){
					if (application.getCity().equals("大连")){
						pref = "辽B";
					}else{
						pref = "京A";
					}
				}
				for(int i=0;i<mPref.length;i++){
					if(mPref[i].equals(String.valueOf(pref.charAt(0)))){
						mPrefWheel.setCurrentItem(i);
						break;
					}
				}
				for(int i=0;i<mLetters.length;i++){
					if(mLetters[i].equals(String.valueOf(pref.charAt(1)))){
						mLetterWheel.setCurrentItem(i);
						break;
					}
				}
				mPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
				mPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
				break;
			case R.id.act_edit_car_number_ll: 
				// The field is enabled and focused with the cursor at the end, so tapping anywhere
				// on the row edits the plate number.
				mCarNoEdt.setEnabled(true);
				mCarNoEdt.requestFocus();
				if (!TextUtils.isEmpty(mCarNoEdt.getText().toString())){
					mCarNoEdt.setSelection(mCarNoEdt.getText().toString().length());
				}
				ShowKeyboard(mCarNoEdt);
				break;
			case R.id.act_edit_vehicle_what_move_plate_iv: 
				HideKeyboard(view);
				Intent intent = new Intent(this,HelpActivity.class);
				startActivity(intent);
				break;
			case R.id.act_edit_car_select_city_ll: 
				hideSoftInput();
				Intent cityIntent = new Intent(this,SelectCityActivity.class);
				cityIntent.putExtra("com.torrotor.mobile.scj.from_wz", true);
				// Passes the currently shown city name along, and the result returns under
				// REQEST_CODE_SELECT_CITY.
				cityIntent.putExtra("com.torrotor.mobile.scj.from_wz_city_name", mCityTv.getText().toString());
				startActivityForResult(cityIntent, REQEST_CODE_SELECT_CITY);
				break;
			case R.id.act_edit_car_cjhm_help_iv: 
				mHelpLayerLl.setVisibility(View.VISIBLE);
				break;
			case R.id.act_edit_car_fdjh_help_iv: 
				mHelpLayerLl.setVisibility(View.VISIBLE);
				break;
			case R.id.act_edit_vehicle_save_btn: 
				HideKeyboard(view);
				// In edit mode the update needs mEditCar.carId, so saving before the details
				// arrive only shows the loading toast.
				if (isEditCar && mEditCar == null){
					showToast(R.string.loading);
					break;
				}
				if (checkInputCarInfo()){
					//查询城市ID
					String cityId = "0";
					if (!TextUtils.isEmpty(mCityTv.getText())){
						String sql = "SELECT CITY_ID FROM T_B_CITY WHERE CITY = ?";
						SQLiteDatabase db = DBUtils.openDatabase(context, "city_v5.db", R.raw.city_v5);
						Cursor cursor = db.rawQuery(sql, new String[] {mCityTv.getText().toString()});
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							cityId = cursor.getString(0);
							cursor.moveToNext();
						}
						db.close();
						cursor.close();
					}
					// VIN and motor number are trimmed and uppercased; an empty VIN is allowed by
					// checkInputCarInfo.
					String vin = mCJHMEdt.getText().toString().trim().toUpperCase(); 
					String motorNo = mFDJHEdt.getText().toString().trim().toUpperCase(); 
					if (isEditCar){
						// The plate number is trimmed and uppercased, the move-plate code is sent
						// exactly as typed, and mBuyDate is "" in add mode or the reformatted
						// server date in edit mode.
						UpdateCarInfoRequest request = new UpdateCarInfoRequest(application, mEditCar.carId, mPlatePre,mCarNoEdt.getText().toString().trim().toUpperCase(),mTempBrandId,mTempSeriesId,mTempModelId,mMovePlateEdt.getText().toString(),mBuyDate,cityId,vin,motorNo);
						UpdateCarInfoResponseHandler responseHandler = new UpdateCarInfoResponseHandler(request);
						request.setResponseHandler(responseHandler);
						request.sendResquest();
					}else{
						InsertCarInfoRequest request = new InsertCarInfoRequest(application, mPlatePre,mCarNoEdt.getText().toString().trim().toUpperCase(),mTempBrandId,mTempSeriesId,mTempModelId,mMovePlateEdt.getText().toString(),mBuyDate,cityId,vin,motorNo);
						InsertCarInfoResponseHandler responseHandler = new InsertCarInfoResponseHandler(request);
						request.setResponseHandler(responseHandler);
						request.sendResquest();
					}
				}
				break;
			case R.id.act_edit_car_black_shade_Ll: 
				mHelpLayerLl.setVisibility(View.GONE);
				break;
		}
	}
	/**
	 * Checks run in order, and only the first failure shows a toast. The model label must differ
	 * from its placeholder text, the plate number needs at least 5 characters, and a prefix must
	 * exist. A VIN, if given, must be exactly 17 characters after trimming, so "ABC12" passes the
	 * plate rule and a 16-character VIN fails.
	 */
	private boolean checkInputCarInfo() {
		//1.model
		if (mModelTv.getText().toString().equals("请选择车型")){
			showToast(R.string.please_select_car_model);
		}else if (TextUtils.isEmpty(mCarNoEdt.getText().toString())	|| mCarNoEdt.getText().toString().length() < 5){
			showToast(R.string.please_input_plate_number);
		}else if (TextUtils.isEmpty(mPlatePre)){
			showToast(R.string.please_select_plate_number_pre);
		}else if (!TextUtils.isEmpty(mCJHMEdt.getText().toString().trim()) && mCJHMEdt.getText().toString().trim().length() != 17){
			showToast(R.string.please_input_correct_chejia_number);
		}else {
			return true;
		}
		
		return false;
	}
	@SuppressLint("InflateParams")
	private void initPopup() {
		View view = LayoutInflater.from(context).inflate(R.layout.popup_wheel_time_new, null);
		//车牌号第一位
		mPrefWheel = (WheelView) view.findViewById(R.id.wheel_time_start);
		mPrefWheel.setViewAdapter(new PrefAdpter(context));
		//车牌号第二位
		mLetterWheel = (WheelView) view.findViewById(R.id.wheel_time_end);
		mLetterWheel.setViewAdapter(new LetterAdpter(context));
		//确认
		view.findViewById(R.id.time_popup_confirm_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The prefix is rebuilt from both wheels, mPref[first index] followed by
				// mLetters[second index].
				mPlatePre = mPref[mPrefWheel.getCurrentItem()] + mLetters[mLetterWheel.getCurrentItem()];
				mCarNoPrefixTv.setText(mPlatePre);
				
				mCarNoEdt.setEnabled(true);
				mCarNoEdt.requestFocus();
				if (!TextUtils.isEmpty(mCarNoEdt.getText().toString())){
					mCarNoEdt.setSelection(mCarNoEdt.getText().toString().length());
				}
				// The popup closes before the keyboard is shown for the plate number field.
				mPopupWindow.dismiss();
				ShowKeyboard(mCarNoEdt);
			}
		});
		//取消
		view.findViewById(R.id.time_popup_cancel_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mPopupWindow.dismiss();
			}
		});
		//get popwindow width
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Spans the full screen width, and the final true makes it focusable so it takes touches
		// and key input while open.
		mPopupWindow = new PopupWindow(view, dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set together with setOutsideTouchable so that touching outside
		// the popup dismisses it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
		//click outside
		mPopupWindow.setOutsideTouchable(true);
	}

	/**
	 * Sent only after a successful insert, update or delete, to announce that the user's car list
	 * changed.
	 */
	private void sendAccountInfoModifyBroadcast() {
		Intent intentBrocast = new Intent();
		intentBrocast.setAction("com.torrotor.accountModify");
		context.sendBroadcast(intentBrocast);
	}
	private void startPickCarBrandActivity() {
		Intent intent = new Intent(this,PickCarBrandActivity.class);
		intent.putExtra("mycaradd", true);
		startActivityForResult(intent, REQEST_CODE_PICK_BRAND);
		// Set right after launching the picker, so the following onResume knows it is returning
		// from it.
		modifyBack = true;
	}
	/*
	 * 打开键盘
	 */
	public void ShowKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	/*
	 *  隐藏键盘
	 */
	public void HideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the soft keyboard using the window token of the given view.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	//edt alway on the bottom of screen
	private void scrollToBottom(final ScrollView scroll, final View inner, EditText requestView) {  
	    // Waits 300 ms so the layout can settle, then scrolls to the inner view's height minus the
	    // scroll view's height, clamped at 0. An inner height of 1800 in a 1200-pixel scroll view
	    // gives 600, and an inner height of 1000 gives -200, which becomes 0.
	    Handler mHandler = new Handler();  
		/* 延时后滚动到底部 */
	     mHandler.postDelayed(new Runnable() {    
	    	@Override  
	    	public void run() { 
	    		if (scroll == null || inner == null) {  
	    			return;  
	    		}
	    		int offset = inner.getMeasuredHeight() - scroll.getHeight(); 
	    		if (offset < 0) {  
		    		offset = 0;  
		    	}
	    			scroll.scrollTo(0, offset);  
		    	}
	    	}, 300L);  
		}
	/**
	 * Shows progress while the delete runs. On success, the "list" array from the response
	 * replaces the cached cars; if updateUserCarsInfo returns false, the screen stays open with a
	 * failure toast.
	 */
	private class DeleteCarInfoResponseHandler extends MyJsonHttpResponseHandler{
		private DeleteCarInfoRequest request;
		public DeleteCarInfoResponseHandler(DeleteCarInfoRequest req){
			request = req;
		}
		@Override
		public void onStart() {
			super.onStart();
			showProgress(getResources().getString(R.string.loading));
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);

			// All UI work is skipped when isPageStop is set.
			if(isPageStop) return;

			try{
				if (application.updateUserCarsInfo(response.getJSONArray("list"))){
					showToast("删除成功");
					sendAccountInfoModifyBroadcast();
					HideKeyboard(mBackIv);
					EditVehicleActivity.this.finish();
				}else{
					showToast("删除失败");
				}
			}catch(JSONException e){
				e.printStackTrace();
				showToast(R.string.response_json_error_tip);
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			dissProgress();
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);

			if(isPageStop) return;

			if(errorResponse != null){
				try{
					// An error body with code 21 makes the same request resend itself through
					// failedSessionReSend with this handler.
					if(errorResponse.getInt("code") == 21){
						request.failedSessionReSend(application, this);
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		}
		@Override
		public void onFinish() {
			super.onFinish();
			dissProgress();
		}
	}
	/**
	 * Copies each server field into mEditCar and into the activity fields used on save, so saving
	 * without changes resends the loaded values. Any missing key throws JSONException before the
	 * message is posted, so the form stays unfilled and a toast is shown.
	 */
	private class GetCarInfoResponseHandler extends MyJsonHttpResponseHandler{
		private GetCarInfoRequest request;
		public GetCarInfoResponseHandler(GetCarInfoRequest req){
			request = req;
		}
		@Override
		public void onStart() {
			super.onStart();
			showProgress(getResources().getString(R.string.loading),true);
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);

			if(isPageStop) return;

			try{
				if (mEditCar == null){
					mEditCar = new EditCarInfo();
				}
				JSONObject data = response.getJSONObject("data");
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
				// The stored buyDate is reformatted with DataUtils, and that form is what update
				// sends back.
				mBuyDate = DataUtils.getShortDateYMDDot(mEditCar.buyDate);
				mEditCar.modelNM = data.getString("modelNM");
				mEditCar.isDefault = data.getInt("isDefault");
				mEditCar.wzCfgId = data.getInt("wzCfgId");
				
				//发动机号/车架号
				mEditCar.motorNO = data.getString("motorNO");
				mEditCar.vin = data.getString("vin");
				
				//违章需要使用
				mEditCar.wzQueryCityId = data.getString("wzQueryCityId");
				//通知界面显示车辆信息
				mHandler.sendEmptyMessage(GET_CAR_INFO_SUCCESS);
			}catch(JSONException e){
				e.printStackTrace();
				showToast(R.string.response_json_error_tip);
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			dissProgress();
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);

			if(isPageStop) return;

			if(errorResponse != null){
				try{
					if(errorResponse.getInt("code") == 21){
						request.failedSessionReSend(application, this);
					}
				}catch(JSONException e){

				}
			}
		}
		@Override
		public void onFinish() {
			super.onFinish();
			dissProgress();
		}
	}
	/**
	 * Same flow as the delete handler: progress while running, then the car list is replaced, the
	 * change is broadcast and the screen closes, with a resend on error code 21.
	 */
	private class InsertCarInfoResponseHandler extends MyJsonHttpResponseHandler{
		private InsertCarInfoRequest request;
		public InsertCarInfoResponseHandler(InsertCarInfoRequest req){
			request = req;
		}
		@Override
		public void onStart() {
			super.onStart();
			showProgress(getResources().getString(R.string.loading));
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);

			if(isPageStop) return;

			try{
				if (application.updateUserCarsInfo(response.getJSONArray("list"))){
					showToast("添加成功");
					sendAccountInfoModifyBroadcast();
					HideKeyboard(mBackIv);
					EditVehicleActivity.this.finish();
				}else{
					showToast("添加失败");
				}
			}catch(JSONException e){
				e.printStackTrace();
				showToast(R.string.response_json_error_tip);
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			dissProgress();
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);

			if(isPageStop) return;

			if(errorResponse != null){
				try{
					if(errorResponse.getInt("code") == 21){
						request.failedSessionReSend(application, this);
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		}
		@Override
		public void onFinish() {
			super.onFinish();
			dissProgress();
		}
	}
	/**
	 * Wheel adapter over mLetters. Each call inflates a fresh item view without reusing
	 * convertView, and an empty entry leaves its label blank.
	 */
	class LetterAdpter extends AbstractWheelAdapter{
		public LetterAdpter(Context context) {
		}
		// Adapter接口实现
		@Override
		public int getItemsCount() {
			return mLetters == null ? 0 : mLetters.length;
		}
		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = new ViewHolder();
			View view = LayoutInflater.from(EditVehicleActivity.this).inflate(R.layout.item_wheel_time, null);
			viewHolder.mTitleTv = (TextView) view.findViewById(R.id.item_area_name_tv);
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
	 * Wheel adapter over mPref, built the same way as LetterAdpter.
	 */
	class PrefAdpter extends AbstractWheelAdapter{
		public PrefAdpter(Context context) {
		}
		// Adapter接口实现
		@Override
		public int getItemsCount() {
			return mPref == null ? 0 : mPref.length;
		}
		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = new ViewHolder();
			View view = LayoutInflater.from(EditVehicleActivity.this).inflate(R.layout.item_wheel_time, null);
			viewHolder.mTitleTv = (TextView) view.findViewById(R.id.item_area_name_tv);
			if (!TextUtils.isEmpty(mPref[index])) {
			    viewHolder.mTitleTv.setText(mPref[index]);
			}
			return view;
		}
		class ViewHolder {
			TextView mTitleTv;
		}
	}
	/**
	 * Same flow as the insert handler, used when isEditCar is true.
	 */
	private class UpdateCarInfoResponseHandler extends MyJsonHttpResponseHandler{
		private UpdateCarInfoRequest request;
		public UpdateCarInfoResponseHandler(UpdateCarInfoRequest req){
			request = req;
		}
		@Override
		public void onStart() {
			super.onStart();
			showProgress(getResources().getString(R.string.loading));
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);

			if(isPageStop) return;

			try{
				if (application.updateUserCarsInfo(response.getJSONArray("list"))){
					showToast("修改成功");
					sendAccountInfoModifyBroadcast();
					HideKeyboard(mBackIv);
					EditVehicleActivity.this.finish();
				}else{
					  showToast("修改失败");
				}
			}catch(JSONException e){
				e.printStackTrace();
				showToast(R.string.response_json_error_tip);
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			dissProgress();
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);

			if(isPageStop) return;

			if(errorResponse != null){
				try{
					if(errorResponse.getInt("code") == 21){
						request.failedSessionReSend(application, this);
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		}
		@Override
		public void onFinish() {
			super.onFinish();
			dissProgress();
		}
	}
	/**
	 * Holds the server fields of the car being edited. carId feeds the delete and update requests,
	 * and the display fields are read by mHandler.
	 */
	private class EditCarInfo{
		private String carNO, prefix;
		private String carId, buyDate, brand, model, series, modelNM, seriesNM, tcpId, driverId;
		private int isDefault, wzCfgId;
		private String motorNO, vin, wzQueryCityId;
	}
}
