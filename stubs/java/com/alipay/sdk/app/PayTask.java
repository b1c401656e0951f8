/*
 * Stand-in for the Alipay SDK's client payment entry (com.alipay.sdk.app.PayTask), which is not
 * available here. It is a billing stand-in: pay() takes no money and always answers unpaid
 * (resultStatus 6001, the user left the payment).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static final String UNPAID = "resultStatus={6001};memo={用户中途取消};result={}";

	private final Activity activity;

	public PayTask(Activity activity) {
		this.activity = activity;
	}

	public String pay(String orderInfo) {
		return UNPAID;
	}
}
