/*
 * Builds a signed "order.paymoney.get" call for a service, a quantity, an isUseHb flag and a
 * chosen coupon id, tied to the current session id. The constructor fills mParams and signs them
 * last. A caller then supplies a handler through setResponseHandler and calls sendResquest. If the
 * session is rejected, failedSessionReSend runs an auto-login with the stored auth code. When that
 * succeeds, it puts the new session id in place, signs again and resends to the given handler.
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

public class GetOrderPayRequest extends BaseRequest {
	private String mMethodName = "order.paymoney.get";
	private String mMethodVersion = "1.1";

	private GetOrderPayRequest() {
	}

	public GetOrderPayRequest(SCJApplication app, String serviceId,
			String quantity, String isUseHb, String selectedCouponUserId) {
		this();

		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("serviceId", serviceId);
		mParams.put("quantity", quantity);
		mParams.put("isUseHb", isUseHb);
		mParams.put("selectedCouponUserId", selectedCouponUserId);
		// The sign is computed over every parameter put before it, so it must stay the last put;
		// any later change to mParams needs a fresh sign.
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	/**
	 * The constructor takes no handler, so this has to be called before sendResquest.
	 */
	public void setResponseHandler(AsyncHttpResponseHandler responseHandler) {
		this.mResponseHandler = responseHandler;
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(GetOrderPayRequest.this);
	}

	public void failedSessionReSend(final Context context,
			final AsyncHttpResponseHandler responseHandler) {
		final SCJApplication app = (SCJApplication) context
				.getApplicationContext();
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		// Without a logged-on user there is nothing to auto-login with, so only a short toast is
		// shown and no request is sent.
		if (app.isLogon()) {
			params.put("method", "account.autoLogin");
			// A missing stored auth code falls back to an empty string, not null.
			params.put("authCode",
					PrefUtils.getString(app, "auth_code", ""));
			params.put("timestamp", DataUtils.getTimeStamp());

			HttpRestClient.postSignRouter(params, "3.0",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							// The retry only happens when writeUserInfo accepts the login
							// response; otherwise a short error toast is shown and the order call
							// is dropped.
							if (app.writeUserInfo(response)) {
								mParams.put("sessionId", app.getSessionId());
								// The old sign is removed first so that it is not fed into the new
								// signature computed over mParams.
								mParams.remove("sign");
								mParams.put(
										"sign",
										SignUtils
												.sign(mParams.getMap(),
														"YOUR_APP_SECRET"));
								// The handler is swapped in before resending so that the retried
								// call reports to the caller that asked for it.
								mResponseHandler = responseHandler;

								sendResquest();
							} else {
								Toast.makeText(context,
										R.string.login_response_error_tip,
										Toast.LENGTH_SHORT).show();
							}
						}

						// Both failure overloads act the same way: a long toast and a jump to the
						// login screen, with no retry.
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
