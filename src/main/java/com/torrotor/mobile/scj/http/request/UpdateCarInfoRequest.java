/*
 * Builds a signed call to the server method car.info.update from one car's fields and posts it
 * through HttpRestClient. The constructor fills mParams with the shared fields, then the car
 * fields, and last a sign made from that map. If the session has failed, failedSessionReSend logs
 * in again with the stored auth code, writes the new sessionId into mParams, re-signs the map and
 * sends the same request again.
 */
package com.torrotor.mobile.scj.http.request;

import android.content.Context;
import android.text.TextUtils;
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

public class UpdateCarInfoRequest extends BaseRequest {
	private String mMethodName = "car.info.update";
	private String mMethodVersion = "1.0";

	/**
	 * cityId must not be null, because it is compared with equals. A value of "0" leaves
	 * wzQueryCityId out, and a null or empty vin or motorNO is also left out.
	 */
	public UpdateCarInfoRequest(SCJApplication app, String carId, String prefix,
								String carNO, String brand, String series, String model,
								String driverId, String buyDate, String cityId, String vin,
								String motorNO) {
		super();

		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());

		mParams.put("carId", carId);
		mParams.put("prefix", prefix);
		mParams.put("carNO", carNO);
		mParams.put("brand", brand);
		mParams.put("series", series);
		mParams.put("model", model);
		mParams.put("driverId", driverId);
		// buyDate is sent in the form DataUtils.getShortDateYMD returns, not as it was passed in.
		mParams.put("buyDate", DataUtils.getShortDateYMD(buyDate));
		if (!cityId.equals("0")) {
			mParams.put("wzQueryCityId", cityId);
		}
		if (!TextUtils.isEmpty(vin)) {
			mParams.put("vin", vin);
		}
		if (!TextUtils.isEmpty(motorNO)) {
			mParams.put("motorNO", motorNO);
		}

		// The sign is put last so the map given to SignUtils.sign already holds every other field.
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
	 * Every original parameter is kept, including the first timestamp. Only sessionId and sign
	 * change before the retry.
	 */
	public void failedSessionReSend(final Context context, final AsyncHttpResponseHandler responseHandler) {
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
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							if (app.writeUserInfo(response)) {
								mParams.put("sessionId", app.getSessionId());
								// The old sign is removed first so it is not part of the map
								// passed to SignUtils.sign.
								mParams.remove("sign");
								mParams.put(
										"sign",
										SignUtils.sign(mParams.getMap(),
												"YOUR_APP_SECRET"));
								mResponseHandler = responseHandler;
								sendResquest();
							} else {
								Toast.makeText(context,
										R.string.login_response_error_tip, Toast.LENGTH_SHORT)
										.show();
							}
						}

						// Both failure overloads show a long toast and open the login screen. This
						// one gets a JSON error body, and the one below gets a body that is not
						// JSON.
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);
							Toast.makeText(context, "刷新session失败，请重新登录",
									Toast.LENGTH_LONG).show();
							HttpRestClient.startLoginActivity(context);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers, responseString, throwable);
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
