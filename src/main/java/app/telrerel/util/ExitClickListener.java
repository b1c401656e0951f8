/*
 * Exit button of the forced-update dialog: dismisses it and finishes the owner's context, which
 * must be an Activity.
 */
package app.telrerel.util;

import android.app.Activity;
import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {
	final AppUpdater owner;
	
	ExitClickListener(AppUpdater owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		((Activity) owner.context).finish();
	}
}
