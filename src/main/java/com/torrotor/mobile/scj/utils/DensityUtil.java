/*
 * Converts dp to pixels as dp times density plus 0.5, truncated by the int cast, so 3dp at density
 * 1.5 gives 4.5 + 0.5 = 5.
 */
package com.torrotor.mobile.scj.utils;

import android.content.Context;

/**
 * dp 与像素的换算。
 */
public class DensityUtil {

	/** dp 转为像素，四舍五入。 */
	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
