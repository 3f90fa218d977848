/*
 * Builds a signed "core.comment.submit" call carrying a trade code, a score and comment text, tied
 * to the current session id. After construction, a handler must be set through setResponseHandler
 * before sendResquest. On a rejected session, failedSessionReSend auto-logs in with the stored
 * auth code. If the login response is accepted, it puts the fresh session id in mParams, re-signs
 * and submits the same comment again to the supplied handler.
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

public class SubmitCommentRequest extends BaseRequest {
	private String mMethodName = "core.comment.submit";
	private String mMethodVersion = "1.0";

	private SubmitCommentRequest() {
	}

	public SubmitCommentRequest(SCJApplication app, String tradeCode,
			String score, String content) {
		this();

		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("tradeCode", tradeCode);
		mParams.put("score", score);
		// Score and content are passed through as given, as strings.
		mParams.put("content", content);
		// The sign is computed after all other puts so it covers the comment fields too.
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	/**
	 * Required before sendResquest, since the constructor leaves mResponseHandler untouched.
	 */
	public void setResponseHandler(AsyncHttpResponseHandler responseHandler) {
		this.mResponseHandler = responseHandler;
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(SubmitCommentRequest.this);
	}

	public void failedSessionReSend(final Context context,
			final AsyncHttpResponseHandler responseHandler) {
		final SCJApplication app = (SCJApplication) context
				.getApplicationContext();
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		// A user who is not logged on gets only a short toast; the comment is not resent.
		if (app.isLogon()) {
			params.put("method", "account.autoLogin");
			// An absent stored auth code is sent as an empty string.
			params.put("authCode",
					PrefUtils.getString(app, "auth_code", ""));
			params.put("timestamp", DataUtils.getTimeStamp());

			HttpRestClient.postSignRouter(params, "3.0",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							// The comment is resubmitted only if writeUserInfo accepts the
							// response; otherwise a short error toast is shown.
							if (app.writeUserInfo(response)) {
								mParams.put("sessionId", app.getSessionId());
								// The previous sign must leave the map first, or it would be
								// included in the new signature.
								mParams.remove("sign");
								mParams.put(
										"sign",
										SignUtils
												.sign(mParams.getMap(),
														"YOUR_APP_SECRET"));
								// Setting the handler before the resend makes the retried call
								// report to the caller's handler.
								mResponseHandler = responseHandler;

								sendResquest();
							} else {
								Toast.makeText(context,
										R.string.login_response_error_tip,
										Toast.LENGTH_SHORT).show();
							}
						}

						// Either failure overload shows a long toast and starts the login screen;
						// nothing is retried.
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
