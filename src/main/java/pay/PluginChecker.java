package pay;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Checks that the Bestpay client plug-in is installed; runs on the thread PluginInitRunnable
 * prepared a Looper for, and quits that Looper when done.
 */
class PluginChecker {
	static final String PLUGIN_PACKAGE = "com.chinatelecom.bestpayplugin";
	PluginChecker(Context context) {
	}

	void checkPlugin(final Context context) {
		boolean installed = true;
		try {
			context.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		if (!installed) {
			// 未安装插件，在主线程提示安装
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					PayLauncher.showInstallDialog(context);
				}
			});
		}
		Looper.myLooper().quit();
	}
}
