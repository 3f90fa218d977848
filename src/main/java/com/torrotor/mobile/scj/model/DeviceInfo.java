/*
 * Bean pairing an identify string with an int source value; its accessors keep the m prefix in
 * their names, for example getmIdentify.
 */
package com.torrotor.mobile.scj.model;

public class DeviceInfo {
	private String mIdentify;
	private int mSource;

	public String getmIdentify() {
		return mIdentify;
	}

	public void setmIdentify(String mIdentify) {
		this.mIdentify = mIdentify;
	}

	public int getmSource() {
		return mSource;
	}

	public void setmSource(int mSource) {
		this.mSource = mSource;
	}

	
}
