// Stand-in for the WeChat SDK's IWXAPIEventHandler (com.tencent.mm.sdk.openapi), written from the app's callers.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/** Receives the requests and responses that the WeChat client sends back to the app. */
public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
