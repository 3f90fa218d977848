/*
 * Builds a signed account.password.apply call for one mobile number and posts it through
 * HttpRestClient, using the handler given to the constructor; it sends no session id.
 */
package com.torrotor.mobile.scj.http.request;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class ApplyPasswordRequest extends BaseRequest {
    private String mMethodName = "account.password.apply";
    private String mMethodVersion = "1.0";

    private ApplyPasswordRequest() {

    }

    public ApplyPasswordRequest(AsyncHttpResponseHandler responseHandler, String mobileNO) {
        this();
        mResponseHandler = responseHandler;
        //添加参数
        mParams.put("appKey", "YOUR_APP_KEY");
        mParams.put("method", mMethodName);//接口名称
        mParams.put("v", mMethodVersion);//接口版本
        mParams.put("timestamp", DataUtils.getTimeStamp());//时间戳
        //传递参数：电话号码
        mParams.put("mobileNO", mobileNO);
        // The signature is computed last, over every parameter already in the map, so sign is
        // never part of its own input; a parameter added after this line would not be covered.
        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
    }

    @Override
    public void sendResquest() {
        HttpRestClient.post(this);
    }
}
