/*
 * Dialog button listener for RechargeAlipayWapActivity with an empty click handler, so the dialog
 * only closes.
 */
package com.pelriro.telrerel.ct;

import android.content.DialogInterface;

class AlipayWapCancelListener implements DialogInterface.OnClickListener {
	final RechargeAlipayWapActivity activity;
	
	AlipayWapCancelListener(RechargeAlipayWapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		//nothing
	}
}
