/*
 * Negative-button handler for the pending recharge dialog; it does no work, so pressing it only
 * closes the dialog.
 */
package com.pelriro.telrerel.ct.fragment;

import android.content.DialogInterface;

class RechargeCancelListener implements DialogInterface.OnClickListener {
		final WhtFragment fragment;

		RechargeCancelListener(WhtFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}
