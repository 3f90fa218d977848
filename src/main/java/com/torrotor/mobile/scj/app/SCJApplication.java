/*
 * Holds the app-wide state for the main process: login credentials, the current user and their
 * cars, city and location, message flags and several preference-backed settings. onCreate
 * publishes the singleton only in the main process, so getInstance() is the way callers there
 * reach this state. Most getters return a field and, when it is empty or zero, reload it from
 * PrefUtils, while most setters write both the field and the preference. writeUserInfo turns a
 * login response into a UserInfo with its cars and caches it as JSON under "userinfo_cache". It
 * may also send a request to choose a default car, whose response handler rebuilds the car lists
 * through updateUserCarsInfo. clearCached chains the logout steps together.
 */
package com.torrotor.mobile.scj.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.amap.api.services.core.LatLonPoint;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.UpdateDefaultCarRequest;
import com.torrotor.mobile.scj.model.Car;
import com.torrotor.mobile.scj.model.UserCar;
import com.torrotor.mobile.scj.model.UserInfo;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首先执行 onCreat，无论是哪个进程
 */
public class SCJApplication extends Application {
    private static final String TAG                   = "SCJApplication";

    public static float         appDensity            = 0;
    public static int           screenWidth           = 640;
    public static final boolean LEEDEBUG              = false;

    private Context             appContext;
    private String              appVerName            = ""; // 当前应用版本名称
    /**
     * Zero doubles as "not loaded yet": getTokenExpire re-reads the "expire" preference on every
     * call while this stays 0.
     */
    private long                tokenExpire           = 0;                            // token有效期数值
    private String              uploadToken           = "";
    private long                userTokenExpire       = 0;                            // 用户上传图片的token有效期数值
    private String              userUploadToken       = "";                           // 用户上传图片的token

    private String              authCode              = "";                           // 用户验证码
    private String              city                  = "";                           // 当前城市
    private String              cityId                = "";                           // 当前城市Id
    /**
     * In-memory current user; null after clearCurrentUserInfo, and getUser_2 restores it from the
     * "userinfo_cache" JSON when that is non-empty.
     */
    private UserInfo            user;                   // 用户信息

    private int                 appVerCode;                                           // 当前应用版本号
    private String              newsLink;
    private String              tradeCode;
    private String              pushToken             = "";                              // 推送token

    /**
     * Boxed Double so that null can mean no position yet; getCurrentLatLon needs both latitude and
     * longitude to be non-null.
     */
    private Double              currentLat            = null;
    private Double              currentLon            = null;

    /**
     * Kept only in memory, unlike authCode, so it is empty again in a new process until
     * writeUserInfo or setSessionId sets it.
     */
    private String              sessionId             = "";                            // SCJ服务端提供的连接安全ID
    /**
     * Set true only at the end of a successful writeUserInfo; isLogon instead checks the persisted
     * auth code, so the two can disagree after a restart.
     */
    private boolean             isLogin               = false;                        // 是否登陆
    private boolean             isHasUpdateApp        = false;
    private boolean             isHasNewMessage       = false;
    private boolean             isHasNewSysMessage    = false;
    private boolean             isHasNewWz            = false;
    private int                 messageType           = 0;

    /**
     * Assigned only in the main process's onCreate; in other processes it stays null.
     */
    private static SCJApplication instance;

    // 应用是否已启动
    private boolean appRunning;
    // 应用程序是否退到后台
    private boolean appBackground                   = false;

    // 本次启动是否是跳过基座验证消息
    private boolean ignoreBaseOptMsg                = false;

    /**
     * Returns null before onCreate has run and in any process other than the main one.
     */
    public static SCJApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        int pid = android.os.Process.myPid();
        String processAppName = getAppName(pid);
        // onCreate runs in every process of this app. Only the process named exactly
        // "com.torrotor.mobile.scj" goes past this point, so in any other process getInstance()
        // returns null and the push, analytics and version setup never run.
        if (processAppName == null || processAppName.equals("") || !processAppName.equals("com.torrotor.mobile.scj")) {
            return;
        }

        instance = this;
        // Cached so that getAppContext can hand it out; getAppContext falls back to
        // getApplicationContext() while this is null.
        appContext = getApplicationContext();

        // 推送插件初始化
        PushManager.getInstance().initialize(getApplicationContext());

        MobclickAgent.setDebugMode(false);

        // 获得当前应用版本号、版本名称
        try {
            // Reads this package's own version; if the lookup fails, appVerName stays "" and
            // appVerCode stays 0, and that empty name then ends up in the user agent built by
            // createHttpUserLoginAgent.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            setAppVerName(packageInfo.versionName);
            setAppVerCode(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除用户登陆信息，但不清除应用初始化信息
     */
    public void clearCurrentUserInfo() {
        // Resets only the in-memory login state plus the user cache and account preferences; the
        // persisted "auth_code" stays, so getAuthCode can still reload it unless clearAppUserData
        // also runs.
        authCode = "";
        sessionId = "";

        isHasUpdateApp = false;
        isHasNewMessage = false;
        isHasNewSysMessage = false;
        isHasNewWz = false;
        messageType = 0;

        user = null;
        // An empty string is what getUser_2 and getAppCacheUserInfo treat as "no cached user", so
        // the next lookup does not bring the old user back.
        PrefUtils.writeString(this, "userinfo_cache", "");
        isLogin = false;
        setAccount("");
    }

    public Context getAppContext() {
        return appContext == null ? getApplicationContext() : appContext;
    }

    /**
     * 用于从RunningAppProcessInfo中取得AppName
     */
    private String getAppName(int pID) {
        // Scans the running processes for the entry whose pid matches and returns its name, or
        // null if no entry matches; an exception on one entry is swallowed and the scan moves on.
        String processName = null;
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
        ActivityManager.RunningAppProcessInfo info;

        while (i.hasNext()) {
            info = i.next();
            try {
                if (info.pid == pID) {
                    processName = info.processName;
                    break;
                }
            } catch (Exception e) {}
        }
        return processName;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        MobclickAgent.onKillProcess(getApplicationContext());

    }

    public boolean isAppRunning() {
        return appRunning;
    }

    public void setAppRunning(boolean appRunning) {
        this.appRunning = appRunning;
    }

    public boolean isAppBackground() {
        return appBackground;
    }

    public void setAppBackground(boolean appBackground) {
        this.appBackground = appBackground;
    }

    public String getPushToken() {
        // Loaded lazily: an empty field is refilled from the "push_token" preference, so a token
        // saved by setPushToken survives a restart.
        if (TextUtils.isEmpty(pushToken)) {
            pushToken = PrefUtils.getString(SCJApplication.this, "push_token", "");
        }
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
        PrefUtils.writeString(this, "push_token", pushToken);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAuthCode() {
        // An empty in-memory code is reloaded from "auth_code", so a code persisted by
        // writeUserInfo is seen again after a restart.
        if (TextUtils.isEmpty(authCode)) {
            authCode = PrefUtils.getString(this, "auth_code", "");
        }
        return authCode;
    }

    /**
     * 记录是否登陆过
     */
    public boolean isLogon() {
        // True when the code in memory or in preferences is non-empty; clearing only the field has
        // no effect while the preference still holds a value.
        return !TextUtils.isEmpty(getAuthCode());
    }

    public long getTokenExpire() {
        if (tokenExpire == 0) {
            tokenExpire = PrefUtils.getLong(SCJApplication.this, "expire", 0);
        }
        return tokenExpire;
    }

    public String getUploadToken() {
        if (TextUtils.isEmpty(uploadToken)) {
            uploadToken = PrefUtils.getString(this, "upload_token", "");
        }
        return uploadToken;
    }

    public long getUserTokenExpire() {
        if (userTokenExpire == 0) {
            userTokenExpire = PrefUtils.getLong(SCJApplication.this, "expire_user", 0);
        }
        return userTokenExpire;
    }

    public String getUserUploadToken() {
        if (TextUtils.isEmpty(userUploadToken)) {
            userUploadToken = PrefUtils.getString(this, "upload_user_token", "");
        }
        return userUploadToken;
    }

    public UserCar getUserDefaultCar() {
        // Picks the first car whose isDefault equals 1; returns null when there is no user, no car
        // list, an empty list or no flagged car.
        UserCar car = null;
        if (user != null && user.getCars() != null && user.getCars().size() != 0) {
            for (UserCar item : user.getCars()) {
                if (item.getIsDefault() == 1) {
                    car = item;
                    break;
                }
            }
        }

        return car;
    }

    public int getUserDefaultCarId() {
        // Falls back to 0 when no default car exists; getUserDefaultCar runs twice, once for the
        // check and once for the id.
        return getUserDefaultCar() == null ? 0 : getUserDefaultCar().getCarIdInt();
    }

    /**
     * Looks up an int preference keyed by the user's uid and returns it only if one of the user's
     * cars has that id. For example, a stored 42 with cars [17, 42] gives 42, while with cars [17]
     * it gives 0.
     */
    public int getOldVersionUserSelectCarId() {
        int oldSelectCarId = 0;
        if (user != null) {
            oldSelectCarId = PrefUtils.getInt(SCJApplication.this, user.getUid(), 0);
        }

        if (oldSelectCarId != 0) {
            if (user != null && user.getCars() != null && user.getCars().size() != 0) {
                for (UserCar item : user.getCars()) {
                    if (item.getCarIdInt() == oldSelectCarId) {
                        return oldSelectCarId;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * When no user is in memory but the cache string is non-empty, it deserializes and installs
     * the cached user; otherwise it returns the field as it is, which may be null.
     */
    public UserInfo getUser_2() {
        if (null == user) {
            String userInfoString = PrefUtils.getString(this, "userinfo_cache", "");
            if (!TextUtils.isEmpty(userInfoString)) {
                return getAppCacheUserInfo();
            }
        }

        return user;
    }
    
    public void setUser(UserInfo user) {
        this.user = user;
    }

    /**
     * 维护用户数据
     */
    public boolean writeUserInfo(JSONObject object) {
        // Any missing required key throws JSONException and the method returns false, but steps
        // already done before that key, such as the session id and auth code, stay applied.
        try {
            // session id
            setSessionId(object.getString("sessionId"));

            // 用户认证信息
            authCode = object.getString("authCode");
            // Persisted so that isLogon and getAuthCode still see the login after the process
            // restarts.
            PrefUtils.writeString(this, "auth_code", object.getString("authCode"));

            //用户
            UserInfo user = new UserInfo(object.getString("nick"), object.getString("uid"), object.getInt("sex"), object.getString("photo"), object.getString("pUrl"));
            PrefUtils.writeString(this, "uid", object.getString("uid"));
            // The account comes from the field or the "account" preference written earlier by
            // setAccount, because the response itself does not carry it.
            user.setAccount(getAccount());
            // Installed before the car loop so that getUser_2() at the end of the loop returns
            // this new user and not a cached one.
            setUser(user);

            // 车辆列表
            carLogoUrl = object.optString("url");
            JSONArray array = object.getJSONArray("list");
            int size = array.length();
            JSONObject carItem;
            List<UserCar> cars = new ArrayList<UserCar>();
            for (int i = 0; i < size; i++) {
                carItem = array.getJSONObject(i);
                cars.add(new UserCar(carItem.getString("carId"), carItem.getString("brand"), carItem.getString("series"), carItem.getString("model"), carItem.getString("seriesNM"),
                        carItem.getString("brandCD"), carItem.getString("carNO"), carItem.getString("driverId"), carItem.getString("buyDate"), carItem.getString("modelNM"), carItem
                                .getInt("isDefault"), carItem.getInt("wzCfgId")));
                // Each entry also yields a Car with the logo prefix, so "tcpId" is a required key
                // too, and a missing one aborts the whole login parse.
                user.getOwnerCars().add(new Car(carItem.getString("carId"), carItem.getString("carNO"), carItem.getString("brand"), carLogoUrl, carItem.getString("tcpId")));
            }
            getUser_2().setCars(cars);
            // 保存UA
            createHttpUserLoginAgent(user.getUid());
            // May send an asynchronous request when no car is flagged as default; its result comes
            // back through UpdateDefaultCarResponseHandler.
            updateUserDefaultCar();

        } catch (JSONException e) {
            Log.e(TAG, "json string parse error(Regist)");
            e.printStackTrace();
            return false;
        }

        // Reached only when parsing succeeded, so a failed parse neither sets the login flag nor
        // overwrites the cache.
        setLogin(true);
        // 保存用户数据
        PrefUtils.writeString(this, "userinfo_cache", JSON.toJSONString(user));
        return true;
    }

    @SuppressWarnings("deprecation")
    public void createHttpUserLoginAgent(String userId) {
        // Creates a throwaway WebView only to read the default user agent, then appends "
        // Scj/<version name> o/<uid>". For example, version "2.1" and uid "u1" give "<default UA>
        // Scj/2.1 o/u1", stored for getUserAgent.
        WebView mWebview = new WebView(this);
        mWebview.layout(0, 0, 0, 0);
        WebSettings settings = mWebview.getSettings();
        String ua = settings.getUserAgentString();
        String headerUserAgent = ua + " Scj/" + getAppVerName() + " o/" + userId;
        PrefUtils.writeString(this, "com.torrotor.mobile.scj.user_agent", headerUserAgent);
    }

    /**
     * 获取缓存数据
     */
    public UserInfo getAppCacheUserInfo() {
        // Returns null and leaves the current user untouched when the cache is empty; otherwise it
        // parses the JSON and installs the result as the current user.
        UserInfo user = null;
        String userInfoString = PrefUtils.getString(this, "userinfo_cache", "");
        if (!TextUtils.isEmpty(userInfoString)) {
            user = JSON.parseObject(userInfoString, UserInfo.class);
            setUser(user);
        }

        return user;
    }

    /**
     * 更新用户数据，主要是车辆信息
     */
    public boolean updateUserCarsInfo(JSONArray array) {
        // Expects a current or cached user, since getUser_2() is dereferenced directly; returns
        // false if any car entry lacks a required key.
        try {
            int size = array.length();
            JSONObject carItem;
            List<UserCar> cars = getUser_2().getCars();
            // Clears the list object the user already holds and refills it in place; the setCars
            // call after the loop stores that same list back.
            cars.clear();
            getUser_2().getOwnerCars().clear();
            for (int i = 0; i < size; i++) {
                carItem = array.getJSONObject(i);
                cars.add(new UserCar(carItem.getString("carId"), carItem.getString("brand"), carItem.getString("series"), carItem.getString("model"), carItem.getString("seriesNM"),
                        carItem.getString("brandCD"), carItem.getString("carNO"), carItem.getString("driverId"), carItem.getString("buyDate"), carItem.getString("modelNM"), carItem
                                .getInt("isDefault"), carItem.getInt("wzCfgId")));
                getUser_2().getOwnerCars().add(new Car(carItem.getString("carId"), carItem.getString("carNO"), carItem.getString("brand"), carLogoUrl, carItem.getString("tcpId")));
            }
            getUser_2().setCars(cars);
            // 初始化用户车辆信息之后，更新当前用户默认车辆
            updateUserDefaultCar();

            // 保存用户新数据
            PrefUtils.writeString(this, "userinfo_cache", JSON.toJSONString(user));

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Acts only when the user has cars but none is flagged as default. It prefers the remembered
     * selection from getOldVersionUserSelectCarId, otherwise the first car; for example, cars [17,
     * 42] with no stored id send 17.
     */
    private void updateUserDefaultCar() {
        if (getUserDefaultCar() == null) {
            if (user != null && user.getCars() != null && user.getCars().size() != 0) {
                int defaultCarId = getOldVersionUserSelectCarId();
                if (defaultCarId == 0) {
                    defaultCarId = user.getCars().get(0).getCarIdInt();
                }
                UpdateDefaultCarRequest mRequest = new UpdateDefaultCarRequest(SCJApplication.this, defaultCarId);
                mRequest.setResponseHandler(new UpdateDefaultCarResponseHandler());
                mRequest.sendResquest();
            }
        }

    }

    /**
     * On success it takes the server's "list" and rebuilds the user's cars; the failure and finish
     * callbacks only defer to the base class, so a failed request leaves the cars unchanged.
     */
    private class UpdateDefaultCarResponseHandler extends MyJsonHttpResponseHandler {

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            try {
                JSONArray array = response.getJSONArray("list");
                // Goes through the singleton, which is set in the main process where this request
                // is sent.
                SCJApplication.getInstance().updateUserCarsInfo(array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public String getCityId() {
        if (TextUtils.isEmpty(cityId)) {
            // An empty field is reloaded from the "cityId" preference written by setCityId.
            cityId = PrefUtils.getString(this, "cityId", "");
        }
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
        PrefUtils.writeString(this, "cityId", cityId);
    }

    public String getCity() {
        if (TextUtils.isEmpty(city)) {
            city = PrefUtils.getString(this, "city", "");
        }
        return city;
    }

    public void setCity(String city) {
        this.city = city;
        PrefUtils.writeString(this, "city", city);
    }

    public Double getCurrentLat() {
        return currentLat;
    }

    public void setCurrentLat(Double currentLat) {
        this.currentLat = currentLat;
    }

    public Double getCurrentLon() {
        return currentLon;
    }

    public void setCurrentLon(Double currentLon) {
        this.currentLon = currentLon;
    }

    public boolean isHasNewMessage() {
        return isHasNewMessage;
    }

    /**
     * 设置是否有新消息
     * 
     * @param isHasNew
     *            true:有新消息;false:新消息当前已读取
     */
    public void setHasNewMessage(boolean isHasNew) {
        isHasNewMessage = isHasNew;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;

    }

    /**
     * 用户退出，清除用户认证信息
     */
    public void clearAppUserData() {
        // Empties only the persisted code; the in-memory authCode is cleared by
        // clearCurrentUserInfo, and both must run for isLogon to return false.
        PrefUtils.writeString(this, "auth_code", "");
    }

    public boolean isHasNewSysMessage() {
        return isHasNewSysMessage;
    }

    public void setHasNewSysMessage(boolean isHasNewSysMessage) {
        this.isHasNewSysMessage = isHasNewSysMessage;
    }

    /**
     * 设置违章消息
     * 
     * @param isHasNewWz
     *            true:有新的违章消息；false:没有新的违章消息
     */
    public void setHasNewWzMessage(boolean isHasNewWz) {
        this.isHasNewWz = isHasNewWz;
    }

    /**
     * 是否有新的违章消息
     */
    public boolean isHasNewWzMessage() {
        return isHasNewWz;
    }

    public String getAppVerName() {
        return appVerName;
    }

    public void setAppVerName(String appVerName) {
        this.appVerName = appVerName;
    }

    public int getAppVerCode() {
        return appVerCode;
    }

    public void setAppVerCode(int appVerCode) {
        this.appVerCode = appVerCode;
    }

    public String getNewLink() {
        return newsLink;
    }

    public void setNewLink(String newLink) {
        this.newsLink = newLink;
    }

    public String getTradeCode() {
        return tradeCode;
    }

    public void setTradeCode(String tradeCode) {
        this.tradeCode = tradeCode;
    }

    public boolean isHasUpdateApp() {
        return isHasUpdateApp;
    }

    public void setHasUpdateApp(boolean isHasUpdateApp) {
        this.isHasUpdateApp = isHasUpdateApp;
    }

    /**
     * 返回网络请求用户代理字符
     */
    public String getUserAgent() {
        // Returns "" until createHttpUserLoginAgent has stored a value, for example before the
        // first login in a fresh install.
        return PrefUtils.getString(this, "com.torrotor.mobile.scj.user_agent", "");
    }

    public boolean isFromNotification() {
        return fromNotification;
    }

    public void setFromNotification(boolean fromNotification) {
        this.fromNotification = fromNotification;
    }

    private boolean fromNotification   = false;

    public boolean isIgnoreBaseOptMsg() {
        return ignoreBaseOptMsg;
    }

    public void setIgnoreBaseOptMsg(boolean ignoreBaseOptMsg) {
        this.ignoreBaseOptMsg = ignoreBaseOptMsg;
    }

    // ---- 另一版本（原 app.MainApplication）的界面所用 ----

    /** 电子眼查询次数 */
    public static int           count                 = 0;

    private String              account               = "";                           // 登录手机号
    private String              carLogoUrl            = "";                           // 登录返回的车辆标志图地址前缀
    /**
     * Returned directly by getStoreMarkMap, so callers change it in place; clearCached empties it
     * on logout.
     */
    private HashMap<String, Integer> storeMarkMap     = new HashMap<String, Integer>(); // 门店Id → 新标记（1 新流水，2 新消息，3 两者，0 无）
    private int                 userMsgCount          = 0;                            // 用户未读消息数
    private boolean             play                  = false;                        // 是否正在播放语音
    private boolean             condition             = false;                        // 路况首页是否在前台

    /** 当前用户；没有时为空白用户 */
    public UserInfo getUserInfo() {
        // Never returns null: with no user in memory or in the cache, callers get a new blank
        // UserInfo that is not stored.
        UserInfo info = getUser_2();
        return info == null ? new UserInfo() : info;
    }

    public void setUserInfo(UserInfo userInfo) {
        setUser(userInfo);
        // Also rewrites the JSON cache, so getUser_2 can restore this user after the in-memory
        // field is lost.
        PrefUtils.writeString(this, "userinfo_cache", JSON.toJSONString(userInfo));
    }

    public String getAccount() {
        if (TextUtils.isEmpty(account)) {
            // An empty field is reloaded from the "account" preference; clearCurrentUserInfo
            // writes "" to both.
            account = PrefUtils.getString(this, "account", "");
        }
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
        PrefUtils.writeString(this, "account", account);
    }

    public HashMap<String, Integer> getStoreMarkMap() {
        return storeMarkMap;
    }

    public int getUserMsgCount() {
        return userMsgCount;
    }

    public void setUserMsgCount(int userMsgCount) {
        this.userMsgCount = userMsgCount;
    }

    /** 头像上传token */
    public String getAvaterUploadToken() {
        // Read straight from preferences on every call, with no in-memory copy, unlike the other
        // token getters.
        return PrefUtils.getString(this, "avatar_upload_token", "");
    }

    public long getAvaterTokenExpire() {
        return PrefUtils.getLong(this, "avatar_expire", 0);
    }

    /** 当前位置；还没定到位时为 null */
    public LatLonPoint getCurrentLatLon() {
        // Builds a new point on each call, latitude first, from the two fields set by
        // setCurrentLat and setCurrentLon.
        return currentLat == null || currentLon == null ? null : new LatLonPoint(currentLat, currentLon);
    }

    public void setPlay(boolean play) {
        this.play = play;
    }

    /** 路况播报、新闻播报、路况感知三个开关，存于偏好设置，默认关闭 */
    public boolean enableRoadReport() {
        return PrefUtils.getBoolean(this, "road_report", false);
    }

    public void setEnableRoadReport(boolean enable) {
        PrefUtils.writeBoolean(this, "road_report", enable);
    }

    public boolean enableNewsReport() {
        return PrefUtils.getBoolean(this, "news_report", false);
    }

    public void setEnableNewsReport(boolean enable) {
        PrefUtils.writeBoolean(this, "news_report", enable);
    }

    public boolean enablePerception() {
        return PrefUtils.getBoolean(this, "perception", false);
    }

    public void setEnablePerception(boolean enable) {
        PrefUtils.writeBoolean(this, "perception", enable);
    }

    /** 路况首页是否在前台 */
    public void setCondition(boolean condition) {
        this.condition = condition;
    }

    /** 当前城市某类服务（jy 救援、dj 代驾、bx 保险）的电话；本程序没有各城市的服务电话，答空表 */
    public ArrayList<BasicNameValuePair> getServicesTelephone(String type) {
        // The type argument is not used; a new empty list is returned on each call, so callers may
        // add to it.
        return new ArrayList<BasicNameValuePair>();
    }

    /**
     * 退出登录：清除用户认证信息和当前用户的数据
     */
    public void clearCached() {
        // Clears the persisted auth code and then the in-memory login state, so isLogon returns
        // false afterwards. It also resets the store marks and unread count, but leaves the city,
        // push token and report switches alone.
        clearAppUserData();
        clearCurrentUserInfo();
        storeMarkMap.clear();
        userMsgCount = 0;
    }
}
