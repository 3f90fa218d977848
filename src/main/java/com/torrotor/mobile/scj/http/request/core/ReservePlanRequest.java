/*
 * Builds a signed "core.plan.reserve" call for one planId under the current session id. The
 * constructor takes no handler, so setResponseHandler must come before sendResquest.
 * failedSessionReSend re-authenticates with the stored auth code through "account.autoLogin". When
 * that succeeds, it overwrites sessionId, re-signs and sends the same reservation again to the
 * handler it was given.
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

import org.apache.http.Header;
import org.json.JSONObject;

public class ReservePlanRequest extends BaseRequest {
	private String mMethodName = "core.plan.reserve";
	private String mMethodVersion = "1.0";

	private ReservePlanRequest() {
	}

	public ReservePlanRequest(SCJApplication app, String planId) {
		this();

		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("planId", planId);
		// The signature covers every entry put above, so the sign has to be put last.
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	public void setResponseHandler(AsyncHttpResponseHandler responseHandler) {
		this.mResponseHandler = responseHandler;
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(ReservePlanRequest.this);
	}

	public void failedSessionReSend(final Context context,
			final AsyncHttpResponseHandler responseHandler) {
		final SCJApplication app = (SCJApplication) context
				.getApplicationContext();
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		// When the app reports no logged-on user, only a short toast is shown and the reservation
		// is not retried.
		if (app.isLogon()) {
			params.put("method", "account.autoLogin");
			// If no auth code is stored, the empty-string default is sent.
			params.put("authCode",
					PrefUtils.getString(app, "auth_code", ""));
			params.put("timestamp", DataUtils.getTimeStamp());

			// The auto-login params are passed to postSignRouter with version "3.0" and carry no
			// sign of their own here.
			HttpRestClient.postSignRouter(params, "3.0",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							// writeUserInfo decides whether the login response is usable; only
							// then is the reservation resent, otherwise a short error toast
							// appears.
							if (app.writeUserInfo(response)) {
								mParams.put("sessionId", app.getSessionId());
								// Removing the stale sign keeps it out of the map that the new
								// signature is computed from.
								mParams.remove("sign");
								mParams.put(
										"sign",
										SignUtils
												.sign(mParams.getMap(),
														"YOUR_APP_SECRET"));
								// The retried call reports to the handler passed into this method,
								// replacing any earlier one.
								mResponseHandler = responseHandler;

								sendResquest();
							} else {
								Toast.makeText(context,
										R.string.login_response_error_tip,
										Toast.LENGTH_SHORT).show();
							}
						}

						// Both failure overloads show a long toast and open the login activity
						// instead of retrying.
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
