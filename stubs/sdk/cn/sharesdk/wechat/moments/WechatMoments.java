// Stand-in for ShareSDK's WechatMoments (cn.sharesdk.wechat.moments), written from the app's callers.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

/** The WeChat Moments platform: its name for {@code ShareSDK.getPlatform} and its share parameters. */
public class WechatMoments {

	public static final String NAME = "WechatMoments";

	public static class ShareParams extends Platform.ShareParams {
	}
}
