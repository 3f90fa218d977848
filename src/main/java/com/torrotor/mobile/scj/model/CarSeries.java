/*
 * Bean for one series row. CarMFRSSeriesAdapter groups rows by MFRSId and shows mFRSName as the
 * group header.
 */
package com.torrotor.mobile.scj.model;

/**
 * 车系（车型库 T_B_SERIES 的一行），带所属厂商的id和名称，列表按厂商分组显示。
 */
public class CarSeries {
	//厂商名称，例如：一汽丰田
	private String mFRSName;
	private String MFRSId;
	private String seriesId;
	private String seriesName;

	public String getmFRSName() {
		return mFRSName;
	}
	public void setmFRSName(String mFRSName) {
		this.mFRSName = mFRSName;
	}
	/**
	 * This getter uses capital MFRS while the name getter uses getmFRSName; callers must use both
	 * spellings as they stand.
	 */
	public String getMFRSId() {
		return MFRSId;
	}
	public void setMFRSId(String mFRSId) {
		MFRSId = mFRSId;
	}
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
}
