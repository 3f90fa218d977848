/*
 * Builds a signed "order.share.get" request for one service id, with no session or user
 * parameters, and posts it through HttpRestClient with the handler given at construction.
 */
package com.torrotor.mobile.scj.http.request.vip;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetVipShareRequest extends BaseRequest {
	private String mMethodName = "order.share.get";
	private String mMethodVersion = "1.0";

	private GetVipShareRequest() {
		super();
	}

	public GetVipShareRequest(AsyncHttpResponseHandler response_handler,
			String serviceId) {
		this();
		this.mResponseHandler = response_handler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("serviceId", serviceId);
		// The sign is computed over appKey, method, v, timestamp and serviceId, so it must be the
		// last parameter added.
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_SIGN_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
