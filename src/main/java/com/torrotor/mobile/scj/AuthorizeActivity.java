/*
 * Collects a mobile number, validates it and asks the server to send a code, in one of two modes.
 * initViews picks password-reset mode when the launching intent has a "get_password" extra,
 * filling in the number if the app is logged on. obtainCode checks the number and posts a signed
 * request through HttpRestClient.postSignRouter. A response containing "successful" saves the
 * number and opens PasswordActivity with it (plus a password flag in reset mode), then closes this
 * screen. Failure responses are matched on the server's code and turned into toasts.
 */
package com.torrotor.mobile.scj;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizeActivity extends BaseActivity {
    /**
     * Compared with the code of the first entry in "subErrors" when the top-level error code is 9.
     */
    private final static String ERROR_FREQUENTLY    = "isv.account-service-error:OFTEN_CHECK";
    private final static String ERROR_ACTIVED       = "isv.account-service-error:actived";

    private EditText mMobileText;
    private String mAccount;
    /**
     * Set only in initViews; it selects the request method, the API version, the code-33 message
     * and the extra passed to PasswordActivity.
     */
    private boolean mIsReset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorize);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obtainCode();
            }
        });
        mMobileText = (EditText) findViewById(R.id.edt_user);

        // if get or reset password
        Bundle bundle = getIntent().getExtras();
        // Only the presence of the key matters; its value is never read.
        if (bundle != null && bundle.containsKey("get_password")) {
            if (application.isLogon()) { // autofill mobile
                mMobileText.setText(application.getUserInfo().getAccount());
            }
            mIsReset = true;
        }
    }

    private void obtainCode() {
        mAccount = mMobileText.getText().toString();
        if (TextUtils.isEmpty(mAccount)) {
            showToast(R.string.mobile_is_empty);
        } else if (!DataUtils.checkMobile(mAccount)){
            showToast(R.string.invalid_mobile);
        } else {
            // The account is stored on the application before the request is sent, whatever its
            // outcome.
            application.setAccount(mAccount);
            // Registration uses "account.checkCode.get" with version "1.1"; reset mode switches to
            // "account.password.apply" with "1.0".
            String ver = "1.1";
            RequestParams params = new RequestParams();
            if (mIsReset) {
                params.put("method", "account.password.apply");
                ver = "1.0";
            } else {
                params.put("method", "account.checkCode.get");
            }
            params.put("mobileNO", mAccount);
            // Seconds since the epoch, e.g. 12345678 ms becomes "12345".
            params.put("timestamp", String.valueOf(System.currentTimeMillis()/1000));
            HttpRestClient.postSignRouter(params, ver, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // Only the presence of the key is checked, not its value; a reply without it
                    // shows nothing.
                    if (jsonObject.has("successful")) {
                        showToast(R.string.code_has_been_sent_wait);
                        PrefUtils.writeString(application, "account", mAccount);
                        Intent intent = new Intent(application, PasswordActivity.class);
                        intent.putExtra("mobile", mAccount);
                        if (mIsReset) {
                            intent.putExtra("password", true);
                        }
                        startActivity(intent);
                        finish();
                    }
                }

                @Override
                public void onFailure(Throwable e, String s) {
                    showToast(R.string.network_error);
                }

                @Override
                public void onFailure(Throwable e, JSONObject jsonObject) {
                    try {
                        // A missing "code" or a malformed "subErrors" throws and falls through to
                        // the generic message, as does any other code. A code-9 reply whose
                        // sub-error matches neither constant returns without any toast.
                        int errorCode = jsonObject.getInt("code");
                        if (errorCode == 9) {
                            JSONObject error = jsonObject.getJSONArray("subErrors").getJSONObject(0);
                            if (ERROR_FREQUENTLY.equals(error.get("code"))) {
                                showToast(R.string.verify_too_short);
                            } else if (ERROR_ACTIVED.equals(error.get("code"))) {
                                showToast(R.string.account_is_actived);
                            }
                            return;
                        } else if (errorCode == 33) {
                            if (mIsReset)
                                showToast(R.string.mobile_is_not_exist);
                            else
                                showToast(R.string.invalid_mobile);
                            return;
                        } else if (errorCode == 39) {
                            showToast(R.string.invalid_mobile_time);
                            return;
                        }
                    } catch (JSONException ignore) {
                    }
                    showToast(R.string.service_unavailable);
                }

                @Override
                public void onStart() {
                    showProgress();
                }

                @Override
                public void onFinish() {
                    dissProgress();
                }
            });
        }
    }
}
