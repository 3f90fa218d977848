/*
 * Sends the device's push token to the server for the current session and, once the server accepts
 * it, saves the token in preferences under "push_token" and stops. onStart checks each start
 * request: a null intent, a "token" extra with no session id, or an empty push token stops the
 * service without sending anything. onBind returns null, so the service cannot be bound.
 */
package com.torrotor.mobile.scj;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.torrotor.mobile.scj.app.MainApplication;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/** Register Service. */
public class RegisterService extends Service {
  private MainApplication mApplication;
  private String mToken;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    mApplication = (MainApplication) getApplication();
  }

  @Override
  public void onStart(Intent intent, int startId) {
    if (intent == null) {
      stopSelf();
      return;
    }
    Bundle bundle = intent.getExtras();
    // A start request carrying a "token" extra is sent only when a session id exists.
    if (bundle != null && bundle.containsKey("token")) {
      if (TextUtils.isEmpty(mApplication.getSessionId())) {
        stopSelf();
        return;
      }
    }
    // The token is kept in a field so the success callback can save the same value that was sent.
    mToken = mApplication.getPushToken();
    if (TextUtils.isEmpty(mToken)) {
      stopSelf();
      return;
    }
    register();
  }

  private void register() {
    RequestParams params = new RequestParams();
    params.put("method", "account.token.update");
    params.put("sessionId", mApplication.getSessionId());
    params.put("token", mToken);
    params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
    HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(JSONObject data) {
        // The token is saved only after a successful response; a failure writes nothing and does
        // not call stopSelf.
        PrefUtils.writeString(mApplication, "push_token", mToken);
        stopSelf();
      }

      @Override
      public void onFailure(Throwable e, String errorResponse) {
      }
    });
  }
}
