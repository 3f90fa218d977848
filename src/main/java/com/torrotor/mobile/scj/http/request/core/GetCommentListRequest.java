/*
 * Builds a signed request for the comment list of one spId, with created and sort as query values,
 * and posts it so the handler supplied at construction receives the reply.
 */
package com.torrotor.mobile.scj.http.request.core;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetCommentListRequest extends BaseRequest {

	private String mMethodName = "core.comment.list.get";
	private String mMethodVersion = "1.0";
	private GetCommentListRequest() {
	}

	public GetCommentListRequest(AsyncHttpResponseHandler responseHandler,String spId,String created,int sort) {
		this();
		mResponseHandler = responseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
	    mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("spId", spId);
		mParams.put("created", created);
		// Appending "" turns the int into its decimal string, so a sort of 1 is put and signed as
		// "1".
		mParams.put("sort",sort+"");
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_SIGN_KEY"));
	}

	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
