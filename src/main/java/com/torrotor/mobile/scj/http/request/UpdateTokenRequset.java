/*
 * Builds a signed call to account.token.update that sends one token with the current sessionId,
 * and posts it through HttpRestClient. The sign is computed last, over the finished map.
 */
package com.torrotor.mobile.scj.http.request;

import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class UpdateTokenRequset extends BaseRequest {

	private String mMethodName = "account.token.update";
	private String mMethodVersion = "1.0";

	public UpdateTokenRequset(SCJApplication app, AsyncHttpResponseHandler responseHandler,
			String token) {
		super();

		// The handler comes in through the constructor, because this class has no setter and no
		// session retry.
		mResponseHandler = responseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("token", token);
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
