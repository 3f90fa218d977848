// Stand-in for the WeChat SDK's BaseReq (com.tencent.mm.sdk.modelbase), written from the app's callers.
package com.tencent.mm.sdk.modelbase;

/** A request the app sends to the WeChat client. */
public abstract class BaseReq {
}
