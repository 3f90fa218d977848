/*
 * Builds and sends the signed weather query for one city. The constructor puts the common
 * parameters, then the city, then a sign computed over all of them. sendResquest passes the object
 * to HttpRestClient.post.
 */
package com.torrotor.mobile.scj.http.request;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 获取天气
 */
public class GetWeatherInfoRequest extends BaseRequest {

    /**
     * 接口方法名
     */
    private String mMethodName= "weather.info.get";

    /**
     * 接口版本号
     */
    private String mMethodVersion = "1.0";

    /**
     * Private, so callers must use the public constructor, which leaves the parameters filled and
     * signed.
     */
    private GetWeatherInfoRequest() {

    }

    /**
     * 获取天气
     * @param responseHandler
     * @param city
     */
    public GetWeatherInfoRequest(AsyncHttpResponseHandler responseHandler, String city) {
        this();
        mResponseHandler = responseHandler;

        /* 公共参数 */
        mParams.put("appKey", "YOUR_APP_KEY");
        mParams.put("method",mMethodName);
        mParams.put("v", mMethodVersion);
        mParams.put("timestamp", DataUtils.getTimeStamp());

        /* 业务参数 */
        mParams.put("city",city);

        // Must stay after the city put so the sign also covers the business parameter.
        mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
    }

    @Override
    public void sendResquest() {
        HttpRestClient.post(this);
    }

}
