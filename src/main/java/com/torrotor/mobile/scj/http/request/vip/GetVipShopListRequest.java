/*
 * Builds a signed, paged "vip.sp.list.get" request filtered by area and city and placed at the
 * application's current coordinates, then posts it via HttpRestClient with the handler given at
 * construction.
 */
package com.torrotor.mobile.scj.http.request.vip;

import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.DecimalFormat;

public class GetVipShopListRequest extends BaseRequest {
	private String mMethodName = "vip.sp.list.get";
	private String mMethodVersion = "1.0";

	/**
	 * Unlike the other constructor, this public one adds none of the parameters or the sign below.
	 */
	public GetVipShopListRequest() {
		super();
	}

	public GetVipShopListRequest(SCJApplication app,
			AsyncHttpResponseHandler response_handler, String areaId,
			String cityId, int pageNO) {
		this();
		this.mResponseHandler = response_handler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		// Only the latitude is checked; if it is null, both coordinates are sent as "0", otherwise
		// each is formatted to six decimals, e.g. 120.15 as "120.150000".
		if (app.getCurrentLat() != null) {
			DecimalFormat formater = new DecimalFormat("#.000000");
			mParams.put("lat", formater.format(app.getCurrentLat()));
			mParams.put("lng", formater.format(app.getCurrentLon()));
		} else {
			mParams.put("lat", "0");
			mParams.put("lng", "0");
		}
		mParams.put("areaId", areaId);

		mParams.put("cityId", cityId);
		// The page number is sent as its decimal string, so 3 becomes "3".
		mParams.put("pageNO", new StringBuilder(String.valueOf(pageNO))
				.toString());

		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_SIGN_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
