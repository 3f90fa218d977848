/*
 * Holds one violation record: time, area, fen, money and act as strings, an int handling status,
 * plus userId, wzCode and lng/lat coordinates that are filled only through setters.
 */
package com.torrotor.mobile.scj.model;

public class Violation {
	private String userId;
	private String wzCode;
	private String wzTime;
	private String wzArea;
	private String wzFen;
	private String wzMoney;
	private String wzAct;
	
	//处理情况
	private int status;
	
	//违章经度
	private String lng;
	//违章纬度
	private String lat;
	
	/**
	 * Sets only six fields; userId, wzCode, lng and lat stay null until their setters run, so
	 * readers of those getters must handle null.
	 */
	public Violation(String wzTime, String wzArea,String wzFen, String wzMoney, String wzAct, int status) {
		this.wzTime = wzTime;
		this.wzArea = wzArea;
		this.wzFen = wzFen;
		this.wzMoney = wzMoney;
		this.wzAct = wzAct;
		this.status = status;
	}
	
	public String getUserId() {
		return userId;
	}


	public void setUserId(String userId) {
		this.userId = userId;
	}


	public String getWzTime() {
		return wzTime;
	}
	public void setWzTime(String wzTime) {
		this.wzTime = wzTime;
	}
	public String getWzArea() {
		return wzArea;
	}
	public void setWzArea(String wzArea) {
		this.wzArea = wzArea;
	}
	public String getWzCode() {
		return wzCode;
	}
	public void setWzCode(String wzCode) {
		this.wzCode = wzCode;
	}
	public String getWzFen() {
		return wzFen;
	}
	public void setWzFen(String wzFen) {
		this.wzFen = wzFen;
	}
	public String getWzMoney() {
		return wzMoney;
	}
	public void setWzMoney(String wzMoney) {
		this.wzMoney = wzMoney;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getLng() {
		return lng;
	}
	public void setLng(String lng) {
		this.lng = lng;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getWzAct() {
		return wzAct;
	}
	public void setWzAct(String wzAct) {
		this.wzAct = wzAct;
	}

	
}
