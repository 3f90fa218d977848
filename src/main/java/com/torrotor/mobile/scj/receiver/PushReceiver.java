/*
 * Handles push broadcasts by their integer "action" extra. A payload (10001) is parsed as a JSON
 * message, recorded in the shared SCJApplication state and shown to the user. A client id (10002)
 * is stored as the push token and uploaded through RegisterService when it changes. How a message
 * is shown depends on app state: if the app is not running, a notification opens SplashActivity;
 * if it runs in the background, a notification opens MainActivity; in the foreground, the phone
 * vibrates and an in-app broadcast is sent instead.
 */
package com.torrotor.mobile.scj.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;

import com.torrotor.mobile.scj.MainActivity;
import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.SplashActivity;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.service.RegisterService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收推送消息类
 */
public class PushReceiver extends BroadcastReceiver {

	private static final String TAG = "PushReceiver";

	private SCJApplication mApplication;

	@Override
	public void onReceive(Context context, Intent rintent) {
		Bundle bundle = rintent.getExtras();

		switch (bundle.getInt("action")) {
		// 获取透传(payload)数据
		case 10001:
			byte[] payload = bundle.getByteArray("payload");
			// The bytes are decoded with the platform default charset; an empty payload gives an
			// empty string, which showNotification drops at once.
			String data = new String(payload);
			showNotification(context, data);
			break;
		// 获取ClientID(CID)，变化时重新上传
		case 10002:
			mApplication = (SCJApplication) context.getApplicationContext();
			Bundle cidbundle = bundle;
			String cid = cidbundle.getString("clientid");

			// Only a changed id is stored and uploaded, so repeated deliveries of the same id cost
			// no request; the Intent carries no "token" extra, so RegisterService's session-id
			// check does not stop it.
			if (!cid.equals(mApplication.getPushToken())) {
				mApplication.setPushToken(cid);
				Intent intent = new Intent(context, RegisterService.class);
				context.startService(intent);
			}
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	private void showNotification(Context context, String msg) {
		if (TextUtils.isEmpty(msg)) {
			return;
		}

		try {
			// A non-JSON payload, or a missing "title", "mt" or "v" key, throws JSONException,
			// which the empty catch swallows, so no notification appears; state already set before
			// the throw stays set.
			JSONObject jsonObj = new JSONObject(msg);

			mApplication = (SCJApplication) context.getApplicationContext();
			// 获取通知管理器
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// 定义Notification的各种属性
			Notification notification = new Notification();
			notification.icon = R.drawable.ic_launcher;// 通知图标
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.when = System.currentTimeMillis();// 通知产生的时间，会在通知信息里展示
			notification.tickerText = jsonObj.getString("title");
			notification.defaults = Notification.DEFAULT_SOUND; // 有声音
			notification.audioStreamType = -1;

			// MSG(String){"mt":0,"title":" ","content":" ", "v":"..."}
			int messageType = jsonObj.getInt("mt");
			// Both fields are cleared for every message so a link or trade code from an earlier
			// push cannot carry over; only the branch below may set them again.
			mApplication.setTradeCode("");
			mApplication.setNewLink("");

			// Type 6 fills the trade code, and types 8 and 9 set their own message type and flag.
			// Type 7 or any other value sets only the link and the general new-message flag,
			// leaving the previous message type in place. For example, mt=9 with v="x" stores link
			// "x", type 9 and the Wz flag.
			if (messageType == 6) {
				String code = jsonObj.getString("v");

				mApplication.setMessageType(6);
				if (!TextUtils.isEmpty(code)) {
					mApplication.setTradeCode(code);
				}
			} else if (messageType == 7) {
				String link = jsonObj.getString("v");

				if (!TextUtils.isEmpty(link)) {
					mApplication.setNewLink(link);
				}
				mApplication.setHasNewMessage(true);
			} else if (messageType == 8) {
				String code = jsonObj.getString("v");

				mApplication.setMessageType(8);
				mApplication.setHasNewSysMessage(true);
				if (!TextUtils.isEmpty(code)) {
					mApplication.setNewLink(code);
				}
			} else if (messageType == 9) {
				String link = jsonObj.getString("v");

				if (!TextUtils.isEmpty(link)) {
					mApplication.setNewLink(link);
				}
				mApplication.setMessageType(9);
				mApplication.setHasNewWzMessage(true);
			} else {
				String link = jsonObj.getString("v");

				if (!TextUtils.isEmpty(link)) {
					mApplication.setNewLink(link);
				}
				mApplication.setHasNewMessage(true);
			}

			if (mApplication.isAppRunning()) {
				if (mApplication.isAppBackground()) {
					Intent intent = new Intent(mApplication, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// A unique action makes this Intent differ from earlier ones, so the system
					// does not match and reuse an older PendingIntent.
					intent.setAction(String.valueOf(System.currentTimeMillis()));
					intent.putExtra("com.torrotor.mobile.scj.pushFromNotification", true);

					// 通过intent启动另外一个activity
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					notification.setLatestEventInfo(context, jsonObj.getString("title"), jsonObj.getString("content"), contentIntent);
					// 把Notification传递给NotificationManager
					mNotificationManager.notify(800, notification);

				} else {
					// 震动
					Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					// Times in milliseconds: wait 100, vibrate 10, wait 100, vibrate 1000; repeat
					// index -1 plays it once.
					long[] pattern = {
							100, 10, 100, 1000
					};
					vibrator.vibrate(pattern, -1);

					Intent intentBrocast = new Intent();
					// In the foreground no notification is posted; open screens are told through
					// this broadcast.
					intentBrocast.setAction("com.torrotor.appNewPushMessage");
					context.sendBroadcast(intentBrocast);
				}

			} else { // 未启动！
				Intent intent = new Intent(mApplication, SplashActivity.class);
				intent.putExtra("com.torrotor.mobile.scj.pushFromNotification", true);
				intent.setAction(Intent.ACTION_MAIN);
				intent.setAction(String.valueOf(System.currentTimeMillis()));
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

				// 通过intent启动另外一个activity
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

				notification.setLatestEventInfo(context, jsonObj.getString("title"), jsonObj.getString("content"), contentIntent);
				// 把Notification传递给NotificationManager
				mNotificationManager.notify(800, notification);
			}

		} catch (JSONException e) {
		}
	}
}
