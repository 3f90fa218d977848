/*
 * Handles push broadcasts by their "action" extra. 10001 carries a byte payload, parsed as a JSON
 * message that may post a notification and rebroadcast to the UI. 10002 carries a client id, which
 * is stored and re-registered through RegisterService only when it differs from the saved token.
 * Message handling branches on the application's running and background flags. DataUtils.sNoticeId
 * is incremented after each notify, so every notification gets its own id.
 */
package com.torrotor.mobile.scj;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.torrotor.mobile.scj.app.MainApplication;
import com.torrotor.mobile.scj.utils.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 服务器端分享位置消息广播接收器
 */
public class PushReceiver extends BroadcastReceiver {

    /**
     * Reassigned from the application context on each path before use.
     */
    private MainApplication mApplication;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Any other action value is ignored.
        switch (bundle.getInt("action")) {
            case 10001: // 透传
                byte[] payload = bundle.getByteArray("payload"); // 获取透传数据
                // The payload bytes are decoded with the platform default charset.
                showNotification(context, new String(payload));
                break;
            case 10002: // 获取ClientID
                mApplication = (MainApplication) context.getApplicationContext();

                String cid = bundle.getString("clientid");
                // 判断该ClientID是否与已注册ClientID一致，不一致即为需要重新注册
                if (!cid.equals(mApplication.getPushToken())) {
                    mApplication.setPushToken(cid);
                    // Registration runs only on a change, so a repeated identical id does nothing.
                    context.startService(new Intent(context, RegisterService.class));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 自定义messageInfo弹出通知的方法
     */
    private void showNotification(Context context, String msg) {
        // Empty messages are ignored. A parse error or a missing key is swallowed by the catch,
        // dropping whatever steps had not yet run.
        if (!TextUtils.isEmpty(msg)) {
            try {
                JSONObject obj = new JSONObject(msg);
                mApplication = (MainApplication) context.getApplicationContext();
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = new Notification();
                notification.icon = R.drawable.ic_launcher;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.when = System.currentTimeMillis();
                notification.tickerText = obj.getString("title");
                notification.defaults = Notification.DEFAULT_SOUND;
                notification.audioStreamType = -1;

                // 判断若是正在执行,即在前台中
                if (mApplication.isRunning()) {
                    // 不在最前面, 即按下home键
                    if (mApplication.isBackground()) {
                        // Running but in the background: the notification reopens MainActivity as
                        // single top.
                        Intent contentIntent = new Intent(mApplication, MainActivity.class);
                        contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        notification.setLatestEventInfo(context, obj.getString("title"),
                                obj.getString("content"),
                                PendingIntent.getActivity(context, 0, contentIntent, 0));

                        // Incrementing after notify keeps later notifications from replacing this
                        // one.
                        notificationManager.notify(DataUtils.sNoticeId, notification);
                        DataUtils.sNoticeId++;
                    }

                    Intent intent;
                    // A message with "mt" is a news item. If news reporting is off, the method
                    // returns before broadcasting, though a background notification may already be
                    // posted.
                    if (obj.has("mt")) { // 听新闻
                        if (!mApplication.enableNewsReport()) {
                            return;
                        }

                        // Queues the news value "v" for the running app.
                        mApplication.getNewsList().add(obj.getString("v"));

                        intent = new Intent("news");
                        intent.putExtra("voice", true);
                    }
                    else { // 动态信息消息
                        intent = new Intent("state");
                        intent.putExtra("new_message", true);
                    }

                    // 发出广播更新UI
                    context.sendBroadcast(intent);

                }
                else { // 已关闭或被杀死
                    // Not running: the notification starts SplashActivity. No broadcast is sent,
                    // and news is only queued if reporting is enabled.
                    Intent contentIntent = new Intent(mApplication, SplashActivity.class);
                    contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    notification.setLatestEventInfo(context, obj.getString("title"),
                            obj.getString("content"),
                            PendingIntent.getActivity(context, 0, contentIntent, 0));

                    if (obj.has("mt") && mApplication.enableNewsReport()) {
                        mApplication.getNewsList().add(obj.getString("v"));
                    }

                    notificationManager.notify(DataUtils.sNoticeId, notification);
                    DataUtils.sNoticeId++;
                }

            }
            catch (JSONException e) {

            }
        }
    }
}
