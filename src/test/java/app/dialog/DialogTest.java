/*
 * Robolectric tests that build CustomDialog and ListDialog through their builders on a live
 * activity and show them. The main looper is idled so that queued work runs before views are
 * looked up by id. The tests check titles, content, which button row is visible and button texts.
 * They also check that a confirm click or an item tap reaches the listener and dismisses the
 * dialog.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelriro.telrerel.ct.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The help dialog (CustomDialog) and the list dialog, built through their builders. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    /**
     * JUnit creates a new test instance for each method, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void helpDialogShowsTextsAndConfirmCallsListenerAndDismisses() {
        // As OfflineRecordFragment.showHelp builds it.
        CustomDialog.Builder builder = new CustomDialog.Builder(activity, "关于刷卡记录", "知道了");
        // The same texts and alignments as the help dialog, so the test covers that real
        // configuration.
        builder.setContentText("仅供用户参考");
        // toGravity(CENTER) gives only CENTER_HORIZONTAL. The check below expects Gravity.CENTER
        // on the title, so the title view must also carry CENTER_VERTICAL.
        builder.setButtonGravity(BaseDialog.Alignment.CENTER);
        builder.setTitleGravity(BaseDialog.Alignment.CENTER);
        CustomDialog dialog = builder.build();
        final List<String> calls = new ArrayList<String>();
        // The listener is set after build and before show. ConfirmClickListener reads
        // dialog.listener at click time, calls onConfirm and then dismisses.
        dialog.setListener(new CustomDialog.DialogListener() {
            public void onConfirm() { calls.add("confirm"); }
            public void onCancel() { calls.add("cancel"); }
        });
        dialog.show();
        // Lets work queued on the main looper by show run before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = (TextView) dialog.findViewById(R.id.dialog_custom_title);
        assertEquals("关于刷卡记录", title.getText().toString());
        assertEquals(Gravity.CENTER, title.getGravity());
        assertEquals("仅供用户参考", ((TextView) dialog.findViewById(R.id.dialog_custom_content)).getText().toString());
        // Buttons are laid out either side by side or stacked. The test looks up which row is
        // visible and picks the matching ids, so it holds for either layout.
        boolean alongside = dialog.findViewById(R.id.dialog_custom_alongside_buttons).getVisibility() == View.VISIBLE;
        View confirm = dialog.findViewById(alongside ? R.id.dialog_custom_confirm : R.id.dialog_custom_confirm_stacked);
        View cancel = dialog.findViewById(alongside ? R.id.dialog_custom_cancel : R.id.dialog_custom_cancel_stacked);
        assertEquals(View.GONE, cancel.getVisibility()); // no cancel text given

        confirm.performClick();
        // Only onConfirm runs; onCancel is not called on a confirm click, and the dialog is
        // closed.
        assertEquals("[confirm]", calls.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forceStackedPutsShortButtonsInTheStackedRow() {
        // setForceStacked(true) must choose the stacked row even though the button texts are one
        // character each.
        CustomDialog dialog = new CustomDialog.Builder(activity, "提示", "好").setCancelText("不")
                .setForceStacked(true).build();
        dialog.show();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_custom_stacked_buttons).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_custom_alongside_buttons).getVisibility());
        assertEquals("好", ((TextView) dialog.findViewById(R.id.dialog_custom_confirm_stacked)).getText().toString());
        assertEquals("不", ((TextView) dialog.findViewById(R.id.dialog_custom_cancel_stacked)).getText().toString());
    }

    @Test
    public void listDialogShowsItemsAndReportsTappedOne() {
        // This builder finishes with create(), whereas CustomDialog.Builder uses build().
        ListDialog dialog = new ListDialog.Builder(activity, "选择", new String[] { "甲", "乙", "丙" }).create();
        final List<String> picked = new ArrayList<String>();
        // The callback receives the position, the whole items array and the chosen item.
        dialog.setOnItemClickListener(new ListDialog.ItemSelectListener() {
            public void onItemSelected(int position, String[] items, String item) {
                picked.add(position + ":" + item);
            }
        });
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("选择", ((TextView) dialog.findViewById(R.id.dialog_list_custom_title)).getText().toString());
        ListView list = dialog.getListView();
        assertEquals(3, list.getAdapter().getCount());
        // getView(1, null, list) inflates a fresh row for position 1 straight from the adapter,
        // whatever the list has laid out.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("乙", ((TextView) row.findViewById(R.id.item_dialog_list_item)).getText().toString());

        // performItemClick returns true only when an item click listener handled the tap. That
        // listener reports position 1 with "乙" and dismisses the dialog.
        assertTrue(list.performItemClick(row, 1, 1));
        assertEquals("[1:乙]", picked.toString());
        assertFalse(dialog.isShowing());
    }
}
