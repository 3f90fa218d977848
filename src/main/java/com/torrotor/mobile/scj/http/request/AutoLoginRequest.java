/*
 * Builds the signed account.autoLogin call (version 3.0) from an authorization code and an
 * optional device code, and posts it through HttpRestClient with the handler given to the
 * constructor.
 */
package com.torrotor.mobile.scj.http.request;

import android.text.TextUtils;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class AutoLoginRequest extends BaseRequest {
    private String mMethodName = "account.autoLogin";
    private String mMethodVersion = "3.0";

    private AutoLoginRequest() {

    }

    public AutoLoginRequest(AsyncHttpResponseHandler responseHandler, String authCode, String devCode) {
        this();
        mResponseHandler = responseHandler;
        //添加参数
        mParams.put("appKey", "YOUR_APP_KEY");
        mParams.put("method", mMethodName);//接口名称
        mParams.put("v", mMethodVersion);//接口版本
        mParams.put("timestamp", DataUtils.getTimeStamp());//时间戳
        //传递参数：授权码、设备号
        mParams.put("authCode", authCode);
        // A null or empty devCode is left out entirely, so it is neither sent nor part of the map
        // that gets signed.
        if (!TextUtils.isEmpty(devCode)) {
            mParams.put("devCode", devCode);
        }
        // Signed only after every other parameter is in place, so the signature covers authCode
        // and, when present, devCode.
        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
    }

    @Override
    public void sendResquest() {
        HttpRestClient.post(this);
    }
}
