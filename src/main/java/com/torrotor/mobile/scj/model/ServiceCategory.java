/*
 * Immutable pair of category name and numeric type, set once by the constructor and read through
 * the two getters.
 */
package com.torrotor.mobile.scj.model;

/**
 * 服务分类：分类名称和用于筛选服务列表的分类类型。
 */
public class ServiceCategory {
	private String serviceDesc;
	private int serviceType;

	public ServiceCategory(String serviceDesc, int serviceType) {
		super();
		this.serviceDesc = serviceDesc;
		this.serviceType = serviceType;
	}

	public String getServiceDesc() {
		return serviceDesc;
	}

	public int getServiceType() {
		return serviceType;
	}
}
