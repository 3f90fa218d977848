/*
 * Builds the password change for a logged-in user, tied to the app's current session, and can
 * retry once after a refused session. The constructor takes the session id from SCJApplication,
 * puts the old and new passwords, and signs the map. The caller then sets a handler and calls
 * sendResquest. failedSessionReSend gets a new session through auto-login. On success it updates
 * sessionId and sign in this same mParams and posts again with the handler it receives.
 */
package com.torrotor.mobile.scj.http.request;

import android.content.Context;
import android.widget.Toast;

import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * (已登陆)修改密码
 */
public class UpdateAccountPasswordRequest extends BaseRequest {
    /**
     * 接口方法名
     */
    private String mMethodName = "account.password.update";
    
    /**
     * 接口版本号
     */
    private String mMethodVersion = "1.0";
    
    /**
     * Private; use the public constructor, which fills and signs every parameter.
     */
    private UpdateAccountPasswordRequest() {
        
    }
    
    /**
     * (已登陆)修改密码
     * @param app
     * @param origPwd
     * @param newPwd
     */
    public UpdateAccountPasswordRequest(SCJApplication app, String origPwd, String newPwd) {
        this();
        
        /* 公共参数 */
        mParams.put("appKey", "YOUR_APP_KEY");
        mParams.put("method", mMethodName);
        mParams.put("v", mMethodVersion);
        // Captured once here; a later refresh in failedSessionReSend overwrites this entry.
        mParams.put("sessionId",app.getSessionId());
        mParams.put("timestamp", DataUtils.getTimeStamp());
        
        /* 业务参数 */
        mParams.put("origPwd", origPwd);
        mParams.put("newPwd", newPwd);
        // Signed after both passwords are added, so the sign covers them.
        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
    }
    
    /**
     * The constructor sets no handler, so supply one here or through failedSessionReSend before
     * sending.
     */
    public void setResponseHandler(AsyncHttpResponseHandler responseHandler) {
        mResponseHandler = responseHandler;
    }

    @Override
    public void sendResquest() {
        HttpRestClient.post(this);
    }
    
    public void failedSessionReSend(final Context context, final AsyncHttpResponseHandler responseHandler) {
        final SCJApplication app = (SCJApplication) context.getApplicationContext();
        RequestParams params = new RequestParams();
        
        // Only a logged-in user gets a refresh; otherwise a toast asks the user to exit and log in
        // again, and nothing is resent.
        if(app.isLogon()) {//已经登录的用户
            //刷新session
            params.put("method", "account.autoLogin");
            // The stored auth code is used, or an empty string when preferences hold none.
            params.put("authCode", PrefUtils.getString(app, "auth_code", ""));
            params.put("timestamp", DataUtils.getTimeStamp());
            HttpRestClient.postSignRouter(params, "3.0", new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                        JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // When writeUserInfo accepts the response, the stored request is re-signed and
                    // resent; if it rejects it, a toast is shown and nothing is sent.
                    if(app.writeUserInfo(response)){//重写session到本地
                        //重新发送请求
                        mParams.put("sessionId", app.getSessionId());//更新session值
                        // The new sessionId is written and the old sign removed first, so the new
                        // sign is computed over the updated map; the first timestamp is reused.
                        mParams.remove("sign");
                        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
                        // The handler passed to this method replaces any earlier one, so the
                        // resent request reports to it.
                        mResponseHandler = responseHandler;
                        sendResquest();
                    }else{
                        Toast.makeText(context, R.string.login_response_error_tip, Toast.LENGTH_SHORT).show();
                    }
                }

                // Both failure overloads, for a JSON or a plain-text error body, show the same
                // toast and then open the login screen.
                @Override
                public void onFailure(int statusCode, Header[] headers,
                        Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Toast.makeText(context, "刷新session失败，请重新登录", Toast.LENGTH_LONG).show();
                    HttpRestClient.startLoginActivity(context);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                        String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Toast.makeText(context, "刷新session失败，请重新登录", Toast.LENGTH_LONG).show();
                    HttpRestClient.startLoginActivity(context);
                }
            });
        }else{
            Toast.makeText(context, "请退出重新登录", Toast.LENGTH_SHORT).show();
        }
    }
}
