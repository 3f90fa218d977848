/*
 * Receives the WeChat payment result and publishes it through three static flags that other code
 * can read after this activity closes. Each launch or new intent clears the flags before passing
 * the intent to the WeChat API, which then calls onResp. Success and cancel set their flag and
 * finish at once; any other error code sets the failure flag and keeps the activity open to show
 * an alert with a readable reason.
 */
package com.torrotor.mobile.scj.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torrotor.mobile.scj.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "WXPayEntryActivity";
	
    private IWXAPI api;
    
    public static boolean  isWXPAYSUCCESS = false;		//微信返回支付
    public static boolean  isWXPAYCANCEL = false;		//微信返回支付
    public static boolean  isWXPAYFAILURE = false;		//微信返回支付
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		// Cleared first so that a result from an earlier payment is not read as this one's.
		isWXPAYSUCCESS = false;
		isWXPAYCANCEL = false;
		isWXPAYFAILURE = false;
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		isWXPAYSUCCESS = false;
		isWXPAYCANCEL = false;
		isWXPAYFAILURE = false;
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);

		// 5: 微信支付命令
		if (resp.getType() == 5) {
			if(resp.errCode == BaseResp.ErrCode.ERR_OK){
				//代表微信支付结果成功了
				isWXPAYSUCCESS = true;
				finish();
			}else if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){
				isWXPAYCANCEL = true;
				finish();
			}else{
				isWXPAYFAILURE = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("错误提示：");
				// Error codes not matched below leave the reason empty in the shown message.
				String str = "";
				
				if(resp.errCode == -1){
					 str = "一般错误";
				}else if(resp.errCode == -3){
					 str = "发送失败";
				}else if(resp.errCode == -4){
					 str = "认证被否决";
				}else if(resp.errCode == -5){
					 str = "不支持错误";
				}
				
				builder.setMessage(getString(R.string.pay_result_callback_msg, str));
				builder.show();
			}
		}
	}
}
