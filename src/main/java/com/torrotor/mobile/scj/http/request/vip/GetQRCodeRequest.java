/*
 * Builds a signed "vip.qr.str.get" request at version 1.2 for the logged-in user, attaching
 * location, device identity and the "ha" value. The handler must be set through setResponseHandler
 * before sendResquest. If the session has expired, failedSessionReSend auto-logs in, updates the
 * sessionId in mParams, removes and recomputes the sign, and resends the same request.
 */
package com.torrotor.mobile.scj.http.request.vip;

import android.content.Context;
import android.widget.Toast;

import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.model.DeviceInfo;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;

import org.apache.http.Header;
import org.json.JSONObject;

public class GetQRCodeRequest extends BaseRequest {
	private String mMethodName = "vip.qr.str.get";
	private String mMethodVersion = "1.2";

	private GetQRCodeRequest() {
		super();
	}

	public GetQRCodeRequest(SCJApplication app, DeviceInfo di, Double Lati,
			Double Longi, String ha) {
		this();
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());
		// A user object must be present, since getUser_2() is dereferenced without a check.
		mParams.put("uid", app.getUser_2().getUid());
		// A null or zero latitude sends "0" for both coordinates; otherwise each is formatted with
		// "#.000000", so 31.2 becomes "31.200000" and 0.5 becomes ".500000" because the integer
		// digit is optional.
		if (Lati != null && Lati != 0) {
			DecimalFormat formater = new DecimalFormat("#.000000");
			mParams.put("lat", formater.format(Lati));
			mParams.put("lng", formater.format(Longi));
		} else {
			mParams.put("lat", "0");
			mParams.put("lng", "0");
		}
		// Without device info, devSerialNO is sent as an empty string and dst as the integer 0.
		if (di != null) {
			mParams.put("devSerialNO", di.getmIdentify());
			mParams.put("dst", di.getmSource());
		} else {
			mParams.put("devSerialNO", "");
			mParams.put("dst", 0);
		}
		mParams.put("ha", ha);

		// Signed last so that the lat, lng, device fields and "ha" are all covered.
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_SIGN_SECRET"));
	}

	public void setResponseHandler(AsyncHttpResponseHandler response_handler) {
		this.mResponseHandler = response_handler;
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

	/**
	 * session 失效时自动登录，刷新 sessionId 后重新签名并重发请求
	 */
	public void failedSessionReSend(final Context context,
			final AsyncHttpResponseHandler response_handler) {
		// The application context must be an SCJApplication; it supplies login state, the stored
		// auth code and the session id.
		final SCJApplication app = (SCJApplication) context
				.getApplicationContext();
		final RequestParams params = new RequestParams();
		// When not logged in, only a toast is shown and the request is not resent.
		if (app.isLogon()) {
			params.put("method", "account.autoLogin");
			// Sends the saved "auth_code" preference, or an empty string if none exists, through
			// postSignRouter at version "3.0".
			params.put("authCode", PrefUtils.getString(app, "auth_code", ""));
			params.put("timestamp", DataUtils.getTimeStamp());
			HttpRestClient.postSignRouter(params, "3.0",
					new JsonHttpResponseHandler() {
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);

							// Only after writeUserInfo accepts the response does app hold the new
							// session id to copy into mParams.
							if (app.writeUserInfo(response)) {

								// 将原来的sessionId替换
								mParams.put("sessionId", app.getSessionId());
								// The old sign is dropped so it is not included in the map being
								// re-signed; location and device values are reused unchanged.
								mParams.remove("sign");
								mParams.put(
										"sign",
										SignUtils.sign(mParams.getMap(),
												"YOUR_SIGN_SECRET"));
								// The caller's handler replaces the current one before the resend.
								mResponseHandler = response_handler;
								sendResquest();
							} else {
								Toast.makeText(context,
										R.string.login_response_error_tip,
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);

							// Both failure overloads, for a JSON or a text error body, show a long
							// toast and start the login screen.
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
						};
					});
		} else {
			Toast.makeText(context, "请退出重新登录", Toast.LENGTH_SHORT).show();
		}

	}
}
