/*
 * Builds a signed "sp.detail.get" call for one spId, with the response handler given in the
 * constructor. sendResquest passes the request object to HttpRestClient.post.
 */
package com.torrotor.mobile.scj.http.request.core;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetShopDetailRequest extends BaseRequest {
	private String mMethodName = "sp.detail.get";
	private String mMethodVersion = "1.0";

	private GetShopDetailRequest() {
	}

	public GetShopDetailRequest(AsyncHttpResponseHandler responseHandler,
			String spId) {
		this();

		mResponseHandler = responseHandler;

		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("spId", spId);
		// The sign must remain the final put; any entry added after it would not be covered by the
		// signature.
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(GetShopDetailRequest.this);
	}
}
