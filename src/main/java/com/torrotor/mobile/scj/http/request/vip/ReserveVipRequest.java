/*
 * Builds a signed request for the "order.paymoney.get" method from a service id, quantity and
 * isUseHb flag, and posts it through HttpRestClient. The constructor fills the inherited mParams
 * map, and the signature goes in last because it is computed over every other parameter.
 * failedSessionReSend retries after a session failure. If the app is logged in, it posts
 * account.autoLogin with the stored auth code, then writes back the new session id, re-signs and
 * resends with the handler it was given. A failed refresh shows a toast and opens the login
 * screen.
 */
package com.torrotor.mobile.scj.http.request.vip;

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

/**
 * 获取下单支付金额
 */
public class ReserveVipRequest extends BaseRequest {
	private String mMethodName = "order.paymoney.get";
	private String mMethodVersion = "1.0";
	
	/**
	 * The public constructor chains to this through this(), so any setup added here runs before
	 * the parameters are filled.
	 */
	private ReserveVipRequest() {
		
	}
	
	public ReserveVipRequest(SCJApplication app, String serviceId, String quantity, String isUseHb) {
		this();
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("serviceId", serviceId);
		mParams.put("quantity", quantity);
		mParams.put("isUseHb", isUseHb);
		// The signature covers the map as it stands at this point, so any parameter added after
		// this line would not be covered by it.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}
	
	/**
	 * Stores the handler in the inherited mResponseHandler field, which failedSessionReSend
	 * overwrites before it resends.
	 */
	public void setResponseHandler(AsyncHttpResponseHandler responseHandler) {
		mResponseHandler = responseHandler;
	}
	
	@Override
	public void sendResquest() {
		// Passes the request object itself, so whatever mParams and mResponseHandler hold at call
		// time is what gets posted.
		HttpRestClient.post(this);
	}

	public void failedSessionReSend(final Context context, final AsyncHttpResponseHandler responseHandler) {
		final SCJApplication app = (SCJApplication) context.getApplicationContext();
		
		RequestParams paramsSession = new RequestParams();
		// A session can only be refreshed for a logged-in user; otherwise the user is told to exit
		// and log in again.
		if(app.isLogon()) {
			//刷新session
			paramsSession.put("method", "account.autoLogin");
			paramsSession.put("authCode", PrefUtils.getString(app, "auth_code", ""));
			paramsSession.put("timestamp", DataUtils.getTimeStamp());
			// The refresh call is signed by postSignRouter with version "3.0", separately from
			// this request's own "1.0" signing.
			HttpRestClient.postSignRouter(paramsSession, "3.0", new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					// The new session id is read from app only after writeUserInfo reports that it
					// stored the response.
					if(app.writeUserInfo(response)) {
						// session更新成功
						mParams.put("sessionId", app.getSessionId());
						
						//重新签名
						mParams.remove("sign");
						// The stale sign was removed first, so the map passed to sign holds only
						// the updated parameters and not the old signature.
						mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
						
						//重新配置responseHandler
						mResponseHandler = responseHandler;
						//发送请求
						sendResquest();
					} else {
						Toast.makeText(context, R.string.login_response_error_tip, Toast.LENGTH_SHORT).show();
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					// Both onFailure overloads, for a JSON error body and for a plain string body,
					// react the same way: a toast saying the session refresh failed, then the
					// login activity.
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
