/*
 * User profile that is either built from a login JSON response or filled by fastjson through its
 * bean accessors. The JSON constructor copies the profile fields and turns each entry of list into
 * a Car in ownerCars. The alias getters return the same fields under other names and are marked
 * not to serialize. As a result, a serialized copy holds only nick, uid, sex, photo, pUrl, cars
 * and account.
 */
package com.torrotor.mobile.scj.model;

import com.alibaba.fastjson.annotation.JSONField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户信息实体类：昵称、用户Id、性别、头像及其地址前缀和用户车辆。
 * 以JSON缓存在本地，所以保留无参构造和全部getter/setter。
 * 另一版本的界面用 account（登录手机号）、id/nickName/gender/avatarId/avatarUrl（即 uid/nick/sex/photo/pUrl）
 * 和 ownerCars；后者不进缓存，这些别名也不作为属性写入。
 */
public class UserInfo {
	//昵称
	private String nick;
	//用户Id
	private String uid;
	//性别（1起计，作为性别名称数组的下标加1）
	private int sex;
	//头像图片名
	private String photo;
	//头像地址前缀
	private String pUrl;
	//用户车辆
	private List<UserCar> cars;
	//登录手机号
	private String account;
	//车主的车（另一版本的车辆管理用）
	private ArrayList<Car> ownerCars = new ArrayList<Car>();

	/**
	 * fastjson needs a no-argument constructor so it can create the instance before calling the
	 * setters.
	 */
	public UserInfo() {
		super();
	}

	public UserInfo(String nick, String uid, int sex, String photo, String pUrl) {
		super();
		this.nick = nick;
		this.uid = uid;
		this.sex = sex;
		this.photo = photo;
		this.pUrl = pUrl;
	}

	/**
	 * 由登录返回的JSON建立：nick、uid、sex、photo、pUrl，车辆取 list 里的 carId、carNO、brand、tcpId，
	 * 标志图地址前缀取 url。
	 */
	public UserInfo(String account, String json) throws JSONException {
		// org.json's getString, getInt and getJSONArray throw JSONException when a key is missing
		// or has the wrong type. A response lacking any of these keys, or lacking url while list
		// is non-empty, therefore fails the whole constructor.
		JSONObject object = new JSONObject(json);
		this.account = account;
		nick = object.getString("nick");
		uid = object.getString("uid");
		sex = object.getInt("sex");
		photo = object.getString("photo");
		pUrl = object.getString("pUrl");
		JSONArray array = object.getJSONArray("list");
		for (int i = 0; i < array.length(); i++) {
			JSONObject car = array.getJSONObject(i);
			// The logo prefix comes from the top-level object rather than from the car entry, so
			// every car gets the same url.
			ownerCars.add(new Car(car.getString("carId"), car.getString("carNO"), car.getString("brand"),
					object.getString("url"), car.getString("tcpId")));
		}
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getpUrl() {
		return pUrl;
	}

	public void setpUrl(String pUrl) {
		this.pUrl = pUrl;
	}

	/**
	 * This is null until setCars or deserialization supplies it; the JSON constructor fills
	 * ownerCars and never touches this list.
	 */
	public List<UserCar> getCars() {
		return cars;
	}

	public void setCars(List<UserCar> cars) {
		this.cars = cars;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	/**
	 * Alias of uid; serialize = false keeps it from being written as a second copy of the id.
	 */
	@JSONField(serialize = false)
	public String getId() {
		return uid;
	}

	@JSONField(serialize = false)
	public String getNickName() {
		return nick;
	}

	/**
	 * Writes the same field as setNick, because nickName has no storage of its own; the gender and
	 * avatar setters below work the same way.
	 */
	public void setNickName(String nickName) {
		nick = nickName;
	}

	@JSONField(serialize = false)
	public int getGender() {
		return sex;
	}

	public void setGender(int gender) {
		sex = gender;
	}

	@JSONField(serialize = false)
	public String getAvatarId() {
		return photo;
	}

	public void setAvatarId(String avatarId) {
		photo = avatarId;
	}

	@JSONField(serialize = false)
	public String getAvatarUrl() {
		return pUrl;
	}

	/**
	 * Excluded in both directions, and with no setter, so any instance keeps the list made by the
	 * field initializer and this never returns null.
	 */
	@JSONField(serialize = false, deserialize = false)
	public ArrayList<Car> getOwnerCars() {
		return ownerCars;
	}
}
