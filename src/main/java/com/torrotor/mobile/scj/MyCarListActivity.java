/*
 * Lists the signed-in user's cars, marks the default car, and opens edit screens for adding or
 * editing a car. The extra read in getExtraData picks EditVehicleWZActivity or EditVehicleActivity
 * for both row taps and the add button. onResume reloads the list from the application user each
 * time, so changes made on those screens show up on return. It also hides the list and its tip
 * when there are no cars. Tapping a row's marker sends UpdateDefaultCarRequest. On success the
 * application's car data is replaced from the response "list", the adapter is refreshed and the
 * "com.torrotor.accountModify" broadcast goes out.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.UpdateDefaultCarRequest;
import com.torrotor.mobile.scj.model.UserCar;
import com.torrotor.mobile.scj.utils.ViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的车列表页面
 * 
 */
public class MyCarListActivity extends BaseActivity implements View.OnClickListener {
	private ImageView mBackIv;
	private ListView mCarLv;
	/**
	 * Holds whatever the application user's getCars returns, reset on every onResume. The adapter
	 * reads this field directly.
	 */
	private List<UserCar> mMyCars;
	private MyCarAdapter mAdapter;
	private Button mAddCarBtn;
	/**
	 * true when the page was opened with the "com.torrotor.mobile.scj.from_wz" extra. It selects
	 * EditVehicleWZActivity instead of EditVehicleActivity.
	 */
	private boolean mIsFromWZ = false;
	
	private TextView mCurrentCarTipsTv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_cars);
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

		// Loaded in onResume rather than onCreate so returning from an edit screen shows current
		// data. mAdapter already exists because initViews runs in onCreate.
		mMyCars = application.getUser_2().getCars();
		ViewUtils.setListViewHeightBasedOnChildren(mCarLv);
		mAdapter.notifyDataSetChanged();
		// A null list and an empty list are treated alike: the tip and the list are hidden.
		if(mMyCars == null || mMyCars.size() == 0){
			mCurrentCarTipsTv.setVisibility(View.GONE);
			mCarLv.setVisibility(View.GONE);
		}else{
			mCurrentCarTipsTv.setVisibility(View.VISIBLE);
			mCarLv.setVisibility(View.VISIBLE);
		}
	}

	private void init() {
	}
	
	private void getExtraData(){
		// Defaults to false when the extra is absent.
		mIsFromWZ = getIntent().getBooleanExtra("com.torrotor.mobile.scj.from_wz", false);
	}

	private void findViews() {
		this.mBackIv = (ImageView)findViewById(R.id.act_my_car_back_iv);
		this.mCarLv = (ListView)findViewById(R.id.act_my_car_lv);
		this.mAddCarBtn = (Button)findViewById(R.id.act_my_car_add_btn);
		this.mCurrentCarTipsTv = (TextView)findViewById(R.id.act_my_car_save_set_current_car_tip);
	}
	
	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mCarLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(mIsFromWZ){
					Intent intent = new Intent(MyCarListActivity.this, EditVehicleWZActivity.class);
					intent.putExtra("edit_tag", true);
					// The row position is passed as car_index. Item ids are positions, so it
					// matches the car's index in the user's car list.
					intent.putExtra("car_index", position);
					startActivity(intent);
				}else{
					Intent intent = new Intent(MyCarListActivity.this, EditVehicleActivity.class);
					intent.putExtra("edit_tag", true);
					intent.putExtra("car_index", position);
					startActivity(intent);
				}
			}
		});
		mAddCarBtn.setOnClickListener(this);
		
	}

	private void initViews() {
		// Must be created before the first onResume, which calls notifyDataSetChanged on it.
		mAdapter = new MyCarAdapter();
		mCarLv.setAdapter(mAdapter);
	}

	private void excuteTask() {
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.act_my_car_back_iv:
			finish();
			break;
		case R.id.act_my_car_add_btn:
			Intent intent;
			// Adding opens the same editor as a row tap, but without the edit_tag and car_index
			// extras.
			if(mIsFromWZ){
				intent = new Intent(MyCarListActivity.this, EditVehicleWZActivity.class);
			}else{
				intent = new Intent(MyCarListActivity.this, EditVehicleActivity.class);
			}
			startActivity(intent);

			break;

		default:
			break;
		}
	}
	
	private void updateDefaultCar(int defaultCarId){
		// Sends the chosen car id as the new default. The response is handled by
		// UpdateDefaultCarResponseHandler.
		UpdateDefaultCarRequest request = new UpdateDefaultCarRequest(application, defaultCarId);
		UpdateDefaultCarResponseHandler responseHandler = new UpdateDefaultCarResponseHandler(request);
		request.setResponseHandler(responseHandler);

		request.sendResquest();
	}
	
	class MyCarAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list gives zero rows instead of throwing.
			return mMyCars == null ? 0 : mMyCars.size();
		}

		@Override
		public Object getItem(int position) {
			return mMyCars.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final UserCar car = mMyCars.get(position);
			ViewHolder viewHolder;
			// A fresh row is inflated once and its views are cached in a ViewHolder tag. Recycled
			// rows reuse those views.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.item_my_car, null);
				viewHolder.mCarIconIv = (ImageView)view.findViewById(R.id.item_my_car_iv);
				viewHolder.mCarInfoTv = (TextView)view.findViewById(R.id.item_my_car_plate_tv);
				viewHolder.mCurrentCarIv = (ImageView)view.findViewById(R.id.item_my_car_current_car_iv);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			InputStream in;
			try {
				in = getResources().getAssets().open(car.getBrandCD()+".png");
				Bitmap bm = BitmapFactory.decodeStream(in);
				in.close();
				viewHolder.mCarIconIv.setImageBitmap(bm);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// fall back to the old version's selection, then to the first car
			int getUserDeafultCarId = application.getUserDefaultCarId();
			if (getUserDeafultCarId == 0) {
				getUserDeafultCarId = application.getOldVersionUserSelectCarId();
			}
			// If both stored ids are 0, the first car's id is used. With no cars it stays 0, and
			// only a car whose id is "0" would be marked.
			if (getUserDeafultCarId == 0) {
				if (application.getUser_2() != null && application.getUser_2().getCars() != null 
						&& application.getUser_2().getCars().size() != 0) {
					getUserDeafultCarId = application.getUser_2().getCars().get(0).getCarIdInt();
				}
			}
			// The int id is turned into a string before comparing, so 15 matches "15" but not
			// "015". This is recomputed for every row.
			if(car.getCarId().equals(String.valueOf(getUserDeafultCarId))){
				viewHolder.mCurrentCarIv.setBackgroundResource(R.drawable.ic_car_act);
			}else{
				viewHolder.mCurrentCarIv.setBackgroundResource(R.drawable.ic_car_normal);
			}
			// Final copy so the click listener can capture it.
			final int carId = car.getCarIdInt();
			viewHolder.mCurrentCarIv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Compares with the stored default only, not the fallback above. If the stored
					// default is 0 and the first car shows as current, tapping it still sends a
					// request.
					if(carId != application.getUserDefaultCarId()){
						updateDefaultCar(carId);
					}
				}
			});

			viewHolder.mCarInfoTv.setText(car.getCarNO());
			return view;
		}
		
		class ViewHolder{
			ImageView mCarIconIv;
			TextView mCarInfoTv;
			ImageView mCurrentCarIv;
		}
	}
	
	private class UpdateDefaultCarResponseHandler extends MyJsonHttpResponseHandler {
		
		/**
		 * Kept so a session-expired error can resend this request.
		 */
		UpdateDefaultCarRequest req;
		public UpdateDefaultCarResponseHandler(UpdateDefaultCarRequest req) {
			this.req = req;
		}

		@Override
		public void onStart() {
			// Shows a progress dialog instead of calling super. onFinish dismisses it.
			showProgress(getResources().getString(R.string.loading));
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			try {
				// Replaces the application's car data from the response "list", then redraws the
				// rows so the new default marker appears.
				SCJApplication.getInstance().updateUserCarsInfo(response.getJSONArray("list"));
				mAdapter.notifyDataSetChanged();
				
				Intent intentBrocast = new Intent();
				// Tells other listeners that account data changed.
				intentBrocast.setAction("com.torrotor.accountModify");
				context.sendBroadcast(intentBrocast);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,	String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			// Nothing else is done for a plain-text failure. The progress dialog is closed in
			// onFinish.
			if (isPageStop) {
				return;
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			if (isPageStop || errorResponse == null) {
				return;
			}
			try {
				// code 21: session expired, resend after re-login
				if (errorResponse.getInt("code") == 21) {
					// The stored request is sent again with this same handler.
					req.failedSessionReSend(application, this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinish() {
			// Dismisses the dialog shown in onStart on every outcome.
			dissProgress();
			super.onFinish();
		}
		
	}
	
}
