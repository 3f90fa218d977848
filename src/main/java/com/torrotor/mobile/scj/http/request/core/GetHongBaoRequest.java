/*
 * Builds a signed request for the hongbao list of a uid, using the created and sort values, and
 * posts it so the constructor's handler receives the reply. No session ID is included; the user is
 * identified only by the uid parameter.
 */
package com.torrotor.mobile.scj.http.request.core;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetHongBaoRequest extends BaseRequest {

	private String mMethodName = "hongbao.list.get";
	private String mMethodVersion = "1.0";
	private GetHongBaoRequest() {
	}

	public GetHongBaoRequest(AsyncHttpResponseHandler responseHandler,String uid,String created,int sort) {
		this();
		mResponseHandler = responseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
	    mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("uid", uid);
		mParams.put("created", created);
		// sort becomes a string before signing, so 0 is put as "0".
		mParams.put("sort",sort+"");
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_SIGN_KEY"));
	}

	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
