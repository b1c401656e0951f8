/*
 * Dialog button listener that finishes RechargeAlipayWapActivity when clicked, leaving the payment
 * page.
 */
package com.pelriro.telrerel.ct;

import android.content.DialogInterface;

class AlipayWapExitListener implements DialogInterface.OnClickListener {
	final RechargeAlipayWapActivity activity;
	
	AlipayWapExitListener(RechargeAlipayWapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
