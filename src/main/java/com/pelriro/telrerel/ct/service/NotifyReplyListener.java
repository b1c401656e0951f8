/*
 * Receives the results of the feedback sync that NotifyService starts. When developer replies
 * arrive, it posts a notice built from the last reply in the list, and tapping it opens
 * ZCUmengFBActivity. Replies the user sends are only logged.
 */
package com.pelriro.telrerel.ct.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import app.telrerel.util.DebugLog;

import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Reply;
import com.pelriro.telrerel.ct.R;
import com.pelriro.telrerel.ct.umfb.ZCUmengFBActivity;

import java.util.List;

/**
 * 友盟反馈同步监听类
 */
class NotifyReplyListener implements SyncListener {
    final NotifyService service;

    NotifyReplyListener(NotifyService notifyService){
        this.service = notifyService;
    }

    @Override
    public void onReceiveDevReply(List replies) {
        DebugLog.logInfo(NotifyService.TAG, "onReceiveDevReply:" + replies.size());
        // An empty list posts nothing.
        if (!replies.isEmpty()) {
            // Notification
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(service)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle("手机武汉通客服回复提醒")
                            .setContentText(((Reply) replies.get(replies.size() - 1)).content);
            // The service is the Context here, so NEW_TASK is set because the activity starts
            // outside any activity task.
            Intent replyActIntent = new Intent(service, ZCUmengFBActivity.class);
            replyActIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // With request code 0 and flags 0, an equal pending intent from an earlier call is
            // reused.
            PendingIntent replyPendingIntent = PendingIntent.getActivity(service, 0, replyActIntent, 0);
            mBuilder.setContentIntent(replyPendingIntent);
            NotificationManager mNotificationManager = (NotificationManager) service.getSystemService(service.NOTIFICATION_SERVICE);
            Notification noti = mBuilder.build();
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            noti.defaults |= Notification.DEFAULT_LIGHTS;
            noti.defaults |= Notification.DEFAULT_SOUND;

            // This keeps reply notices apart from NotifyService's NFC notice, and a newer reply
            // notice replaces an older one still shown.
            mNotificationManager.notify(2, noti);   // 1已被占用
        }
    }

    @Override
    public void onSendUserReply(List replies) {
        DebugLog.logInfo(NotifyService.TAG, "onSendUserReply:" + replies.size());
    }
}
