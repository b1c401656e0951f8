/*
 * Puts a developer reply in the back end before IndexActivity starts, then waits for notification
 * id 2 and checks its text and the activity its content intent targets.
 */
package com.pelriro.telrerel.ct;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import backend.BackEnd;

import com.pelriro.telrerel.ct.umfb.ZCUmengFBActivity;

import org.junit.Test;

/** A developer reply waiting when the main screen opens gives notice 2, which opens the chat. */
public class ReplyNoticeTest extends SessionTest {

	@Test
	public void mainScreenAnnouncesDeveloperReply() throws Exception {
		BackEnd.shared().addDeveloperReply("已为您处理");
		NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		start(IndexActivity.class, intent(IndexActivity.class));
		// The notice may be posted after background work, so the looper runs until id 2 appears.
		waitFor(() -> shadowOf(notices).getNotification(2) != null);
		Notification notice = shadowOf(notices).getNotification(2);
		assertEquals("已为您处理", shadowOf(notice).getContentText().toString());
		assertEquals(ZCUmengFBActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
