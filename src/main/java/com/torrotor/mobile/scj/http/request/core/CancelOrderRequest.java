/*
 * Builds a signed call to core.order.cancel for one trade code and reason, and posts it through
 * HttpRestClient. The constructor sets the shared fields, the order fields and then the sign. On a
 * session failure, failedSessionReSend runs an auto-login with the stored auth code. On success it
 * puts the new sessionId into mParams, re-signs and sends the same cancel again.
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

public class CancelOrderRequest extends BaseRequest{
	
	private String mMethodName = "core.order.cancel";
	private String mMethodVersion = "1.0";

	/**
	 * tradeCode and cancelReason are put into mParams as given, with no check for null or empty
	 * values.
	 */
	public CancelOrderRequest(SCJApplication app,String tradeCode,String cancelReason){
		super();

		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());
		
		mParams.put("tradeCode", tradeCode);
		mParams.put("cancelReason", cancelReason);
		// Signing happens after all other fields are in place so the map passed to SignUtils.sign
		// is complete.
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
	 * Only sessionId and sign are changed before the retry. The first timestamp and the order
	 * fields are reused as they are.
	 */
	public void failedSessionReSend(
			final Context context, final AsyncHttpResponseHandler responseHandler) {
		final SCJApplication app = (SCJApplication) context.getApplicationContext();
		RequestParams params = new RequestParams();
		// If isLogon is false, no auto-login is tried and the cancel is not resent.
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
							if (app.writeUserInfo(response)) {
								mParams.put("sessionId", app.getSessionId());
								// Removing the old sign keeps it out of the map the new sign is
								// computed from.
								mParams.remove("sign");
								mParams.put("sign", SignUtils.sign(mParams.getMap(),
										"YOUR_APP_SECRET"));
								// From here on, the retried response goes to the handler passed
								// in.
								mResponseHandler = responseHandler;
								sendResquest();
							} else {
								Toast.makeText(context, R.string.login_response_error_tip,
										Toast.LENGTH_SHORT).show();
							}
						}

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
