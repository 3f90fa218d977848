/*
 * Posts a "car.move" request for a scanned plate code and shows the outcome. initViews takes the
 * code that another screen left in DataUtils.sScanCode, converts it with DataUtils.getPlateCode,
 * clears it and calls callCarOwner; with no code the activity finishes at once. An animation runs
 * while the request is pending, and setResultView then replaces it with a success or failure
 * message. A failure with code 21 is passed to HttpRestClient.failedSessionProcess together with
 * the same parameters and handler. mIsRetry then keeps the animation running across that hand-off.
 */
package com.torrotor.mobile.scj;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class CallActivity extends BaseActivity {
    /**
     * The first two are matched under error code 9 and the last two under error code 33, always
     * against the first "subErrors" entry.
     */
    private final static String ERROR_MP_OFTEN = "isv.call-service-error:often_call";
    private final static String ERROR_MP_SAME = "isv.call-service-error:same_no";
    private final static String ERROR_MP_ERROR = "isv.invalid-paramete:tcpNO";
    private final static String ERROR_MP_EXIST = "isv.tcp-not-exist:invalid-tcpNO";
    private TextView mContactView;
    private TextView mResultView;
    private ImageView mAnimView;
    private AnimationDrawable mAnimationDrawable;
    /**
     * Becomes true on the first code-21 failure and is never reset, so after that onFinish no
     * longer stops the animation.
     */
    private boolean mIsRetry;
    private String mSuccess = "";
    private String mFail = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        // Loaded before initViews, which already starts the request whose callbacks use these
        // texts.
        mSuccess = getString(R.string.contact_to_car_owner_success);
        mFail = getString(R.string.operation_failed_try_later);
        initViews();
    }

    private void initViews() {
        mContactView = (TextView) findViewById(R.id.txt_contact);
        mResultView = (TextView) findViewById(R.id.txt_result);
        mAnimView = (ImageView) findViewById(R.id.img_contact);
        // The image's background must be an AnimationDrawable, or this cast fails.
        mAnimationDrawable = (AnimationDrawable) mAnimView.getBackground();
        ((View) mContactView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // sScanCode is static. It is cleared after the request starts, so a later instance finds
        // it empty and finishes instead of sending again.
        String code = DataUtils.sScanCode;
        if (!TextUtils.isEmpty(code)) {
            code = DataUtils.getPlateCode(code);
            callCarOwner(code);
            DataUtils.sScanCode = "";
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Nulled here. The request callbacks check for null because they can arrive after the
        // activity is destroyed.
        mAnimationDrawable = null;
        super.onDestroy();
    }

    private void callCarOwner(String plate) {
        // Declared final so the handler can give the same parameters to failedSessionProcess on
        // code 21.
        final RequestParams params = new RequestParams();
        params.put("method", "car.move");
        params.put("sessionId", application.getSessionId());
        params.put("tcpNO", plate);
        params.put("timestamp", String.valueOf(System.currentTimeMillis()/1000));
        HttpRestClient.postSignRouter(params, "2.1", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // A reply without a boolean "successful" throws and is ignored, leaving the
                    // animation screen as it is. An empty string tells setResultView to show
                    // success.
                    if (jsonObject.getBoolean("successful")) {
                        setResultView("");
                    } else {
                        setResultView(mFail);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(Throwable e, String s) {
                // A network failure only shows a toast; the result view is not changed.
                showToast(R.string.network_error);
            }

            @Override
            public void onFailure(Throwable e, JSONObject jsonObject) {
                try {
                    // Any code or sub-error not matched below, and any malformed reply, ends with
                    // the generic service-unavailable result.
                    int errorCode = jsonObject.getInt("code");
                    if (errorCode == 9) {
                        JSONObject error = jsonObject.getJSONArray("subErrors").getJSONObject(0);
                        if (ERROR_MP_OFTEN.equals(error.get("code"))) {
                            setResultView(getString(R.string.unable_to_repeat_within_thirty_second));
                            return;
                        } else if (ERROR_MP_SAME.equals(error.get("code"))) {
                            setResultView(getString(R.string.mcp_number_do_not_similar));
                            return;
                        }
                    } else if (errorCode == 33) {
                        JSONObject error = jsonObject.getJSONArray("subErrors").getJSONObject(0);
                        if (ERROR_MP_ERROR.equals(error.get("code"))) {
                            setResultView(getString(R.string.invalid_mcp));
                            return;
                        } else if (ERROR_MP_EXIST.equals(error.get("code"))) {
                            setResultView(getString(R.string.mcp_do_not_exist));
                            return;
                        }
                    }  else if (errorCode == 21) {
                        // Set before the hand-off so this request's onFinish leaves the animation
                        // running.
                        mIsRetry = true;
                        // Restarts the animation if it was stopped, so it keeps running during the
                        // retry.
                        if (mAnimationDrawable != null && !mAnimationDrawable.isRunning()) mAnimationDrawable.start();
                        HttpRestClient.failedSessionProcess(application, params, this);
                        return;
                    }
                } catch (JSONException ignore) {
                }
                setResultView(getString(R.string.service_unavailable));
            }

            @Override
            public void onStart() {
                if (mAnimationDrawable != null)
                    mAnimationDrawable.start();
            }

            @Override
            public void onFinish() {
                // Only stops the animation when no retry is pending; otherwise the animation keeps
                // running until setResultView hides it.
                if (!mIsRetry) {
                    if (mAnimationDrawable != null)
                        mAnimationDrawable.stop();
                }
            }
        });
    }

    /**
     * Hides the animation and prompt and shows the result text. An empty string means success and
     * shows mSuccess with the success icon. Any other text is shown as given with the failure
     * icon, e.g. setResultView(mFail) shows the failure icon with the "try later" text.
     */
    private void setResultView(String content) {
        mAnimView.setVisibility(View.GONE);
        mContactView.setVisibility(View.GONE);
        mResultView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(content)) {
            mResultView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_contact_success, 0, 0);
            mResultView.setText(mSuccess);
        } else {
            mResultView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_contact_fail, 0, 0);
            mResultView.setText(content);
        }
    }
}
