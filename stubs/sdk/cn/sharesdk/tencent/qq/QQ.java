// Stand-in for ShareSDK's QQ (cn.sharesdk.tencent.qq), written from the app's callers.
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

/** The QQ platform: its name for {@code ShareSDK.getPlatform} and its share parameters. */
public class QQ {

	public static final String NAME = "QQ";

	public static class ShareParams extends Platform.ShareParams {
	}
}
