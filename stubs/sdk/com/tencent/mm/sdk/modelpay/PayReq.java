// Stand-in for the WeChat SDK's PayReq (com.tencent.mm.sdk.modelpay), written from the app's callers.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** A WeChat payment request, filled from the app server's order. */
public class PayReq extends BaseReq {

	/**
	 * Unlike the SDK, no checkArgs validates these.
	 */
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
}
