// Stand-in for ShareSDK's Platform (cn.sharesdk.framework), written from the app's callers.
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * A sign-in and sharing platform (Sina Weibo, Tencent Weibo, WeChat, QQ). None is reachable from
 * this device: {@link #authorize()} and {@link #share} report an error to the listener, if one is
 * set, on the main thread after the call returns; the account stays unauthorised.
 */
public class Platform {

	/** {@link ShareParams#shareType} of a web page share. */
	public static final int SHARE_WEBPAGE = 4;

	private static final int ACTION_AUTHORIZE = 1;
	private static final int ACTION_SHARE = 2;

	private final String mName;
	private final PlatformDb mDb = new PlatformDb();
	private PlatformActionListener mListener;

	Platform(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	/** The account data kept for this platform. */
	public PlatformDb getDb() {
		return mDb;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	public void authorize() {
		// In this stub authorize never signs in and only posts onError to the listener, unlike
		// ShareSDK, which runs the platform's authorization.
		reportError(ACTION_AUTHORIZE);
	}

	public void share(ShareParams params) {
		// The params are ignored here and nothing is sent, unlike ShareSDK, which posts the share
		// to the platform.
		reportError(ACTION_SHARE);
	}

	/** Forgets the account's token and user. */
	public void removeAccount() {
		mDb.putToken(null);
		mDb.putUserId(null);
	}

	private void reportError(final int action) {
		final PlatformActionListener listener = mListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(Platform.this, action, new Throwable(mName + " cannot be reached"));
			}
		});
	}

	/** What to share; each platform fills the fields it uses. */
	public static class ShareParams {
		public String title;
		public String titleUrl;
		public String text;
		public String url;
		public String imageUrl;
		public Bitmap imageData;
		public int shareType;
	}
}
