/*
 * Creates a WX order for a plan and its total fee as a signed request tied to a session, and can
 * resend it after refreshing an expired session. The constructor puts the common fields, the
 * current session ID and the plan values into the inherited map and signs it. The handler is left
 * unset, so setResponseHandler comes before sendResquest, which hands the object to
 * HttpRestClient.post. failedSessionReSend is the recovery path: it logs in automatically with the
 * saved auth code and repeats the same request with a new session and signature.
 */
package com.torrotor.mobile.scj.http.request.core;

import android.content.Context;
import android.widget.Toast;

import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class CreateWXOrderRequest extends BaseRequest {

	private String mMethodName = "core.order.create.wx";
	private String mMethodVersion = "1.0";
	private CreateWXOrderRequest() {
	}
	public CreateWXOrderRequest(SCJApplication app,String planId, String planTotalFee) {
		this();
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
	    mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("planId", planId);
		mParams.put("planTotalFee", planTotalFee);
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_SIGN_KEY"));
	}
    
    public void setResponseHandler(AsyncHttpResponseHandler mResponseHandler) {
    	this.mResponseHandler = mResponseHandler;
    }

	public void sendResquest() {
		HttpRestClient.post(this);
	}

	public void failedSessionReSend(final Context context,
			final AsyncHttpResponseHandler responseHandler) {
		final SCJApplication app = (SCJApplication) context
				.getApplicationContext();
		RequestParams params = new RequestParams();
		if (app.isLogon()) {
			params.put("method", "account.autoLogin");
			// A missing auth_code preference yields the empty default, which is still sent to the
			// login call.
			String authCode = PrefUtils.getString(app,
					"auth_code", "");
			params.put("authCode", authCode);
			params.put("timestamp", DataUtils.getTimeStamp());
			HttpRestClient.postSignRouter(params, "3.0",
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject reseponse) {
							super.onSuccess(statusCode, headers, reseponse);
							// writeUserInfo decides whether the login reply gave a usable session,
							// and only then is the stored session ID read back into this request's
							// parameters.
							if(app.writeUserInfo(reseponse)){
								mParams.put("sessionId", app.getSessionId());
								mParams.remove("sign");
								mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_SIGN_KEY"));
								// The caller's handler replaces the earlier one before resending,
								// so the retried order reports to whoever started the recovery.
								CreateWXOrderRequest.this.mResponseHandler = responseHandler;
								sendResquest();
							}else{
								Toast.makeText(context, R.string.login_response_error_tip, Toast.LENGTH_SHORT).show();
							}
						}

						// Both failure overloads, for JSON and for plain-text error bodies, end
						// the same way: a long toast and then the login screen.
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							Toast.makeText(context, "刷新session失败，请重新登录",
									Toast.LENGTH_LONG).show();
							HttpRestClient.startLoginActivity(context);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers,
									responseString, throwable);
							Toast.makeText(context, "刷新session失败，请重新登录",
									Toast.LENGTH_LONG).show();
							HttpRestClient.startLoginActivity(context);
						}

					});
		} else {
			Toast.makeText(context, "请退出重新登录", Toast.LENGTH_SHORT).show();
		}
	}
}
