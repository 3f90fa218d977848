/*
 * Passes regular expressions to the loopj binary handler, which checks each response's
 * Content-Type against them.
 */
package com.torrotor.mobile.scj.http;

import com.loopj.android.http.BinaryHttpResponseHandler;

/**
 * 下载文件用的二进制响应处理：接受任意图片类型（分享图片）和 application/octet-stream（车型数据库文件），
 * 而不只是 loopj 默认的 image/jpeg、image/png。
 */
public class MyBinaryHttpResponseHandler extends BinaryHttpResponseHandler {

	public MyBinaryHttpResponseHandler() {
		super(new String[] { "image/.*", "application/octet-stream" });
	}
}
