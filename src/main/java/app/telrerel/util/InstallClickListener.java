/*
 * Update-now button: installs the APK if it is already in the download folder, otherwise opens
 * apkUrl externally and finishes the Activity.
 */
package app.telrerel.util;

import android.app.Activity;
import android.content.DialogInterface;

class InstallClickListener implements DialogInterface.OnClickListener {
	final AppUpdater owner;
	
	InstallClickListener(AppUpdater owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (owner.isApkDownloaded()) {
			owner.installApk();
		} else {
			owner.openUpdateUrl();
			((Activity) owner.context).finish();
		}
	}
}
