// Stand-in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk.openapi), written from the app's callers.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** The app's link to the WeChat client. */
public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/** The API level of the installed client; 0 when none is installed. */
	int getWXAppSupportAPI();

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
