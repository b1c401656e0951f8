/*
 * Runs PluginChecker.checkPlugin on the background thread started by
 * PayLauncher.initPluginInBackground, giving that thread its own message loop.
 */
package pay;

import android.content.Context;
import android.os.Looper;

class PluginInitRunnable implements Runnable{
	private final Context context;
	private final PluginChecker checker;
	
	PluginInitRunnable(PluginChecker pc, Context context){
		this.checker = pc;
		this.context = context;
	}

	@Override
	public void run() {
		// prepare must come before the check so Looper-bound objects can be made on this thread;
		// loop then blocks until the looper is quit.
		Looper.prepare();
		checker.checkPlugin(context) ;
		Looper.loop();
	}
}
