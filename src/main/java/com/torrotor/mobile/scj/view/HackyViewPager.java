/*
 * Passes interception to ViewPager but turns an IllegalArgumentException into "do not intercept".
 * The child keeps the gesture and the exception does not propagate.
 */
package com.torrotor.mobile.scj.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 放PhotoView大图的ViewPager：缩放手势（多指）时ViewPager拦截触摸会抛IllegalArgumentException，
 * 这里吞掉它，让翻页和缩放共存。
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
