/*
 * Asks core.uptoken.get for an upload token using only the common signed parameters, with no
 * session id and no business fields, and posts it with the constructor's handler.
 */
package com.torrotor.mobile.scj.http.request;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetCoreUptokenRequest extends BaseRequest {
    private String mMethodName = "core.uptoken.get";
    private String mMethodVersion = "1.0";

    private GetCoreUptokenRequest() {
    }

    /**
     * 获取上传token
     */
    public GetCoreUptokenRequest(AsyncHttpResponseHandler responseHandler) {
        this();
        mResponseHandler = responseHandler;
        //添加参数
        mParams.put("appKey", "YOUR_APP_KEY");
        mParams.put("method", mMethodName);//接口名称
        mParams.put("v", mMethodVersion);//接口版本
        mParams.put("timestamp", DataUtils.getTimeStamp());//时间戳
        // Every signed value is fixed except the timestamp, so two instances differ only in their
        // timestamp and the sign derived from it.
        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
    }

    @Override
    public void sendResquest() {
        HttpRestClient.post(this);
    }
}
