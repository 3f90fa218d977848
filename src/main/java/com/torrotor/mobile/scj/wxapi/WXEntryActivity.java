/*
 * Receives WeChat SDK callbacks. onCreate and onNewIntent hand the delivered intent to
 * IWXAPI.handleIntent, which calls onReq or onResp on this activity. A response with ERR_OK sets
 * the static isResponseCall flag, and every response finishes the activity.
 */
package com.torrotor.mobile.scj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信分享的回调页：微信把分享结果交给这里，分享成功时记下isResponseCall（评价页据此关闭），随即结束。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Static, so it outlives this activity; this class only ever sets it to true and never resets
	 * it.
	 */
	public static boolean isResponseCall = false;	//微信返回分享成功

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent() pointing at the newest delivery before the SDK handles it.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			isResponseCall = true;
		}
		finish();
	}
}
