/*
 * Sends a signed app.brand.check call that carries only appKey, method, version and timestamp, and
 * posts it with the handler given at construction.
 */
package com.torrotor.mobile.scj.http.request;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class CheckAppBrandRequest extends BaseRequest {
    private String mMethodName = "app.brand.check";
    private String mMethodVersion = "1.0";

    private CheckAppBrandRequest() {

    }

    public CheckAppBrandRequest(AsyncHttpResponseHandler responseHandler) {
        this();
        mResponseHandler = responseHandler;
        //添加参数
        mParams.put("appKey", "YOUR_APP_KEY");
        mParams.put("method", mMethodName);//接口名称
        mParams.put("v", mMethodVersion);//接口版本
        mParams.put("timestamp", DataUtils.getTimeStamp());//时间戳
        // Params keeps every value as text in the map returned by getMap, so the timestamp reaches
        // SignUtils.sign whatever type it has.
        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
    }

    @Override
    public void sendResquest() {
        HttpRestClient.post(this);
    }
}
