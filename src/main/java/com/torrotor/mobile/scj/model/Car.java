/*
 * Car record fixed at construction except for the move-plate binding, which setMovePlate changes
 * on the same object. Every field, the id included, is a String.
 */
package com.torrotor.mobile.scj.model;

/**
 * 车主名下的一辆车：Id、车牌、品牌代码（标志图名）、标志图地址前缀和绑定的挪车牌（"0" 为未绑定）。
 */
public class Car {
	private String id;
	private String plate;
	private String model;
	private String logoUrl;
	private String movePlate;

	public Car(String id, String plate, String model, String logoUrl, String movePlate) {
		this.id = id;
		this.plate = plate;
		this.model = model;
		this.logoUrl = logoUrl;
		this.movePlate = movePlate;
	}

	public String getId() {
		return id;
	}

	public String getPlate() {
		return plate;
	}

	public String getModel() {
		return model;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getMovePlate() {
		return movePlate;
	}

	public void setMovePlate(String movePlate) {
		this.movePlate = movePlate;
	}
}
