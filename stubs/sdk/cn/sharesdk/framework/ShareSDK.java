// Stand-in for ShareSDK's ShareSDK (cn.sharesdk.framework), written from the app's callers.
package cn.sharesdk.framework;

import android.content.Context;

/** Entry to the sign-in and sharing platforms; none of them can be reached on this device. */
public class ShareSDK {

	/**
	 * Does nothing in this stub, unlike ShareSDK, which initialises the SDK here.
	 */
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	/** The platform named e.g. {@code SinaWeibo.NAME}. */
	public static Platform getPlatform(Context context, String name) {
		return new Platform(name);
	}
}
