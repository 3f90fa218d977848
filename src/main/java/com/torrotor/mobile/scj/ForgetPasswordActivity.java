/*
 * Password-reset screen: the user enters a phone number, requests a verification code, then
 * submits the code with a new password. A code request goes out through ApplyPasswordRequest; on
 * success GetCheckCodeRequestHandler locks the phone field, focuses the code field and starts the
 * CodeRunner countdown on mHandler. Submitting validates the fields, starts the commit animation
 * and sends ResetPasswordRequest; on success the handler posts RESET_SUCCESS to mHandler after
 * 1500 ms, which shows a toast and closes the screen. Both response handlers skip their UI updates
 * when isPageStop is set.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.ApplyPasswordRequest;
import com.torrotor.mobile.scj.http.request.ResetPasswordRequest;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码界面
 */
public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {
	
	private ImageView mBackIv;
	private EditText mCellPhoneEdt;				//手机号码
	private EditText mIdentifyCodeEdt;			//验证码
	private EditText mPasswordEdt;				//密码
	private TextView mShowPasswordTv;			//是否显示密码
	private Button mGetIdentityBtn;				//获取验证码按钮
	private LinearLayout mCommitLl;				//提交按钮布局
	private ImageView mCommitIv;				//图片
	private TextView mCommitTv;					//文字
	
	/**
	 * Message code handled by mHandler; it is only sent after a successful reset.
	 */
	private static final int RESET_SUCCESS = 400;	//重置密码成功
	
	private boolean isHidePass = true;		//是否隐藏密码，默认隐藏，显示星号
	/**
	 * Format string with one slot for the seconds left, filled by CodeRunner.
	 */
	private String mText;								//获取验证码倒计时提示字符串
	/**
	 * Ticks counted since the countdown started; reset to 0 when the countdown ends so the next
	 * request starts again from 30.
	 */
	private int mCount;									//记录获取验证码的秒数
	/**
	 * A single instance, reposted to mHandler on each tick.
	 */
	private CodeRunner mRunner;							//获取验证码倒计时
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		init();
		findViews();
		addListeners();
	}
	
	private void init(){
		mText = this.getString(R.string.countdown);
		mRunner = new CodeRunner();
	}

	private void findViews() {
		mBackIv = (ImageView)findViewById(R.id.act_forget_password_back_iv);
		mCellPhoneEdt = (EditText)findViewById(R.id.act_forget_password_cell_phone_edt);
		mIdentifyCodeEdt = (EditText)findViewById(R.id.act_forget_pass_identify_edt);
		mGetIdentityBtn = (Button)findViewById(R.id.act_forget_password_get_identify_code_btn);
		mPasswordEdt = (EditText)findViewById(R.id.act_forget_password_password_edt);
		mCommitLl = (LinearLayout)findViewById(R.id.act_forget_password_commit_ll);
		mCommitIv = (ImageView)findViewById(R.id.act_forget_password_commit_loading_iv);
		mCommitTv = (TextView)findViewById(R.id.act_forget_password_commit_tv);
		mShowPasswordTv = (TextView)findViewById(R.id.act_forget_password_password_show_tv);
	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mGetIdentityBtn.setOnClickListener(this);
		mCommitLl.setOnClickListener(this);
		mShowPasswordTv.setOnClickListener(this);
		mPasswordEdt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The show/hide toggle is visible only while the password field has text.
				if(s.length() > 0){
					mShowPasswordTv.setVisibility(View.VISIBLE);
					mShowPasswordTv.setTextColor(getResources().getColor(R.color.scj_blue));
				}else{
					mShowPasswordTv.setVisibility(View.GONE);
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_forget_password_back_iv://返回
			finish();
			break;
		case R.id.act_forget_password_get_identify_code_btn://获取验证码
			if(checkPhoneNumber()){
				getIdentifyTask();
			}
			break;
		case R.id.act_forget_password_password_show_tv://显示/隐藏密码
			if(isHidePass){
				// Changing the input type moves the cursor, so the selection is set back to the
				// end of the text after each switch.
				mPasswordEdt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				mPasswordEdt.setSelection(mPasswordEdt.getText().toString().length());
				mShowPasswordTv.setText(R.string.hide_password);
				isHidePass = false;
			}else{
				mPasswordEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mPasswordEdt.setSelection(mPasswordEdt.getText().toString().length());
				mShowPasswordTv.setText(R.string.show_password);
				isHidePass = true;
			}
			break;
		case R.id.act_forget_password_commit_ll://确认修改密码
			if(checkInput()){
				// The button shows the in-progress state before the request is sent; each handler
				// outcome restores it through clearCommitAnimation.
				commitAnimation(mCommitLl, mCommitIv, mCommitTv, "提交中...");
				resetPassword();
			}
			break;
		}
	}
	
	private void resetPassword(){
		// Sends trimmed values, while checkInput measures the untrimmed text.
		ResetPasswordRequest request = new ResetPasswordRequest(new ResetPasswordRequestHandler(), mCellPhoneEdt.getText().toString().trim(), mIdentifyCodeEdt.getText().toString().trim(), mPasswordEdt.getText().toString().trim());
		request.sendResquest();
	}
	
	/**
	 * 手机号码校验
	 */
	private boolean checkPhoneNumber(){
		boolean isValid = true;
		if(TextUtils.isEmpty(mCellPhoneEdt.getText().toString())){
			showToast(R.string.cell_phone_empty);
			isValid = false;
		}else if(mCellPhoneEdt.getText().toString().length() != 11){
			showToast(R.string.mobile_invalid);
			isValid = false;
		}
		return isValid;
	}
	
	/**
	 * 获取验证码
	 */
	private void getIdentifyTask(){
		// The phone number is sent untrimmed here, unlike in resetPassword.
		ApplyPasswordRequest request = new ApplyPasswordRequest(new GetCheckCodeRequestHandler(), mCellPhoneEdt.getText().toString());
		request.sendResquest();
	}
	
	/**
	 * 验证输入内容是否有效
	 */
	private boolean checkInput(){
		// Checks run in a fixed order and stop at the first failure, so at most one toast appears;
		// with both password and code empty, only the password toast shows. The code must be
		// exactly 4 characters and the password at least 6.
		boolean isValid = true;
		if(TextUtils.isEmpty(mCellPhoneEdt.getText().toString())){
			showToast(R.string.cell_phone_empty);
			isValid = false;
		}else if(TextUtils.isEmpty(mPasswordEdt.getText().toString())){
			showToast(R.string.password_empty);
			isValid = false;
		}else if(TextUtils.isEmpty(mIdentifyCodeEdt.getText().toString())){
			showToast(R.string.identify_code_empty);
			isValid = false;
		}else if(mIdentifyCodeEdt.getText().length() != 4){
			showToast(R.string.identify_code_invalide);
			isValid = false;
		}else if(mPasswordEdt.getText().length() < 6){
			showToast(R.string.password_invalide);
			isValid = false;
		}
		return isValid;
	}
	
	/**
	 * 倒计时
	 */
	class CodeRunner implements Runnable{
		
		@Override
		public void run() {
			// Counts before formatting, so the first tick shows 29 and tick 30 shows 0; tick 31
			// restores the label and re-enables the button, about 30 seconds after the first post.
			mCount +=1;
			if(mCount <= 30){
				mGetIdentityBtn.setText(String.format(mText, 30 - mCount));
				// Reschedules itself every 1000 ms until the count passes 30.
				mHandler.postDelayed(this, 1000);
			}else{
				mCount = 0;
				mGetIdentityBtn.setText(R.string.get_identifying_code);
				mGetIdentityBtn.setEnabled(true);
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == RESET_SUCCESS){
				ForgetPasswordActivity.this.showToast(R.string.reset_password_success);
				ForgetPasswordActivity.this.finish();
			}
		}
	};
	
	private class GetCheckCodeRequestHandler extends MyJsonHttpResponseHandler {
		@Override
		public void onStart() {
			// The progress dialog shown here is closed in onFinish and also in the String
			// onFailure overload.
			showProgress(getString(R.string.loading), true);
			super.onStart();
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);		
			if(!isPageStop){
				try {
					// When "successful" is false, no message is shown and the code button stays
					// enabled.
					if(response.getBoolean("successful")){
						showToast(R.string.identify_code_success_tip);
						mIdentifyCodeEdt.setFocusable(true);
						mIdentifyCodeEdt.setFocusableInTouchMode(true);
						mIdentifyCodeEdt.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mIdentifyCodeEdt, InputMethodManager.SHOW_FORCED);
						// The keyboard is forced open in addition to showSoftInput, so the user
						// can type the code right away.
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
						//获取验证码按钮禁用
						mGetIdentityBtn.setEnabled(false);
						mHandler.post(mRunner);
						// The phone field is never re-enabled in this class, so the reset request
						// carries the number that the code was sent to.
						mCellPhoneEdt.setEnabled(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Reached when the response lacks a boolean "successful" field.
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
		}
		
		@Override
		public void onFinish() {
			super.onFinish();
			dissProgress();
		}
	}
	
	private class ResetPasswordRequestHandler extends MyJsonHttpResponseHandler{
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			
			if(!isPageStop){
				try {
					if(response.getBoolean("successful")){
						clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "提交成功", true);
						// The 1500 ms delay keeps the success state on screen before mHandler
						// closes the activity.
						mHandler.sendEmptyMessageDelayed(RESET_SUCCESS, 1500);
					}else{
						// Restores the button as a retry button; both failure overloads and the
						// JSON error path below do the same.
						clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "重新提交", false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(R.string.response_json_error_tip);
					clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "重新提交", false);
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "重新提交", false);
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "重新提交", false);
		}
		
		@Override
		public void onFinish() {
			super.onFinish();
		}
	}

}
