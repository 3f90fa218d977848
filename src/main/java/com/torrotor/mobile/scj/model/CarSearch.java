/*
 * Mutable bean holding a matched series together with the id of its brand. All three fields are
 * Strings and start as null.
 */
package com.torrotor.mobile.scj.model;

/**
 * 选择车型页的搜索结果：按车系名或品牌名找到的车系，带所属品牌id。
 */
public class CarSearch {
	private String seriesId;
	private String seriesName;
	private String brandId;

	public String getSeriesId() {
		return seriesId;
	}
	public void setSeriesId(String seriesId) {
		this.seriesId = seriesId;
	}
	public String getSeriesName() {
		return seriesName;
	}
	public void setSeriesName(String seriesName) {
		this.seriesName = seriesName;
	}
	public String getBrandId() {
		return brandId;
	}
	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}
}
