/*
 * Dialog button listener that opens MoneyLoadActivity for one recharge order. It passes the order
 * number and amount it was built with, plus a loadNow flag set to true, as extras.
 */
package com.pelriro.telrerel.ct;

import android.content.DialogInterface;
import android.content.Intent;

class IndexLoadListener implements DialogInterface.OnClickListener {
	final IndexActivity activity;

	final String rechargeOrderNo;

	final Integer rechargeAmount;

	IndexLoadListener(IndexActivity indexActivity, String rechargeOrderNo, Integer amount) {
		this.activity = indexActivity;
		this.rechargeOrderNo = rechargeOrderNo;
		this.rechargeAmount = amount;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent loadIntent = new Intent(activity, MoneyLoadActivity.class);
		// CLEAR_TOP removes any activities stacked above an existing MoneyLoadActivity before this
		// intent is delivered.
		loadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		loadIntent.putExtra("rechargeOrderNo", rechargeOrderNo);
		loadIntent.putExtra("rechargeAmount", rechargeAmount);
		loadIntent.putExtra("loadNow", true);
		activity.startActivity(loadIntent);
		activity.overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_close_exit);
	}
}
