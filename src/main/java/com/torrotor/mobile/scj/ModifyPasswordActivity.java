/*
 * Lets the user change the account password after local checks on three fields. A commit tap runs
 * checkInput, starts the button animation and sends UpdateAccountPasswordRequest with the old and
 * new password. The confirmation field is only compared locally. A successful response shows a
 * success label and posts MODIFY_SUCCESS to mHandler 1.5 s later, which closes the page. Failure
 * callbacks put the button back, except that a code-21 error resends the request and leaves the
 * animation running.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.UpdateAccountPasswordRequest;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码页面
 * 
 */
@SuppressLint("HandlerLeak")
public class ModifyPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Posted by onSuccess and handled by mHandler, which closes the page.
	 */
	private static final int MODIFY_SUCCESS = 400;
	private ImageView mBackIv;

	private LinearLayout mCommitLl;
	private ImageView mCommitIv;
	private TextView mCommitTv;
	private EditText mOldPwdEdt;
	private EditText mNewPwdEdt;
	private EditText mNewPwsConfirmEdt;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
		excuteTask();
	}

	private void init() {
	}

	private void getExtraData() {
	}

	private void findViews() {
		this.mBackIv = (ImageView) findViewById(R.id.act_modify_password_back_iv);
		this.mOldPwdEdt = (EditText) findViewById(R.id.act_modify_password_old_pass_edt);
		this.mNewPwdEdt = (EditText) findViewById(R.id.act_modify_password_new_edt);
		this.mNewPwsConfirmEdt = (EditText) findViewById(R.id.act_modify_password_confirm_edt);

		this.mCommitLl = (LinearLayout) findViewById(R.id.act_modify_password_commit_ll);
		this.mCommitIv = (ImageView) findViewById(R.id.act_modify_password_commit_loading_iv);
		this.mCommitTv = (TextView) findViewById(R.id.act_modify_password_commit_tv);
	}

	private void addListeners() {
		this.mBackIv.setOnClickListener(this);
		this.mCommitLl.setOnClickListener(this);
	}

	private void initViews() {
	}

	private void excuteTask() {
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.act_modify_password_back_iv:
			finish();
			break;
		case R.id.act_modify_password_commit_ll:
			if (checkInput()) {
				// The animation starts only after validation passes, and before the request is
				// sent.
				commitAnimation(mCommitLl, mCommitIv, mCommitTv, "提交中...");
				updateAccountPwdTask();
			}
			break;

		default:
			break;
		}
	}

	private void updateAccountPwdTask() {
		// The confirmation text is not sent. It matters only inside checkInput.
		UpdateAccountPasswordRequest request = new UpdateAccountPasswordRequest(
				application, mOldPwdEdt.getText().toString(), mNewPwdEdt
						.getText().toString());
		UpdateAccountPwdResponseHandler responseHandler = new UpdateAccountPwdResponseHandler(
				request);
		request.setResponseHandler(responseHandler);
		request.sendResquest();
	}

	private boolean checkInput() {
		boolean valid = false;
		// Checks run in order and only the first failure shows a toast. For example, old "abc123",
		// new "abcdef" and confirm "abcdeg" pass the empty and length checks and fail the match
		// check.
		if (TextUtils.isEmpty(mOldPwdEdt.getText().toString())) {
			showToast("原密码不能为空");
		} else if (TextUtils.isEmpty(mNewPwdEdt.getText().toString())) {
			showToast("新密码不能为空");
		} else if (TextUtils.isEmpty(mNewPwsConfirmEdt.getText().toString())) {
			showToast("确认新密码不能为空");
		} else if (mOldPwdEdt.getText().toString().length() < 6
				|| mNewPwdEdt.getText().toString().length() < 6
				|| mNewPwsConfirmEdt.getText().toString().length() < 6) {
			// Reached when any of the three fields has fewer than six chars, including the old
			// password. An old password of 5 chars blocks the change even if the new ones are long
			// enough.
			showToast("密码至少为6位");
		} else if (!mNewPwdEdt.getText().toString()
				.equals(mNewPwsConfirmEdt.getText().toString())) {
			// The match is exact and case-sensitive. "Abcdef" and "abcdef" count as different.
			showToast("两次输入密码不一致");
		}

		else {
			valid = true;
		}
		return valid;
	}

	private class UpdateAccountPwdResponseHandler extends
			MyJsonHttpResponseHandler {
		/**
		 * Kept so a session-expired error can resend the same request.
		 */
		private UpdateAccountPasswordRequest request;

		public UpdateAccountPwdResponseHandler(
				UpdateAccountPasswordRequest req) {
			request = req;
		}

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// Once the page is stopped, the response is ignored and no UI is touched.
			if (isPageStop) {
				return;
			}
			try {
				// "successful" is read as a string, so both a JSON boolean true and the text
				// "true" pass. Any other value restores the button.
				if (response.getString("successful").equals("true")) {
					clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv,
							"保存成功", true);
					// The 1500 ms delay keeps the success label on screen before mHandler closes
					// the page.
					mHandler.sendEmptyMessageDelayed(MODIFY_SUCCESS, 1500);
				} else {
					clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "保存", false);
				}
			} catch (JSONException e) {
				// A missing "successful" field also lands here: a JSON error toast is shown and
				// the button is put back.
				e.printStackTrace();
				showToast(R.string.response_json_error_tip);
				clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "保存", false);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "保存", false);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			// Returns without putting the button back when the page is stopped or there is no JSON
			// error body.
			if (isPageStop || errorResponse == null) {
				return;
			}
			try {
				// code 21: session expired, resend after re-login
				if (errorResponse.getInt("code") == 21) {
					request.failedSessionReSend(application, this);
					// Returning here skips the button reset, so the in-progress state lasts
					// through the resend.
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached for any code other than 21, or when "code" cannot be read as an int.
			clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "保存", false);
		}

		@Override
		public void onFinish() {
		}
	}

	/**
	 * Built during activity construction, so it is tied to the main thread's looper. Its only job
	 * is to close the page on MODIFY_SUCCESS.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MODIFY_SUCCESS:
				finish();
				break;
			default:
				break;
			}
		};
	};
}
