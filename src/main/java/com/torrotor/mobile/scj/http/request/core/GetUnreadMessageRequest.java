/*
 * Builds a signed "msg.unreadcount.get" call for one uid, keeping the handler from the
 * constructor. sendResquest gives the request to HttpRestClient.post.
 */
package com.torrotor.mobile.scj.http.request.core;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetUnreadMessageRequest extends BaseRequest {
	private String mMethodName = "msg.unreadcount.get";
	private String mMethodVersion = "1.0";

	private GetUnreadMessageRequest() {
	}

	public GetUnreadMessageRequest(AsyncHttpResponseHandler responseHandler,
			String uid) {
		this();

		mResponseHandler = responseHandler;

		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("uid", uid);
		// The sign is taken over all parameters already in mParams, so it has to follow the uid
		// put.
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(GetUnreadMessageRequest.this);
	}
}
