/*
 * Builds a signed "core.req.detail.get" call for one reqId and keeps the handler passed in.
 * sendResquest then hands the whole request to HttpRestClient.post.
 */
package com.torrotor.mobile.scj.http.request.core;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetRequireDetailRequest extends BaseRequest {
	private String mMethodName = "core.req.detail.get";
	private String mMethodVersion = "1.0";

	private GetRequireDetailRequest() {
	}

	public GetRequireDetailRequest(AsyncHttpResponseHandler responseHandler,
			String reqId) {
		this();

		mResponseHandler = responseHandler;

		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("reqId", reqId);
		// The sign is put after every other entry so that it covers all of them, including the
		// timestamp taken at construction.
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(GetRequireDetailRequest.this);
	}
}
