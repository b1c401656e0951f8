/*
 * On any broadcast it receives, schedules NotifyService to start every 30 minutes (1,800,000 ms)
 * through a waking RTC alarm.
 */
package com.pelriro.telrerel.ct.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelriro.telrerel.ct.service.NotifyService;

/**
 * 启动通知服务
 */
public class LaunchReceiver extends BroadcastReceiver {

    private static final long INTERVAL_MILLIS = 30 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent svc = new Intent(context, NotifyService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, svc, 0);
        // Trigger time 0 is already past, so the first start happens at once. An equal
        // PendingIntent from a later broadcast replaces this alarm.
        am.setRepeating(AlarmManager.RTC_WAKEUP, 0, INTERVAL_MILLIS, pi);
    }
}
