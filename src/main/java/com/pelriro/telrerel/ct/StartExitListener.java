/*
 * Dialog button listener that finishes StartActivity when clicked, closing that screen.
 */
package com.pelriro.telrerel.ct;

import android.content.DialogInterface;

class StartExitListener implements DialogInterface.OnClickListener {
	final StartActivity activity;
	
	StartExitListener(StartActivity startActivity) {
		this.activity = startActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
