/*
 * Cancel button of the download dialog: sets the owner's cancelled flag to stop the download loop,
 * then finishes the owning Activity.
 */
package app.telrerel.util;

import android.app.Activity;
import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final AppUpdater owner;
	
	CancelClickListener(AppUpdater owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		owner.cancelled = true;
		((Activity) owner.context).finish();
	}
}
