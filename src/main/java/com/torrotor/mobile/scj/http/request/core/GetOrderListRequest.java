/*
 * Builds a signed request for the order list of a uid, taking created, sort and queryType as
 * strings, and posts it so the handler supplied at construction gets the reply.
 */
package com.torrotor.mobile.scj.http.request.core;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetOrderListRequest extends BaseRequest {

	private String mMethodName = "core.order.list.get";
	private String mMethodVersion = "1.1";
	private GetOrderListRequest() {
	}

	public GetOrderListRequest(AsyncHttpResponseHandler responseHandler,String uid,String created,String sort,String queryType) {
		this();
		mResponseHandler = responseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
	    mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("uid", uid);
		mParams.put("created", created);
		// sort arrives here as a String, unlike the int sort of the comment and message list
		// requests, so it is put without conversion.
		mParams.put("sort",sort);
		mParams.put("queryType", queryType);
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_SIGN_KEY"));
	}

	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
