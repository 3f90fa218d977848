/*
 * Runs the registration screen: the user enters an 11-character phone number, asks for an SMS or
 * voice verification code, then submits the phone number, code and password. onClick and the
 * voice-code dialog check the input with checkPhoneNumber or checkInput before they build a
 * request object, and each request gets an inner handler class that receives the server reply. A
 * successful SMS-code reply disables the phone field and the code button, then starts CodeRunner
 * on mHandler, which enables the button again after a 30-second countdown. A successful
 * registration stores the account through the application object, sends two broadcasts, opens
 * MainActivity and finishes. Every onSuccess callback skips its work when isPageStop is set.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.GetCheckCodeRequest;
import com.torrotor.mobile.scj.http.request.GetVoiceCheckCodeRequest;
import com.torrotor.mobile.scj.http.request.RegisterStep2Request;
import com.torrotor.mobile.scj.view.LightDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends BaseActivity implements OnClickListener {

    private static final String TAG = "RegistActivity";

    private ImageView mBackIv; // 顶部返回按钮

    private EditText mCellPhoneEdt; // 手机号输入框

    private EditText mIdentifyCodeEdt; // 验证码输入框

    private Button mGetIdentityBtn; // 获取验证码按钮

    private EditText mPasswordEdt; // 密码输入框

    private Button mRegistBtn; // 注册按钮

    private CodeRunner mRunner; // 倒数计数

    /**
     * Counts the ticks since the countdown started. CodeRunner sets it back to 0 on the tick after
     * 30, so the next countdown starts from zero.
     */
    private int mCount; // 倒数的次数

    /**
     * Format string loaded from R.string.countdown in onCreate and filled in with the seconds
     * left, before any countdown can run.
     */
    private String mText; // 显示的计数文字

    private TextView mShowPasswordTv; // 显示密码

    /**
     * True while the password is masked. It starts true, so the first tap on the show-password
     * view reveals the text.
     */
    private boolean isHidePass = true;

    private TextView mGetPhoneIdentifyTv; // 获取语音验证码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        // mText and mRunner are set before the listeners are wired, because the SMS-code success
        // handler uses both.
        mText = getString(R.string.countdown);
        mRunner = new CodeRunner();
        findViewByidAndAddListener();
    }

    /**
     * 实例化控件并添加监听
     */
    private void findViewByidAndAddListener() {
        mBackIv = (ImageView) findViewById(R.id.act_regist_back_iv);
        mBackIv.setOnClickListener(this);
        mCellPhoneEdt = (EditText) findViewById(R.id.act_regist_cell_phone_edt);
        mIdentifyCodeEdt = (EditText) findViewById(R.id.act_regist_identify_edt);
        mGetIdentityBtn = (Button) findViewById(R.id.act_regist_get_identify_code_btn);
        mGetIdentityBtn.setOnClickListener(this);
        mPasswordEdt = (EditText) findViewById(R.id.act_regist_password_edt);
        mRegistBtn = (Button) findViewById(R.id.act_regist_regist_btn);
        mRegistBtn.setOnClickListener(this);
        mShowPasswordTv = (TextView) findViewById(R.id.act_regist_password_show_tv);
        mShowPasswordTv.setOnClickListener(this);
        mGetPhoneIdentifyTv = (TextView) findViewById(R.id.act_regist_identify_phone_tv);
        // The voice-code path asks for confirmation first. Because setCancelable(false) is called
        // below, back or an outside tap cannot close the dialog, and the negative button dismisses
        // it explicitly.
        mGetPhoneIdentifyTv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LightDialog.Builder builder = new LightDialog.Builder(RegistActivity.this);
                builder.setTitle(R.string.tips);
                builder.setMessage(R.string.phone_identify_tips);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The phone number is checked only after the user confirms, so an invalid
                        // number shows its toast after the dialog choice.
                        if (checkPhoneNumber()) {
                            getVoiceIdentifyTask();
                        }
                    }
                });
                builder.setNegativeButton(R.string.not, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                LightDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();
            }
        });
        mPasswordEdt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The show/hide toggle is visible only while the field has text. Clearing the
                // field hides the toggle but leaves isHidePass unchanged, so the masking state
                // carries over when the user types again.
                if (s.length() > 0) {
                    mShowPasswordTv.setVisibility(View.VISIBLE);
                    mShowPasswordTv.setTextColor(getResources().getColor(R.color.scj_blue));
                } else {
                    mShowPasswordTv.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_regist_back_iv:
                hideSoftInput();
                finish();
                break;
            case R.id.act_regist_get_identify_code_btn:
                if (checkPhoneNumber()) {
                    getIdentifyTask();
                }
                break;
            case R.id.act_regist_password_show_tv:
                if (isHidePass) {
                    // Changing the input type can reset the cursor, so the selection is moved back
                    // to the end of the current text.
                    mPasswordEdt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mPasswordEdt.setSelection(mPasswordEdt.getText().toString().length());
                    mShowPasswordTv.setText(R.string.hide_password);
                    isHidePass = false;
                } else {
                    // Masking needs the text class combined with the password variation; the
                    // variation flag on its own is not a full input type.
                    mPasswordEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordEdt.setSelection(mPasswordEdt.getText().toString().length());
                    mShowPasswordTv.setText(R.string.show_password);
                    isHidePass = true;
                }
                break;
            case R.id.act_regist_regist_btn:
                if (checkInput()) {
                    regist();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds no message handling. It is used only to post CodeRunner ticks to the looper of the
     * thread that creates the activity.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The delete key is passed straight through before the back-key check runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        // On ACTION_DOWN of back, the keyboard is hidden and the activity finishes. The event is
        // still forwarded to super afterward.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            hideSoftInput();
            finish();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 注册
     */
    private void regist() {
        hideSoftInput();
        // The three fields are trimmed before sending. The three trailing "0" arguments are fixed
        // values passed on every registration.
        RegisterStep2Request request = new RegisterStep2Request(new RegistResponseHandler(), mCellPhoneEdt
                .getText().toString().trim(),
                mIdentifyCodeEdt.getText().toString().trim(), mPasswordEdt.getText()
                        .toString().trim(), "0", "0", "0");
        request.sendResquest();
    }

    /**
     * 获取验证码
     */
    private void getIdentifyTask() {
        // The phone text is sent as typed, without trim. checkPhoneNumber has already required
        // exactly 11 characters.
        GetCheckCodeRequest request = new GetCheckCodeRequest(new GetCheckCodeRequestHandler(), mCellPhoneEdt
                .getText().toString());
        request.sendResquest();
    }

    /**
     * 获取语音验证码
     */
    private void getVoiceIdentifyTask() {
        GetVoiceCheckCodeRequest request = new GetVoiceCheckCodeRequest(new GetVoiceCheckCodeRequestHandler(),
                mCellPhoneEdt.getText().toString());
        request.sendResquest();
    }

    /**
     * 检查手机号是否正确
     */
    private boolean checkPhoneNumber() {
        boolean ok = false;
        // Checks run in order, and the first failure shows its toast and returns false. Length
        // counts characters, so a 10-character entry such as "1380013800" gets mobile_invalid.
        if (TextUtils.isEmpty(mCellPhoneEdt.getText().toString())) {
            showToast(R.string.cell_phone_empty);
        } else if (mCellPhoneEdt.getText().toString().length() != 11) {
            showToast(R.string.mobile_invalid);
        } else {
            ok = true;
        }
        return ok;
    }

    /**
     * 检查注册输入
     */
    private boolean checkInput() {
        // Order of checks: phone empty, code empty, password empty, password under 6 characters,
        // code under 4 characters. Only the first failure is reported, so password "12345" with
        // code "12" shows password_invalide. Phone length is not checked here.
        boolean ok = false;
        if (TextUtils.isEmpty(mCellPhoneEdt.getText().toString())) {
            showToast(R.string.cell_phone_empty);
        } else if (TextUtils.isEmpty(mIdentifyCodeEdt.getText().toString())) {
            showToast(R.string.identify_code_empty);
        } else if (TextUtils.isEmpty(mPasswordEdt.getText().toString())) {
            showToast(R.string.password_empty);
        } else if (mPasswordEdt.getText().length() < 6) {
            showToast(R.string.password_invalide);
        } else if (mIdentifyCodeEdt.getText().length() < 4) {
            showToast(R.string.identify_code_invalide);
        } else {
            // 格式验证通过，可以进行注册
            ok = true;
        }
        return ok;
    }

    /**
     * Each run increments mCount and posts itself again 1000 ms later while mCount is at most 30,
     * showing 30 − mCount. The first tick shows 29 and the 30th shows 0. The 31st tick, about 30 s
     * after the success handler's immediate post, restores the label and enables the button.
     */
    class CodeRunner implements Runnable {

        @Override
        public void run() {
            mCount++;
            if (mCount <= 30) {
                mGetIdentityBtn.setText(String.format(mText, Integer
                        .valueOf(30 - mCount)));
                mHandler.postDelayed(this, 1000);
            } else {
                mCount = 0;
                mGetIdentityBtn.setText(R.string.get_identifying_code);
                mGetIdentityBtn.setEnabled(true);
            }
        }

    }

    /**
     * Handles the SMS-code request: a progress dialog shows from onStart until onFinish.
     */
    private class GetCheckCodeRequestHandler extends MyJsonHttpResponseHandler {

        @Override
        public void onStart() {
            showProgress(getString(R.string.loading), true);
            super.onStart();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            if (!isPageStop) {
                try {
                    // Only "successful" being true starts the countdown. A false value does
                    // nothing, and a missing key lands in the catch, which only logs.
                    if (response.getBoolean("successful")) {
                        showToast(R.string.identify_code_success_tip);
                        mGetIdentityBtn.setEnabled(false);
                        mHandler.post(mRunner);
                        // The phone field stays disabled after this, because nothing in this class
                        // enables it again.
                        mCellPhoneEdt.setEnabled(false);
                        mIdentifyCodeEdt.setFocusable(true);
                        mIdentifyCodeEdt.setFocusableInTouchMode(true);
                        mIdentifyCodeEdt.requestFocus();
                        // Moves focus to the code field and forces the soft keyboard open for it.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mIdentifyCodeEdt, InputMethodManager.SHOW_FORCED);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        // The voice-code link is made visible here, after an SMS code request
                        // succeeds.
                        mGetPhoneIdentifyTv.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "json string parse error(getCheckCode)");
                }
            }
        }

        /**
         * Both failure overrides only delegate to the base class. This screen adds no reaction of
         * its own.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString,
                Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        /**
         * Closes the progress dialog opened in onStart, unless the page is stopped.
         */
        @Override
        public void onFinish() {
            super.onFinish();
            if (!isPageStop) {
                dissProgress();
            }
        }

    }

    /**
     * Handles the voice-code request. On success it shows only a toast; it does not start the
     * countdown or lock any fields.
     */
    private class GetVoiceCheckCodeRequestHandler extends MyJsonHttpResponseHandler {

        @Override
        public void onStart() {
            showProgress(getString(R.string.loading), true);
            super.onStart();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            if (!isPageStop) {
                try {
                    if (response.getBoolean("successful")) {
                        showToast(R.string.phone_identify_code_success_tip);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "json string parse error(getCheckCode)");
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString,
                Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            dissProgress();
        }

    }

    /**
     * Handles the registration reply: progress is shown and dismissed only while the page is not
     * stopped.
     */
    private class RegistResponseHandler extends MyJsonHttpResponseHandler {

        @Override
        public void onStart() {
            super.onStart();
            if (!isPageStop) {
                showProgress(getResources().getString(R.string.loading), true);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            if (!isPageStop) {
                // The account is set from the trimmed phone text before writeUserInfo receives the
                // response. If writeUserInfo returns false, only a toast appears and the screen
                // stays open.
                application.setAccount(mCellPhoneEdt.getText().toString().trim());
                if (application.writeUserInfo(response)) {
                    // On success, the account-modify broadcast goes out first and the login
                    // broadcast second. Then RESULT_OK is set, MainActivity is started and this
                    // activity finishes.
                    Intent intentBrocast = new Intent();
                    intentBrocast.setAction("com.torrotor.accountModify");
                    context.sendBroadcast(intentBrocast);
                    //发送广播，通知登录成功
                    Intent loginBrocast = new Intent();
                    loginBrocast.setAction("com.torrotor.accountLogin");
                    context.sendBroadcast(loginBrocast);
                    RegistActivity.this.setResult(RESULT_OK);
                    startActivity(new Intent(context, MainActivity.class));
                    finish();
                } else {
                    showToast(R.string.response_json_error_tip);
                }
            }
        }

        /**
         * Failure callbacks only delegate to the base class, and onFinish still dismisses the
         * progress dialog afterward.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            if (!isPageStop) {
                dissProgress();
            }
        }

    }

}
