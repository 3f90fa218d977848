/*
 * Adds nothing to android.widget.Switch; it only gives the platform control a class in this
 * package.
 */
package com.torrotor.mobile.scj.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 首页路况、新闻和电子眼的开关，即系统的开关控件。
 */
public class Switch extends android.widget.Switch {

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
