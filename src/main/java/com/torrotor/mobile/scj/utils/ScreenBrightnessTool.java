/*
 * Reads the window's current attributes, changes only screenBrightness and writes them back, so
 * every other window setting keeps its value.
 */
package com.torrotor.mobile.scj.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 调整当前窗口的屏幕亮度（只影响该 Activity，不改系统设置）。
 */
public class ScreenBrightnessTool {

	/** brightness 取 0 到 1，1.0f 为最亮。 */
	public static void brightnessPreview(Activity activity, float brightness) {
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.screenBrightness = brightness;
		// The new brightness takes effect only when the attributes are set back on the window.
		activity.getWindow().setAttributes(params);
	}
}
