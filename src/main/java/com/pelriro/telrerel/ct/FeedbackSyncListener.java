/*
 * Receives feedback sync callbacks from the Umeng feedback SDK on behalf of IndexActivity. When
 * developer replies arrive, it posts a notification with the text of one reply, and tapping the
 * notification opens ZCUmengFBActivity. User replies are only logged with their count.
 */
package com.pelriro.telrerel.ct;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import app.telrerel.util.DebugLog;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Reply;
import com.pelriro.telrerel.ct.umfb.ZCUmengFBActivity;

import java.util.List;

class FeedbackSyncListener implements SyncListener {
	final IndexActivity activity;
	
	FeedbackSyncListener(IndexActivity indexActivity) {
		this.activity = indexActivity;
	}

	@Override
	public void onReceiveDevReply(List<Reply> replies) {
		DebugLog.logInfo(IndexActivity.LOG_TAG, "onReceiveDevReply:" + replies.size());
		// An empty list posts nothing. Otherwise the last element of the list supplies the
		// notification text.
		if (!replies.isEmpty()) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					activity).setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle("手机武汉通客服回复提醒")
					.setContentText(
							replies.get(replies.size() - 1).content);

			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(
					activity, ZCUmengFBActivity.class);
			// NEW_TASK lets the activity start from the notification outside an existing task.
			// CLEAR_TOP drops any screens above an existing feedback activity.
			resultIntent
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PendingIntent resultPendingIntent = PendingIntent
					.getActivity(activity, 0,
							resultIntent, 0);

			builder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			@SuppressWarnings("deprecation")
			Notification n = builder.getNotification();
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.defaults |= Notification.DEFAULT_LIGHTS;
			n.defaults |= Notification.DEFAULT_SOUND;
			// The id is fixed at 2, so a later reply replaces this notification instead of adding
			// another. AUTO_CANCEL removes the notification once it is tapped.
			mNotificationManager.notify(2, n);
		}
	}

	@Override
	public void onSendUserReply(List<Reply> replies) {
		DebugLog.logInfo(IndexActivity.LOG_TAG, "onSendUserReply:" + replies.size());
	}

}
