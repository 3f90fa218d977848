/*
 * Builds a signed request for the details of one order, identified by its trade code, using
 * version 1.1 of the detail method. It posts the request so the handler given at construction gets
 * the reply. No session ID is added, so only the trade code selects the order.
 */
package com.torrotor.mobile.scj.http.request.core;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetOrderDetailRequest extends BaseRequest {

	private String mMethodName = "core.order.detail.get";
	private String mMethodVersion = "1.1";
	private GetOrderDetailRequest() {
	}

	public GetOrderDetailRequest(AsyncHttpResponseHandler responseHandler,String tradeCode) {
		this();
		mResponseHandler = responseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
	    mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("tradeCode", tradeCode);
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_SIGN_KEY"));
	}

	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
