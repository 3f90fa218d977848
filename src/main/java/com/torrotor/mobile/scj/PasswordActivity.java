/*
 * Drives the screen where a user enters a verification code and a password, either to finish
 * registration or to reset a forgotten password. An extra named "password" in the starting intent
 * selects reset mode. The code button requests a code by SMS or, when registering, by voice call,
 * and a Handler-driven CodeRunner counts down before the button can be pressed again. Submitting
 * validates the input, calls the reset or the second registration step, then logs in with the same
 * password, stores the session and opens MainActivity. The back arrow and back key leave at once
 * in reset mode but ask for confirmation during registration.
 */
package com.torrotor.mobile.scj;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends BaseActivity {

	/**
	 * Router method that obtainCodeByTel sends to request a voice call carrying the code.
	 */
	private static final String METHOD_VOICE = "account.voiceCheckCode.get";
	
	/**
	 * Sub-error codes compared against the first entry of a failure reply's subErrors array to
	 * choose a more specific toast.
	 */
	private static final String ERROR_MOBILE = "isv.invalid-paramete:mobileNO";
	private static final String ERROR_PW = "isv.invalid-paramete:password";
	private static final String ERROR_CODE = "isv.account-service-error:OFTEN_CHECK";
	private static final String ERROR_ACCOUNT = "isv.account-service-error:actived";
	private static final String ERROR_EXIST = "isv.user-not-exist:invalid-mobile";

	/**
	 * Countdown format string; CodeRunner fills in the remaining seconds.
	 */
	private String mText;
	/**
	 * True while the password is displayed as plain text; flipped on each tap of mShowText.
	 */
	private boolean mIsShow;
	private TextView mShowText;

	/**
	 * Set when the starting extras contain a password key; switches request methods, versions and
	 * back behaviour to reset mode.
	 */
	private boolean mIsReset;
	private CodeRunner mRunner;
	private Handler mHandler = new Handler();
	private Button mCodeButton;
	private EditText mPassText;
	private EditText mCodeText;
	/**
	 * Ticks done in the current countdown; CodeRunner resets it to zero when the countdown ends.
	 */
	private int mCount;
	private String mAccount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		mText = this.getString(R.string.countdown);
		
		// The runner is posted before initViews, but Handler.post only runs it after onCreate
		// returns, so mCodeButton is already assigned by the first tick. This first countdown
		// keeps the code button disabled for about thirty seconds after the screen opens.
		mRunner = new CodeRunner();
		mHandler.post(mRunner);
		initViews();
	}

	/**
	 * 初始化页面控件
	 */
	private void initViews() {
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			mAccount = extra.getString("mobile");
			if (extra.containsKey("password")) {
				mIsReset = true;
			}
		}
		// Falls back to the application's account when no mobile extra was passed or it was empty.
		if (TextUtils.isEmpty(mAccount)) {
			mAccount = application.getAccount();
		}

		findViewById(R.id.img_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same confirm-before-leaving rule as dispatchKeyEvent; the two must stay in step.
				if (mIsReset) {
					finish();
				} else {
					showConfirm(context, R.string.hint, R.string.abort_register_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									PasswordActivity.this.finish();
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
				}
			}
		});

		findViewById(R.id.btn_done).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptSubmit();
			}
		});

		mCodeButton = (Button) findViewById(R.id.btn_code);
		mCodeText = (EditText) findViewById(R.id.edt_code);
		mPassText = (EditText) findViewById(R.id.edt_password);
		mShowText = (TextView) findViewById(R.id.txt_password);
		mShowText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// HideReturnsTransformationMethod shows the characters plainly;
				// PasswordTransformationMethod masks them again.
				if (!mIsShow) {
					mPassText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					mPassText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				mIsShow = !mIsShow;
				mPassText.postInvalidate();
			}
		});
		mPassText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String pass = mPassText.getText().toString();
				// INVISIBLE rather than GONE keeps the toggle's space in the layout while hiding
				// it when there is nothing to reveal.
				if (TextUtils.isEmpty(pass)) {
					mShowText.setVisibility(View.INVISIBLE);
				} else {
					mShowText.setVisibility(View.VISIBLE);
				}
			}
		});
		mCodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				// In reset mode only SMS is offered: the button is disabled and the countdown
				// starts at once, without waiting for the server reply. When registering, the user
				// picks SMS or a voice call, and the countdown starts only once the reply reports
				// success.
				if (mIsReset) {
					view.setEnabled(false);
					obtainCodeBySms();
					mHandler.post(mRunner);
				} else {
					showConfirm(context, R.string.recover_authorize_code, R.string.choose_the_way_below,
							R.string.by_sms, R.string.by_telephone,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									obtainCodeBySms();
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									obtainCodeByTel();
								}
							});
				}
			}
		});
		// Stays disabled until CodeRunner's countdown reaches its end and enables it.
		mCodeButton.setEnabled(false);
	}
	
	/**
	 * 根据短信形式获取注册码
	 */
	private void obtainCodeBySms() {
		// Registration asks for a check code with version 1.1; reset mode applies for a password
		// reset with version 1.0.
		String ver = "1.1";
		RequestParams params = new RequestParams();
		if (mIsReset) {
			params.put("method", "account.password.apply");
			ver = "1.0";
		} else {
			params.put("method", "account.checkCode.get");
		}
		params.put("mobileNO", application.getAccount());
		// Timestamp in whole seconds since the epoch, e.g. 12345678 ms becomes "12345".
		params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		HttpRestClient.postSignRouter(params, ver, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				showProgress("请稍候...");
			}

			@Override
			public void onFinish() {
				dissProgress();
			}

			@Override
			public void onSuccess(JSONObject response) {
				// Only a reply carrying a successful key counts. The running countdown is
				// cancelled and restarted from zero, so the button shows a full thirty-second
				// wait.
				if (response.has("successful")) {
					mCodeButton.setEnabled(false);
					showToast(R.string.code_has_been_sent_wait);
					mHandler.removeCallbacks(mRunner);
					mCount = 0;
					mHandler.post(mRunner);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				showToast(R.string.network_error);
			}

			// Code 9 is resolved through the first subErrors entry, while codes 33 and 39 map
			// directly to toasts. Anything unmatched, including a missing field that raises
			// JSONException, ends in the generic service-unavailable toast.
			@Override
			public void onFailure(Throwable error, JSONObject response) {
				try {
					int code = response.getInt("code");
					if (code == 9) {
						JSONObject sub = response.getJSONArray("subErrors").getJSONObject(0);
						if (ERROR_CODE.equals(sub.get("code"))) {
							showToast(R.string.verify_too_short);
							return;
						} else if (ERROR_ACCOUNT.equals(sub.get("code"))){
							showToast(R.string.account_is_actived);
							return;
						}
					} else if (code == 33) {
						showToast(R.string.invalid_mobile);
						return;
					} else if (code == 39) {
						showToast(R.string.invalid_mobile_time);
						return;
					}
				} catch (JSONException e) {
				}
				showToast(R.string.service_unavailable);
			}
		});
	}
	
	/**
	 * 根据电话获取注册码形式获取注册码
	 */
	private void obtainCodeByTel() {
		RequestParams params = new RequestParams();
		params.put("method", METHOD_VOICE);
		params.put("mobileNO", application.getAccount());
		params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				showProgress("请稍候...");
			}

			@Override
			public void onFinish() {
				dissProgress();
			}

			@Override
			public void onSuccess(JSONObject response) {
				// Disables the button and starts the countdown only after the server confirms the
				// call request.
				if (response.has("successful")) {
					mCodeButton.setEnabled(false);
					showToast(R.string.attention_to_the_calling);
					mHandler.post(mRunner);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				showToast(R.string.network_error);
			}

			@Override
			public void onFailure(Throwable error, JSONObject response) {
				try {
					int code = response.getInt("code");
					// For the voice request, code 9 maps straight to the already-activated
					// message. Code 33 is split by its first sub-error into an invalid number or
					// an unknown user.
					if (code == 9) {
						showToast(R.string.account_is_actived);
						return;
					} else if (code == 33) {
						// mobileNO参数非法或用户不存在
						JSONObject sub = response.getJSONArray("subErrors").getJSONObject(0);
						if (ERROR_MOBILE.equals(sub.get("code"))) {
							showToast(R.string.invalid_mobile);
							return;
						} else if (ERROR_EXIST.equals(sub.get("code"))){
							showToast(R.string.mobile_is_not_exist);
							return;
						}
					} else if (code == 39) {
						showToast(R.string.invalid_mobile_time);
						return;
					}
				} catch (JSONException e) {
				}
				showToast(R.string.service_unavailable);
			}
		});
	}

	/**
	 * 尝试修改密码或注册
	 */
	private void attemptSubmit() {
		String code = mCodeText.getText().toString();
		final String pass = mPassText.getText().toString();
		// Checks run in order and stop at the first failure, focusing the offending field: the
		// code must be present and at least 4 characters, then the password present and at least
		// 6. E.g. code "123" fails on length before the password is looked at.
		if (TextUtils.isEmpty(code)) {
			showToast(R.string.auth_code_is_empty);
			mCodeText.requestFocus();
			return;
		} else if (code.length() < 4) {
			showToast(R.string.invalid_authorize_code);
			mCodeText.requestFocus();
			return;
		} else if (TextUtils.isEmpty(pass)) {
			showToast(R.string.password_is_empty);
			mPassText.requestFocus();
			return;
		} else if (pass.length() < 6) {
			showToast(R.string.invalid_password);
			mPassText.requestFocus();
			return;
		}
		
		RequestParams params = new RequestParams();
		// Registration step two uses version 2.1; reset uses account.password.reset with version
		// 1.0.
		String ver = "2.1";
		if (mIsReset) {
			params.put("method", "account.password.reset");
			ver = "1.0";
		} else {
			params.put("method", "account.register.step2");
		}
		params.put("mobileNO", application.getAccount());
		params.put("checkCode", code);
		params.put("password", pass);
		params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		HttpRestClient.postSignRouter(params, ver, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				// The progress shown in onStart is not dismissed here. It stays up through the
				// follow-up login request, whose onFinish dismisses it.
				if (response.has("successful")) {
					if (mIsReset) {
						showToast(R.string.reset_password_success);
					} else {
						showToast(R.string.register_success);
					}
					// 成功后直接登录，并进入主界面
					RequestParams params = new RequestParams();
					params.put("method", "account.login");
					params.put("mobileNO", application.getAccount());
					params.put("password", pass);
					params.put("deviceType", "2");
					params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
					HttpRestClient.postSignRouter(params, "2.1", new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject object) {
							try {
								// Session id, the raw reply and authCode are saved before
								// navigating. If sessionId or authCode is missing, the
								// JSONException is caught and the user stays on this screen.
								application.setSessionId(object.getString("sessionId"));
								PrefUtils.writeString(application, "user_info", object.toString());
								PrefUtils.writeString(application, "auth_code", object.getString("authCode"));
								application.writeUserInfo(object);
								// Broadcasts an intent with action "finish" before opening
								// MainActivity. FLAG_ACTIVITY_CLEAR_TOP reuses a MainActivity
								// already in the task by removing the activities above it.
								sendBroadcast(new Intent("finish"));
								Intent intent = new Intent(application, MainActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							} catch (JSONException e) {
							}
						}
						@Override
						public void onFailure(Throwable error, String content) {
							showToast(R.string.network_error);
						}
						@Override
						public void onFailure(Throwable error, JSONObject response) {
							showToast(R.string.service_unavailable);
						}
						@Override
						public void onFinish() {
							dissProgress();
						}
					});
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				dissProgress();
				showToast(R.string.network_error);
			}

			@Override
			public void onFailure(Throwable error, JSONObject response) {
				// Code 9 is read as a wrong verification code. Code 33 gets a specific toast only
				// when its first sub-error is the password one, and every other case falls through
				// to service-unavailable.
				dissProgress();
				try {
					int code = response.getInt("code");
					if (code == 9) {
						showToast(R.string.invalid_authorize_code);
						mCodeText.requestFocus();
						return;
					} else if (code == 33) {
						JSONObject sub = response.getJSONArray("subErrors").getJSONObject(0);
						// isv.invalid-paramete:password
						if (ERROR_PW.equals(sub.get("code"))) {
							showToast(R.string.invalid_password);
							mPassText.requestFocus();
							return;
						}
					} else if (code == 39) {
						showToast(R.string.invalid_mobile_time);
						return;
					}
				} catch (JSONException e) {
				}
				showToast(R.string.service_unavailable);
			}
			
			@Override
			public void onStart() {
				showProgress();
			}
		});
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Handles only the key-down of the back key and returns true to consume it, so the default
		// back handling does not also close the screen while the registration confirm dialog is
		// shown.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK 
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mIsReset) {
				finish();
			} else {
				showConfirm(context, R.string.hint, R.string.abort_register_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								PasswordActivity.this.finish();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Counts down once per second on mHandler. With mCount at 0, the first run sets it to 1 and
	 * shows 29, and the thirtieth shows 0. The thirty-first finds 31, resets mCount, restores the
	 * label and colour, and enables the button.
	 */
	class CodeRunner implements Runnable {
		@Override
		public void run() {
			mCount ++;
			if (mCount <= 30) {
				mCodeButton.setText(String.format(mText, 30 - mCount));
				mCodeButton.setTextColor(0xffc4c4c4);
				mHandler.postDelayed(this, 1000);
			} else {
				mCount = 0;
				mCodeButton.setText(R.string.recover_authorize_code);
				mCodeButton.setTextColor(0xff38abdc);
				mCodeButton.setEnabled(true);
			}
		}
		
	}
}
