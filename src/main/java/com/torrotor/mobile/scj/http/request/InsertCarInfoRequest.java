/*
 * Builds the session-bound request that adds a car, and can retry once after a refused session.
 * The constructor takes the session id from SCJApplication, puts the required car fields and any
 * optional ones, and signs the map. The caller then sets a handler and calls sendResquest.
 * failedSessionReSend gets a new session through auto-login. On success it rewrites sessionId and
 * sign in this mParams and posts again with the given handler.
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

/**
 * 添加车辆信息
 */
public class InsertCarInfoRequest extends BaseRequest {
	/**
	 * 接口方法名
	 */
	private String mMethodName = "car.info.insert";
	
	/**
	 * 接口版本号
	 */
	private String mMethodVersion = "1.0";
	
	private InsertCarInfoRequest() {
		
	}
	
	/**
	 * 添加车辆信息
	 * @param app
	 * @param prefix 区域号
	 * @param carNO 车牌号码
	 * @param brand 品牌
	 * @param series 车系
	 * @param model 车型
	 * @param driverId
	 * @param buyDate 汽车购置日期
	 * @param cityId 查询违章城市id，为"0"时不传
	 * @param vin 车架号
	 * @param motorNO 发动机号
	 */
	public InsertCarInfoRequest(SCJApplication app, String prefix, String carNO, String brand,String series, 
							String model, String driverId, String buyDate,String cityId,String vin,String motorNO) {
		this();
		
		/* 公共参数 */
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		// Read once at construction; failedSessionReSend replaces it if the server rejects the
		// session.
		mParams.put("sessionId",app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());
		
		/* 业务参数 */
		mParams.put("prefix", prefix);
		mParams.put("carNO", carNO);
		mParams.put("brand", brand);
		mParams.put("series", series);
		mParams.put("model", model);
		// driverId and buyDate are optional: a null or empty value leaves the key out of the map
		// and out of the sign.
		if (!TextUtils.isEmpty(driverId)) {
			mParams.put("driverId", driverId);//可选参数
		}
		if (!TextUtils.isEmpty(buyDate)) {
			// The date is passed through DataUtils.getShortDateYMD rather than sent as entered.
			mParams.put("buyDate", DataUtils.getShortDateYMD(buyDate));//可选参数
		}
		// cityId must not be null. "0" omits wzQueryCityId, and any other value is sent unchanged.
		if (!cityId.equals("0")) {
			mParams.put("wzQueryCityId", cityId);
		}
		if (!TextUtils.isEmpty(vin)) {
			mParams.put("vin", vin);
		}
		if (!TextUtils.isEmpty(motorNO)) {
			mParams.put("motorNO", motorNO);
		}
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}
	
	/**
	 * The constructor sets no handler, so one must come from here or from failedSessionReSend
	 * before sending.
	 */
	public void setResponseHandler(AsyncHttpResponseHandler responseHandler) {
		mResponseHandler = responseHandler;
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
	
	public void failedSessionReSend(final Context context, final AsyncHttpResponseHandler responseHandler) {
		final SCJApplication app = (SCJApplication) context.getApplicationContext();
		RequestParams params = new RequestParams();
		
		// Refresh only for a logged-in user; otherwise a toast asks the user to exit and log in
		// again, and nothing is resent.
		if(app.isLogon()) {//已经登录的用户
			//刷新session
			params.put("method", "account.autoLogin");
			params.put("authCode", PrefUtils.getString(app, "auth_code", ""));
			params.put("timestamp", DataUtils.getTimeStamp());
			HttpRestClient.postSignRouter(params, "3.0", new JsonHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					// On a response that writeUserInfo accepts, the request is re-signed and
					// resent; otherwise only a toast is shown.
					if(app.writeUserInfo(response)){//重写session到本地
						//重新发送请求
						mParams.put("sessionId", app.getSessionId());//更新session值
						// The sessionId is updated and the old sign removed before re-signing, so
						// the new sign covers the new session; the timestamp stays as first built.
						mParams.remove("sign");
						mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
						mResponseHandler = responseHandler;
						sendResquest();
					}else{
						Toast.makeText(context, R.string.login_response_error_tip, Toast.LENGTH_SHORT).show();
					}
				}
				
				// Both failure overloads, for a JSON or a plain-text error body, end the same way:
				// a toast, then the login screen.
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					Toast.makeText(context, "刷新session失败，请重新登录", Toast.LENGTH_LONG).show();
					HttpRestClient.startLoginActivity(context);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					Toast.makeText(context, "刷新session失败，请重新登录", Toast.LENGTH_LONG).show();
					HttpRestClient.startLoginActivity(context);
				}
			});
		}else{
			Toast.makeText(context, "请退出重新登录", Toast.LENGTH_SHORT).show();
		}
	}
	
}
