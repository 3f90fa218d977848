/*
 * Plain holder for one row of the car picker, with every field but displacement fixed by the
 * constructor and read through getters.
 */
package com.torrotor.mobile.scj.model;

/**
 * 选车页的一行：品牌、车系或车型。group 是列表分组（品牌为首字母，车系为厂商名，车型为空），
 * 品牌另有标志图地址和图片名，车型另有排量。
 */
public class Model {
	private String id;
	private String group;
	private String logoUrl;
	private String imageName;
	private String name;
	private String displacement;

	public Model(String id, String group, String logoUrl, String imageName, String name) {
		this.id = id;
		this.group = group;
		this.logoUrl = logoUrl;
		this.imageName = imageName;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getGroup() {
		return group;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getImageName() {
		return imageName;
	}

	public String getName() {
		return name;
	}

	public String getDisplacement() {
		return displacement;
	}

	/**
	 * The constructor does not set displacement, so it stays null until this setter runs.
	 */
	public void setDisplacement(String displacement) {
		this.displacement = displacement;
	}
}
