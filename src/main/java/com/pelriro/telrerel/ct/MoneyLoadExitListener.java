/*
 * Dialog button listener that leaves MoneyLoadActivity by calling its returnToIndex with the
 * argument 1, the first tab of IndexActivity.
 */
package com.pelriro.telrerel.ct;

import android.content.DialogInterface;

class MoneyLoadExitListener implements DialogInterface.OnClickListener {
	final MoneyLoadActivity activity;
	
	MoneyLoadExitListener(MoneyLoadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity. returnToIndex(1);
	}
}
