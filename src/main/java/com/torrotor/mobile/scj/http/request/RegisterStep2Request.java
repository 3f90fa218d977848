/*
 * Builds and sends the second registration step, version 3.0, which submits the check code
 * together with the mobile number, password and car details. The constructor signs all the
 * parameters, and sendResquest posts the object through HttpRestClient.
 */
package com.torrotor.mobile.scj.http.request;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 第二步注册接口-正式注册
 */
public class RegisterStep2Request extends BaseRequest {

	/**
	 * 接口方法名
	 */
	private String mMethodName = "account.register.step2";
	
	/**
	 * 接口版本号
	 */
	private String mMethodVersion = "3.0";
	
	/**
	 * Private, so the request can only be made through the constructor that fills and signs it.
	 */
	private RegisterStep2Request() {
		
	}
	
	/**
	 * 第二步注册接口-正式注册
	 * @param responseHandler
	 * @param mobileNO
	 * @param checkCode 验证码
	 * @param password 密码
	 * @param brand 品牌
	 * @param series 车系
	 * @param model 车型
	 */
	public RegisterStep2Request(AsyncHttpResponseHandler responseHandler, String mobileNO, String checkCode, String password, 
								String brand,String series, String model) {
		this();
		mResponseHandler = responseHandler;
		
		/* 公共参数 */
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		
		/* 业务参数 */
		mParams.put("deviceType", "2");
		mParams.put("mobileNO", mobileNO);
		mParams.put("checkCode", checkCode);
		mParams.put("password", password);
		mParams.put("brand", brand);
		mParams.put("series", series);
		mParams.put("model", model);
		// Signed last, over the eleven parameters put above; any parameter added later would fall
		// outside the sign.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}
	
	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
	
}
