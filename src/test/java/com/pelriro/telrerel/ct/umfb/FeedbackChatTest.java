/*
 * Drives the feedback chat screen's reply list. Sending a message adds a row whose progress bar
 * hides once the background send succeeds, pulling to refresh fetches developer replies from
 * BackEnd, and pressing send with empty input adds no row. Send and refresh work finishes on
 * another thread and reports through the main looper, so the test polls with waitFor, which sleeps
 * and drains the looper.
 */
package com.pelriro.telrerel.ct.umfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackEnd;

import com.pelriro.telrerel.ct.R;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Feedback chat: send, pull down for developer replies, empty input. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackChatTest {
    static {
        BackEnd.shared(); // before ApiConstants loads
    }

    @Before
    public void setUp() {
        BackEnd.shared().reset();
    }

    /** Lets the sync thread finish and its result reach the main thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up silently after 100 rounds of 50 ms, about five seconds; the assertions that
        // follow report a timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static View row(ListView list, int position) {
        // Asks the adapter for a fresh row with no view to reuse, so the row reflects the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void sendPullDownAndEmptyInput() throws Exception {
        ZCUmengFBActivity chat = Robolectric.buildActivity(ZCUmengFBActivity.class).setup().get();
        ListView list = (ListView) chat.findViewById(R.id.fb_reply_list);
        EditText input = (EditText) chat.findViewById(R.id.fb_send_content);

        input.setText("余额没有更新");
        chat.findViewById(R.id.fb_send_btn).performClick();
        // Sending clears the input box at once, before the send finishes.
        assertEquals("", input.getText().toString());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.fb_reply_progressBar).getVisibility());
        waitFor(() -> row(list, 0).findViewById(R.id.fb_reply_progressBar).getVisibility() == View.GONE);
        // A hidden failure marker once the progress bar is gone means the send succeeded, and
        // BackEnd holds exactly that one text.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.fb_reply_state_failed).getVisibility());
        assertEquals("[余额没有更新]", BackEnd.shared().userReplies().toString());

        BackEnd.shared().addDeveloperReply("已为您处理");
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) chat.findViewById(R.id.fb_reply_refresh);
        refresh.setRefreshing(true);
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read and onRefresh called as a pull gesture would; this breaks if the field is
        // renamed.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Two rows means the user's message plus the developer reply, and the refresh flag must
        // have been cleared by the sync's result.
        waitFor(() -> list.getAdapter().getCount() == 2 && !refresh.isRefreshing());
        assertEquals("已为您处理", ((TextView) row(list, 1).findViewById(R.id.fb_reply_content)).getText().toString());
        assertFalse(refresh.isRefreshing());

        // The input is empty after the first send, so this click must not add a row.
        chat.findViewById(R.id.fb_send_btn).performClick();
        assertEquals(2, list.getAdapter().getCount());
    }
}
