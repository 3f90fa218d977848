/*
 * Immutable value holding display text and the start and end times of the span it labels.
 */
package com.torrotor.mobile.scj.widgets;

public class TimeObject{

	public final CharSequence text;
	public final long startTime;
	public final long endTime;
	public TimeObject(CharSequence text, long startTime, long endTime) {
		this.text = text;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	
}
