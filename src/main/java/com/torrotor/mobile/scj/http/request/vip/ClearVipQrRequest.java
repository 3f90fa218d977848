/*
 * Builds a signed "vip.qr.clear" request carrying the app's current session id and, when a user
 * object exists, its uid, then posts it via HttpRestClient with the handler given at construction.
 */
package com.torrotor.mobile.scj.http.request.vip;

import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class ClearVipQrRequest extends BaseRequest {
	private String mMethodName = "vip.qr.clear";
	private String mMethodVersion = "1.0";

	private ClearVipQrRequest() {
		super();
	}

	public ClearVipQrRequest(SCJApplication app,
			AsyncHttpResponseHandler response_handler) {
		this();
		this.mResponseHandler = response_handler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("sessionId", app.getSessionId());
		// When getUser_2 returns null, "uid" is left out entirely rather than sent empty, and the
		// sign is then computed without it.
		if (app.getUser_2() != null) {
			mParams.put("uid", app.getUser_2().getUid());
		}
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_SIGN_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
