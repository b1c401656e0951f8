/*
 * Dialog button listener for IndexActivity with an empty click handler, so the dialog only closes.
 */
package com.pelriro.telrerel.ct;

import android.content.DialogInterface;

class IndexEmptyListener implements DialogInterface.OnClickListener {
	final IndexActivity activity;

	IndexEmptyListener(IndexActivity indexActivity) {
		this.activity = indexActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// do nothing
	}
}
