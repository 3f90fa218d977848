/*
 * All server calls go through one shared AsyncHttpClient. API calls are form POSTs to the router
 * path of the configured server, signed with the app key and secret, and file downloads are GETs.
 * Each handler is parked in a bounded list so it stays reachable until its answer arrives. When a
 * call reports an expired session, failedSessionProcess logs in again with the stored auth code
 * and replays the same params with the caller's handler. If that login fails, the login screen
 * opens instead.
 */
package com.torrotor.mobile.scj.http;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.torrotor.mobile.scj.LoginActivity;
import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.request.BaseRequest;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.torrotor.mobile.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 网络请求客户端：所有接口请求都以表单 POST 发到服务器的 /router。服务器地址取设置页
 * (SettingIPActivity) 保存的 "server"（"sh" 为 true 时），否则用默认地址。
 */
public class HttpRestClient {

	private static final String DEFAULT_SERVER = "http://service.app.example";
	private static final String APP_KEY = "YOUR_APP_KEY";
	private static final String APP_SECRET = "YOUR_APP_SECRET";

	private static AsyncHttpClient client = new AsyncHttpClient();
	// loopj keeps only a weak reference to a handler while its answer waits for the main thread,
	// so the latest handlers are kept here, or a garbage collection could drop their answers.
	private static LinkedList<AsyncHttpResponseHandler> recentHandlers = new LinkedList<AsyncHttpResponseHandler>();

	/**
	 * The server is read on every request, so an address saved in settings takes effect on the
	 * next call. The saved address is used only while the sh flag is true.
	 */
	private static String getRouterUrl() {
		SCJApplication app = SCJApplication.getInstance();
		String server = DEFAULT_SERVER;
		if (PrefUtils.getBoolean(app, "sh", false)) {
			server = PrefUtils.getString(app, "server", DEFAULT_SERVER);
		}
		return server + "/router";
	}

	/**
	 * 发送已签名的请求
	 */
	public static void post(BaseRequest request) {
		// The handler is retained before posting, so it cannot be collected while the request is
		// in flight.
		keep(request.getResponseHandler());
		client.post(getRouterUrl(), request.getParams(), request.getResponseHandler());
	}

	public static void postSignRouter(RequestParams params, AsyncHttpResponseHandler responseHandler) {
		postSignRouter(params, "1.0", responseHandler);
	}

	/**
	 * 补上 appKey、接口版本，签名后发送
	 */
	public static void postSignRouter(RequestParams params, String version, AsyncHttpResponseHandler responseHandler) {
		// appKey and v are put before signing because getMap reads the same map that the signature
		// covers. sign is added last, so it is not part of its own input.
		params.put("appKey", APP_KEY);
		params.put("v", version);
		params.put("sign", SignUtils.sign(getMap(params), APP_SECRET));
		keep(responseHandler);
		client.post(getRouterUrl(), params, responseHandler);
	}

	public static void getFile(String url, BinaryHttpResponseHandler responseHandler) {
		keep(responseHandler);
		client.get(url, responseHandler);
	}

	public static void cancelRequests(Context context, boolean mayInterruptIfRunning) {
		client.cancelRequests(context, mayInterruptIfRunning);
	}

	/**
	 * Holds the newest 32 handlers. Adding a 33rd drops the oldest, so a request still pending
	 * behind 32 newer ones is no longer held here.
	 */
	private static void keep(AsyncHttpResponseHandler responseHandler) {
		recentHandlers.addLast(responseHandler);
		if (recentHandlers.size() > 32) {
			recentHandlers.removeFirst();
		}
	}

	/**
	 * session 失效（错误码 21）：用保存的 authCode 自动登录换新 session，再用同一 handler 重发原请求
	 */
	public static void failedSessionProcess(final Context context, final RequestParams params,
			final AsyncHttpResponseHandler responseHandler) {
		final SCJApplication app = (SCJApplication) context.getApplicationContext();
		RequestParams loginParams = new RequestParams();
		loginParams.put("method", "account.autoLogin");
		// The auto-login uses the auth code saved at the last login, and it is sent with version
		// 3.0 rather than the default 1.0.
		loginParams.put("authCode", app.getAuthCode());
		loginParams.put("timestamp", DataUtils.getTimeStamp());
		postSignRouter(loginParams, "3.0", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// writeUserInfo stores the session from the response. The original request is
				// replayed only when it reports success, and it reuses the v value already in the
				// params.
				if (app.writeUserInfo(response)) {
					params.put("sessionId", app.getSessionId());
					// The replay goes through postSignRouter again, so appKey, v and sign are put
					// afresh. The caller's handler then receives the answer as if the first call
					// had worked.
					postSignRouter(params, getMap(params).get("v"), responseHandler);
				} else {
					Toast.makeText(context, R.string.login_response_error_tip, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Both failure overloads open the login screen: this one for a JSON error body,
				// the next for a non-JSON body or a network failure.
				startLoginActivity(context);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				startLoginActivity(context);
			}
		});
	}

	/**
	 * 打开登录页
	 */
	public static void startLoginActivity(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		// NEW_TASK lets the login screen start from the application context or any other
		// non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 取出要发送的字符串参数，用于签名；数字参数先转成文本（否则不会被发送）
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String> getMap(RequestParams params) {
		try {
			// loopj's private fields are read by reflection. If the library's field names differ,
			// this throws IllegalStateException and every signed request is aborted.
			Field field = RequestParams.class.getDeclaredField("urlParamsWithObjects");
			field.setAccessible(true);
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) field.get(params)).entrySet()) {
				// Numbers are moved into the string map so the signature covers them. For example,
				// put("page", 2) becomes "2" in urlParams.
				if (entry.getValue() instanceof Number) {
					params.remove(entry.getKey());
					params.put(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
			field = RequestParams.class.getDeclaredField("urlParams");
			field.setAccessible(true);
			// field.get returns the map held inside params itself, so the signature is computed
			// over exactly what will be sent.
			return (Map<String, String>) field.get(params);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
