/*
 * Builds a signed request for the app index of a city and service type, and posts it with
 * HttpRestClient.post so the response goes to the handler passed in.
 */
package com.torrotor.mobile.scj.http.request.core;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetAppIndexRequest extends BaseRequest {

	private String mMethodName = "app.index.get";
	private String mMethodVersion = "1.0";
	private GetAppIndexRequest() {
	}

	public GetAppIndexRequest(AsyncHttpResponseHandler responseHandler,String cityId,int serviceType) {
		this();
		mResponseHandler = responseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
	    mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("cityId", cityId);
		// serviceType is put as an int, whereas the sort values in the list requests are first
		// turned into strings with +"".
		mParams.put("serviceType", serviceType);
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_SIGN_KEY"));
	}

	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
