/*
 * Holds one order: trade code, creation time, commId, title, pay amount, status, score, order type
 * and picture. The constructor sets every field at once, and the setters allow later changes. The
 * amount and the creation time are kept as raw strings, so parsing and formatting are left to the
 * callers.
 */
package com.torrotor.mobile.scj.model;

public class Order {
	private String tradeCode;
	private String created;
	private String commId;
	private String title;
	/**
	 * Kept as text and never checked as a number here, so "12.50" and malformed values are stored
	 * alike.
	 */
	private String payMoney;
	//订单状态
	private int status;
	private int score;
	//订单类型
	private int orderType;
	//商品照片
	private String picture;
	
	/**
	 * The parameter order differs from the field order: title and payMoney come before created and
	 * commId, so callers must follow this signature.
	 */
	public Order(String tradeCode, String title, String payMoney,
			String created, String commId, int status, int score, int orderType, String picture) {
		this.tradeCode = tradeCode;
		this.title = title;
		this.payMoney = payMoney;
		this.created = created;
		this.commId = commId;
		this.status = status;
		// No range is enforced on score, status or orderType; any int is stored unchanged.
		this.score = score;
		this.orderType = orderType;
		this.picture = picture;
	}
	public String getTradeCode() {
		return tradeCode;
	}
	public void setTradeCode(String tradeCode) {
		this.tradeCode = tradeCode;
	}
	public String getCreated() {
		return created;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public String getCommId() {
		return commId;
	}
	public void setCommId(String commId) {
		this.commId = commId;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPayMoney() {
		return payMoney;
	}
	public void setPayMoney(String payMoney) {
		this.payMoney = payMoney;
	}
	public int getScore() {
		return score;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public int getOrderType() {
		return orderType;
	}
	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
}
