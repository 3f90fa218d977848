/*
 * Builds a signed "account.info.update" call that sends a photo, a nickname and a sex code under
 * the current session id. The constructor only fills and signs mParams; the handler comes from
 * setResponseHandler, which must precede sendResquest. When the session is rejected,
 * failedSessionReSend auto-logs in with the stored auth code. On an accepted login, it refreshes
 * sessionId, re-signs and sends the same update again to the handler it was given.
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

/**
 * 更新账户信息请求，需要登录session
 */
public class UpdateAccountInfoRequest extends BaseRequest {
	private String mMethodName = "account.info.update";
	private String mMethodVersion = "1.0";

	private UpdateAccountInfoRequest() {
	}

	public UpdateAccountInfoRequest(SCJApplication app, String photo,
			String nick, int sex) {
		this();

		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("photo", photo);
		mParams.put("nick", nick);
		// sex is an int and is sent as text, e.g. 1 becomes "1".
		mParams.put("sex", sex + "");
		// The sign goes in last so that it is computed over the profile fields and the session id.
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	public void setResponseHandler(AsyncHttpResponseHandler responseHandler) {
		this.mResponseHandler = responseHandler;
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(UpdateAccountInfoRequest.this);
	}

	public void failedSessionReSend(final Context context,
			final AsyncHttpResponseHandler responseHandler) {
		final SCJApplication app = (SCJApplication) context
				.getApplicationContext();
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		// With no logged-on user, only a short toast appears and the update is not retried.
		if (app.isLogon()) {
			params.put("method", "account.autoLogin");
			// A stored auth code that is missing is sent as an empty string.
			params.put("authCode",
					PrefUtils.getString(app, "auth_code", ""));
			params.put("timestamp", DataUtils.getTimeStamp());

			HttpRestClient.postSignRouter(params, "3.0",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							// The update is resent only when writeUserInfo accepts the login
							// response; otherwise a short error toast is shown.
							if (app.writeUserInfo(response)) {
								mParams.put("sessionId", app.getSessionId());
								// Dropping the old sign first keeps it out of the map that the new
								// signature is computed from.
								mParams.remove("sign");
								mParams.put(
										"sign",
										SignUtils
												.sign(mParams.getMap(),
														"YOUR_APP_SECRET"));
								// The retried update reports to the handler given to this method.
								mResponseHandler = responseHandler;

								sendResquest();
							} else {
								Toast.makeText(context,
										R.string.login_response_error_tip,
										Toast.LENGTH_SHORT).show();
							}
						}

						// Both failure overloads give a long toast and open the login activity,
						// without resending.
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
