/*
 * Builds a signed request, version 1.1 of the message list method, for one uid with created and
 * sort values, and posts it through HttpRestClient.post to the handler passed in. Like the other
 * list requests, it sends no session ID.
 */
package com.torrotor.mobile.scj.http.request.core;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetMessageListRequest extends BaseRequest {

	private String mMethodName = "msg.list.get";
	private String mMethodVersion = "1.1";
	private GetMessageListRequest() {
	}

	public GetMessageListRequest(AsyncHttpResponseHandler responseHandler,String uid,String created,int sort) {
		this();
		mResponseHandler = responseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
	    mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("uid", uid);
		mParams.put("created", created);
		// sort is converted to a string before signing, so the map holds, for example, "2" for 2.
		mParams.put("sort",sort+"");
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_SIGN_KEY"));
	}

	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
