/*
 * Lets the user change their nickname and pushes the change to the server before storing it
 * locally. onCreate looks up the views, wires the clicks and fills the edit box with the current
 * nick. A commit tap runs checkInput and then modifyNickNameTask, which closes the page if the
 * text is unchanged. Otherwise it sends UpdateAccountInfoRequest with the new nick and the user's
 * current photo and sex. On success the response handler posts message 400 to mHandler 1.5 s
 * later, and mHandler writes the nick into the user, sends the broadcast and finishes. Failure
 * callbacks put the commit button back unless the page is stopped or the JSON error body is null.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.torrotor.mobile.scj.http.request.core.UpdateAccountInfoRequest;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改昵称页面
 */
public class ModifyNickNameActivity extends BaseActivity implements View.OnClickListener{
	private ImageView mBackIv;

	private LinearLayout mCommitLl;
	private ImageView mCommitIv;
	private TextView mCommitTv;
	
	private EditText mNickNameEdt;
	
	/**
	 * Filled by checkInput from the edit box. modifyNickNameTask takes it as a parameter but reads
	 * the edit box again itself.
	 */
	private String mNickname;

	/**
	 * Sends the "com.torrotor.accountModify" broadcast so listeners reload account data. It is
	 * called only after the local user's nick has been updated, so receivers read the new value.
	 */
	private void sendAccountInfoModifyBroadcast() {
		Intent intentBrocast = new Intent();
		intentBrocast.setAction("com.torrotor.accountModify");
		context.sendBroadcast(intentBrocast);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_nickname);
		// findViews must run before addListeners and initViews, because both use the view fields
		// it assigns.
		init();
		findViews();
		addListeners();
		initViews();
		excuteTask();
	}

	private void init() {
	}

	private void findViews() {
		this.mBackIv = (ImageView) findViewById(R.id.act_modify_nickname_back_iv);
		this.mNickNameEdt = (EditText) findViewById(R.id.act_modify_nickname_name_edt);
		
		this.mCommitLl = (LinearLayout) findViewById(R.id.act_modify_nickname_commit_ll);
		this.mCommitIv = (ImageView) findViewById(R.id.act_modify_nickname_commit_loading_iv);
		this.mCommitTv = (TextView) findViewById(R.id.act_modify_nickname_commit_tv);
	}

	private void addListeners() {
		this.mBackIv.setOnClickListener(this);
		this.mCommitLl.setOnClickListener(this);
	}

	private void initViews() {
		// Fills the box only for a non-empty nick and puts the cursor at the end, so "Tom" gives
		// selection 3.
		if (!TextUtils.isEmpty(application.getUser_2().getNick())){
			this.mNickNameEdt.setText(this.application.getUser_2().getNick());
			this.mNickNameEdt.setSelection(this.application.getUser_2().getNick().length());
		}
	}

	private void excuteTask() {
	}
	
	/**
	 * Message 400 comes only from onSuccess. The nick is read from the edit box at that moment and
	 * copied into the local user only after the server accepted it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 400:
				application.getUser_2().setNick(mNickNameEdt.getText().toString());
				sendAccountInfoModifyBroadcast();
				finish();
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.act_modify_nickname_back_iv:
			finish();
			break;
		case R.id.act_modify_nickname_commit_ll:
			// checkInput also stores the text in mNickname as a side effect, before the task reads
			// it.
			if (checkInput()) {
				modifyNickNameTask(mNickname);
			}
			break;

		default:
			break;
		}
	}
	
	private boolean checkInput() {
		boolean valid = false;
		mNickname = mNickNameEdt.getText().toString();
		// Only the first failing check shows a toast. "" is rejected as empty, "A" as too short,
		// and "Al" passes. Length counts Java chars, not bytes.
		if (TextUtils.isEmpty(mNickname)) {
			showToast(getResources().getString(R.string.nickname_empty));
		} else if (mNickname.length() < 2){
			showToast(R.string.nick_less_than_two);
		}else {
			valid = true;
		}
		return valid;
	}
	
	private void modifyNickNameTask(String nickName){
		// Compares the raw text, so "Tom " differs from "Tom" and is sent. Identical text closes
		// the page with no request.
		if (mNickNameEdt.getText().toString().equals(this.application.getUser_2().getNick())) {
			finish();
		}else {
			commitAnimation(mCommitLl, mCommitIv, mCommitTv, "提交中...");
			// Photo and sex are passed back unchanged, so only the nick differs from what the
			// server already holds.
			UpdateAccountInfoRequest request = new UpdateAccountInfoRequest(application, this.application.getUser_2().getPhoto(), mNickNameEdt.getText().toString(), this.application.getUser_2().getSex());
			UpdateAccountInfoResponseHandler responseHandler = new UpdateAccountInfoResponseHandler(request);
			// The handler is attached before sending so the request's callbacks reach it.
			request.setResponseHandler(responseHandler);
			request.sendResquest();
		}
	}
	
	private class UpdateAccountInfoResponseHandler extends MyJsonHttpResponseHandler {
		/**
		 * Kept so a session-expired error can resend this same request.
		 */
		private UpdateAccountInfoRequest request;
		
		public UpdateAccountInfoResponseHandler(UpdateAccountInfoRequest req) {
			request = req;
		}
		
		@Override
		public void onStart() {
			super.onStart();
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// Once the page is stopped, the response is ignored and no UI is touched.
			if(isPageStop){
				return;
			}
			try {
				boolean success = response.getBoolean("successful");
				if (success) {
					clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "修改成功", true);
					// The 1500 ms delay leaves the success label visible before the page closes.
					mHandler.sendEmptyMessageDelayed(400, 1500);
				} else {
					clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "保存", false);
					showToast("修改失败");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "保存", false);
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "保存", false);
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			// Returns before putting the button back when the page is stopped or the body is null.
			if(isPageStop || errorResponse == null){
				return;
			}
			// The button is put back first, so a code-21 resend runs while the button shows its
			// normal label.
			clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "保存", false);
			try {
				// code 21: session expired, resend after re-login
				if (errorResponse.getInt("code") == 21) {
					request.failedSessionReSend(application, this);
				}
			} catch (JSONException e) {
				
			}
		}
		
		@Override
		public void onFinish() {
			super.onFinish();
		}
	}
}
