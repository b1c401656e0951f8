/*
 * Dialog button listener for MoneyLoadActivity with an empty click handler, so the dialog only
 * closes.
 */
package com.pelriro.telrerel.ct;

import android.content.DialogInterface;

class MoneyLoadCancelListener implements DialogInterface.OnClickListener {
	final  MoneyLoadActivity activity;
	
	MoneyLoadCancelListener(MoneyLoadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		//do nothing
	}
}
