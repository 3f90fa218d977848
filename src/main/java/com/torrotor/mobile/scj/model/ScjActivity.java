/*
 * Holds one activity entry: an int status plus URL and picture strings. The constructor sets all
 * three together, and the setters can replace them later.
 */
package com.torrotor.mobile.scj.model;

public class ScjActivity {
	private int status;
	private String activityUrl;
	private String activityPic;
	
	
	/**
	 * There is no no-arg constructor, so every instance must be created with all three values.
	 */
	public ScjActivity(int status, String activityUrl, String activityPic) {
		super();
		this.status = status;
		this.activityUrl = activityUrl;
		this.activityPic = activityPic;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getActivityUrl() {
		return activityUrl;
	}
	public void setActivityUrl(String activityUrl) {
		this.activityUrl = activityUrl;
	}
	public String getActivityPic() {
		return activityPic;
	}
	public void setActivityPic(String activityPic) {
		this.activityPic = activityPic;
	}
	
	
}
