/*
 * Collects a phone number and password, checks them locally, and sends a login request. On a
 * successful reply it stores the account and user info, then posts LOGIN_SUCCESS to mHandler. The
 * handler uses the launch extras to decide whether to broadcast, open MainActivity or just close.
 * The screen also links to forgot-password and to registration, and an OK result from registration
 * closes this screen as well. The response handler shows a progress dialog in onStart and
 * dismisses it in onFinish.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.LoginRequest;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Message code compared only against msg.what in mHandler.
	 */
	private static final int LOGIN_SUCCESS = 200;
	/**
	 * Request code matched in onActivityResult to recognise a return from registration.
	 */
	private static final int REGIST_REQUEST = 800;
	private ImageView mBackIv;
	private EditText mCellPhoneEdt;
	private TextView mForgetPasswordTv;
	private EditText mPasswordEdt;
	private Button mRegistBtn;
	private Button mLoginBtn;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// from_main is checked first, so if both extras are set it wins: open MainActivity,
			// broadcast, then finish. from_vip broadcasts, shows a toast and returns to the caller
			// without opening MainActivity. With neither extra it opens MainActivity and sends no
			// broadcast.
			if (msg.what == LOGIN_SUCCESS) {
				boolean refresh = getIntent().getBooleanExtra("com.torrotor.mobile.scj.from_main", false);
				if (refresh) {
					startActivity(new Intent(context, MainActivity.class));
					sendLoginBroadcast();
					finish();
				} else if (getIntent().getBooleanExtra("com.torrotor.mobile.scj.from_vip", false)) {
					sendLoginBroadcast();
					showToast(R.string.login_success);
					finish();
				} else {
					startActivity(new Intent(context, MainActivity.class));
					finish();
				}
			}
		};
	};

	/**
	 * Sends two separate broadcasts with no extras, first the account-modify action and then the
	 * account-login action.
	 */
	private void sendLoginBroadcast() {
		Intent intentBrocast = new Intent();
		intentBrocast.setAction("com.torrotor.accountModify");
		context.sendBroadcast(intentBrocast);
		Intent loginBrocast = new Intent();
		loginBrocast.setAction("com.torrotor.accountLogin");
		context.sendBroadcast(loginBrocast);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		findViewByIdAndAddListeners();
	}

	private void findViewByIdAndAddListeners() {
		mBackIv = (ImageView) findViewById(R.id.act_login_back_iv);
		mCellPhoneEdt = (EditText) findViewById(R.id.act_login_cell_phone_number_edt);
		mForgetPasswordTv = (TextView) findViewById(R.id.act_login_forget_password);
		mPasswordEdt = (EditText) findViewById(R.id.act_login_password_edt);
		mRegistBtn = (Button) findViewById(R.id.act_login_regist_btn);
		mLoginBtn = (Button) findViewById(R.id.act_login_login_btn);

		mBackIv.setOnClickListener(this);
		mForgetPasswordTv.setOnClickListener(this);
		mRegistBtn.setOnClickListener(this);
		mLoginBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_login_back_iv:
			hideSoftInput();
			finish();
			break;
		case R.id.act_login_forget_password:
			startActivity(new Intent(this, ForgetPasswordActivity.class));
			break;
		case R.id.act_login_regist_btn:
			Intent intent = new Intent(this, RegistActivity.class);
			// Started for a result so that a finished registration can close this screen too.
			startActivityForResult(intent, REGIST_REQUEST);
			break;
		case R.id.act_login_login_btn:
			if (checkInput()) {
				hideSoftInput();
				loginTask();
			}
			break;
		default:
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from the registration request finishes this screen; any other result
		// leaves it open.
		if (resultCode == Activity.RESULT_OK && requestCode == REGIST_REQUEST) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every path ends in super.dispatchKeyEvent. A back key press additionally calls finish
		// first.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			return super.dispatchKeyEvent(event);
		}
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			finish();
			return super.dispatchKeyEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	private void loginTask() {
		// Sends the trimmed phone and password, followed by three fixed "0" arguments and an empty
		// string.
		LoginRequest loginRequest = new LoginRequest(new LoginResponseHandler(), mCellPhoneEdt.getText().toString().trim(), mPasswordEdt
				.getText().toString().trim(), "0", "0", "0", "");
		loginRequest.sendResquest();
	}

	/**
	 * Checks run in this order: empty phone, empty password, phone under 11 characters, password
	 * under 6. The first failure shows its toast and returns false, so "1380013" (7 characters)
	 * gets mobile_invalid. The length checks count the raw, untrimmed text.
	 */
	private boolean checkInput() {
		if (TextUtils.isEmpty(mCellPhoneEdt.getText().toString())) {
			showToast(R.string.cell_phone_empty);
			return false;
		}
		if (TextUtils.isEmpty(mPasswordEdt.getText().toString())) {
			showToast(R.string.password_empty);
			return false;
		}
		if (mCellPhoneEdt.getText().length() < 11) {
			showToast(R.string.mobile_invalid);
			return false;
		}
		if (mPasswordEdt.getText().length() < 6) {
			showToast(R.string.password_invalide);
			return false;
		}
		return true;
	}

	private class LoginResponseHandler extends MyJsonHttpResponseHandler {
		@Override
		public void onStart() {
			showProgress(getResources().getString(R.string.loading), true);
		};

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if (!isPageStop) {
				// The account is stored before writeUserInfo runs, whatever that call returns.
				application.setAccount(mCellPhoneEdt.getText().toString().trim());
				if (application.writeUserInfo(response)) {
					// Navigation is routed through mHandler, so it runs from the main thread's
					// message queue.
					mHandler.sendEmptyMessage(LOGIN_SUCCESS);
				} else {
					showToast(R.string.response_json_error_tip);
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// The dialog is dismissed only while the page has not stopped.
			if (!isPageStop) {
				dissProgress();
			}
		}
	}
}
