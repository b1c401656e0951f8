/*
 * Runs on the Looper of the thread that built the owner. Message 1 copies owner.progress into the
 * bar, and message 2 installs the downloaded APK.
 */
package app.telrerel.util;

import android.os.Handler;
import android.os.Message;

class UpdateHandler extends Handler {
	final AppUpdater owner;
	
	UpdateHandler(AppUpdater owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			owner.progressBar.setProgress(owner.progress);
			break;
		case 2:
			owner.installApk();
			break;
		}
	}
}
