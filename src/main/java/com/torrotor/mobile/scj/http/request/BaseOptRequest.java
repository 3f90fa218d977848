/*
 * Builds a signed app.base.opt call that carries device details, app version and a user id, and
 * posts it with the handler passed in; unlike the session-bound requests, it sends no session id.
 */
package com.torrotor.mobile.scj.http.request;

import android.text.TextUtils;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class BaseOptRequest extends BaseRequest {
    private String mMethodName = "app.base.opt";
    private String mMethodVersion = "1.0";

    private BaseOptRequest() {
    }

    public BaseOptRequest(AsyncHttpResponseHandler responseHandler, String deviceCode, String deviceType, String appVer, String uid) {
        this();
        mResponseHandler = responseHandler;
        //添加参数
        mParams.put("appKey", "YOUR_APP_KEY");
        mParams.put("method", mMethodName);//接口名称
        mParams.put("v", mMethodVersion);//接口版本
        mParams.put("timestamp", DataUtils.getTimeStamp());//时间戳
        //添加参数：设备号、设备类型、应用版本、用户id
        if (!TextUtils.isEmpty(deviceCode))
            mParams.put("deviceCode", deviceCode);
        // deviceType is always sent as the fixed text "2".
        mParams.put("deviceType", "2");
        mParams.put("appVer", appVer);
        mParams.put("uid", uid);
        // Signed after deviceCode, deviceType, appVer and uid are in the map, so all of them are
        // covered by the signature.
        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
    }

    @Override
    public void sendResquest() {
        HttpRestClient.post(this);
    }
}
