/*
 * Builds a signed "sp.list.get" call for one page of shops, filtered by area, city and service id
 * and carrying the device position. The handler is set in the constructor, so sendResquest can be
 * called directly.
 */
package com.torrotor.mobile.scj.http.request.core;

import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.DecimalFormat;

public class GetShopListRequest extends BaseRequest {
	private String mMethodName = "sp.list.get";
	private String mMethodVersion = "1.0";

	private GetShopListRequest() {
	}

	public GetShopListRequest(SCJApplication application,
			AsyncHttpResponseHandler responseHandler, String areaId,
			String cityId, int pageNO, String serviceId) {
		this();

		mResponseHandler = responseHandler;

		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		// When no latitude is known, both coordinates go out as "0". Otherwise each is formatted
		// to six decimals, e.g. 120.15 becomes "120.150000".
		if (application.getCurrentLat() != null) {
			DecimalFormat formater = new DecimalFormat("#.000000");
			mParams.put("lat", formater.format(application.getCurrentLat()));
			mParams.put("lng", formater.format(application.getCurrentLon()));
		} else {
			mParams.put("lat", "0");
			mParams.put("lng", "0");
		}
		mParams.put("areaId", areaId);
		mParams.put("cityId", cityId);
		// pageNO arrives as an int and is sent as its decimal text, e.g. 3 becomes "3".
		mParams.put("pageNO", pageNO + "");
		mParams.put("serviceId", serviceId);
		// Signing comes last so the signature covers the location and filter values above.
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(GetShopListRequest.this);
	}
}
