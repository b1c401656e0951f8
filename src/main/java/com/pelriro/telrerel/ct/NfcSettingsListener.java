/*
 * Dialog button listener that opens the system NFC settings screen from IndexActivity, using the
 * same open and close animations as the app's other screen changes.
 */
package com.pelriro.telrerel.ct;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class NfcSettingsListener implements DialogInterface.OnClickListener {
	final  IndexActivity activity;
	
	NfcSettingsListener(IndexActivity indexActivity) {
		this.activity = indexActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_close_exit);
	}
}
