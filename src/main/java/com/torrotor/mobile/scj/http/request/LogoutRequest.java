/*
 * Builds and sends the signed logout request that ends a session. The session id is passed in by
 * the caller rather than read from SCJApplication. sendResquest posts the request through
 * HttpRestClient with the constructor's handler.
 */
package com.torrotor.mobile.scj.http.request;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 安全退出，使当前session失效
 */
public class LogoutRequest extends BaseRequest {

	/**
	 * 接口方法名
	 */
	private String mMethodName = "account.logout";
	
	/**
	 * 接口版本号
	 */
	private String mMethodVersion = "1.0";
	
	/**
	 * Private; the public constructor is the only way to get a filled, signed request.
	 */
	private LogoutRequest() {
		
	}
	
	/**
	 * 安全退出，使当前session失效
	 * @param responseHandler
	 * @param sessionId 要失效的session
	 */
	public LogoutRequest(AsyncHttpResponseHandler responseHandler, String sessionId) {
		this();
		mResponseHandler = responseHandler;
		
		/* 公共参数 */
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method",mMethodName);
		mParams.put("v", mMethodVersion);
		// The id sent is exactly the argument; nothing here checks it against the session the app
		// has stored.
		mParams.put("sessionId", sessionId);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		// The signature covers the four common parameters and the sessionId.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}
	
	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
	
}
