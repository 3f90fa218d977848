/*
 * Inherits all scrolling, snapping and adapter handling from WheelViewCoupon unchanged.
 */
package com.torrotor.mobile.scj.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 号牌前缀滚轮（省份简称、字母）：与 WheelViewCoupon 同一个滚轮，
 * 竖排显示适配器的条目，中间一条为当前项。
 */
public class WheelView extends WheelViewCoupon {

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
