/*
 * Positive-button handler for the install dialog: it hands its context to
 * PayLauncher.installPluginApk to copy the bundled plugin APK and open the system installer.
 */
package pay;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

class InstallConfirmListener implements DialogInterface.OnClickListener{
	private final Context context;
	
	InstallConfirmListener(Context context){
		this.context = context;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		 boolean installSucc = PayLauncher.installPluginApk(context, "BestpayClient.apk");
		 // A long toast appears only when copying fails; a true result means the installer was
		 // opened, not that installation finished.
		 if(!installSucc){
    		 Toast.makeText(context, "安装失败", Toast.LENGTH_LONG).show();
    	 }
	}
}
