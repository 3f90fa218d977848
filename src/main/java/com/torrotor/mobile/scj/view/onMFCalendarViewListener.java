/*
 * Callback contract for a calendar view: one call reports a picked date, the other a change of
 * displayed month.
 */
package com.torrotor.mobile.scj.view;

public interface onMFCalendarViewListener
{
    /**
     * 选择日期回调函数
     * @param date    选择的日期
     */
    public void onDateChanged(String date);
    
    /**
     * 滑动日历回调函数
     * @param year    当前用户可选的最小年份
     * @param month   当前用户可选的最小月份
     * @param date    当前用户看到的时间
     */
    public void onDisplayedMonthChanged(int year, int month, String date);
}
