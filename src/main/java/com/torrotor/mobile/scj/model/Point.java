/*
 * Immutable traffic-camera record: all seven values are set once by the constructor and afterwards
 * only read through getters.
 */
package com.torrotor.mobile.scj.model;

/**
 * 一个电子眼：Id、类型、经纬度、方向、限速和状态（DetectionTable.STATE_ON 为启用）。
 */
public class Point {
	private String id;
	private int type;
	private double latitude;
	private double longitude;
	private float direction;
	private int speed;
	private int state;

	/**
	 * Arguments follow field order with latitude before longitude. Swapping the two at a call site
	 * still compiles but misplaces the point.
	 */
	public Point(String id, int type, double latitude, double longitude, float direction, int speed, int state) {
		this.id = id;
		this.type = type;
		this.latitude = latitude;
		this.longitude = longitude;
		this.direction = direction;
		this.speed = speed;
		this.state = state;
	}

	public String getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getDirection() {
		return direction;
	}

	public int getSpeed() {
		return speed;
	}

	public int getState() {
		return state;
	}
}
