// Stand-in for the WeChat SDK's SendMessageToWX (com.tencent.mm.sdk.modelmsg), written from the app's callers.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** Sharing a message to a WeChat chat or to Moments. */
public class SendMessageToWX {

	/** The share request given to IWXAPI.sendReq. */
	public static class Req extends BaseReq {

		/** Scene: a chat. */
		public static final int WXSceneSession = 0;
		/** Scene: Moments. */
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		/**
		 * The SDK also has WXSceneFavorite, 2.
		 */
		public int scene;
	}
}
