/*
 * Holds one user car as a bean: its id, brand, series and model codes and names, plate, owner id,
 * buy date, default flag and wzCfgId. An empty constructor and an all-fields constructor let it be
 * filled field by field or all at once. Two accessors derive their values instead of returning the
 * field: getCarIdInt parses carId, and getBuyDate reformats the stored date through DataUtils.
 * toString prints the raw stored fields.
 */
package com.torrotor.mobile.scj.model;

import com.torrotor.mobile.scj.utils.DataUtils;

/**
 * 用户车实体类
 */
public class UserCar {
	//车辆编号
	private String carId;
	//品牌
	private String brand;
	//车系
	private String series;
	//车型
	private String model;
	//车系名称
	private String seriesNM;
	//品牌代码
	private String brandCD;
	//车牌
	private String carNO;
	//车主Id
	private String driverId;
	//购买日期
	private String buyDate;
	//型号名称
	private String modelNM;
	//是否默认车辆
	private int isDefault;
	//违章查询配置Id
	private int wzCfgId;
	
	
	/**
	 * Leaves every String null and both ints 0 until the setters are called.
	 */
	public UserCar() {
		super();
	}
	
	public UserCar(String carId, String brand, String series, String model,
			String seriesNM, String brandCD, String carNO, String driverId,
			String buyDate, String modelNM, int isDefault, int wzCfgId) {
		super();
		this.carId = carId;
		this.brand = brand;
		this.series = series;
		this.model = model;
		this.seriesNM = seriesNM;
		this.brandCD = brandCD;
		this.carNO = carNO;
		this.driverId = driverId;
		this.buyDate = buyDate;
		this.modelNM = modelNM;
		this.isDefault = isDefault;
		this.wzCfgId = wzCfgId;
	}

	public String getCarId() {
		return carId;
	}

	/**
	 * Integer.parseInt turns "12" into 12, but throws NumberFormatException if carId is null or is
	 * not a decimal integer.
	 */
	public int getCarIdInt() {
		return Integer.parseInt(carId);
	}
	
	public void setCarId(String carId) {
		this.carId = carId;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getSeries() {
		return series;
	}

	public void setSeries(String series) {
		this.series = series;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getSeriesNM() {
		return seriesNM;
	}

	public void setSeriesNM(String seriesNM) {
		this.seriesNM = seriesNM;
	}

	public String getBrandCD() {
		return brandCD;
	}

	public void setBrandCD(String brandCD) {
		this.brandCD = brandCD;
	}

	public String getCarNO() {
		return carNO;
	}

	public void setCarNO(String carNO) {
		this.carNO = carNO;
	}

	public String getDriverId() {
		return driverId;
	}

	public void setDriverId(String driverId) {
		this.driverId = driverId;
	}

	/**
	 * Returns the stored date reformatted by DataUtils.getShortDateYMDDot, so a value passed to
	 * setBuyDate may read back in a different form.
	 */
	public String getBuyDate() {
		return DataUtils.getShortDateYMDDot(buyDate);
	}

	public void setBuyDate(String buyDate) {
		this.buyDate = buyDate;
	}

	public String getModelNM() {
		return modelNM;
	}

	public void setModelNM(String modelNM) {
		this.modelNM = modelNM;
	}

	public int getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}

	public int getWzCfgId() {
		return wzCfgId;
	}

	public void setWzCfgId(int wzCfgId) {
		this.wzCfgId = wzCfgId;
	}

	/**
	 * Produces semicolon-separated key=value pairs in field order, for example
	 * "carId=7;brand=...;wzCfgId=0", using the raw buyDate rather than the reformatted one and
	 * printing null fields as "null".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("carId=")
		.append(carId)
		.append(";brand=")
		.append(brand)
		.append(";series=")
		.append(series)
		.append(";model=")
		.append(model)
		.append(";seriesNM=")
		.append(seriesNM)
		.append(";brandCD=")
		.append(brandCD)
		.append(";carNO=")
		.append(carNO)
		.append(";driverId=")
		.append(driverId)
		.append(";buyDate=")
		.append(buyDate)
		.append(";modelNM=")
		.append(modelNM)
		.append(";isDefault=")
		.append(isDefault)
		.append(";wzCfgId=")
		.append(wzCfgId);
		
		return sb.toString();
	}
}
