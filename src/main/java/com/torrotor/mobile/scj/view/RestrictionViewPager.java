/*
 * Returns false from both interception and touch handling. The pager never consumes a touch, so
 * swipes go to its children or back to its parents, and only setCurrentItem changes the page.
 */
package com.torrotor.mobile.scj.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 禁止手势滑动翻页的ViewPager：页面只随setCurrentItem切换（首页的服务/活动标签），
 * 触摸事件全部留给页面里的列表，横向滑动由所在页面用来打开侧边菜单。
 */
public class RestrictionViewPager extends ViewPager {

	public RestrictionViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
