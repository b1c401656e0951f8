/*
 * Calls PayTask.pay from the Alipay SDK with the order string, then sends the returned result
 * string to RechargeBActivity's handler as a message.
 */
package com.pelriro.telrerel.ct;

import android.os.Message;

import com.alipay.sdk.app.PayTask;

class PayOrderRunnable implements Runnable {
	final RechargeBActivity.ApplyPayOrderTask task;
	final String orderInfo;

	PayOrderRunnable(RechargeBActivity.ApplyPayOrderTask applyPayOrderTask, String orderInfo) {
		this.task = applyPayOrderTask;
		this.orderInfo = orderInfo;
	}

	@Override
	public void run() {

		// 构造PayTask 对象
		PayTask alipay = new PayTask(task.rechargeActivity);
		// 调用支付接口，获取支付结果
		String result = alipay.pay(orderInfo);

		// what 1 is the value RechargeHandler matches, and obj holds the raw result string that it
		// then parses.
		Message msg = new Message();
		msg.what = RechargeBActivity.MSG_PAY_RESULT; // 支付结果
		msg.obj = result;
		task.rechargeActivity. handler.sendMessage(msg);
	}
}
