/*
 * Builds a signed call to core.order.create.alipay for a plan id and its total fee, and posts it
 * through HttpRestClient. The constructor sets the shared fields, the plan fields and then the
 * sign over the map. After a session failure, failedSessionReSend logs in with the stored auth
 * code, updates sessionId, re-signs and resends the same order to the given handler.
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

public class CreateAlipayOrderRequest extends BaseRequest{
	
	private String mMethodName = "core.order.create.alipay";
	private String mMethodVersion = "1.0";

	/**
	 * planTotalFee is passed and sent as a String. It is not parsed or checked here.
	 */
	public CreateAlipayOrderRequest(SCJApplication app,String planId,String planTotalFee){
		super();

		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());
		
		mParams.put("planId", planId);
		mParams.put("planTotalFee", planTotalFee);
		// The sign is put last so every other field is in the map given to SignUtils.sign.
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
	 * Only sessionId and sign are replaced before resending. The plan fields and the first
	 * timestamp stay as built.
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
							// When writeUserInfo returns false, the order is not resent and a
							// short toast is shown.
							if (app.writeUserInfo(response)) {
								mParams.put("sessionId", app.getSessionId());
								// The previous sign is removed so it is left out of the map that
								// the new sign is computed from.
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

						// Both failure overloads, whether the error body is JSON or not, show a
						// long toast and open the login screen.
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
