/*
 * OK handler for the dialog that RechargeFailureActivity shows after a refund request succeeds. It
 * sends the user back to IndexActivity.
 */
package com.pelriro.telrerel.ct;

import android.content.DialogInterface;

class FailureDialogListener implements DialogInterface.OnClickListener {
	final RechargeFailureActivity activity;
	
	FailureDialogListener(RechargeFailureActivity rechargeFailureActivity) {
		this.activity = rechargeFailureActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.returnToIndex();
		activity.finish();
	}
}
