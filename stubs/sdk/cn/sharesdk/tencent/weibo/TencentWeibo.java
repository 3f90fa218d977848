// Stand-in for ShareSDK's TencentWeibo (cn.sharesdk.tencent.weibo), written from the app's callers.
package cn.sharesdk.tencent.weibo;

import cn.sharesdk.framework.Platform;

/** The Tencent Weibo platform: its name for {@code ShareSDK.getPlatform} and its share parameters. */
public class TencentWeibo {

	public static final String NAME = "TencentWeibo";

	public static class ShareParams extends Platform.ShareParams {
	}
}
