// Stand-in for the WeChat SDK's WXMediaMessage (com.tencent.mm.sdk.modelmsg), written from the app's callers.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

/** A message shared to WeChat: a web page with title, description and thumbnail. */
public class WXMediaMessage {

	public WXWebpageObject mediaObject;
	public String title;
	public String description;
	public Bitmap thumbImage;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	public void setThumbImage(Bitmap thumb) {
		// The SDK compresses this into byte[] thumbData instead.
		thumbImage = thumb;
	}
}
