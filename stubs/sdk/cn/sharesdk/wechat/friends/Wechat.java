// Stand-in for ShareSDK's Wechat (cn.sharesdk.wechat.friends), written from the app's callers.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

/** The WeChat (friends) platform: its name for {@code ShareSDK.getPlatform} and its share parameters. */
public class Wechat {

	public static final String NAME = "Wechat";

	public static class ShareParams extends Platform.ShareParams {
	}
}
