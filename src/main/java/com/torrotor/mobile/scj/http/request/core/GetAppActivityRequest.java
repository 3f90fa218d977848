/*
 * Builds a signed request for the app activity data of one city, without a session ID, and sends
 * it through HttpRestClient.post. The handler is given at construction, so sendResquest can be
 * called right after the constructor.
 */
package com.torrotor.mobile.scj.http.request.core;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetAppActivityRequest extends BaseRequest {

	private String mMethodName = "app.activity.get";
	private String mMethodVersion = "1.0";
	private GetAppActivityRequest() {
	}

	public GetAppActivityRequest(AsyncHttpResponseHandler responseHandler,String cityId) {
		this();
		mResponseHandler = responseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
	    mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("cityId", cityId);
		// The signature is computed after cityId is put, so it covers the city as well.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_SIGN_KEY"));
	}

	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
