/*
 * Dialog button listener that finishes IndexActivity when clicked, closing the main screen.
 */
package com.pelriro.telrerel.ct;

import android.content.DialogInterface;

class IndexExitListener implements DialogInterface.OnClickListener {
	final  IndexActivity activity;
	IndexExitListener(IndexActivity indexActivity) {
		this.activity = indexActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}

}
