// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), written from the app's callers.
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Alipay payment. No payment is ever made: {@link #pay(String)} answers that the user cancelled
 * (resultStatus 6001), unless a test has called {@link #answer(String)}.
 */
public class PayTask {

	private static volatile String sNextStatus = "6001";

	public PayTask(Activity activity) {
	}

	/** Returns "resultStatus={status};memo={...};result={}". */
	public String pay(String orderInfo) {
		// In this stub no payment happens: pay returns at once with the stored status, unlike
		// Alipay's PayTask, which runs the payment and blocks until it ends.
		String status = sNextStatus;
		sNextStatus = "6001";
		String memo = status.equals("6001") ? "用户取消" : "";
		return "resultStatus={" + status + "};memo={" + memo + "};result={}";
	}

	/**
	 * For tests only: the next {@link #pay(String)} answers with this resultStatus (e.g. "9000",
	 * paid); later ones answer 6001 again.
	 */
	public static void answer(String resultStatus) {
		sNextStatus = resultStatus;
	}
}
