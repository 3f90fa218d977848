/*
 * Hands the connectivity check to DataUtils.isConn and adds nothing of its own.
 */
package com.torrotor.mobile.scj.utils;

import android.content.Context;

/**
 * 通用判断。
 */
public class CommonUtils {

	/** 当前是否有可用的网络连接。 */
	public static boolean isNetWorkConnected(Context context) {
		return DataUtils.isConn(context);
	}
}
