// Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics), written from the app's callers.
package com.umeng.analytics;

import android.content.Context;

/** Analytics that record nothing. */
public class MobclickAgent {

	public static void setDebugMode(boolean debug) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onKillProcess(Context context) {
	}
}
