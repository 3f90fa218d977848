/*
 * Builds the session-bound violation query for one car, and can retry once after a refused
 * session. The constructor reads the session id from SCJApplication, adds the car fields plus any
 * optional ones, and signs the map. The caller then sets a handler and calls sendResquest.
 * failedSessionReSend refreshes the session with an auto-login call. On success it rewrites
 * sessionId and sign in this same mParams and posts again with the handler it is given.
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
 * 获取车辆违章信息
 */
public class GetWzInfoRequest extends BaseRequest {

	/**
	 * 接口方法名
	 */
	private String mMethodName = "wz.info.get";
	
	/**
	 * 接口版本号
	 */
	private String mMethodVersion = "1.0";
	
	private GetWzInfoRequest() {
		
	}
	
	/**
	 * 获取车辆违章信息
	 * @param app
	 * @param prefix 区域号
	 * @param carId 车辆编号
	 * @param carNO 车牌号码
	 * @param brand 品牌
	 * @param series 车系
	 * @param model 车型
	 * @param cityId 查询违章城市id，为"0"时不传
	 * @param vin 车架号
	 * @param motorNO 发动机号
	 */
	public GetWzInfoRequest(SCJApplication app, String prefix, String carId, String carNO, String brand,String series, 
							String model,String cityId,String vin,String motorNO) {
		this();
		
		/* 公共参数 */
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		// The session id is read once here; if the server later rejects it, failedSessionReSend
		// swaps in a fresh one.
		mParams.put("sessionId",app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());
		
		/* 业务参数 */
		mParams.put("prefix", prefix);
		mParams.put("carId", carId);
		mParams.put("carNO", carNO);
		mParams.put("brand", brand);
		mParams.put("series", series);
		mParams.put("model", model);
		// cityId must not be null. "0" means no city, so wzQueryCityId is left out, while any
		// other value such as "12" is sent as is.
		if (!cityId.equals("0")) {
			mParams.put("wzQueryCityId", cityId);
		}
		// Optional fields: a null or empty vin or motorNO is left out of the map, and so out of
		// the sign.
		if (!TextUtils.isEmpty(vin)) {
			mParams.put("vin", vin);
		}
		if (!TextUtils.isEmpty(motorNO)) {
			mParams.put("motorNO", motorNO);
		}
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	/**
	 * The constructor sets no handler, so one is supplied here or by failedSessionReSend before
	 * the request goes out.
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
		
		// A refresh is tried only for a logged-in user. Otherwise a toast asks the user to exit
		// and log in again, and nothing is resent.
		if(app.isLogon()) {//已经登录的用户
			//刷新session
			params.put("method", "account.autoLogin");
			// Uses the auth code stored in preferences, or an empty string when none is stored.
			params.put("authCode", PrefUtils.getString(app, "auth_code", ""));
			params.put("timestamp", DataUtils.getTimeStamp());
			HttpRestClient.postSignRouter(params, "3.0", new JsonHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					// Only when writeUserInfo accepts the response is the original request rebuilt
					// and resent; otherwise a toast shows and nothing is sent.
					if(app.writeUserInfo(response)){//重写session到本地
						//重新发送请求
						mParams.put("sessionId", app.getSessionId());//更新session值
						// The sessionId is replaced first and the old sign dropped, so the new
						// sign is computed over the updated map; the original timestamp is kept.
						mParams.remove("sign");
						mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
						mResponseHandler = responseHandler;
						sendResquest();
					}else{
						Toast.makeText(context, R.string.login_response_error_tip, Toast.LENGTH_SHORT).show();
					}
				}
				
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
