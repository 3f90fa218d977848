/*
 * Creates an offline order for a plan. The constructor fills the inherited parameter map with the
 * app key, method, version, the application's session ID, a timestamp, planId and planTotalFee,
 * and then signs that map. The caller attaches a handler with setResponseHandler and calls
 * sendResquest, which passes the whole object to HttpRestClient.post. If the server rejects the
 * session, failedSessionReSend logs in again with the stored auth code. When that login succeeds,
 * it puts in the new session ID, re-signs, and posts the same object to the handler it was given.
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

public class CreateOfflineOrderRequest extends BaseRequest {

	private String mMethodName = "core.order.create.offline";
	private String mMethodVersion = "1.0";
	private CreateOfflineOrderRequest() {
	}
	public CreateOfflineOrderRequest(SCJApplication app,String planId, String planTotalFee) {
		this();
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
	    mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("planId", planId);
		mParams.put("planTotalFee", planTotalFee);
		// The sign is put last because it is computed from the map as it stands, so a parameter
		// put after this line would be sent without being covered by the signature.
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
		// When no user is logged on there is nothing to refresh, so only a short toast is shown
		// and no request goes out.
		if (app.isLogon()) {
			params.put("method", "account.autoLogin");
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
							if(app.writeUserInfo(reseponse)){
								mParams.put("sessionId", app.getSessionId());
								// The stale sign is removed first so the new signature is computed
								// over the parameters alone, now holding the refreshed sessionId;
								// the timestamp keeps its constructor value.
								mParams.remove("sign");
								mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_SIGN_KEY"));
								CreateOfflineOrderRequest.this.mResponseHandler = responseHandler;
								sendResquest();
							}else{
								Toast.makeText(context, R.string.login_response_error_tip, Toast.LENGTH_SHORT).show();
							}
						}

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
