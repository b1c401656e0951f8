/*
 * Handles a cancel click by calling onCancel on the dialog's listener when one is set, then
 * dismissing the dialog.
 */
package app.dialog;

import android.view.View;

class CancelClickListener implements View.OnClickListener {

    final CustomDialog dialog;

    CancelClickListener(CustomDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if(dialog.listener != null)
            dialog.listener.onCancel();
        dialog.dismiss();
    }
}
