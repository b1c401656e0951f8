/*
 * Later button of the optional-update dialog: dismisses it and reports state 2 to the owner's
 * listener, if one is set.
 */
package app.telrerel.util;

import android.content.DialogInterface;

class LaterClickListener implements DialogInterface.OnClickListener {
	final AppUpdater owner;
	
	LaterClickListener(AppUpdater owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (owner.listener != null) {
			owner.listener.onStateChanged(2);
		}
	}
}
