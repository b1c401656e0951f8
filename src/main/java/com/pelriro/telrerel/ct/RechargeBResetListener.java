/*
 * Dialog button listener that clears both RechargeBActivity's orderSeq and its rechargeOrderNo,
 * leaving neither value set for the next order.
 */
package com.pelriro.telrerel.ct;

import android.content.DialogInterface;

class RechargeBResetListener implements DialogInterface.OnClickListener {
	final RechargeBActivity activity;
	
	RechargeBResetListener(RechargeBActivity rechargeBActivity) {
		this.activity = rechargeBActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// you can empty the order to put new one
		activity.orderSeq = null;
		activity.rechargeOrderNo = null;
	}
}
