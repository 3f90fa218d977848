/*
 * Immutable coupon built by a single constructor. The money and expiry values are kept as the
 * strings received, with no parsing or formatting here.
 */
package com.torrotor.mobile.scj.model;

/**
 * 用户的一张可用优惠券：用户券Id、标题、金额和到期日期。
 */
public class Coupon {
	private String couponUserId;
	private String title;
	private String money;
	private String expired;

	public Coupon(String couponUserId, String title, String money, String expired) {
		this.couponUserId = couponUserId;
		this.title = title;
		this.money = money;
		this.expired = expired;
	}

	public String getCouponUserId() {
		return couponUserId;
	}

	public String getTitle() {
		return title;
	}

	public String getMoney() {
		return money;
	}

	public String getExpired() {
		return expired;
	}
}
