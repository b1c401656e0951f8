/*
 * Dialog button listener that updates StartActivity's progress text and then starts a new
 * CardActivationTask from that activity.
 */
package com.pelriro.telrerel.ct;

import android.content.DialogInterface;

class StartActivateListener implements DialogInterface.OnClickListener {
	final StartActivity activity;

	StartActivateListener(StartActivity startActivity) {
		this.activity = startActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.progressText.setText("武汉通钱包激活中...");
		activity. new CardActivationTask().execute();			
	}
}
