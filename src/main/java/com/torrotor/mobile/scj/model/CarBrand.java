/*
 * Plain bean for one brand row, filled through setters and read back through getters. Every field,
 * including the id, is a String and stays null until it is set.
 */
package com.torrotor.mobile.scj.model;

/**
 * 车辆品牌（车型库 T_B_BRAND 的一行）：品牌id、索引字母、品牌代码（图标文件名）、品牌名称。
 */
public class CarBrand {
	private String brandId;
	//索引字母，例如：F
	private String brandKey;
	//品牌代码，例如：toyota
	private String brandCD;
	private String brandName;

	public String getBrandId() {
		return brandId;
	}
	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}
	public String getBrandKey() {
		return brandKey;
	}
	public void setBrandKey(String brandKey) {
		this.brandKey = brandKey;
	}
	public String getBrandCD() {
		return brandCD;
	}
	public void setBrandCD(String brandCD) {
		this.brandCD = brandCD;
	}
	public String getBrandName() {
		return brandName;
	}
	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}
}
