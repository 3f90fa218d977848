/*
 * Builds and sends the signed request for a voice check code. The constructor fills the common
 * parameters and the mobile number, then signs them. sendResquest hands the whole object, with its
 * parameters and handler, to HttpRestClient.post.
 */
package com.torrotor.mobile.scj.http.request;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 获取语音验证码
 */
public class GetVoiceCheckCodeRequest extends BaseRequest {

	/**
	 * 接口方法名
	 */
	private String mMethodName = "account.voiceCheckCode.get";
	
	/**
	 * 接口版本号
	 */
	private String mMethodVersion = "1.0";
	
	/**
	 * Private, so an instance can only come from the public constructor, which fills and signs the
	 * parameters.
	 */
	private GetVoiceCheckCodeRequest() {
		
	}
	
	/**
	 * 获取语音验证码
	 * @param responseHandler
	 * @param mobileNO
	 */
	public GetVoiceCheckCodeRequest(AsyncHttpResponseHandler responseHandler, String mobileNO) {
		this();
		mResponseHandler = responseHandler;
		
		/* 公共参数 */
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("mobileNO", mobileNO);
		// Signed last, over every parameter put above; a parameter added after this line would not
		// be covered by the sign.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}
	
	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
	
}
