// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi), written from the app's callers.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** Makes the {@link IWXAPI} of a device without the WeChat client: nothing can be sent or received. */
public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return false;
			}

			@Override
			public int getWXAppSupportAPI() {
				return 0;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				// Never calls the handler; the SDK dispatches the intent to onReq or onResp.
				return false;
			}
		};
	}
}
