/*
 * Mutable bean for a locally saved draft, read and written field by field through getters and
 * setters.
 */
package com.torrotor.mobile.scj.model;

/**
 * 随手拍草稿：未上传完的照片和语音（本地路径）、语音秒数、位置、已完成的上传步骤、所属账号和保存时间。
 */
public class Draft {
	/**
	 * The id is a String with no default and stays null until setId is called.
	 */
	private String id;
	private String photo;
	private String voice;
	/**
	 * The voice length is kept as a String, not as a number.
	 */
	private String period;
	/**
	 * Both coordinates default to 0.0 when never set, which cannot be told apart from a real point
	 * at 0, 0.
	 */
	private double latitude;
	private double longitude;
	private String address;
	/**
	 * Starts at 0 for a new draft, so a draft that never advanced reports no finished step.
	 */
	private int step;
	private String user;
	// 保存时间（毫秒）
	private long date;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
}
