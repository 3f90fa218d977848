/*
 * Builds and sends the signed login request, version 3.0 of account.login, carrying the mobile
 * number, password and car details. sendResquest posts it through HttpRestClient with the handler
 * given to the constructor.
 */
package com.torrotor.mobile.scj.http.request;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 用户登录
 */
public class LoginRequest extends BaseRequest {

	/**
	 * 接口方法名
	 */
	private String mMethodName = "account.login";
	
	/**
	 * 接口版本号
	 */
	private String mMethodVersion = "3.0";
	
	private LoginRequest() {
		
	}
	
	/**
	 * 用户登录
	 * @param responseHandler
	 * @param mobileNO
	 * @param password
	 * @param brand
	 * @param series
	 * @param model
	 * @param seriesNM
	 */
	public LoginRequest(AsyncHttpResponseHandler responseHandler, String mobileNO, String password, 
						String brand,String series, String model, String seriesNM) {
		this();
		mResponseHandler = responseHandler;
		
		/* 公共参数 */
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		
		/* 业务参数 */
		mParams.put("mobileNO", mobileNO);
		// deviceType is the fixed "2" on every call; no argument changes it, and
		// RegisterStep2Request sends the same value.
		mParams.put("deviceType", "2");
		mParams.put("password", password);
		mParams.put("brand", brand);
		mParams.put("series", series);
		mParams.put("model", model);
		mParams.put("seriesNM", seriesNM);
		// Signed after all eleven other parameters, so changing any of them before sending would
		// need a new sign.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}
	
	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
	
}
