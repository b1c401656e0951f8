/*
 * Negative-button handler for the install dialog; it does nothing, so the click only dismisses the
 * dialog.
 */
package pay;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener{
	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
