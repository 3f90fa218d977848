/*
 * Screen for cancelling an order whose trade code arrives as an intent extra. onCreate fills a
 * fixed list of reasons, reads the extra, binds views and listeners, then builds one clickable row
 * per reason in a drop-down. Picking a preset writes it into the locked edit box, while picking
 * "其他" hides the list and unlocks the box for free text. Confirm sends a CancelOrderRequest when
 * the box is not empty. Its response handler posts a success or failure code to mHandler, and
 * success broadcasts an order-state change, returns RESULT_OK and finishes.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.core.CancelOrderRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CancelOrderActivity extends BaseActivity implements View.OnClickListener{
	
	private ImageView mBackIv;
	private Button mCancelBtn;
	private Button mConfirmCancelBtn;
	private LinearLayout mCancelTipsLl;
	private TextView mDropDownTv;
	private EditText mCancelEdt;
	
	private List<String> mTips;
	private String tradeCode;
	/**
	 * Message codes for mHandler; they only need to differ from each other.
	 */
	private final static int CANCEL_SUCCESS = 400;
	private final static int CANCEL_FAILURE = 410;
	
	/**
	 * Created without a Looper while the activity is built, so it runs on the main thread, where
	 * finish() and showToast are called.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new  Handler(){
		public void handleMessage(Message msg) {
			if (msg.what == CANCEL_SUCCESS) {
				sendCancelOrderBroadcast();
				setResult(RESULT_OK);
				finish();
			} else if (msg.what == CANCEL_FAILURE) {
				showToast(R.string.cancel_failure);
			}
		};
	};

	/**
	 * Broadcasts the order-state-change action with no extras to any receiver registered for it.
	 */
	private void sendCancelOrderBroadcast() {
		Intent intentBrocast=new Intent();
		intentBrocast.setAction("com.torrotor.orderStateChange");
		context.sendBroadcast(intentBrocast);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancel_order);
		
		// Order matters: mTips must be filled and the views found before initViews builds the
		// rows.
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
	}

	


	/**
	 * 初始化提示语；
	 */
	private void init() {
		mTips = new ArrayList<String>();
		mTips.add("订单信息有误");
		mTips.add("已找到其他方式");
		mTips.add("商户出现问题");
		mTips.add("其他");
	}

	/**
	 * 获取单号；
	 */
	private void getExtraData() {
		// Null if the starting intent lacks the extra.
		tradeCode = getIntent().getStringExtra("com.torrotor.mobile.scj.tradeCode");
	}

	private void findViews() {
		mBackIv = (ImageView)findViewById(R.id.act_cancel_order_back_iv);
		mConfirmCancelBtn = (Button)findViewById(R.id.act_cancel_order_confirm_cancel_btn);
		mCancelBtn = (Button)findViewById(R.id.act_cancel_order_cancel_btn);
		mCancelTipsLl = (LinearLayout)findViewById(R.id.act_cancel_order_cancel_tips_ll);
		mCancelEdt = (EditText)findViewById(R.id.act_cancel_order_question_edt);
		mDropDownTv = (TextView)findViewById(R.id.act_cancel_order_question_dropdown_tv);
	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mConfirmCancelBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
		mDropDownTv.setOnClickListener(this);
	}


	@SuppressLint("InflateParams")
	private void initViews() {
		// Removes old rows first, so a repeated call does not add duplicates.
		mCancelTipsLl.removeAllViews();
		for (final String s : mTips) {
			View view = LayoutInflater.from(this).inflate(R.layout.item_description_below_iuput, null);
			RelativeLayout containerRl = (RelativeLayout)view.findViewById(R.id.item_description_container_rl);
			containerRl.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The match on "其他" depends on the exact text of the last entry in init;
					// changing one without the other turns it into a plain preset.
					if (s.equals("其他")) {
						mCancelTipsLl.setVisibility(View.GONE);
						mDropDownTv.setVisibility(View.GONE);
						mCancelEdt.setEnabled(true);
						mCancelEdt.setHint("");
						mCancelEdt.setText("");//进入编辑状态后清空
					} else {
						mCancelEdt.setText(s);
						mCancelTipsLl.setVisibility(View.GONE);
						// The box stays disabled for a preset, so the submitted text is exactly
						// the chosen reason.
						mCancelEdt.setEnabled(false);
					}
				}
			});
			TextView mTv = (TextView)view.findViewById(R.id.item_description_tv);
			mTv.setText(s);
			mCancelTipsLl.addView(view);
		}
		// Starts disabled, so the user must choose from the drop-down before any typing is
		// possible.
		mCancelEdt.setEnabled(false);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.act_cancel_order_back_iv:
			finish();
			break;
		case R.id.act_cancel_order_question_dropdown_tv:
			mCancelTipsLl.setVisibility(View.VISIBLE);
			break;
		case R.id.act_cancel_order_confirm_cancel_btn:
			if (checkInput()) {
				cancelOrderTask();
			}
			break;
		case R.id.act_cancel_order_cancel_btn:
			finish();
			break;
		default:
			break;
		}
	}

	
	
	/**********************************************以下部分是取消订单事务处理逻辑*****************************************************************/
	
	private class CancelOrderResponseHandler extends  MyJsonHttpResponseHandler{
		private CancelOrderRequest request = null;
		public CancelOrderResponseHandler(CancelOrderRequest req) {
			request = req;
		}
		
		@Override
		public void onStart() {
			super.onStart();
			showProgress(getString(R.string.loading), true);
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// Drops the result if the progress dialog was cancelled or the page is paused;
			// onFinish still dismisses the progress dialog.
			if (isProCanceledCallBackAbort || isPageStop) {
				return;
			}
			try {
				// getBoolean throws JSONException when "successful" is missing or not a boolean,
				// which leads to the parse-error toast.
				boolean success = response.getBoolean("successful");
				if (success) {
					mHandler.sendEmptyMessage(CANCEL_SUCCESS);
				} else {
					mHandler.sendEmptyMessage(CANCEL_FAILURE);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(R.string.response_json_error_tip);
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
			if (isPageStop) {
				return;
			}
			if(null != errorResponse){
				super.onFailure(statusCode, headers, throwable, errorResponse);
				try {
					// 21: 会话失效，重新发送请求
					if (errorResponse.getInt("code") == 21) {
						// Passes this same handler back, so the resent request reports through it.
						request.failedSessionReSend(application, this);
					} 
				} catch (JSONException e) {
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
	 * 调用取消订单Request；
	 */
	private void cancelOrderTask() {
		// The reason is the edit box text, either a chosen preset or the user's own input.
		CancelOrderRequest request = new CancelOrderRequest(application, tradeCode, //交易单号
				mCancelEdt.getText().toString());//取消理由
		CancelOrderResponseHandler  responseHandler = new CancelOrderResponseHandler(request);
		request.setResponseHandler(responseHandler);
		request.sendResquest();
		
	}
	
	
	/**
	 * 判断输入框是否为空，如果为空，提示用户输出取消理由；除了手动输入以外的选择，点击后为自动填入；
	 */
	private boolean checkInput() {
		// Only empty text is rejected; text made only of spaces passes.
		if (TextUtils.isEmpty(mCancelEdt.getText().toString())) {
			showToast("请输入取消的理由");
			return false;
		}
		return true;
	}
	
}
