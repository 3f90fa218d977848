/*
 * Pairs a date string with the SharePoint list grouped under it. The list is stored and returned
 * by reference, so changes made to it are visible here.
 */
package com.torrotor.mobile.scj.model;

import java.util.ArrayList;

public class Album {

	private String date;
	private ArrayList<SharePoint> pointList;

	public Album(String date, ArrayList<SharePoint> pointList) {
		this.date = date;
		this.pointList = pointList;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public ArrayList<SharePoint> getPointList() {
		return pointList;
	}

	public void setPointList(ArrayList<SharePoint> pointList) {
		this.pointList = pointList;
	}
}
