/*
 * Handles messages for RechargeBActivity. A message with what MSG_PAY_RESULT carries the payment
 * result string that PayOrderRunnable posts. Status 9000 shows a progress dialog and starts
 * QueryRechargeTask; any other status shows an error dialog with the status and memo.
 */
package com.pelriro.telrerel.ct;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;
import util.PayResult;

class RechargeHandler extends Handler {
	final RechargeBActivity activity;
	
	RechargeHandler(RechargeBActivity rechargeBActivity) {
		super();
		this.activity = rechargeBActivity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case RechargeBActivity.MSG_PAY_RESULT: { // 支付结果
			PayResult payResult = new PayResult((String) msg.obj);

			// 支付宝返回此次支付结果
			String resultInfo = payResult.getResult();

			String resultStatus = payResult.getResultStatus();
			String memo = payResult.getMemo();
			DebugLog.logInfo(RechargeBActivity.TAG, "status:" + resultStatus + ",info:" + resultInfo
					+",memo:" + memo);
			// 判断resultStatus 为“9000”则代表支付成功
			if (TextUtils.equals(resultStatus, "9000")) {
				// Reached only for status 9000. A null status fails TextUtils.equals and goes to
				// the error branch instead.
				activity.progressDialog = AppUtils.createProgressDialog(activity,
						"提示", "支付成功，正在确认圈存订单信息。。。");
				activity.progressDialog.show(); 
				activity.new QueryRechargeTask().execute();
			} else {
				// 其他值判断为支付失败
				activity.showErrorDialog("支付失败，"+resultStatus+memo);
			}
			break;
		}
		// Messages with any other what value are ignored.
		default:
			break;
		}
	}
}
