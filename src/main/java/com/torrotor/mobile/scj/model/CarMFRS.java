/*
 * Plain bean holding the MFRSId, MFRSName and brandId strings, each with a getter and a setter;
 * nothing is validated, and the fields stay null until set.
 */
package com.torrotor.mobile.scj.model;

public class CarMFRS {
	private String MFRSId;
	private String MFRSName;
	private String brandId;
	
	public String getMFRSId() {
		return MFRSId;
	}
	public void setMFRSId(String mFRSId) {
		MFRSId = mFRSId;
	}
	public String getMFRSName() {
		return MFRSName;
	}
	public void setMFRSName(String mFRSName) {
		MFRSName = mFRSName;
	}
	public String getBrandId() {
		return brandId;
	}
	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}
	
	
}
