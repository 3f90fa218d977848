/*
 * Contract for a view showing one time span, filled from a TimeObject or another view, with an
 * out-of-bounds flag.
 */
package com.torrotor.mobile.scj.widgets;

public interface TimeView {
	
	public void setVals(TimeObject obj);
	public void setVals(TimeView other);
	public long getStartTime();
	public long getEndTime();
	public boolean isOutOfBounds();
	public void setOutOfBounds(boolean outOfBounds);

	public String getTimeText();
}
