// Stand-in for the Umeng update SDK's UmengUpdateAgent (com.umeng.update), written from the app's callers.
package com.umeng.update;

import android.content.Context;

/** An update check that always finds the app up to date. */
public class UmengUpdateAgent {

	/** Status reported to the listener when there is no newer version. */
	private static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener sListener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	/** Reports status 1, no update, to the listener. */
	public static void update(Context context) {
		// Answers at once, with no query; the SDK checks its server in the background.
		sListener.onUpdateReturned(STATUS_NO_UPDATE, null);
	}

	/** Never needed, as no update is ever found. */
	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}
}
