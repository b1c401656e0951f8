/*
 * Forwards a row tap in the dialog's list to the dialog's item listener, if one is set, passing
 * the position, the whole item array and the tapped item's text, then always dismisses the dialog.
 */
package app.dialog;

import android.view.View;
import android.widget.AdapterView;

class ItemClickDispatcher implements AdapterView.OnItemClickListener {
    final ListDialog dialog;

    ItemClickDispatcher(ListDialog listDialog) {
        this.dialog = listDialog;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view,
                            int position, long id) {
        if (dialog.itemClickListener != null) {
            dialog.itemClickListener.onItemSelected(position, dialog.items, dialog.items[position]);
        }
        dialog.dismiss();
    }

}
