/*
 * Splits an Alipay result string into its status code and memo by finding each key={...} fragment.
 */
package com.torrotor.mobile.scj.alipay;

/**
 * 支付宝支付结果：从PayTask.pay返回的字符串
 * resultStatus={...};memo={...};result={...} 中取出状态码和说明。
 */
public class PayResult {
	private String resultStatus;
	private String memo;

	public PayResult(String rawResult) {
		resultStatus = getValue(rawResult, "resultStatus");
		memo = getValue(rawResult, "memo");
	}

	/** key={value} 中的value，没有该项时为null */
	private static String getValue(String rawResult, String key) {
		String prefix = key + "={";
		int start = rawResult.indexOf(prefix);
		if (start < 0) {
			return null;
		}
		start += prefix.length();
		// Takes the text up to the first closing brace after the value starts. For example,
		// resultStatus={42};memo={ok} gives "42" and "ok".
		return rawResult.substring(start, rawResult.indexOf("}", start));
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getMemo() {
		return memo;
	}
}
