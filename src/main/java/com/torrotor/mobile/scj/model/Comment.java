/*
 * Bean for one comment and its author, with fields filled through setters. userId and gender have
 * setters only, so they are stored but cannot be read back through this class.
 */
package com.torrotor.mobile.scj.model;

/**
 * 分享下的一条评论：评论者（Id、昵称、性别、头像名及地址前缀）、内容和时间；
 * loading 表示这条评论还在提交中。
 */
public class Comment {
	private String userId;
	private String nickName;
	private int gender;
	private String avatar;
	private String url;
	private String content;
	// 评论时间（毫秒）
	private long date;
	/**
	 * Defaults to false, so a comment filled from server data shows as finished unless set
	 * otherwise.
	 */
	private boolean loading;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}
}
