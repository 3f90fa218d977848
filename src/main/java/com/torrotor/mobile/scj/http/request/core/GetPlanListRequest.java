/*
 * Builds a signed "core.plan.list.get" call for one page of plans, with a sort type, a reqId and
 * the device position. The handler comes in through the constructor, so sendResquest can follow at
 * once.
 */
package com.torrotor.mobile.scj.http.request.core;

import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.DecimalFormat;

public class GetPlanListRequest extends BaseRequest {
	private String mMethodName = "core.plan.list.get";
	private String mMethodVersion = "1.0";

	private GetPlanListRequest() {
	}

	public GetPlanListRequest(AsyncHttpResponseHandler responseHandler,
			SCJApplication app, String pageNO, int sortType, String reqId) {
		this();

		mResponseHandler = responseHandler;

		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("pageNO", pageNO);
		// Only the latitude is checked for null; with no position, both coordinates are sent as
		// "0".
		if (app.getCurrentLat() != null) {
			// The pattern gives six fixed decimals and an optional integer part, e.g. 31.2304
			// becomes "31.230400" and 0.5 becomes ".500000".
			DecimalFormat formater = new DecimalFormat("#.000000");
			mParams.put("lat", formater.format(app.getCurrentLat()));
			mParams.put("lng", formater.format(app.getCurrentLon()));
		} else {
			mParams.put("lat", "0");
			mParams.put("lng", "0");
		}
		// The int is turned into text, e.g. 2 becomes "2".
		mParams.put("sortType", sortType + "");
		mParams.put("reqId", reqId);
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(GetPlanListRequest.this);
	}
}
