/*
 * Requests a check code for a mobile number with a signed account.checkCode.get call, version 1.1,
 * and posts it with the handler passed in; no session is involved.
 */
package com.torrotor.mobile.scj.http.request;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * The private no-argument constructor forces every instance through the public one, so none can be
 * posted without parameters and a signature.
 */
public class GetCheckCodeRequest extends BaseRequest {
    private String mMethodName = "account.checkCode.get";
    private String mMethodVersion = "1.1";

    private GetCheckCodeRequest() {

    }

    public GetCheckCodeRequest(AsyncHttpResponseHandler responseHandler, String mobileNO) {
        this();
        mResponseHandler = responseHandler;
        //添加参数
        mParams.put("appKey", "YOUR_APP_KEY");
        mParams.put("method", mMethodName);//接口名称
        mParams.put("v", mMethodVersion);//接口版本
        mParams.put("timestamp", DataUtils.getTimeStamp());//时间戳
        //传递参数：电话号码
        mParams.put("mobileNO", mobileNO);
        // The signature covers appKey, method, v, timestamp and mobileNO, which are all the keys
        // present at this point.
        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
    }

    @Override
    public void sendResquest() {
        HttpRestClient.post(this);
    }
}
