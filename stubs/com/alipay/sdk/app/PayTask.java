package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK's PayTask (the payment service can't be had here): it answers every
 * order unpaid, as the user cancelling, in the SDK's result format.
 */
public class PayTask {
	public PayTask(Activity activity) {
	}

	/** Blocks like the real call; the answer is never paid. */
	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
