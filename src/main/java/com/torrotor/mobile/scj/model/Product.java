/*
 * Immutable service-list entry built once through the constructor. Callers read its page URL and
 * picture name through the two getters.
 */
package com.torrotor.mobile.scj.model;

/**
 * 首页服务列表中的一项服务：点击打开的网页地址、图片名、编号和标题。
 */
public class Product {
	private String serviceUrl;
	private String picture;
	private String id;
	private String title;

	public Product(String serviceUrl, String picture, String id, String title) {
		super();
		this.serviceUrl = serviceUrl;
		this.picture = picture;
		this.id = id;
		this.title = title;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public String getPicture() {
		return picture;
	}
}
