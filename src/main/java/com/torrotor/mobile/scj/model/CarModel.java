/*
 * Mutable bean for one model row. seriesId can be set but has no getter, so only modelId and
 * modelName can be read back.
 */
package com.torrotor.mobile.scj.model;

/**
 * 车型（车型库 T_B_MODEL 的一行）：车型id、名称和所属车系id。
 */
public class CarModel {
	private String modelId;
	//车型名称，例如：2014款 1.6L 自动GL
	private String modelName;
	private String seriesId;

	public String getModelId() {
		return modelId;
	}
	public void setModelId(String modelId) {
		this.modelId = modelId;
	}
	public String getModelName() {
		return modelName;
	}
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
	public void setSeriesId(String seriesId) {
		this.seriesId = seriesId;
	}
}
