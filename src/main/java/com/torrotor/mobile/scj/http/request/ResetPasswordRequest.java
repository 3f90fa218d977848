/*
 * Builds and sends the signed password reset, which proves the user with a check code instead of a
 * session. The constructor puts the common parameters, the mobile number, check code and new
 * password, then a sign over all of them. sendResquest posts the object through HttpRestClient.
 */
package com.torrotor.mobile.scj.http.request;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 通过验证码修改密码
 */
public class ResetPasswordRequest extends BaseRequest {

	/**
	 * 接口方法名
	 */
	private String mMethodName = "account.password.reset";

	/**
	 * 接口版本号
	 */
	private String mMethodVersion = "1.0";

	/**
	 * Private, so instances only come from the constructor that fills and signs them.
	 */
	private ResetPasswordRequest() {

	}

	/**
	 * 通过验证码修改密码
	 * @param responseHandler
	 * @param mobileNO
	 * @param checkCode
	 * @param password
	 */
	public ResetPasswordRequest(AsyncHttpResponseHandler responseHandler, String mobileNO, String checkCode, String password) {
		this();
		mResponseHandler = responseHandler;

		/* 公共参数 */
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());

		/* 业务参数 */
		mParams.put("mobileNO", mobileNO);
		mParams.put("checkCode", checkCode);
		mParams.put("password", password);
		// Computed over the seven parameters above, so it must stay the final put.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
