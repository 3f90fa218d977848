/*
 * Builds a signed "app.data.update" request from the service database version and app version
 * passed in, and sendResquest posts it through HttpRestClient using the handler fixed at
 * construction.
 */
package com.torrotor.mobile.scj.http.request.core;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class UpdateAppDataRequest extends BaseRequest {

	/**
	 * Field initializers run after super() and before the constructor body, so these values are
	 * already set when they are put into mParams.
	 */
	private String mMethodName = "app.data.update";
	private String mMethodVersion = "1.0";

	private UpdateAppDataRequest() {
		super();
	}

	public UpdateAppDataRequest(AsyncHttpResponseHandler response_handler,
			String service_db_ver, String app_ver) {
		this();
		this.mResponseHandler = response_handler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("serviceDbVer", service_db_ver);
		mParams.put("deviceType", "2");
		mParams.put("appVer", app_ver);
		// The sign covers only parameters already in mParams, so it must stay the final put;
		// "deviceType" is always "2" here.
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_SIGN_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
