/*
 * Runs each time it is started, for example by the repeating alarm from LaunchReceiver. It may
 * post a notice pointing to the NFC settings when NFC is off. During the day it also syncs the
 * feedback conversation, and NotifyReplyListener turns any replies into a second notice. The last
 * NFC notice time is kept in AppPrefs, so notices stay spaced out across separate starts.
 */
package com.pelriro.telrerel.ct.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import app.security.AppPrefs;

import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;

import com.umeng.fb.FeedbackAgent;
import com.pelriro.telrerel.ct.R;
import com.pelriro.telrerel.ct.settings.SettingsFragment;

import java.util.Calendar;

/**
 * 后台服务，用于NFC状态提醒
 */
public class NotifyService extends Service{
    static final String TAG = AppUtils.getLogTag(NotifyService.class);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        DebugLog.logInfo(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logInfo(TAG, "onStartCommand");

        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);

        // 总是检查nfc状态并提醒。
        checkNfcAndNotify();

        // 夜深忘返时，无提醒。
        if(hour > 8 && hour < 22 ){
            // Reached only when the hour is 9 to 21, that is, from 9:00 to 21:59.
            syncFeedback();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notice needs all four conditions. The setting must be on and NFC disabled. More than
     * 14,400,000 ms (4 hours) must have passed since the last notice. The hour must be 9 to 19, a
     * narrower window than the feedback sync.
     */
    private void checkNfcAndNotify(){
        Boolean nfcNotify = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(SettingsFragment.PREF_NFC_NOTIFY, false);
        AppPrefs pref = AppPrefs.getInstance(getApplicationContext());
        long lastNotify = pref.getLastNfcNotifyTime();
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        int hour = c.get(Calendar.HOUR_OF_DAY) ;
        // 由设置决定是否提醒。
        // 如NFC开启了则不再打扰用户。
        // 两次间隔不低于4小时。
        // 夜深忘返时，无提醒。
        if(nfcNotify && !AppUtils.isNfcEnabled(getApplicationContext()) && now - lastNotify > 14400000L /*4 hour*/ && hour > 8 && hour < 20){
            // update statistic information.
            pref.setLastNfcNotifyTime(now);
            // The time is saved before the notice is built, so the next four hours are blocked
            // even if posting fails.
            pref.savePrefs();

            // Notification
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle("手机武汉通提醒")
                            .setContentText("NFC功能被关闭");
            Intent nfcIntent = new Intent(Settings.ACTION_NFC_SETTINGS);
            // NEW_TASK is needed because the settings screen is launched from a service context,
            // not from an activity.
            nfcIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent nfcPendingIntent = PendingIntent.getActivity(this, 0, nfcIntent, 0);
            mBuilder.setContentIntent(nfcPendingIntent);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification noti = mBuilder.build();
            // AUTO_CANCEL removes the notice when it is tapped. Lights and sound are added on top
            // of what the builder set.
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            noti.defaults |= Notification.DEFAULT_LIGHTS;
            noti.defaults |= Notification.DEFAULT_SOUND;

            // A new NFC notice replaces an older one still shown under this id;
            // NotifyReplyListener posts under 2.
            mNotificationManager.notify(1, noti);
        }
    }

    private void syncFeedback(){
        FeedbackAgent fb = new FeedbackAgent(this);
        fb.getDefaultConversation().sync(new NotifyReplyListener(this));
    }
}
