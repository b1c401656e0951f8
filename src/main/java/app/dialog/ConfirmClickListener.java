/*
 * On click, calls the CustomDialog's listener's onConfirm when one is set, then dismisses the
 * dialog either way.
 */
package app.dialog;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {

    final CustomDialog dialog;

    ConfirmClickListener(CustomDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if(dialog.listener != null)
            dialog.listener.onConfirm();
        dialog.dismiss();
    }
}
