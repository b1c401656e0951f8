/*
 * Builds rows for a list dialog: getView reuses or inflates the given row layout, puts the string
 * at that position into its item text view, and styles it from static fields on ListDialog, so all
 * rows share one size, alignment, typeface and color.
 */
package app.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelriro.telrerel.ct.R;

/**
 * 列表对话框的条目适配器
 *
 */
@SuppressWarnings("ALL")
class ItemAdapter extends ArrayAdapter {

    /**
     * Only the last row's text view is kept here; each getView call overwrites it.
     */
    private TextView textView;
    private int layout;
    private String[] items;

    ItemAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
        this.layout = resource;
        this.items = objects;
    }

    /**
     * 列表条目文字 引用
     * @param position 条目位置
     * @param convertView view(重用)
     * @param parent 父View
     * @return
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only a null convertView inflates a new one, with no
        // parent attached.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(layout, null);
        textView = (TextView) convertView.findViewById(R.id.item_dialog_list_item);
        textView.setText(items[position]);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ListDialog.itemSize);
        textView.setGravity(ListDialog.toGravity(ListDialog.itemAlignment) | Gravity.CENTER_VERTICAL);
        textView.setTypeface(ListDialog.typeface);
        try {
            textView.setTextColor(ListDialog.itemColor);
        } catch(Exception e) { /* ignore */ }
        return convertView;

    }
}
