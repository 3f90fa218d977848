package com.torrotor.mobile.scj.model;

import java.util.List;

/**
 * 用户信息实体类：昵称、用户Id、性别、头像及其地址前缀和用户车辆。
 * 以JSON缓存在本地，所以保留无参构造和全部getter/setter。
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

	public List<UserCar> getCars() {
		return cars;
	}

	public void setCars(List<UserCar> cars) {
		this.cars = cars;
	}
}
