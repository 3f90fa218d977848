// Stand-in for the Getui push SDK's PushManager (com.igexin.sdk), written from the app's callers.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Push client. {@link #initialize(Context)} hands the app its client id the way push messages
 * arrive: a broadcast {@link #ACTION} to the app's own package with int extra "action" = 10002 and
 * String extra "clientid". The id is made once and kept in SharedPreferences. No messages (action
 * 10001, byte[] "payload") are ever pushed.
 */
public class PushManager {

	/** Action of the broadcasts the app's push receiver is registered for. */
	public static final String ACTION = "com.igexin.sdk.action.PUSH";

	private static final PushManager sInstance = new PushManager();

	public static PushManager getInstance() {
		return sInstance;
	}

	public void initialize(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("igexin_push", Context.MODE_PRIVATE);
		String clientId = prefs.getString("clientid", null);
		if (clientId == null) {
			// Getui assigns the real client id; here it is a random dashless UUID (32 hex digits),
			// kept in prefs.
			clientId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("clientid", clientId).commit();
		}
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", clientId);
		context.sendBroadcast(intent);
	}
}
