// Stand-in for the WeChat SDK's WXWebpageObject (com.tencent.mm.sdk.modelmsg), written from the app's callers.
package com.tencent.mm.sdk.modelmsg;

/** A web page shared to WeChat. */
public class WXWebpageObject {

	public String webpageUrl;
}
