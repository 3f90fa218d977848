package com.torrotor.mobile.scj.http.request;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 *   网络请求基类
 */
public abstract class BaseRequest {

    /**
     * Each request owns one parameter set. getParams returns this same object, so later puts
     * change what is sent.
     */
    protected RequestParams mParams = new RequestParams();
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

}
