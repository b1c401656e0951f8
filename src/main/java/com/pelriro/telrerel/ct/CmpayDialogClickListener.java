/*
 * Dialog button listener for RechargeCmpayWapActivity. Its click handler is empty, so pressing the
 * button only dismisses the dialog.
 */
package com.pelriro.telrerel.ct;

import android.content.DialogInterface;

class CmpayDialogClickListener implements DialogInterface.OnClickListener {
	final RechargeCmpayWapActivity activity;

	CmpayDialogClickListener(RechargeCmpayWapActivity rechargeCmpayWapActivity) {
		this.activity = rechargeCmpayWapActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// do nothing
	}
}
