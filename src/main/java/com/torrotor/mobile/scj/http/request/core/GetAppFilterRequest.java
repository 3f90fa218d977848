/*
 * Builds a signed request for the app filter data that carries only the common fields: app key,
 * method, version and timestamp. No session or user field is sent, and the handler given at
 * construction receives the response when sendResquest posts the object.
 */
package com.torrotor.mobile.scj.http.request.core;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetAppFilterRequest extends BaseRequest {

	private String mMethodName = "app.filter.get";
	private String mMethodVersion = "1.0";

	private GetAppFilterRequest() {
	}

	public GetAppFilterRequest(AsyncHttpResponseHandler responseHandler) {
		this();
		mResponseHandler = responseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
	    mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_SIGN_KEY"));
	}

	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
