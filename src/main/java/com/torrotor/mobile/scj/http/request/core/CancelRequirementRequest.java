/*
 * Builds a signed call to core.req.cancel for one requirement id, and posts it through
 * HttpRestClient. The constructor writes the shared fields and reqId, then signs the map. When a
 * session has failed, failedSessionReSend logs in again with the stored auth code, swaps in the
 * new sessionId, re-signs and resends. If the refresh fails, it sends the user to the login
 * screen.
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

public class CancelRequirementRequest extends BaseRequest{
	
	private String mMethodName = "core.req.cancel";
	private String mMethodVersion = "1.0";

	/**
	 * reqId is sent exactly as passed in. There is no check for a null or empty value.
	 */
	public CancelRequirementRequest(SCJApplication app,String reqId){
		super();

		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());
		
		mParams.put("reqId", reqId);
		// The sign must stay the last put, since SignUtils.sign is handed the map as it stands
		// here.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	public void setResponseHandler(AsyncHttpResponseHandler responseHandler){
		this.mResponseHandler = responseHandler;
	}
	
	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

	/**
	 * The retry keeps every field set by the constructor except sessionId and sign, which are
	 * replaced.
	 */
	public void failedSessionReSend(
			final Context context, final AsyncHttpResponseHandler responseHandler) {
		final SCJApplication app = (SCJApplication) context.getApplicationContext();
		RequestParams params = new RequestParams();
		if (app.isLogon()) {
			// 使用authCode刷新session
			params.put("method", "account.autoLogin");
			params.put("authCode", PrefUtils.getString(app, "auth_code", ""));
			params.put("timestamp", DataUtils.getTimeStamp());
			HttpRestClient.postSignRouter(params, "3.0",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							// If writeUserInfo returns false, the request is dropped and a short
							// toast is shown.
							if (app.writeUserInfo(response)) {
								mParams.put("sessionId", app.getSessionId());
								// The old sign is removed before re-signing so it is not fed into
								// the new one.
								mParams.remove("sign");
								mParams.put("sign", SignUtils.sign(mParams.getMap(),
										"YOUR_APP_SECRET"));
								mResponseHandler = responseHandler;
								sendResquest();
							} else {
								Toast.makeText(context, R.string.login_response_error_tip,
										Toast.LENGTH_SHORT).show();
							}
						}

						// Both failure overloads, the JSON error body here and the non-JSON body
						// below, show a long toast and open the login screen.
						@Override
						public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,errorResponse);
							Toast.makeText(context, "刷新session失败，请重新登录", Toast.LENGTH_LONG).show();
							HttpRestClient.startLoginActivity(context);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers, responseString,throwable);
							Toast.makeText(context, "刷新session失败，请重新登录", Toast.LENGTH_LONG).show();
							HttpRestClient.startLoginActivity(context);
						}
					});
		} else {
			Toast.makeText(context, "请退出重新登录", Toast.LENGTH_SHORT).show();
		}
	}

}
