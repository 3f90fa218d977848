// Stand-in for ShareSDK's SinaWeibo (cn.sharesdk.sina.weibo), written from the app's callers.
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

/** The Sina Weibo platform: its name for {@code ShareSDK.getPlatform} and its share parameters. */
public class SinaWeibo {

	public static final String NAME = "SinaWeibo";

	public static class ShareParams extends Platform.ShareParams {
	}
}
