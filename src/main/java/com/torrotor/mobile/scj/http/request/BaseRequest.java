package com.torrotor.mobile.scj.http.request;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

/**
 *   网络请求基类
 */
public abstract class BaseRequest {

    /**
     * Each request owns one parameter set. getParams returns this same object, so later puts
     * change what is sent.
     */
    protected Params mParams = new Params();
    /**
     * This is null until a subclass constructor or setter assigns it.
     */
    protected AsyncHttpResponseHandler mResponseHandler;

    public abstract void sendResquest();

    public RequestParams getParams() {
        return mParams;
    }

    public AsyncHttpResponseHandler getResponseHandler() {
        return mResponseHandler;
    }

    /** The parameters, with the string values that are sent, for signing. */
    public static class Params extends RequestParams {
        public Map<String, String> getMap() {
            Map<String, String> map = new HashMap<String, String>(urlParams);
            for (Map.Entry<String, Object> entry : urlParamsWithObjects.entrySet()) {
                map.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return map;
        }
    }

}
