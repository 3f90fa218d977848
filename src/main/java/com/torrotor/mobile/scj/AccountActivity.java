/*
 * Shows and changes how the current account is bound to two ShareSDK platforms, Sina Weibo and
 * Tencent Weibo. Their tokens are kept in a SharedPreferences file named after
 * application.getAccount(). onResume reads the stored tokens and either loads each one into that
 * platform's PlatformDb and marks the row bound, or clears the platform's account. Tapping an
 * unbound row starts authorize() with the shared mActionListener; onComplete saves the token and
 * name and posts a message to mHandler, which updates the row, while onError and onCancel only
 * re-enable it. Tapping a bound row asks for confirmation, then removes the platform account and
 * the stored keys. initSDK in onCreate and stopSDK in onDestroy bracket all SDK use.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import java.util.HashMap;

public class AccountActivity extends BaseActivity {
    /**
     * Used as Message.what so mHandler can tell which row to update after a successful
     * authorization.
     */
    private final static int MESSAGE_SINA = 2;
    private final static int MESSAGE_TENCENT = 3;
    /**
     * Chooses what a tap on each row does: true opens the unbind confirmation, false starts
     * authorization. It is set in onResume, in onComplete and in the unbind dialog.
     */
    private boolean mIsBindWeibo;
    private boolean mIsBindTencent;
    private View mWeiboView;
    private View mTencentView;
    private TextView mWeiboStateView;
    private TextView mWeiboNickView;
    private TextView mTencentStateView;
    private TextView mTencentNickView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // Must come before any getPlatform call; onResume, which uses the platforms, always runs
        // after onCreate.
        ShareSDK.initSDK(context);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Platform plat = ShareSDK.getPlatform(context, SinaWeibo.NAME);
        // The preferences file is keyed by the account, so each account keeps its own bindings.
        SharedPreferences bindInfo = getSharedPreferences(application.getAccount(), Context.MODE_PRIVATE);
        String token = bindInfo.getString("sina_token", "");
        PlatformDb platformDb = plat.getDb();
        // A missing key reads as the default "", so an absent or empty token counts as unbound.
        if (!TextUtils.isEmpty(token)) { // weibo isBound
            // Loads the saved token back into the SDK's store so the platform acts as authorized
            // without a new login.
            platformDb.putToken(token);
            // While a row is bound its state label shows R.string.unbound, and after unbinding it
            // shows R.string.binding.
            mWeiboStateView.setText(R.string.unbound);
            mIsBindWeibo = true;
            String nick = bindInfo.getString("sina_name", "");
            // Nicknames longer than four characters are cut to four plus an ellipsis, e.g.
            // "Alexander" becomes "Alex..." and is shown as "(Alex...)".
            if (nick.length() > 4) nick = nick.substring(0, 4) + "...";
            mWeiboNickView.setText("(" + nick + ")");
        } else {
            // With no stored token, the SDK's own account data is cleared so the platform and the
            // preferences agree.
            plat.removeAccount();
        }
        // --------- tencent
        plat = ShareSDK.getPlatform(context, TencentWeibo.NAME);
        platformDb = plat.getDb();
        token = bindInfo.getString("tencent_token", "");
        if (!TextUtils.isEmpty(token)) { // tencent isBound
            platformDb.putToken(token);
            // Only the Tencent binding also restores a user id, stored under "tencent_id".
            platformDb.putUserId(bindInfo.getString("tencent_id", ""));
            mTencentStateView.setText(R.string.unbound);
            mIsBindTencent = true;
            String nick = bindInfo.getString("tencent_name", "");
            if (nick.length() > 4) nick = nick.substring(0, 4) + "...";
            mTencentNickView.setText("(" + nick + ")");
        } else {
            plat.removeAccount();
        }
    }

    @Override
    protected void onDestroy() {
        ShareSDK.stopSDK(context);
        super.onDestroy();
    }

    private void initViews() {
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mWeiboView = findViewById(R.id.weibo);
        mWeiboNickView = (TextView) findViewById(R.id.txt_weibo_nick);
        mWeiboStateView = (TextView) findViewById(R.id.txt_weibo_state);
        mTencentView = findViewById(R.id.tencent);
        mTencentNickView = (TextView) findViewById(R.id.txt_tencent_nick);
        mTencentStateView = (TextView) findViewById(R.id.txt_tencent_state);
        mWeiboView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mIsBindWeibo) { // unbound
                    showConfirm(R.string.hint, R.string.unbound_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences bindInfo = getSharedPreferences(application.getAccount(), Context.MODE_PRIVATE);
                            Platform plat = ShareSDK.getPlatform(context, SinaWeibo.NAME);
                            plat.removeAccount();
                            mWeiboNickView.setText("");
                            // commit() writes synchronously, so the next onResume already sees the
                            // row as unbound.
                            bindInfo.edit().remove("sina_token").remove("sina_name").commit();
                            mWeiboStateView.setText(R.string.binding);
                            mIsBindWeibo = false;
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else { // binding
                    // The row stays disabled until mHandler, onError or onCancel enables it again,
                    // so further taps cannot start a second authorization meanwhile.
                    v.setEnabled(false);
                    Platform plat = ShareSDK.getPlatform(context, SinaWeibo.NAME);
                    // Both platforms share one listener, which separates them by
                    // platform.getName().
                    plat.setPlatformActionListener(mActionListener);
                    plat.authorize();
                    mWeiboNickView.setText("授权中...");
                }
            }
        });
        mTencentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mIsBindTencent) { // unbound
                    showConfirm(R.string.hint, R.string.unbound_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences bindInfo = getSharedPreferences(application.getAccount(), Context.MODE_PRIVATE);
                            Platform plat = ShareSDK.getPlatform(context, TencentWeibo.NAME);
                            plat.removeAccount();
                            mTencentNickView.setText("");
                            // Tencent unbinding also removes "tencent_id", matching the three keys
                            // written in onComplete.
                            bindInfo.edit().remove("tencent_token").remove("tencent_name").remove("tencent_id").commit();
                            mTencentStateView.setText(R.string.binding);
                            mIsBindTencent = false;
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else { // binding
                    v.setEnabled(false);
                    Platform plat = ShareSDK.getPlatform(context, TencentWeibo.NAME);
                    plat.setPlatformActionListener(mActionListener);
                    plat.authorize();
                    mTencentNickView.setText("授权中...");
                }
            }
        });
        View passView = findViewById(R.id.update_password);
        passView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ModifyPasswordActivity.class));
            }
        });
        // The password row is hidden unless the application reports a logged-on user.
        if (!application.isLogon()) passView.setVisibility(View.GONE);
    }

    /**
     * Created as a field, on the thread that builds the activity, so handleMessage runs there.
     * onComplete sends a message to it rather than touching views from the SDK callback.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_SINA) { // weibo authorized suc
                mWeiboView.setEnabled(true);
                mWeiboStateView.setText(R.string.unbound);
                // msg.obj is the PlatformDb user name set in onComplete; it is shortened with the
                // same four-character rule as in onResume.
                String nick = msg.obj.toString();
                if (nick.length() > 4) nick = nick.substring(0, 4) + "...";
                mWeiboNickView.setText("(" + nick + ")");
            } else if (msg.what == MESSAGE_TENCENT) {
                mTencentView.setEnabled(true);
                mTencentStateView.setText(R.string.unbound);
                String nick = msg.obj.toString();
                if (nick.length() > 4) nick = nick.substring(0, 4) + "...";
                mTencentNickView.setText("(" + nick + ")");
            }
        }
    };

    private PlatformActionListener mActionListener = new PlatformActionListener() {
        @Override
        public void onError(final Platform platform, int i, Throwable throwable) {
            // Only the Sina and Tencent platforms register this listener, so anything that is not
            // Sina is treated as Tencent. The SDK calls back on its own thread, so the views are
            // reset on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (SinaWeibo.NAME.equals(platform.getName())) {
                        mWeiboView.setEnabled(true);
                        mWeiboNickView.setText("");
                    } else {
                        mTencentView.setEnabled(true);
                        mTencentNickView.setText("");
                    }
                }
            });
        }

        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
            SharedPreferences bindInfo = getSharedPreferences(application.getAccount(), Context.MODE_PRIVATE);
            PlatformDb platformDb = platform.getDb();
            Message message = new Message();
            message.obj = platform.getDb().getUserName();
            if (SinaWeibo.NAME.equals(platform.getName())) {
                mIsBindWeibo = true;
                message.what = MESSAGE_SINA;
                mHandler.sendMessage(message);
                SharedPreferences.Editor editor = bindInfo.edit();
                editor.putString("sina_token", platformDb.getToken());
                // commit() is chained only onto the last put, but it writes every change made
                // through this editor, including the token.
                editor.putString("sina_name", platformDb.getUserName()).commit();
            } else {
                mIsBindTencent = true;
                message.what = MESSAGE_TENCENT;
                mHandler.sendMessage(message);
                SharedPreferences.Editor editor = bindInfo.edit();
                editor.putString("tencent_token", platformDb.getToken());
                editor.putString("tencent_name", platformDb.getUserName());
                editor.putString("tencent_id", platformDb.getUserId()).commit();
            }
        }

        @Override
        public void onCancel(final Platform platform, int i) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (SinaWeibo.NAME.equals(platform.getName())) {
                        mWeiboView.setEnabled(true);
                        mWeiboNickView.setText("");
                    } else {
                        mTencentView.setEnabled(true);
                        mTencentNickView.setText("");
                    }
                }
            });
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The action bar's home button closes the screen just like the back image.
            case android.R.id.home: {
                result = true;
                finish();
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
