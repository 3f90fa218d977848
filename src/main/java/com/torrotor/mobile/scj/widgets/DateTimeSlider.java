/*
 * Date-and-time picker built on DateSlider with its own layout; its title shows the chosen time
 * with minutes rounded down to the labeler's step.
 */
package com.torrotor.mobile.scj.widgets;

import android.content.Context;

import com.torrotor.mobile.scj.R;

import java.util.Calendar;

public class DateTimeSlider extends DateSlider {
	
	public DateTimeSlider(Context context, OnDateSetListener l,
			Calendar calendar) {

		this(context, l, calendar, null, null);

	}

	public DateTimeSlider(Context context, OnDateSetListener l,
			Calendar calendar, Calendar minDate, Calendar maxDate) {
		super(context, R.layout.datetimeslider, l, calendar, minDate, maxDate);
		
	}
	
	@Override
	protected void setTitle() {
		// The title is left alone when the layout has no title view.
		if(mTitleText == null) return; 
		Calendar c = getTime();
		// Integer division rounds down, so with a step of 15, minute 37 gives 2 * 15 = 30.
		int minute = (c.get(Calendar.MINUTE) / TimeLabeler.MINUTEINTERVAL) * TimeLabeler.MINUTEINTERVAL;
		mTitleText.setText(String.format("选择日期时间: %ty-%tm-%te %tH:%02d",c,c,c,c,minute));
	}
	
	
}
