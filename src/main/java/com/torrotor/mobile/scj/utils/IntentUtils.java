/*
 * Builds a tel: URI from the number as given and wraps it in a dial intent; the caller still has
 * to start the intent.
 */
package com.torrotor.mobile.scj.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * 常用的系统 Intent。
 */
public class IntentUtils {

	/** 打开拨号界面并填好号码，由用户确认拨出。 */
	public static Intent startDial(String number) {
		return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
	}
}
