package com.torrotor.mobile.scj.http.request;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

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

    /**
     * The parameters and, for signing, the string parameters that are sent. Numbers are sent as
     * their text (the client library would drop them).
     */
    public static class Params extends RequestParams {
        @Override
        public void put(String key, Object value) {
            put(key, String.valueOf(value));
        }

        public Map<String, String> getMap() {
            return urlParams;
        }
    }

}
