/*
 * Builds a signed call to car.default.update carrying the chosen car id and the current user's
 * uid, and posts it through HttpRestClient. The constructor writes the shared fields, then the two
 * request fields, then a sign over the map. After a session failure, failedSessionReSend asks for
 * a fresh session, updates sessionId, re-signs and resends to the given handler.
 */
package com.torrotor.mobile.scj.http.request;

import android.content.Context;
import android.widget.Toast;

import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class UpdateDefaultCarRequest extends BaseRequest {

	private String mMethodName = "car.default.update";
	private String mMethodVersion = "1.0";

	/**
	 * app.getUser_2() must return a user, since its uid is read here. defaultCarId goes in as an
	 * int.
	 */
	public UpdateDefaultCarRequest(SCJApplication app, int defaultCarId) {
		super();

		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());

		mParams.put("defaultCarId", defaultCarId);
		mParams.put("uid", app.getUser_2().getUid());
		// The sign comes after every other put so that SignUtils.sign is given the complete map.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	public void setResponseHandler(AsyncHttpResponseHandler responseHandler) {
		this.mResponseHandler = responseHandler;
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

	/**
	 * The retry resends the parameters from the constructor unchanged, apart from a new sessionId
	 * and sign.
	 */
	public void failedSessionReSend(final Context context, final AsyncHttpResponseHandler responseHandler) {
		final SCJApplication app = (SCJApplication) context.getApplicationContext();
		RequestParams params = new RequestParams();
		if (app.isLogon()) {
			// 使用authCode刷新session
			params.put("method", "account.autoLogin");
			params.put("authCode", PrefUtils.getString(app, "auth_code", ""));
			params.put("timestamp", DataUtils.getTimeStamp());
			HttpRestClient.postSignRouter(params, "3.0", new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					// When writeUserInfo returns false, nothing is resent and only a short toast
					// appears.
					if (app.writeUserInfo(response)) {
						mParams.put("sessionId", app.getSessionId());
						// The stale sign is dropped before signing, so the new sign is not
						// computed over the old one.
						mParams.remove("sign");
						mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
						mResponseHandler = responseHandler;
						sendResquest();
					} else {
						Toast.makeText(context, R.string.login_response_error_tip, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					Toast.makeText(context, "刷新session失败，请重新登录", Toast.LENGTH_LONG).show();
					HttpRestClient.startLoginActivity(context);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					Toast.makeText(context, "刷新session失败，请重新登录", Toast.LENGTH_LONG).show();
					HttpRestClient.startLoginActivity(context);
				}
			});
		} else {
			Toast.makeText(context, "请退出重新登录", Toast.LENGTH_SHORT).show();
		}
	}
}
