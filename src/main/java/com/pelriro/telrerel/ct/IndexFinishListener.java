/*
 * Dialog button listener that closes IndexActivity by finishing it when the button is clicked.
 */
package com.pelriro.telrerel.ct;

import android.content.DialogInterface;

class IndexFinishListener implements DialogInterface.OnClickListener {
	final IndexActivity activity;

	IndexFinishListener(IndexActivity indexActivity) {
		this.activity = indexActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// just close activity
		activity.finish();
	}
}
