/*
 * Fetches one car's details by id with a signed car.info.get call tied to the current session. The
 * constructor takes the session id from SCJApplication and signs every parameter. The response
 * handler is attached afterwards with setResponseHandler, and sendResquest posts through
 * HttpRestClient. failedSessionReSend recovers from a stale session by posting account.autoLogin
 * with the stored auth code. Only when writeUserInfo accepts the reply does it put the new session
 * id into the same map, sign it again and post again to the supplied handler.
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
 * @类名 GetCarInfoRequest
 * @描述 获取个人车辆信息请求类
 */
public class GetCarInfoRequest extends BaseRequest {
    private String mMethodName = "car.info.get";
    private String mMethodVersion = "1.0";

    private GetCarInfoRequest() {
    }

    /**
     * carId and the session id both go into the signed map, so changing either one later requires
     * removing and recomputing sign, as the retry does.
     */
    public GetCarInfoRequest(SCJApplication app, String carId) {
        this();
        //添加参数
        mParams.put("appKey", "YOUR_APP_KEY");
        mParams.put("method", mMethodName);//接口名称
        mParams.put("v", mMethodVersion);//接口版本
        mParams.put("sessionId", app.getSessionId());//会话session
        mParams.put("timestamp", DataUtils.getTimeStamp());//时间戳
        mParams.put("carId", carId);//车辆id
        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
    }

    /**
     * Must be called before sendResquest; the constructor leaves the handler unset.
     */
    public void setResponseHandler(AsyncHttpResponseHandler responseHandler) {
        mResponseHandler = responseHandler;
    }

    @Override
    public void sendResquest() {
        HttpRestClient.post(this);
    }

    /**
     * session无效时的重新请求
     */
    public void failedSessionReSend(final Context context, final AsyncHttpResponseHandler responseHandler) {
        // The context passed in must belong to an application whose class is SCJApplication, or
        // this cast fails.
        final SCJApplication app = (SCJApplication) context.getApplicationContext();
        final RequestParams requestParams = new RequestParams();
        // Without a logged-on state the method stops at a toast and never invokes the given
        // handler.
        if (app.isLogon()) {
            requestParams.put("method", "account.autoLogin");
            requestParams.put("authCode", PrefUtils.getString(app, "auth_code", ""));
            requestParams.put("timestamp", DataUtils.getTimeStamp());
            // The refresh is a separate account.autoLogin call, version "3.0", and it does not
            // touch mParams.
            HttpRestClient.postSignRouter(requestParams, "3.0", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    if (app.writeUserInfo(response)) {
                        // Order matters: the new session id (for example S1 replaced by S2) goes
                        // in first, then sign is removed and recomputed, so the new signature
                        // covers S2 together with the unchanged carId, method and timestamp.
                        mParams.put("sessionId", app.getSessionId());//设置新session ；
                        mParams.remove("sign");//移除旧签名
                        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));//重新生成签名；
                        // The retried post is this same object, so the handler has to be swapped
                        // in before sendResquest runs.
                        mResponseHandler = responseHandler;
                        sendResquest();//重新发请求；
                    } else {
                        // If writeUserInfo rejects the login reply, nothing is resent and no login
                        // screen opens; only this toast is shown.
                        Toast.makeText(context, R.string.login_response_error_tip, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // This overload receives an error with a JSON body and the next one an error
                    // with a text body; both send the user to the login activity.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Toast.makeText(context, "刷新session失败，请重新登录", Toast.LENGTH_LONG).show();
                    HttpRestClient.startLoginActivity(context);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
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
