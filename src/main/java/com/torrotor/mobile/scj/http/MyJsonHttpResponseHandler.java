/*
 * Turns failed HTTP calls into long toast messages shown through the application context, while
 * successful responses are left to the empty onSuccess. Failures arrive either as a parsed
 * JSONObject or as raw text. The text form passes bodies that start with a brace up to the base
 * handler and otherwise picks a message from the status code alone. For JSON bodies, the top-level
 * code and message decide the text, and for codes 9, 33 and 40 so does the first element of
 * subErrors, looked up in two static tables filled once at class load. No per-request state is
 * kept.
 */
package com.torrotor.mobile.scj.http;

import android.annotation.SuppressLint;
import android.widget.Toast;

import com.torrotor.mobile.scj.app.SCJApplication;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJsonHttpResponseHandler extends JsonHttpResponseHandler {

	private static final String TAG = "MyJsonHttpResponseHandler";
	/**
	 * Shared by the main-code 1 entry and the raw-text 500 case, so both show the same text.
	 */
	private static final String STATUS_CODE_500 = "服务不可用";

	/**
	 * Maps a sub-error code string, as read from subErrors[0].code, to the text shown instead of
	 * the server's own sub-message. It is consulted only for top-level codes 9 and 33.
	 */
	private static final Map<String, String> subErrorMap = new HashMap<String, String>();
	/**
	 * The lint suppression silences the suggestion to use SparseArray for Integer keys. This table
	 * is consulted only in the 400 path, after codes 21, 9 and 33 have been handled.
	 */
	@SuppressLint("UseSparseArrays")
	private static final Map<Integer, String> mainErrorMap = new HashMap<Integer, String>();
	static {
		mainErrorMap.put(1, STATUS_CODE_500);
		mainErrorMap.put(8, "您的软件版本太旧了，请下载最新版本后重试");
		mainErrorMap.put(24, "缺少签名参数");
		mainErrorMap.put(25, "无效签名");
		mainErrorMap.put(26, "缺少方法名参数");
		mainErrorMap.put(27, "不存在的方法名");
		mainErrorMap.put(32, "缺少必选参数");
		mainErrorMap.put(39, "您的手机时间有误，请修改手机的系统时间后重试");
		
		// Keys are service:reason strings. A key put twice keeps the later value, so the
		// permission_denied entry here is replaced by the one further down.
		subErrorMap.put("isv.car-not-exist:invalid-carId", "该车已被删除");
		subErrorMap.put("isv.account-service-error:permission_denied", "演示账号不允许此操作");
		subErrorMap.put("isv.invalid-paramete:carNO", "输入的车牌号错误");
		subErrorMap.put("isv.account-service-error:carNO_exsited", "车牌号已经被其他车辆使用");
		
		subErrorMap.put("isv.tcp-not-exist:invalid-tcpNO", "不存在的挪车牌号");
		subErrorMap.put("isv.account-service-error:car_limited", "车辆数目已达上限");
		subErrorMap.put("isv.account-service-error:tcpNO_exsited", "挪车牌号已经被其他车辆使用");
		
		subErrorMap.put("isv.core-service-error:wrong_order_status", "订单状态错误无法评价");
		subErrorMap.put("isv.core-service-error:duplicate_comment", "不允许重复提交评价");
		
		subErrorMap.put("isv.user-not-exist:invalid-mobile", "用户不存在,请先注册");
		subErrorMap.put("isv.invalid-paramete:mobileNO", "输入的手机号错误");
		subErrorMap.put("isv.account-service-error:checkcode", "输入的验证码错误");
		subErrorMap.put("isv.invalid-paramete:checkCode", "输入的验证码错误");
		subErrorMap.put("isv.account-service-error:password", "密码错误");
		subErrorMap.put("isv.account-service-error:disabled", "账号已被停用");
		subErrorMap.put("isv.account-service-error:unactived", "用户不存在,请先注册");
		subErrorMap.put("isv.account-service-error:not_set_password", "未设置登录密码");
		subErrorMap.put("isv.invalid-paramete:nick", "请输入合法的昵称，长度2-10个字母，数字，汉字");
		subErrorMap.put("isv.invalid-paramete:origPwd", "输入的旧密码错误");
		subErrorMap.put("isv.account-service-error:origPwd_unMatch", "旧密码不匹配");
		subErrorMap.put("isv.invalid-paramete:newPwd", "请输入合法的密码,长度6-19,汉字除外");
		subErrorMap.put("isv.invalid-paramete:quantity", "客户端应该保证购买个数大于等于1");
		subErrorMap.put("isv.order-service-error:create_error", "生成订单失败,请稍后再试");
		subErrorMap.put("isv.account-service-error:OFTEN_CHECK", "验证过于频繁");
		subErrorMap.put("isv.account-service-error:actived", "您已注册，请直接登录");
		subErrorMap.put("isv.vip-service-error:dev_is_washed", "同一个设备七天内不能重复洗车");
		subErrorMap.put("isv.vip-service-error:mobile_is_washed", "同一个手机号七天内不能重复洗车");
		subErrorMap.put("isv.vip-service-error:wash_no_times", "洗车次数为零,请重新购买");
		// Same key as the earlier permission_denied entry; as the later put, this is the value
		// that lookups return.
		subErrorMap.put("isv.account-service-error:permission_denied", "权限不足");
		subErrorMap.put("isv.req-not-exist:invalid-planId", "没有查询到需求信息");
		subErrorMap.put("isv.core-service-error:invalid-serviceCode", "非法的服务验证码");
		subErrorMap.put("isv.service-not-exist:invalid-serviceCode", "服务验证码不存在");
		subErrorMap.put("isv.core-service-error:order_status_error", "订单状态不是已支付状态，请刷新页面");
		subErrorMap.put("isv.invalid-paramete:password", "请输入合法的密码,长度6-19,汉字除外");
		subErrorMap.put("isv.core-service-error:checkcode", "验证码错误");
		subErrorMap.put("isv.invalid-paramete:motorNO", "非法发动机号码，请输入全部发动机号");
		subErrorMap.put("isv.invalid-paramete:vin", "非法车架号码，请输入全部车架号");
		subErrorMap.put("isv.wz-service-error:tp_city_not_support", "查询的城市正在维护或未开通");
		subErrorMap.put("isv.wz-service-error:tp_net_error", "网络错误请重试");
		subErrorMap.put("isv.wz-service-error:tp_params_error", "传递参数的格式不正确");
		subErrorMap.put("isv.wz-service-error:tp_city_not_found", "查询的城市不存在");
		subErrorMap.put("isv.wz-service-error:tp_car_info_error", "车辆信息错误,请确认输入的信息正确");
		subErrorMap.put("isv.wz-service-error:tp_gov_net_error", "交管局网络原因暂时无法查询");
	}

	/**
	 * Adds nothing to the base behaviour.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Does nothing, so a caller that needs the parsed success body must override this.
	 */
	@Override
	public void onSuccess(int statusCode, Header[] headers,
			JSONObject response) {
	}

	/**
	 * Chooses a path by exception type, then status code, then the body's code field; some paths
	 * show two toasts in a row.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		// The class is compared exactly, so a subclass of ConnectTimeoutException falls through to
		// the status switch instead of getting the timeout message.
		if(throwable != null && throwable.getClass() == ConnectTimeoutException.class) {
			Toast.makeText(SCJApplication.getInstance().getAppContext(), "连接超时，请稍后重试", Toast.LENGTH_LONG).show();
		} else {
			switch (statusCode) {
			case 0:	//状态：获取网络信息失败，放弃请求
					Toast.makeText(SCJApplication.getInstance().getAppContext(), "请求失败，请检查您的网络连接后重试", Toast.LENGTH_LONG).show();
				break;
			case 200:	//成功
						// A 200 status reaching the failure path is handled like an error body,
						// with the top-level code picking the branch.
						if(errorResponse != null) {
							int code = 0;
							String message = "";
							// message is read before code, so when message is missing the
							// exception skips the code read and code stays 0. That sends control
							// to the final else, which shows the empty message after the
							// parse-failure toast.
							try {
								message = errorResponse.getString("message");
								code = errorResponse.getInt("code");
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(SCJApplication.getInstance().getAppContext(), "请求失败，解析失败信息内容异常(200)", Toast.LENGTH_LONG).show();
							}
							// Only the first subErrors element is read. A known sub-code shows the
							// table text, otherwise the server's sub-message is shown; for
							// example, isv.wz-service-error:tp_net_error shows its table entry
							// whatever the server's message says.
							if(code == 9) {	//9 ---》subErrors:code \ message
								String subcode_str = "";
								String submessage_str = "";
								try {
									JSONArray subErrorJsonArr = errorResponse.getJSONArray("subErrors");
									JSONObject subErrorJson = subErrorJsonArr.getJSONObject(0);
									subcode_str = subErrorJson.getString("code");
									submessage_str = subErrorJson.getString("message");
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(SCJApplication.getInstance().getAppContext(), "请求失败，解析失败信息内容异常(200)", Toast.LENGTH_LONG).show();
								}
								// If parsing failed, subcode_str stays empty and is not a key, so
								// an empty sub-message toast follows the error toast.
								if(subErrorMap.containsKey(subcode_str)) {
									Toast.makeText(SCJApplication.getInstance().getAppContext(), subErrorMap.get(subcode_str), Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(SCJApplication.getInstance().getAppContext(), submessage_str, Toast.LENGTH_LONG).show();
								}
							} else if(code == 33) {	//33 ---》subErrors:code \ message
								String subcode_str = "";
								String submessage_str = "";
								try {
									JSONArray subErrorJsonArr = errorResponse.getJSONArray("subErrors");
									JSONObject subErrorJson = subErrorJsonArr.getJSONObject(0);
									subcode_str = subErrorJson.getString("code");
									submessage_str = subErrorJson.getString("message");
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(SCJApplication.getInstance().getAppContext(), "请求失败，解析失败信息内容异常(400)", Toast.LENGTH_LONG).show();
								}
								if(subErrorMap.containsKey(subcode_str)) {
									Toast.makeText(SCJApplication.getInstance().getAppContext(), subErrorMap.get(subcode_str), Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(SCJApplication.getInstance().getAppContext(), submessage_str, Toast.LENGTH_LONG).show();
								}
							} else if(code == 40) {	//40 ---》subErrors:message
								try {
								    JSONArray subErrorJsonArr = errorResponse.getJSONArray("subErrors");
									JSONObject subErrorJson = subErrorJsonArr.getJSONObject(0);
									String submessage_str = subErrorJson.getString("message");
									Toast.makeText(SCJApplication.getInstance().getAppContext(), submessage_str, Toast.LENGTH_LONG).show();
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(SCJApplication.getInstance().getAppContext(), "40-请求失败，解析失败信息内容异常", Toast.LENGTH_LONG).show();
								}
							} else {
								// Any other code shows the top-level message as sent, which is
								// empty if it could not be read.
								Toast.makeText(SCJApplication.getInstance().getAppContext(), message, Toast.LENGTH_LONG).show();
							}
						} else {
							// A failure with status 200 but no parsed body gets a fixed text
							// tagged (200).
							Toast.makeText(SCJApplication.getInstance().getAppContext(), "请求失败(200)", Toast.LENGTH_LONG).show();
						}
				break;
			case 204:	//请求返回内容为空
					Toast.makeText(SCJApplication.getInstance().getAppContext(), "请求返回内容为空，请稍后重试", Toast.LENGTH_LONG).show();
				break;
			// Same parse as the 200 case, but code 21 is silent and codes other than 9 and 33 go
			// through mainErrorMap.
			case 400:
						if(errorResponse != null) {
							int code = 0;
							String message = "";
							try {
								message = errorResponse.getString("message");
								code = errorResponse.getInt("code");
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(SCJApplication.getInstance().getAppContext(), "请求失败，解析失败信息内容异常(400)", Toast.LENGTH_LONG).show();
							}
							if(code == 21) {
								//21 不提示
							} else if(code == 9) {	//9 ---》subErrors:code \ message
								String subcode_str = "";
								String submessage_str = "";
								try {
									JSONArray subErrorJsonArr = errorResponse.getJSONArray("subErrors");
									JSONObject subErrorJson = subErrorJsonArr.getJSONObject(0);
									subcode_str = subErrorJson.getString("code");
									submessage_str = subErrorJson.getString("message");
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(SCJApplication.getInstance().getAppContext(), "请求失败，解析失败信息内容异常(400)", Toast.LENGTH_LONG).show();
								}
								if(subErrorMap.containsKey(subcode_str)) {
									Toast.makeText(SCJApplication.getInstance().getAppContext(), subErrorMap.get(subcode_str), Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(SCJApplication.getInstance().getAppContext(), submessage_str, Toast.LENGTH_LONG).show();
								}
							} else if(code == 33) {	//33 ---》subErrors:code \ message
								String subcode_str = "";
								String submessage_str = "";
								try {
									JSONArray subErrorJsonArr = errorResponse.getJSONArray("subErrors");
									JSONObject subErrorJson = subErrorJsonArr.getJSONObject(0);
									subcode_str = subErrorJson.getString("code");
									submessage_str = subErrorJson.getString("message");
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(SCJApplication.getInstance().getAppContext(), "请求失败，解析失败信息内容异常(400)", Toast.LENGTH_LONG).show();
								}
								if(subErrorMap.containsKey(subcode_str)) {
									Toast.makeText(SCJApplication.getInstance().getAppContext(), subErrorMap.get(subcode_str), Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(SCJApplication.getInstance().getAppContext(), submessage_str, Toast.LENGTH_LONG).show();
								}
							} else {
								// Code 40 shows its sub-message here and then still falls through
								// to the mainErrorMap check below. That table has no entry for 40,
								// so a second toast with the message plus 400 follows.
								if(code == 40) {	//40 ---》subErrors:message
									try {
										JSONArray subErrorJsonArr = errorResponse.getJSONArray("subErrors");
										JSONObject subErrorJson = subErrorJsonArr.getJSONObject(0);
										String submessage_str = subErrorJson.getString("message");
										Toast.makeText(SCJApplication.getInstance().getAppContext(), submessage_str, Toast.LENGTH_LONG).show();
									} catch (JSONException e) {
										e.printStackTrace();
										Toast.makeText(SCJApplication.getInstance().getAppContext(), "40 - 请求失败，解析失败信息内容异常(400)", Toast.LENGTH_LONG).show();
									}
								}
								// Example: code 39 shows its table text, while code 99 with
								// message "x" shows "x400", since the int 400 is appended as text.
								if(mainErrorMap.containsKey(code)) {
									Toast.makeText(SCJApplication.getInstance().getAppContext(), mainErrorMap.get(code), Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(SCJApplication.getInstance().getAppContext(), message + 400, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							Toast.makeText(SCJApplication.getInstance().getAppContext(), "请求失败(400)", Toast.LENGTH_LONG).show();
						}
				break;
			default:
					// Covers every other status; for example, 403 shows 请求失败(403).
					Toast.makeText(SCJApplication.getInstance().getAppContext(), "请求失败(" + statusCode + ")", Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

	/**
	 * Handles failures delivered as raw text or as a null string.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString,
			Throwable throwable) {
		// loopj 1.4.4 hands every failure body here as text; its own handler parses a JSON body
		// and calls the JSONObject form above.
		if (responseString != null && responseString.trim().startsWith("{")) {
			// A body whose first non-blank character is { is passed up, and the return stops the
			// status toasts below from also firing for it.
			super.onFailure(statusCode, headers, responseString, throwable);
			return;
		}
		// Non-JSON or null bodies pick their text by status only.
		switch (statusCode) {
		case 500:
				Toast.makeText(SCJApplication.getInstance().getAppContext(), STATUS_CODE_500, Toast.LENGTH_LONG).show();
			break;
		case 404:
				Toast.makeText(SCJApplication.getInstance().getAppContext(), "请求失败(404)", Toast.LENGTH_LONG).show();
			break;
		default:
				// The S- prefix separates this path's fallback from the JSON path's; for example,
				// 502 shows 请求失败(S-502) here but 请求失败(502) there.
				Toast.makeText(SCJApplication.getInstance().getAppContext(), "请求失败(S-" + statusCode + ")", Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * Left empty, so nothing runs after a request completes.
	 */
	@Override
	public void onFinish() {
	}

}
