/*
 * Answers the app's form-encoded POSTs to "/router" on localhost from one in-memory JSON tree
 * loaded at construction, and mutates that tree as calls arrive, so nothing persists beyond the
 * process. Every exchange runs through the synchronized handle, which serves GETs from the
 * download path or the files map and sends any other non-router request to upload. Router calls
 * pass through route in a fixed order: method name, signature against any of the three secrets,
 * required parameters, then session lookup. Only after all four checks does the registered Call
 * run, with errors returned as HTTP 400 bodies. Sessions, check codes, upload tokens, uploaded
 * files and move-call times live in separate maps beside the tree. The public synchronized methods
 * let a caller read or change that state directly, for example reading an issued code or marking
 * an order paid.
 */
package com.torrotor.mobile.scj.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 替代服务端：在 127.0.0.1 上应答 app 的 "/router" 接口（表单 POST、签名校验、JSON 应答，错误为 HTTP 400），
 * 数据保存在内存中，启动时由同目录的 data.json 载入。另外在 GET "/download/scj.apk" 提供新版本安装包，
 * 在 GET "/files/KEY" 提供图片，并接收头像和随手拍照片、语音的上传（up.qiniu.com 的 multipart POST，见 startUploadHost）。
 */
public class ReplacementServer {

	/** The request classes sign with one of these three names for the app secret. */
	private static final String[] SECRETS = { "YOUR_APP_SECRET", "YOUR_SIGN_KEY", "YOUR_SIGN_SECRET" };
	private static final String DATA_FILE = "stubs/server/com/torrotor/mobile/scj/server/data.json";
	private static final int PAGE_SIZE = 10;
	private static final char[] UPLOAD_KEY_PASSWORD = "changeit".toCharArray();
	private static final Pattern MOBILE = Pattern.compile("1\\d{10}");
	private static final Pattern PASSWORD = Pattern.compile("[^\\u4e00-\\u9fa5]{6,19}");
	private static final Pattern NICK = Pattern.compile("[A-Za-z0-9\\u4e00-\\u9fa5]{2,10}");
	private static final Pattern PLATE = Pattern.compile("[\\u4e00-\\u9fa5][A-Z][A-Z0-9]{5}");

	private final HttpServer http;
	private HttpServer uploadHost;
	private HttpServer secureUploadHost;
	private final JSONObject data;
	private final Map<String, Method> methods = new HashMap<String, Method>();
	private final Map<String, String> sessions = new HashMap<String, String>(); // sessionId -> uid
	private final Map<String, String> codes = new HashMap<String, String>(); // mobile -> 已下发的验证码
	private final Map<String, Long> upTokens = new HashMap<String, Long>(); // 上传凭证 -> 过期时间
	private final Map<String, byte[]> files = new HashMap<String, byte[]>(); // key -> 图片内容
	private final Map<String, Long> moveCalls = new HashMap<String, Long>(); // 挪车牌号 -> 最近一次挪车的时间
	private final Random random = new Random();
	private int nextId = 100000; // 新车辆、新评价的编号

	/** One API method: whether it needs a session, its required parameters and what it does. */
	private static class Method {
		final boolean session;
		final String[] required;
		final Call call;

		Method(boolean session, Call call, String... required) {
			this.session = session;
			this.call = call;
			this.required = required;
		}
	}

	private interface Call {
		JSONObject call(Map<String, String> p, JSONObject user) throws ApiError;
	}

	/** An error reply: HTTP 400 with code, message and subErrors. */
	private static class ApiError extends Exception {
		final JSONObject body = new JSONObject();

		ApiError(int code, String message, String subCode, String subMessage) {
			super(message);
			body.put("code", code);
			body.put("message", message);
			JSONArray subErrors = new JSONArray();
			if (subCode != null) {
				JSONObject sub = new JSONObject();
				sub.put("code", subCode);
				sub.put("message", subMessage);
				subErrors.add(sub);
			}
			body.put("subErrors", subErrors);
		}
	}

	/**
	 * A business error with one of the app's isv sub-codes: main code 33 (illegal parameter) for
	 * isv.invalid-paramete and isv.*-not-exist, as the other version's screens read them; else 9.
	 */
	private static ApiError isv(String subCode, String subMessage) {
		boolean illegal = subCode.startsWith("isv.invalid-paramete") || subCode.contains("-not-exist:");
		return new ApiError(illegal ? 33 : 9, illegal ? "非法的参数" : "业务逻辑出错", subCode, subMessage);
	}

	private ReplacementServer(int port) throws IOException {
		InputStream in = ReplacementServer.class.getResourceAsStream("data.json");
		byte[] bytes = in != null ? in.readAllBytes() : Files.readAllBytes(Paths.get(DATA_FILE));
		data = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
		for (String list : new String[] { "products", "activities", "shops", "services", "shares" }) {
			for (Object item : data.getJSONArray(list)) {
				JSONObject o = (JSONObject) item;
				String name = o.containsKey("picture") ? o.getString("picture") : o.containsKey("cover") ? o.getString("cover")
						: o.containsKey("img") ? o.getString("img") : o.getString("activityPic");
				files.put(name, picture(name));
			}
		}
		for (Object share : data.getJSONArray("shares")) {
			String voice = ((JSONObject) share).getString("voice");
			if (!voice.isEmpty()) {
				files.put(voice, "#!AMR\n".getBytes(StandardCharsets.ISO_8859_1)); // 一段空的 AMR 录音
			}
		}
		registerMethods();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static ReplacementServer start(int port) throws IOException {
		return new ReplacementServer(port);
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(Integer.parseInt(args[0])).url());
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Serves the avatar upload (and everything else this server serves) on a second port too. */
	public void startUploadHost(int port) throws IOException {
		uploadHost = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		uploadHost.createContext("/", this::handle);
		uploadHost.start();
	}

	/**
	 * The upload host over HTTPS (EditUserActivity posts the avatar to https://up.qiniu.com), with the
	 * self-signed certificate for up.qiniu.com in upload.p12 beside this class, which the JVM must trust.
	 */
	public void startSecureUploadHost(int port) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(ReplacementServer.class.getResourceAsStream("upload.p12"), UPLOAD_KEY_PASSWORD);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, UPLOAD_KEY_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer host = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		host.setHttpsConfigurator(new HttpsConfigurator(tls));
		host.createContext("/", this::handle);
		host.start();
		secureUploadHost = host;
	}

	public void stop() {
		http.stop(0);
		if (uploadHost != null) {
			uploadHost.stop(0);
		}
		if (secureUploadHost != null) {
			secureUploadHost.stop(0);
		}
	}

	/** The check code last sent to this mobile by SMS or voice, or null. */
	public synchronized String issuedCode(String mobile) {
		return codes.get(mobile);
	}

	/** A stored field (nick, photo, password, token...) of the user with this mobile, or null. */
	public synchronized String user(String mobile, String key) {
		JSONObject user = find("users", "mobile", mobile);
		return user == null ? null : user.getString(key);
	}

	/** The newest order of the user with this mobile (tradeCode, status, payMoney...), or null. */
	public synchronized JSONObject lastOrder(String mobile) {
		List<JSONObject> orders = rows("orders", "uid", find("users", "mobile", mobile).getString("uid"));
		return orders.isEmpty() ? null : orders.get(orders.size() - 1).clone();
	}

	/** The shares (随手拍: uid, img, voice, w, h, sec, addr, praises, reports...) in the order they were posted. */
	public synchronized JSONArray shares() {
		return (JSONArray) data.getJSONArray("shares").clone();
	}

	/** A new, unread message to the user with this mobile, created now, as a notice would be. */
	public synchronized void addMessage(String mobile, String title, String summary) {
		JSONArray messages = data.getJSONArray("messages");
		JSONObject msg = new JSONObject();
		msg.put("msgId", String.valueOf(10000 + messages.size()));
		msg.put("uid", find("users", "mobile", mobile).getString("uid"));
		msg.put("title", title);
		msg.put("summary", summary);
		msg.put("created", now());
		msg.put("status", 0);
		msg.put("msgType", 8);
		msg.put("link", "");
		messages.add(msg);
	}

	/** Ends every session, so the next session-bound call gets code 21. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	/** Whether this session id is still valid. */
	public synchronized boolean hasSession(String sessionId) {
		return sessions.containsKey(sessionId);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if ("GET".equals(ex.getRequestMethod())) {
				byte[] body = path.equals("/download/scj.apk") ? ("SCJ " + data.getJSONObject("version").getString("appVer")).getBytes(StandardCharsets.UTF_8)
						: path.startsWith("/files/") ? files.get(path.substring("/files/".length())) : null;
				send(ex, body == null ? 404 : 200, body == null ? new byte[0] : body, "application/octet-stream");
			} else if (path.equals("/router")) {
				Map<String, String> p = new HashMap<String, String>();
				for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
				JSONObject reply;
				int status = 200;
				try {
					reply = route(p);
				} catch (ApiError e) {
					status = 400;
					reply = e.body;
				}
				send(ex, status, reply.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
			} else {
				upload(ex);
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	private JSONObject route(Map<String, String> p) throws ApiError {
		String name = p.get("method");
		if (name == null || name.isEmpty()) {
			throw new ApiError(26, "缺少方法名参数", null, null);
		}
		Method method = methods.get(name);
		if (method == null) {
			throw new ApiError(27, "不存在的方法名", null, null);
		}
		String sign = p.get("sign");
		if (sign == null || sign.isEmpty()) {
			throw new ApiError(24, "缺少签名参数", null, null);
		}
		boolean signed = false;
		for (String secret : SECRETS) {
			signed |= sign.equals(sign(p, secret));
		}
		if (!signed) {
			throw new ApiError(25, "无效签名", null, null);
		}
		for (String param : method.required) {
			if (p.get(param) == null) {
				throw new ApiError(32, "缺少必选参数", "isv.missing-parameter:" + param, "缺少必选参数 " + param);
			}
		}
		JSONObject user = null;
		if (method.session) {
			String uid = sessions.get(p.get("sessionId"));
			if (uid == null) {
				throw new ApiError(21, "无效的会话", null, null);
			}
			user = find("users", "uid", uid);
		}
		return method.call.call(p, user);
	}

	/** MD5(secret + name1 value1 name2 value2 ... + secret), names sorted, sign left out, upper-case hex. */
	private static String sign(Map<String, String> p, String secret) {
		StringBuilder sb = new StringBuilder(secret);
		for (Map.Entry<String, String> e : new TreeMap<String, String>(p).entrySet()) {
			if (!e.getKey().equals("sign")) {
				sb.append(e.getKey()).append(e.getValue());
			}
		}
		sb.append(secret);
		return md5(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String md5(byte[] bytes) {
		try {
			return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void registerMethods() {
		methods.put("account.login", new Method(false, (p, u) -> {
			JSONObject user = registeredUser(p.get("mobileNO"));
			if (!user.getString("password").equals(p.get("password"))) {
				throw isv("isv.account-service-error:password", "密码错误");
			}
			return userInfo(user);
		}, "mobileNO", "password"));
		methods.put("account.autoLogin", new Method(false, (p, u) -> {
			JSONObject user = find("users", "authCode", p.get("authCode"));
			if (user == null) {
				throw isv("isv.invalid-paramete:authCode", "授权码无效，请重新登录");
			}
			if (p.get("devCode") != null) {
				user.put("token", p.get("devCode"));
			}
			return userInfo(user);
		}, "authCode"));
		methods.put("account.checkCode.get", new Method(false, (p, u) -> {
			checkMobile(p.get("mobileNO"));
			if (find("users", "mobile", p.get("mobileNO")) != null) {
				throw isv("isv.account-service-error:actived", "您已注册，请直接登录");
			}
			return issueCode(p.get("mobileNO"), false);
		}, "mobileNO"));
		methods.put("account.voiceCheckCode.get", new Method(false, (p, u) -> {
			checkMobile(p.get("mobileNO"));
			return issueCode(p.get("mobileNO"), true);
		}, "mobileNO"));
		methods.put("account.password.apply", new Method(false, (p, u) -> {
			registeredUser(p.get("mobileNO"));
			return issueCode(p.get("mobileNO"), false);
		}, "mobileNO"));
		methods.put("account.register.step2", new Method(false, (p, u) -> {
			String mobile = p.get("mobileNO");
			checkMobile(mobile);
			if (find("users", "mobile", mobile) != null) {
				throw isv("isv.account-service-error:actived", "您已注册，请直接登录");
			}
			useCode(mobile, p.get("checkCode"));
			checkPassword(p.get("password"), "password");
			int uid = 0;
			for (Object o : data.getJSONArray("users")) {
				uid = Math.max(uid, ((JSONObject) o).getIntValue("uid"));
			}
			JSONObject user = new JSONObject();
			user.put("uid", String.valueOf(uid + 1));
			user.put("mobile", mobile);
			user.put("password", p.get("password"));
			user.put("authCode", UUID.randomUUID().toString().replace("-", ""));
			user.put("nick", "车主" + mobile.substring(7));
			user.put("sex", 1);
			user.put("photo", "");
			user.put("token", "");
			user.put("cars", new JSONArray());
			user.put("coupons", new JSONArray());
			user.put("hongbao", "0.00");
			data.getJSONArray("users").add(user);
			JSONObject r = userInfo(user);
			r.put("successful", true); // 另一版本的注册页据此再登录
			return r;
		}, "mobileNO", "checkCode", "password"));
		methods.put("account.password.reset", new Method(false, (p, u) -> {
			JSONObject user = registeredUser(p.get("mobileNO"));
			useCode(p.get("mobileNO"), p.get("checkCode"));
			checkPassword(p.get("password"), "password");
			user.put("password", p.get("password"));
			return successful();
		}, "mobileNO", "checkCode", "password"));
		methods.put("account.password.update", new Method(true, (p, user) -> {
			if (!user.getString("password").equals(p.get("origPwd"))) {
				throw isv("isv.account-service-error:origPwd_unMatch", "旧密码不匹配");
			}
			checkPassword(p.get("newPwd"), "newPwd");
			user.put("password", p.get("newPwd"));
			return successful();
		}, "origPwd", "newPwd"));
		methods.put("account.info.update", new Method(true, (p, user) -> {
			if (!NICK.matcher(p.get("nick")).matches()) {
				throw isv("isv.invalid-paramete:nick", "昵称长度2-10个字母，数字，汉字");
			}
			if (!p.get("sex").equals("1") && !p.get("sex").equals("2")) {
				throw isv("isv.invalid-paramete:sex", "性别错误");
			}
			user.put("nick", p.get("nick"));
			user.put("sex", Integer.parseInt(p.get("sex")));
			if (p.get("photo") != null) {
				user.put("photo", p.get("photo"));
			}
			return successful();
		}, "nick", "sex"));
		methods.put("account.logout", new Method(false, (p, u) -> {
			sessions.remove(p.get("sessionId"));
			return successful();
		}));
		methods.put("account.token.update", new Method(true, (p, user) -> {
			user.put("token", p.get("token"));
			return successful();
		}, "token"));
		methods.put("person.uptoken.get", new Method(true, (p, user) -> {
			String token = UUID.randomUUID().toString().replace("-", "");
			long expires = System.currentTimeMillis() + 3600 * 1000L;
			upTokens.put(token, expires);
			JSONObject r = new JSONObject();
			r.put("uptoken", token);
			r.put("expires", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(expires)));
			return r;
		}));
		methods.put("car.default.update", new Method(true, (p, user) -> {
			JSONObject car = car(user, p.get("defaultCarId"));
			for (Object o : user.getJSONArray("cars")) {
				((JSONObject) o).put("isDefault", o == car ? 1 : 0);
			}
			return carList(user);
		}, "defaultCarId"));
		methods.put("app.base.opt", new Method(false, (p, u) -> {
			JSONObject r = data.getJSONObject("version").clone();
			r.put("appDownUrl", url() + "/download/scj.apk");
			int unread = 0;
			for (Object o : data.getJSONArray("messages")) {
				JSONObject msg = (JSONObject) o;
				if (msg.getString("uid").equals(p.get("uid")) && msg.getIntValue("status") == 0) {
					unread++;
				}
			}
			int newWz = 0;
			JSONObject user = find("users", "uid", p.get("uid"));
			for (Object o : data.getJSONArray("violations")) {
				JSONObject wz = (JSONObject) o;
				if (user != null && wz.getIntValue("isNew") == 1 && find(user.getJSONArray("cars"), "carNO", wz.getString("carNO")) != null) {
					newWz++;
				}
			}
			r.put("unReadedCount", unread);
			r.put("newWzCnt", newWz);
			return r;
		}));
		methods.put("weather.info.get", new Method(false, (p, u) -> {
			JSONObject city = find("cities", "city", p.get("city"));
			if (city == null) {
				throw isv("isv.weather-service-error:city_not_found", "暂无该城市的天气信息");
			}
			return city.getJSONObject("weather");
		}, "city"));
		methods.put("app.filter.get", new Method(false, (p, u) -> {
			JSONObject r = new JSONObject();
			r.put("list", data.getJSONArray("serviceTypes"));
			return r;
		}));
		methods.put("app.index.get", new Method(false, (p, u) -> {
			JSONArray list = new JSONArray();
			for (Object o : data.getJSONArray("products")) {
				JSONObject product = (JSONObject) o;
				if (product.getJSONArray("cityIds").contains(p.get("cityId"))
						&& (p.get("serviceType").equals("0") || product.getString("serviceType").equals(p.get("serviceType")))) {
					JSONObject item = new JSONObject();
					for (String key : new String[] { "id", "title", "picture", "serviceUrl" }) {
						item.put(key, product.get(key));
					}
					list.add(item);
				}
			}
			JSONObject r = new JSONObject();
			r.put("url", url() + "/files/");
			r.put("serviceList", list);
			return r;
		}, "cityId", "serviceType"));
		methods.put("app.activity.get", new Method(false, (p, u) -> {
			JSONArray list = new JSONArray();
			String today = LocalDate.now().toString();
			for (Object o : data.getJSONArray("activities")) {
				JSONObject activity = (JSONObject) o;
				if (activity.getJSONArray("cityIds").contains(p.get("cityId"))) {
					JSONObject item = new JSONObject();
					item.put("status", activity.getString("endDate").compareTo(today) >= 0 ? 1 : 0);
					item.put("activityUrl", activity.getString("activityUrl"));
					item.put("activityPic", activity.getString("activityPic"));
					list.add(item);
				}
			}
			JSONObject r = new JSONObject();
			r.put("url", url() + "/files/");
			r.put("list", list);
			return r;
		}, "cityId"));
		methods.put("vip.times.get", new Method(false, (p, u) -> {
			JSONObject user = find("users", "uid", p.get("uid"));
			if (user == null) {
				throw isv("isv.user-not-exist:invalid-uid", "用户不存在");
			}
			JSONObject vip = user.getJSONObject("vip");
			JSONObject r = new JSONObject();
			r.put("times", vip == null ? 0 : vip.getIntValue("times"));
			r.put("serviceId", vip == null ? data.getJSONArray("services").getJSONObject(0).getString("serviceId") : vip.getString("serviceId"));
			r.put("expired", vip == null ? "" : vip.getString("expired"));
			return r;
		}, "uid"));
		methods.put("msg.list.get", new Method(false, (p, u) -> {
			// 另一版本以 ct 传分页时间，读 ct、text
			String created = p.containsKey("created") ? p.get("created") : p.get("ct");
			JSONObject r = page(rows("messages", "uid", p.get("uid")), "created", created, p.get("sort"));
			JSONArray list = new JSONArray();
			for (Object o : r.getJSONArray("list")) {
				JSONObject item = ((JSONObject) o).clone();
				item.remove("uid");
				item.put("ct", item.getString("created"));
				item.put("text", item.getString("summary"));
				list.add(item);
				((JSONObject) o).put("status", 1);
			}
			r.put("list", list);
			return r;
		}, "uid"));
		registerShopMethods();
		registerPayMethods();
		registerCarMethods();
		registerVehicleMethods();
		registerTrafficMethods();
		registerMemberMethods();
	}

	/** Shops, their comments, and the user's orders. */
	private void registerShopMethods() {
		methods.put("sp.list.get", new Method(false, (p, u) -> shopList(p, false), "lat", "lng", "cityId", "areaId", "pageNO"));
		methods.put("vip.sp.list.get", new Method(false, (p, u) -> shopList(p, true), "lat", "lng", "cityId", "areaId", "pageNO"));
		methods.put("sp.detail.get", new Method(false, (p, u) -> {
			JSONObject shop = shop(p.get("spId"));
			JSONArray pics = new JSONArray();
			pics.add(shop.getString("cover"));
			JSONObject r = new JSONObject();
			r.put("sp", shopView(shop));
			r.put("picList", pics);
			return r;
		}, "spId"));
		methods.put("core.comment.list.get", new Method(false,
				(p, u) -> page(rows("comments", "spId", p.get("spId")), "created", p.get("created"), p.get("sort")), "spId"));
		methods.put("core.order.list.get", new Method(false, (p, u) -> {
			List<JSONObject> orders = new ArrayList<JSONObject>();
			for (JSONObject order : rows("orders", "uid", p.get("uid"))) {
				// queryType 0: 全部；1: 未服务（已支付）；2: 已服务
				if (p.get("queryType").equals("0") || order.getIntValue("status") == (p.get("queryType").equals("1") ? 4 : 5)) {
					orders.add(orderView(order));
				}
			}
			JSONObject r = page(orders, "created", p.get("created"), p.get("sort"));
			r.put("url", url() + "/files/");
			return r;
		}, "uid", "queryType"));
		methods.put("core.order.detail.get", new Method(false, (p, u) -> {
			JSONObject order = find("orders", "tradeCode", p.get("tradeCode"));
			if (order == null) {
				throw isv("isv.order-not-exist:invalid-tradeCode", "订单不存在");
			}
			JSONObject view = orderView(order);
			int sold = 0;
			for (JSONObject o : rows("orders", "serviceId", order.getString("serviceId"))) {
				sold += o.getIntValue("status") >= 4 ? o.getIntValue("quantity") : 0;
			}
			view.put("purcharseCount", sold);
			view.put("cancelEnable", order.getIntValue("status") == 4 ? 1 : 2); // 2: 不能取消
			JSONObject comment = find("comments", "comid", order.getString("commId"));
			JSONObject shop = find("shops", "spId", order.getString("spId"));
			JSONObject r = new JSONObject();
			r.put("order", view);
			r.put("serviceCode", order.getString("serviceCode"));
			r.put("score", order.getIntValue("score"));
			r.put("commentContent", comment == null ? "" : comment.getString("content"));
			r.put("url", url() + "/files/");
			r.put("serviceUrl", find("services", "serviceId", order.getString("serviceId")).getString("serviceUrl"));
			if (shop != null) {
				r.put("sp", shopView(shop));
			}
			return r;
		}, "tradeCode"));
		methods.put("core.order.cancel", new Method(true, (p, user) -> {
			JSONObject order = order(user, p.get("tradeCode"), 4, "isv.core-service-error:order_status_error", "订单状态不是已支付状态，请刷新页面");
			order.put("status", 3);
			order.put("cancelReason", p.get("cancelReason"));
			addWashes(user, order, -1);
			return successful();
		}, "tradeCode", "cancelReason"));
		methods.put("core.comment.submit", new Method(true, (p, user) -> {
			JSONObject order = order(user, p.get("tradeCode"), 5, "isv.core-service-error:wrong_order_status", "订单状态错误无法评价");
			if (!order.getString("commId").equals("0")) {
				throw isv("isv.core-service-error:duplicate_comment", "不允许重复提交评价");
			}
			String reqNm = find("services", "serviceId", order.getString("serviceId")).getString("name");
			order.put("commId", comment(user, order.getString("spId"), reqNm, p.get("score"), p.get("content")).getString("comid"));
			order.put("score", Integer.parseInt(p.get("score")));
			// 评价红包活动：评价页据此提示分享给微信好友
			return data.getJSONObject("commentShare").clone();
		}, "tradeCode", "score"));
		methods.put("order.comment.save", new Method(true, (p, user) -> {
			// result 0: 好评，1: 差评
			comment(user, shop(p.get("sp_id")).getString("spId"), "", p.get("result").equals("0") ? "5" : "1", p.get("content"));
			return successful();
		}, "sp_id", "result"));
	}

	/** VIP washes: the QR code, prices, orders paid through Alipay or WeChat. */
	private void registerPayMethods() {
		methods.put("vip.qr.str.get", new Method(true, (p, user) -> {
			JSONObject vip = user.getJSONObject("vip");
			if (vip == null || vip.getIntValue("times") == 0) {
				throw isv("isv.vip-service-error:wash_no_times", "洗车次数为零,请重新购买");
			}
			user.put("qr", "SCJ" + user.getString("uid") + String.format("%08d", random.nextInt(100000000)));
			JSONObject r = new JSONObject();
			r.put("data", user.getString("qr"));
			return r;
		}));
		methods.put("vip.qr.clear", new Method(true, (p, user) -> {
			user.remove("qr");
			return successful();
		}));
		// selectedCouponUserId "0": 未选优惠券
		methods.put("order.paymoney.get", new Method(true, (p, user) -> payment(p, user, "0".equals(p.get("selectedCouponUserId")) ? null : p.get("selectedCouponUserId")),
				"serviceId", "quantity"));
		methods.put("order.service.create.alipay", new Method(true, (p, user) -> {
			JSONObject order = createOrder(p, user, 1);
			JSONObject r = new JSONObject();
			r.put("tradeCode", order.getString("tradeCode"));
			// 交给支付宝 PayTask 的订单信息
			r.put("data", "partner=\"" + data.getJSONObject("pay").getString("alipayPartner") + "\"&out_trade_no=\"" + order.getString("tradeCode")
					+ "\"&subject=\"" + orderView(order).getString("title") + "\"&total_fee=\"" + order.getString("payMoney") + "\"");
			return r;
		}, "serviceId", "quantity"));
		methods.put("order.service.create.wx", new Method(true, (p, user) -> {
			JSONObject order = createOrder(p, user, 2);
			JSONObject pay = data.getJSONObject("pay");
			// 微信 PayReq 的各字段
			JSONObject r = new JSONObject();
			r.put("tradeCode", order.getString("tradeCode"));
			r.put("appid_", pay.getString("wxAppId"));
			r.put("noncestr_", UUID.randomUUID().toString().replace("-", ""));
			r.put("package_", "Sign=WXPay");
			r.put("partnerid_", pay.getString("wxPartnerId"));
			r.put("prepayid_", "wx" + order.getString("tradeCode"));
			r.put("timestamp_", String.valueOf(System.currentTimeMillis() / 1000));
			StringBuilder signed = new StringBuilder();
			for (String key : new String[] { "appid", "noncestr", "package", "partnerid", "prepayid", "timestamp" }) {
				signed.append(signed.length() == 0 ? "" : "&").append(key).append('=').append(r.getString(key + "_"));
			}
			r.put("sign_", md5(signed.toString().getBytes(StandardCharsets.UTF_8)));
			return r;
		}, "serviceId", "quantity"));
		methods.put("order.pay.cancel", new Method(true, (p, user) -> {
			order(user, p.get("tradeCode"), 1, "isv.core-service-error:order_status_error", "订单不是待支付状态").put("status", 3);
			return successful();
		}, "tradeCode"));
	}

	/** The user's cars and their traffic violations. */
	private void registerCarMethods() {
		methods.put("car.info.get", new Method(true, (p, user) -> {
			JSONObject car = car(user, p.get("carId")).clone();
			car.put("prefix", car.getString("carNO").substring(0, 2));
			car.put("carNO", car.getString("carNO").substring(2));
			JSONObject r = new JSONObject();
			r.put("data", car);
			return r;
		}, "carId"));
		methods.put("car.info.insert", new Method(true, (p, user) -> {
			saveCar(p, user, null);
			return carList(user);
		}, "prefix", "carNO", "brand", "series", "model"));
		methods.put("car.info.update", new Method(true, (p, user) -> {
			saveCar(p, user, car(user, p.get("carId")));
			return carList(user);
		}, "carId", "prefix", "carNO", "brand", "series", "model"));
		methods.put("car.info.delete", new Method(true, (p, user) -> {
			user.getJSONArray("cars").remove(car(user, p.get("carId")));
			return carList(user);
		}, "carId"));
		methods.put("wz.info.get", new Method(true, (p, user) -> {
			// carId "0": 新车辆
			JSONObject car = saveCar(p, user, p.get("carId").equals("0") ? null : car(user, p.get("carId")));
			JSONObject r = carList(user);
			r.put("wzCount", rows("violations", "carNO", car.getString("carNO")).size());
			return r;
		}, "carId", "prefix", "carNO", "brand", "series", "model"));
		methods.put("wz.list.get", new Method(false, (p, u) -> {
			JSONObject r = page(rows("violations", "carNO", p.get("carNO")), "wzTime", p.get("wzTime"), p.get("sort"));
			for (Object o : r.getJSONArray("list")) {
				((JSONObject) o).put("isNew", 0);
			}
			return r;
		}, "carNO"));
		methods.put("app.brand.check", new Method(false, (p, u) -> {
			// 车型库的当前版本；与 app 已有的文件名相同时 app 不下载
			JSONObject r = new JSONObject();
			r.put("fileName", data.getString("brandDb"));
			r.put("downloadUrl", url() + "/download/" + data.getString("brandDb"));
			return r;
		}));
	}

	/** The other version's vehicles: move plates bound to cars, moving a car by its plate, deleting a car, the model picker. */
	private void registerVehicleMethods() {
		methods.put("car.tcp.bind", new Method(true, (p, user) -> {
			JSONObject car = car(user, p.get("carId"));
			String tcpNO = movePlate(p.get("tcpNO"));
			JSONObject bound = plateCar(tcpNO);
			if (bound != null && bound != car) {
				throw isv("isv.account-service-error:tcpNO_exsited", "挪车牌号已经被其他车辆使用");
			}
			car.put("tcpId", tcpNO);
			return successful();
		}, "carId", "tcpNO"));
		methods.put("car.tcp.unbind", new Method(true, (p, user) -> {
			car(user, p.get("carId")).put("tcpId", "0");
			return successful();
		}, "carId"));
		methods.put("obd.car.delete", new Method(true, (p, user) -> {
			user.getJSONArray("cars").remove(car(user, p.get("carId")));
			JSONObject r = carList(user);
			r.put("url", url() + "/files/");
			return r;
		}, "carId"));
		methods.put("car.move", new Method(true, (p, user) -> {
			// 通知车主由外部的电话网关完成；这里检查挪车牌并记下每块牌最近一次挪车的时间
			String tcpNO = movePlate(p.get("tcpNO"));
			JSONObject car = plateCar(tcpNO);
			if (car == null) {
				throw isv("isv.tcp-not-exist:invalid-tcpNO", "挪车牌未绑定车辆");
			}
			if (user.getJSONArray("cars").contains(car)) {
				throw isv("isv.call-service-error:same_no", "不能给自己的车挪车");
			}
			Long last = moveCalls.get(tcpNO);
			if (last != null && System.currentTimeMillis() - last < 30000) {
				throw isv("isv.call-service-error:often_call", "30秒内不能重复挪车");
			}
			moveCalls.put(tcpNO, System.currentTimeMillis());
			return successful();
		}, "tcpNO"));
		methods.put("manager.brand.get", new Method(false, (p, u) -> {
			// 品牌按首字母排列；c 为标志图名
			JSONArray list = new JSONArray();
			for (Object o : data.getJSONArray("carBrands")) {
				JSONObject brand = (JSONObject) o;
				JSONObject item = new JSONObject();
				item.put("id", brand.getString("brand"));
				item.put("k", brand.getString("letter"));
				item.put("c", find("carModels", "brand", brand.getString("brand")).getString("brandCD"));
				item.put("n", brand.getString("name"));
				list.add(item);
			}
			list.sort((a, b) -> ((JSONObject) a).getString("k").compareTo(((JSONObject) b).getString("k")));
			JSONObject r = new JSONObject();
			r.put("url", url() + "/files/");
			r.put("list", list);
			return r;
		}));
		methods.put("manager.series.get", new Method(false, (p, u) -> {
			// 车系按厂商分组，依厂商的顺序排列；k 为所属厂商
			JSONArray mfrs = new JSONArray();
			JSONArray series = new JSONArray();
			for (JSONObject maker : rows("carMakers", "brand", p.get("brandId"))) {
				JSONObject m = new JSONObject();
				m.put("id", maker.getString("makerId"));
				m.put("n", maker.getString("name"));
				mfrs.add(m);
				for (Object id : maker.getJSONArray("series")) {
					JSONObject s = new JSONObject();
					s.put("id", id);
					s.put("k", maker.getString("makerId"));
					s.put("n", find("carModels", "series", (String) id).getString("seriesNM"));
					series.add(s);
				}
			}
			JSONObject r = new JSONObject();
			r.put("mfrs", mfrs);
			r.put("series", series);
			return r;
		}, "brandId"));
		methods.put("manager.model.get", new Method(false, (p, u) -> {
			JSONArray list = new JSONArray();
			for (JSONObject model : rows("carModels", "series", p.get("seriesId"))) {
				JSONObject item = new JSONObject();
				item.put("id", model.getString("model"));
				item.put("n", model.getString("modelNM"));
				item.put("d", data.getJSONObject("displacements").getString(model.getString("model")));
				list.add(item);
			}
			JSONObject r = new JSONObject();
			r.put("list", list);
			return r;
		}, "seriesId"));
	}

	/** A move plate number (8 digits) that was issued. */
	private String movePlate(String tcpNO) throws ApiError {
		if (!tcpNO.matches("\\d{8}")) {
			throw isv("isv.invalid-paramete:tcpNO", "挪车牌号错误");
		}
		if (!data.getJSONArray("movePlates").contains(tcpNO)) {
			throw isv("isv.tcp-not-exist:invalid-tcpNO", "不存在的挪车牌号");
		}
		return tcpNO;
	}

	/** The car this move plate is bound to, or null. */
	private JSONObject plateCar(String tcpNO) {
		for (Object o : data.getJSONArray("users")) {
			JSONObject car = find(((JSONObject) o).getJSONArray("cars"), "tcpId", tcpNO);
			if (car != null) {
				return car;
			}
		}
		return null;
	}

	/** 随手拍：路况照片（可带语音）的分享，个人的分享、被赞和被评，评论、赞、举报，以及问路况。 */
	private void registerTrafficMethods() {
		methods.put("traffic.uptoken.get", methods.get("person.uptoken.get"));
		methods.put("traffic.info.share", new Method(true, (p, user) -> {
			if (!files.containsKey(p.get("img"))) {
				throw isv("isv.invalid-paramete:img", "图片未上传");
			}
			JSONObject share = new JSONObject();
			share.put("id", String.valueOf(nextId++));
			share.put("uid", user.getString("uid"));
			for (String key : new String[] { "city", "lat", "lng", "img", "voice", "w", "h", "addr", "sec" }) {
				share.put(key, p.getOrDefault(key, ""));
			}
			share.put("time", now());
			share.put("praises", new JSONArray());
			share.put("reports", new JSONArray());
			data.getJSONArray("shares").add(share);
			JSONObject r = new JSONObject();
			r.put("id", share.getString("id"));
			return r;
		}, "lat", "lng", "city", "img"));
		methods.put("person.traffic.total", new Method(false, (p, u) -> {
			List<JSONObject> shares = rows("shares", "uid", p.get("uid"));
			int praises = 0;
			int comments = 0;
			for (JSONObject share : shares) {
				praises += share.getJSONArray("praises").size();
				comments += rows("shareComments", "tid", share.getString("id")).size();
			}
			JSONObject counts = new JSONObject();
			counts.put("tc", String.valueOf(shares.size()));
			counts.put("tzc", String.valueOf(praises));
			counts.put("tpc", String.valueOf(comments));
			JSONObject r = new JSONObject();
			r.put("data", counts);
			return r;
		}, "uid"));
		methods.put("person.traffic.get", new Method(false, (p, u) -> {
			// queryType 0: 全部分享；1: 被赞过的；2: 被评论过的
			List<JSONObject> shares = new ArrayList<JSONObject>();
			for (JSONObject share : rows("shares", "uid", p.get("uid"))) {
				if (p.get("queryType").equals("0") || (p.get("queryType").equals("1") ? !share.getJSONArray("praises").isEmpty()
						: !rows("shareComments", "tid", share.getString("id")).isEmpty())) {
					shares.add(share);
				}
			}
			JSONArray list = new JSONArray();
			for (JSONObject share : olderPage(shares, "time", p.get("created"))) {
				JSONObject item = new JSONObject();
				for (String key : new String[] { "id", "img", "voice", "sec", "addr", "w", "h", "time" }) {
					item.put(key, share.get(key));
				}
				item.put("loc", Arrays.asList(share.getDoubleValue("lng"), share.getDoubleValue("lat")));
				item.put("zc", String.valueOf(share.getJSONArray("praises").size()));
				item.put("pc", String.valueOf(rows("shareComments", "tid", share.getString("id")).size()));
				item.put("nk", find("users", "uid", share.getString("uid")).getString("nick"));
				item.put("created", share.getString("time"));
				list.add(item);
			}
			JSONObject r = new JSONObject();
			r.put("list", list);
			r.put("url", url() + "/files/");
			return r;
		}, "uid", "created", "queryType"));
		methods.put("traffic.comment.get", new Method(false, (p, u) -> {
			JSONObject share = share(p.get("tid"));
			JSONArray list = new JSONArray();
			for (JSONObject comment : olderPage(rows("shareComments", "tid", share.getString("id")), "created", p.get("created"))) {
				JSONObject writer = find("users", "uid", comment.getString("uid"));
				JSONObject user = new JSONObject();
				user.put("uid", writer.getString("uid"));
				user.put("nk", writer.getString("nick"));
				user.put("photo", writer.getString("photo"));
				user.put("sex", writer.getIntValue("sex"));
				JSONObject item = new JSONObject();
				item.put("user", user);
				item.put("content", comment.getString("content"));
				item.put("created", comment.getLongValue("created"));
				list.add(item);
			}
			JSONObject r = new JSONObject();
			r.put("isGreated", share.getJSONArray("praises").contains(p.get("uid")));
			r.put("list", list);
			r.put("url", url() + "/files/");
			return r;
		}, "tid", "created"));
		methods.put("traffic.info.great", new Method(true, (p, user) -> {
			JSONArray praises = share(p.get("tid")).getJSONArray("praises");
			if (!praises.contains(user.getString("uid"))) {
				praises.add(user.getString("uid"));
			}
			return successful();
		}, "tid"));
		methods.put("traffic.info.comment", new Method(true, (p, user) -> {
			JSONObject comment = new JSONObject();
			comment.put("tid", share(p.get("tid")).getString("id"));
			comment.put("uid", user.getString("uid"));
			comment.put("content", p.get("content"));
			comment.put("created", System.currentTimeMillis());
			data.getJSONArray("shareComments").add(comment);
			return successful();
		}, "tid", "content"));
		methods.put("traffic.info.report", new Method(true, (p, user) -> {
			JSONArray reports = share(p.get("id")).getJSONArray("reports");
			if (!reports.contains(user.getString("uid"))) {
				reports.add(user.getString("uid"));
			}
			return successful();
		}, "id"));
		methods.put("traffic.info.ask", new Method(false, (p, u) -> {
			if (find("cities", "city", p.get("city")) == null) {
				throw isv("isv.traffic-service-error:city_not_supported", "暂不支持该城市的路况");
			}
			List<JSONObject> shares = new ArrayList<JSONObject>();
			for (JSONObject share : rows("shares", "city", p.get("city"))) {
				if (share.getString("addr").contains(p.get("rd"))) {
					shares.add(share);
				}
			}
			// v: 读给车主听的路况；没有车友分享过这条路时为空
			JSONObject r = new JSONObject();
			r.put("v", "");
			if (!shares.isEmpty()) {
				JSONObject last = olderPage(shares, "time", "0").get(0);
				r.put("v", p.get("rd") + "：" + shares.size() + "条车友分享，最新一条" + last.getString("time").substring(5, 16) + "在" + last.getString("addr"));
			}
			return r;
		}, "city", "rd"));
	}

	/** 分享或评论按 field 从新到旧，比游标 created 早的一页（"0" 为第一页），每页 15 条，与另一版本的列表相同。 */
	private static List<JSONObject> olderPage(List<JSONObject> rows, String field, String created) {
		List<JSONObject> older = new ArrayList<JSONObject>();
		for (JSONObject row : rows) {
			if (created.equals("0") || row.getString(field).compareTo(created) < 0) {
				older.add(row);
			}
		}
		older.sort((a, b) -> b.getString(field).compareTo(a.getString(field)));
		return older.subList(0, Math.min(15, older.size()));
	}

	private JSONObject share(String tid) throws ApiError {
		JSONObject share = find("shares", "id", tid);
		if (share == null) {
			throw isv("isv.traffic-service-error:traffic_not_exist", "该分享已被删除");
		}
		return share;
	}

	/** 会员卡（另一版本）：推荐商家、领卡、卡详情与删除、卡的流水、商家消息和分店，按服务大类找门店，流水评价。 */
	private void registerMemberMethods() {
		methods.put("member.recommend.sp.get", new Method(false, (p, u) -> {
			// 商家以其总店（mainSpId 即总店的 spId）出现
			List<JSONObject> shops = new ArrayList<JSONObject>();
			for (JSONObject shop : cityShops(p)) {
				if (find("merchants", "mainSpId", shop.getString("spId")) != null) {
					shops.add(shop);
				}
			}
			return storePage(p, shops, false);
		}, "lat", "lng", "city", "pageNO"));
		methods.put("order.sp.get", new Method(false, (p, u) -> {
			// bt: 服务大类，即 serviceType；sortType 0: 按距离，1: 按好评率
			List<JSONObject> shops = new ArrayList<JSONObject>();
			for (JSONObject shop : cityShops(p)) {
				boolean offers = false;
				for (Object o : shop.getJSONArray("services")) {
					offers |= find("services", "serviceId", ((JSONObject) o).getString("serviceId")).getString("serviceType").equals(p.get("bt"));
				}
				if (offers) {
					shops.add(shop);
				}
			}
			return storePage(p, shops, "1".equals(p.get("sortType")));
		}, "bt", "lat", "lng", "city", "pageNO", "sortType"));
		methods.put("order.bs.get", new Method(false, (p, u) -> {
			JSONArray list = new JSONArray();
			for (Object o : data.getJSONArray("serviceTypes")) {
				JSONObject category = new JSONObject();
				category.put("id", ((JSONObject) o).getString("serviceType"));
				category.put("name", ((JSONObject) o).getString("serviceDesc"));
				list.add(category);
			}
			JSONObject r = new JSONObject();
			r.put("data", list);
			return r;
		}));
		methods.put("member.sp.get", new Method(false, (p, u) -> {
			JSONObject merchant = find("merchants", "mainSpId", p.get("mainSpId"));
			if (merchant == null) {
				throw isv("isv.sp-not-exist:invalid-mainSpId", "商家不存在");
			}
			JSONArray list = new JSONArray();
			for (Object spId : merchant.getJSONArray("spIds")) {
				list.add(store(shop((String) spId)));
			}
			JSONObject r = new JSONObject();
			r.put("list", list);
			return r;
		}, "mainSpId"));
		methods.put("member.card.receive", new Method(true, (p, user) -> {
			JSONObject merchant = find("merchants", "mainSpId", p.get("mainSpId"));
			if (merchant == null) {
				throw isv("isv.sp-not-exist:invalid-mainSpId", "商家不存在");
			}
			// 已有该商家的卡：successful 为 false
			for (JSONObject card : rows("memberCards", "uid", user.getString("uid"))) {
				if (card.getString("mainSpId").equals(p.get("mainSpId"))) {
					JSONObject r = new JSONObject();
					r.put("successful", false);
					return r;
				}
			}
			// 新领的卡为临时会员：没有卡号，余额为零
			JSONObject card = new JSONObject();
			card.put("cardId", String.valueOf(nextId++));
			card.put("uid", user.getString("uid"));
			card.put("mainSpId", p.get("mainSpId"));
			card.put("sp_id", p.get("mainSpId"));
			card.put("cardNO", "");
			card.put("balance", 0);
			card.put("expireDate", LocalDate.now().plusYears(1).toString());
			card.put("created", now());
			data.getJSONArray("memberCards").add(card);
			return successful();
		}, "mainSpId"));
		methods.put("member.card.detail", new Method(false, (p, u) -> {
			JSONObject card = find("memberCards", "cardId", p.get("cardId"));
			if (card == null) {
				throw isv("isv.card-not-exist:invalid-cardId", "会员卡不存在");
			}
			JSONObject merchant = find("merchants", "mainSpId", card.getString("mainSpId"));
			JSONObject shop = find("shops", "spId", card.getString("sp_id"));
			JSONObject view = card.clone();
			for (String key : new String[] { "cardName", "cardType", "discount" }) {
				view.put(key, merchant.get(key));
			}
			view.put("tel", shop.getString("phone"));
			view.put("addr", shop.getString("address"));
			JSONObject r = new JSONObject();
			r.put("data", view);
			return r;
		}, "cardId"));
		methods.put("member.card.delete", new Method(true, (p, user) -> {
			data.getJSONArray("memberCards").remove(owned("memberCards", "cardId", p.get("cardId"), user));
			return successful();
		}, "cardId"));
		methods.put("member.trans.get", new Method(false,
				(p, u) -> page(rows("memberTrans", "cardId", p.get("cardId")), "created", p.get("created"), p.get("sort")), "uid", "cardId"));
		methods.put("member.trans.all", new Method(false,
				(p, u) -> page(rows("memberTrans", "uid", p.get("uid")), "created", p.get("created"), p.get("sort")), "uid"));
		methods.put("member.trans.delete", new Method(true, (p, user) -> {
			data.getJSONArray("memberTrans").remove(owned("memberTrans", "transId", p.get("transId"), user));
			return successful();
		}, "cardId", "transId"));
		methods.put("member.comment.save", new Method(true, (p, user) -> {
			// 每条流水只能评价一次；再评价时 successful 为 false；result 0: 好评，1: 差评
			JSONObject trans = owned("memberTrans", "transId", p.get("transId"), user);
			if (trans.getLongValue("comId") != 0) {
				JSONObject r = new JSONObject();
				r.put("successful", false);
				return r;
			}
			JSONObject comment = comment(user, shop(p.get("sp_id")).getString("spId"), trans.getString("stnms"), p.get("result").equals("0") ? "5" : "1", p.get("content"));
			trans.put("comId", Long.parseLong(comment.getString("comid")));
			return successful();
		}, "transId", "sp_id", "result"));
		methods.put("msg.sp.get", new Method(false, (p, u) -> {
			// sp_id "0": 发给商家所有分店的消息
			List<JSONObject> msgs = new ArrayList<JSONObject>();
			for (JSONObject msg : rows("merchantMsgs", "mainSpId", p.get("mainSpId"))) {
				if (msg.getString("sp_id").equals("0") || msg.getString("sp_id").equals(p.get("sp_id"))) {
					msgs.add(msg);
				}
			}
			JSONObject r = page(msgs, "created", p.get("created"), p.get("sort"));
			r.put("imgUrl", url() + "/files/");
			r.put("mpUrl", "http://mp.app.example/client/spmsg/v_detail?id=");
			return r;
		}, "mainSpId", "sp_id"));
	}

	/** The user's row of a list (a card, a transaction) whose key has this value. */
	private JSONObject owned(String list, String key, String value, JSONObject user) throws ApiError {
		JSONObject row = find(list, key, value);
		if (row == null || !row.getString("uid").equals(user.getString("uid"))) {
			throw isv("isv.member-service-error:" + key + "_not_exist", "记录不存在或已删除");
		}
		return row;
	}

	/** The shops of the city named by "city" whose names contain the keyword, when one is given. */
	private List<JSONObject> cityShops(Map<String, String> p) {
		JSONObject city = find("cities", "city", p.get("city"));
		List<JSONObject> shops = new ArrayList<JSONObject>();
		for (JSONObject shop : city == null ? new ArrayList<JSONObject>() : rows("shops", "cityId", city.getString("cityId"))) {
			if (p.get("keyword") == null || shop.getString("spNm").contains(p.get("keyword"))) {
				shops.add(shop);
			}
		}
		return shops;
	}

	/** A page (pageNO from 0) of shops as stores, nearest to lat and lng first, or best rated first. */
	private JSONObject storePage(Map<String, String> p, List<JSONObject> shops, boolean byRate) {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject shop : shops) {
			JSONObject item = store(shop);
			item.put("dis", distance(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng")), shop.getDoubleValue("lat"), shop.getDoubleValue("lng")));
			all.add(item);
		}
		all.sort(byRate ? (a, b) -> b.getIntValue("rate") - a.getIntValue("rate") : (a, b) -> Long.compare(a.getLongValue("dis"), b.getLongValue("dis")));
		int from = Math.min(Integer.parseInt(p.get("pageNO")) * PAGE_SIZE, all.size());
		JSONArray list = new JSONArray();
		list.addAll(all.subList(from, Math.min(from + PAGE_SIZE, all.size())));
		JSONObject r = new JSONObject();
		r.put("list", list);
		r.put("hasMore", from + PAGE_SIZE < all.size());
		return r;
	}

	/** A shop as the other version reads a store: its merchant's contact, and its good-rate (score 4 and up) percentage. */
	private JSONObject store(JSONObject shop) {
		String spId = shop.getString("spId");
		JSONObject merchant = null;
		for (Object o : data.getJSONArray("merchants")) {
			if (((JSONObject) o).getJSONArray("spIds").contains(spId)) {
				merchant = (JSONObject) o;
			}
		}
		List<JSONObject> comments = rows("comments", "spId", spId);
		int good = 0;
		for (JSONObject comment : comments) {
			good += comment.getIntValue("score") >= 4 ? 1 : 0;
		}
		JSONObject item = new JSONObject();
		item.put("sp_id", spId);
		item.put("mainSpId", merchant == null ? "" : merchant.getString("mainSpId"));
		item.put("sp_nm", shop.getString("spNm"));
		item.put("sp_unm", merchant == null ? "" : merchant.getString("contact"));
		item.put("sp_tel", shop.getString("phone"));
		item.put("sp_addr", shop.getString("address"));
		item.put("rate", comments.isEmpty() ? 0 : good * 100 / comments.size());
		item.put("cmcnt", comments.size());
		return item;
	}

	/**
	 * The payment notice a payment provider would send: the unpaid order becomes paid (status 4) with a
	 * service code, its coupon and wallet money are spent, and its washes are added to the user's VIP times.
	 */
	public synchronized void markPaid(String tradeCode) {
		JSONObject order = find("orders", "tradeCode", tradeCode);
		JSONObject user = find("users", "uid", order.getString("uid"));
		order.put("status", 4);
		order.put("serviceCode", String.valueOf(100000000000L + (long) (random.nextDouble() * 900000000000L)));
		JSONObject coupon = find(user.getJSONArray("coupons"), "couponUserId", order.getString("couponUserId"));
		if (coupon != null) {
			coupon.put("used", 1);
		}
		user.put("hongbao", String.format("%.2f", user.getDoubleValue("hongbao") - order.getDoubleValue("hongbao")));
		addWashes(user, order, 1);
	}

	/** Adds (sign 1) or takes back (sign -1) the washes an order bought to the user's VIP times. */
	private void addWashes(JSONObject user, JSONObject order, int sign) {
		int washes = find("services", "serviceId", order.getString("serviceId")).getIntValue("times") * order.getIntValue("quantity");
		if (washes > 0 && user.getJSONObject("vip") == null) {
			JSONObject vip = new JSONObject();
			vip.put("serviceId", order.getString("serviceId"));
			vip.put("expired", LocalDate.now().plusYears(1).toString());
			user.put("vip", vip);
		}
		if (washes > 0) {
			JSONObject vip = user.getJSONObject("vip");
			vip.put("times", Math.max(0, vip.getIntValue("times") + sign * washes));
		}
	}

	/**
	 * The amounts of buying quantity of serviceId: the price, the chosen coupon (the largest one when none
	 * is named), the wallet money when isUseHb is 1, and what is left to pay; with the user's usable coupons.
	 */
	private JSONObject payment(Map<String, String> p, JSONObject user, String couponUserId) throws ApiError {
		JSONObject service = find("services", "serviceId", p.get("serviceId"));
		if (service == null) {
			throw isv("isv.service-not-exist:invalid-serviceId", "服务不存在");
		}
		int quantity = Integer.parseInt(p.get("quantity"));
		if (quantity < 1) {
			throw isv("isv.invalid-paramete:quantity", "客户端应该保证购买个数大于等于1");
		}
		double total = service.getDoubleValue("price") * quantity;
		JSONArray coupons = new JSONArray();
		JSONObject coupon = null;
		for (Object o : user.getJSONArray("coupons")) {
			JSONObject c = (JSONObject) o;
			if (c.getIntValue("used") == 0 && c.getString("expired").compareTo(LocalDate.now().toString()) >= 0) {
				coupons.add(c);
				if (couponUserId == null ? coupon == null || c.getDoubleValue("money") > coupon.getDoubleValue("money")
						: c.getString("couponUserId").equals(couponUserId)) {
					coupon = c;
				}
			}
		}
		double couponMoney = coupon == null ? 0 : Math.min(coupon.getDoubleValue("money"), total);
		double hongbao = "1".equals(p.get("isUseHb")) ? Math.min(user.getDoubleValue("hongbao"), total - couponMoney) : 0;
		JSONObject r = new JSONObject();
		r.put("title", service.getString("name"));
		r.put("planTotalFee", total);
		r.put("couponMoney", couponMoney);
		r.put("hongbao", hongbao);
		r.put("payMoney", total - couponMoney - hongbao);
		r.put("selectedCouponUserId", coupon == null ? "" : coupon.getString("couponUserId"));
		r.put("couponList", coupons);
		return r;
	}

	/** An unpaid order (status 1) for the payment of the request, paid through source 1 (Alipay) or 2 (WeChat). */
	private JSONObject createOrder(Map<String, String> p, JSONObject user, int source) throws ApiError {
		JSONObject pay = payment(p, user, p.get("couponUserId"));
		JSONObject order = new JSONObject();
		order.put("tradeCode", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", random.nextInt(10000)));
		order.put("uid", user.getString("uid"));
		order.put("serviceId", p.get("serviceId"));
		order.put("quantity", Integer.parseInt(p.get("quantity")));
		order.put("payMoney", String.format("%.2f", pay.getDoubleValue("payMoney")));
		order.put("hongbao", pay.getDoubleValue("hongbao"));
		order.put("couponUserId", pay.getString("selectedCouponUserId"));
		order.put("status", 1);
		order.put("source", source);
		order.put("created", now());
		for (String key : new String[] { "serviceTime", "serviceCode", "spId" }) {
			order.put(key, "");
		}
		order.put("commId", "0");
		order.put("score", 0);
		data.getJSONArray("orders").add(order);
		return order;
	}

	/** The user's order with this trade code, which must be in the given status. */
	private JSONObject order(JSONObject user, String tradeCode, int status, String subCode, String subMessage) throws ApiError {
		JSONObject order = find("orders", "tradeCode", tradeCode);
		if (order == null || !order.getString("uid").equals(user.getString("uid"))) {
			throw isv("isv.order-not-exist:invalid-tradeCode", "订单不存在");
		}
		if (order.getIntValue("status") != status) {
			throw isv(subCode, subMessage);
		}
		return order;
	}

	/** The order with its service's title, content, picture and unit price, as the order list and detail read it. */
	private JSONObject orderView(JSONObject order) {
		JSONObject service = find("services", "serviceId", order.getString("serviceId"));
		JSONObject view = order.clone();
		view.put("title", service.getString("name"));
		view.put("content", service.getString("content"));
		view.put("picture", service.getString("picture"));
		view.put("discountPrice", service.getString("price"));
		view.put("orderType", 1);
		return view;
	}

	/** Adds the user's comment on a shop. */
	private JSONObject comment(JSONObject user, String spId, String reqNm, String score, String content) {
		JSONObject car = find(user.getJSONArray("cars"), "isDefault", "1");
		JSONObject comment = new JSONObject();
		comment.put("comid", String.valueOf(nextId++));
		comment.put("spId", spId);
		comment.put("uid", user.getString("uid"));
		comment.put("nick", user.getString("nick"));
		comment.put("created", now());
		comment.put("score", score);
		comment.put("content", content == null ? "" : content);
		comment.put("reply", "");
		comment.put("reqNm", reqNm);
		comment.put("seriesNm", car == null ? "" : car.getString("seriesNM"));
		data.getJSONArray("comments").add(comment);
		return comment;
	}

	/**
	 * A page (pageNO from 0) of the shops of cityId and areaId ("0": the whole city), VIP shops only or the
	 * shops offering serviceId (all when it is empty), nearest first with the distance in metres from lat and
	 * lng ("0": no location, distance "0" and no sorting).
	 */
	private JSONObject shopList(Map<String, String> p, boolean vip) {
		double lat = Double.parseDouble(p.get("lat"));
		double lng = Double.parseDouble(p.get("lng"));
		String serviceId = p.get("serviceId") == null ? "" : p.get("serviceId");
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject shop : rows("shops", "cityId", p.get("cityId"))) {
			if ((p.get("areaId").equals("0") || shop.getString("areaId").equals(p.get("areaId")))
					&& (vip ? shop.getBooleanValue("vip") : serviceId.isEmpty() || find(shop.getJSONArray("services"), "serviceId", serviceId) != null)) {
				JSONObject item = shop.clone();
				item.put("dis", lat == 0 ? "0" : String.valueOf(distance(lat, lng, shop.getDoubleValue("lat"), shop.getDoubleValue("lng"))));
				all.add(item);
			}
		}
		all.sort((a, b) -> Long.compare(a.getLongValue("dis"), b.getLongValue("dis")));
		int from = Math.min(Integer.parseInt(p.get("pageNO")) * PAGE_SIZE, all.size());
		JSONArray list = new JSONArray();
		list.addAll(all.subList(from, Math.min(from + PAGE_SIZE, all.size())));
		JSONObject r = new JSONObject();
		r.put("list", list);
		r.put("hasMore", from + PAGE_SIZE < all.size());
		r.put("url", url() + "/files/");
		return r;
	}

	/** Metres between two points (haversine). */
	private static long distance(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
	}

	private JSONObject shop(String spId) throws ApiError {
		JSONObject shop = find("shops", "spId", spId);
		if (shop == null) {
			throw isv("isv.sp-not-exist:invalid-spId", "门店不存在");
		}
		return shop;
	}

	/** The shop with its address as spAddr and its number of comments. */
	private JSONObject shopView(JSONObject shop) {
		JSONObject sp = shop.clone();
		sp.put("spAddr", shop.getString("address"));
		sp.put("commentCnt", rows("comments", "spId", shop.getString("spId")).size());
		return sp;
	}

	private static JSONObject car(JSONObject user, String carId) throws ApiError {
		JSONObject car = find(user.getJSONArray("cars"), "carId", carId);
		if (car == null) {
			throw isv("isv.car-not-exist:invalid-carId", "该车已被删除");
		}
		return car;
	}

	private static JSONObject carList(JSONObject user) {
		JSONObject r = new JSONObject();
		r.put("list", user.getJSONArray("cars"));
		return r;
	}

	/**
	 * Stores the car of the request (a new one when car is null) after checking the plate (prefix + carNO:
	 * its form, and no other car has it) and the model; parameters left out keep their values.
	 */
	private JSONObject saveCar(Map<String, String> p, JSONObject user, JSONObject car) throws ApiError {
		String plate = p.get("prefix") + p.get("carNO");
		if (!PLATE.matcher(plate).matches()) {
			throw isv("isv.invalid-paramete:carNO", "输入的车牌号错误");
		}
		for (Object o : data.getJSONArray("users")) {
			JSONObject other = find(((JSONObject) o).getJSONArray("cars"), "carNO", plate);
			if (other != null && other != car) {
				throw isv("isv.account-service-error:carNO_exsited", "车牌号已经被其他车辆使用");
			}
		}
		JSONObject model = find("carModels", "model", p.get("model"));
		if (model == null) {
			throw isv("isv.invalid-paramete:model", "车型错误");
		}
		if (car == null) {
			car = new JSONObject();
			car.put("carId", String.valueOf(nextId++));
			car.put("isDefault", user.getJSONArray("cars").isEmpty() ? 1 : 0);
			car.put("tcpId", "0"); // "0": 未绑定挪车牌
			user.getJSONArray("cars").add(car);
		}
		car.putAll(model);
		car.put("carNO", plate);
		for (String key : new String[] { "driverId", "buyDate", "wzQueryCityId", "vin", "motorNO" }) {
			car.put(key, p.getOrDefault(key, car.containsKey(key) ? car.getString(key) : ""));
		}
		// 设置了违章查询城市才能查违章
		car.put("wzCfgId", car.getString("wzQueryCityId").isEmpty() ? 0 : 1);
		return car;
	}

	/** The items of a data list whose key has this value. */
	private List<JSONObject> rows(String list, String key, String value) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Object o : data.getJSONArray(list)) {
			if (((JSONObject) o).getString(key).equals(value)) {
				rows.add((JSONObject) o);
			}
		}
		return rows;
	}

	/**
	 * One page of rows, newest first by the time field: sort 0 the newest page, 1 the rows newer than
	 * time, 2 the rows older than time; with hasMore.
	 */
	private static JSONObject page(List<JSONObject> rows, String field, String time, String sort) {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject row : rows) {
			int c = time == null ? 0 : row.getString(field).compareTo(time);
			if (time == null || time.isEmpty() || ("1".equals(sort) ? c > 0 : !"2".equals(sort) || c < 0)) {
				all.add(row);
			}
		}
		all.sort((a, b) -> b.getString(field).compareTo(a.getString(field)));
		JSONArray list = new JSONArray();
		list.addAll(all.subList(0, Math.min(PAGE_SIZE, all.size())));
		JSONObject r = new JSONObject();
		r.put("list", list);
		r.put("hasMore", all.size() > PAGE_SIZE);
		return r;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Opens a new session for the user and answers with what writeUserInfo reads. */
	private JSONObject userInfo(JSONObject user) {
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sessionId, user.getString("uid"));
		JSONObject r = new JSONObject();
		r.put("sessionId", sessionId);
		for (String key : new String[] { "authCode", "nick", "uid", "sex", "photo" }) {
			r.put(key, user.get(key));
		}
		r.put("pUrl", url() + "/files/");
		r.put("url", url() + "/files/"); // 车辆标志图的地址前缀（另一版本读取）
		r.put("list", user.getJSONArray("cars"));
		return r;
	}

	private JSONObject issueCode(String mobile, boolean voice) {
		// 语音验证码读出已下发的验证码；短信每次下发新码（4 位，找回密码页只收 4 位）
		if (!voice || !codes.containsKey(mobile)) {
			codes.put(mobile, String.format("%04d", random.nextInt(10000)));
		}
		return successful();
	}

	private void useCode(String mobile, String code) throws ApiError {
		if (!code.equals(codes.get(mobile))) {
			throw isv("isv.account-service-error:checkcode", "输入的验证码错误");
		}
		codes.remove(mobile);
	}

	private JSONObject registeredUser(String mobile) throws ApiError {
		checkMobile(mobile);
		JSONObject user = find("users", "mobile", mobile);
		if (user == null) {
			throw isv("isv.user-not-exist:invalid-mobile", "用户不存在,请先注册");
		}
		return user;
	}

	private static void checkMobile(String mobile) throws ApiError {
		if (!MOBILE.matcher(mobile).matches()) {
			throw isv("isv.invalid-paramete:mobileNO", "输入的手机号错误");
		}
	}

	private static void checkPassword(String password, String param) throws ApiError {
		if (!PASSWORD.matcher(password).matches()) {
			throw isv("isv.invalid-paramete:" + param, "请输入合法的密码,长度6-19,汉字除外");
		}
	}

	private static JSONObject successful() {
		JSONObject r = new JSONObject();
		r.put("successful", true);
		return r;
	}

	private JSONObject find(String list, String key, String value) {
		return find(data.getJSONArray(list), key, value);
	}

	private static JSONObject find(JSONArray list, String key, String value) {
		for (Object o : list) {
			if (((JSONObject) o).getString(key).equals(value)) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	/** The upload host's multipart POST of "token" and "file": keeps the file and answers its key and hash (and w, h for a picture). */
	private void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> parts = new HashMap<String, String>();
		if (type != null && type.contains("boundary=")) {
			for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
				int head = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (head > 0 && name.find() && name.start() < head) {
					parts.put(name.group(1), part.substring(head + 4, part.length() - 2));
				}
			}
		}
		Long expires = upTokens.get(parts.get("token"));
		JSONObject reply = new JSONObject();
		if (expires == null || expires < System.currentTimeMillis() || parts.get("file") == null) {
			reply.put("error", expires == null || expires < System.currentTimeMillis() ? "invalid token" : "file is empty");
			send(ex, 401, reply.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json");
			return;
		}
		byte[] file = parts.get("file").getBytes(StandardCharsets.ISO_8859_1);
		String key = md5(file).toLowerCase();
		files.put(key, file);
		reply.put("key", key);
		reply.put("hash", key);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
		if (image != null) { // 图片另答宽高
			reply.put("w", image.getWidth());
			reply.put("h", image.getHeight());
		}
		send(ex, 200, reply.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json");
	}

	/** A small placeholder PNG for a picture named in the data file. */
	private static byte[] picture(String name) throws IOException {
		BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[64 * 36];
		Arrays.fill(pixels, name.hashCode() & 0xFFFFFF);
		image.setRGB(0, 0, 64, 36, pixels, 0, 64);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
