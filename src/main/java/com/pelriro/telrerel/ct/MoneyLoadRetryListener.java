/*
 * Dialog button listener that retries by calling MoneyLoadActivity.loadBalance with the argument
 * 1.
 */
package com.pelriro.telrerel.ct;

import android.content.DialogInterface;

class MoneyLoadRetryListener implements DialogInterface.OnClickListener {
	final MoneyLoadActivity activity;
	
	MoneyLoadRetryListener(MoneyLoadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity. returnToIndex(1);
	}
}
