/*
 * Uploads the stored push token to the server. onStart checks that a token exists. If the starting
 * Intent carries a "token" extra, it also checks that a session id exists. When the user is logged
 * in, it posts account.token.update with the session id and a timestamp. A successful response
 * saves the token to preferences under "push_token" and stops the service.
 */
package com.torrotor.mobile.scj.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**   
 * 上传推送token服务 
 */
@SuppressWarnings("deprecation")
public class RegisterService extends Service {

	private static final String TAG = "RegisterService";
	private String mToken;
	
	private SCJApplication mApplication;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = (SCJApplication) getApplication();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A null Intent gives nothing to act on, so the service stops at once.
		if (intent == null) {
			stopSelf();
		} else {
			// 带token参数且sessionId为空时不上传
			Bundle b = intent.getExtras();
			if (b != null && b.containsKey("token") && TextUtils.isEmpty(mApplication.getSessionId())) {
				stopSelf();
			} else {
				// mToken is read here and reused by the success callback, so the value saved is
				// the one that was sent.
				mToken = mApplication.getPushToken();
				if(TextUtils.isEmpty(mToken)){
					stopSelf();
				} else {
					// When the user is not logged in, nothing is uploaded.
					if (mApplication.isLogin()) {
						register();
					}
				}
			}
		}
	}

	/**
	* 把推送token上传到服务器
	*/
	private void register()
	{
		RequestParams params = new RequestParams();
		params.put("method", "account.token.update");
		params.put("sessionId", mApplication.getSessionId());
		params.put("token", mToken);
		params.put("timestamp", DataUtils.getTimeStamp());
		HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				
				PrefUtils.writeString(mApplication, "push_token", mToken);
				stopSelf();
			}
		});
	}
}
