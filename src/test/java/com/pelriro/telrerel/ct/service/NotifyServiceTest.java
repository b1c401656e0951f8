/*
 * Checks NotifyService and the boot receiver under Robolectric. A boot broadcast should schedule a
 * repeating alarm for the service, and each service run may post the NFC-off reminder or the
 * developer-reply notice. Tests choose the local hour by changing the default time zone and the
 * last reminder time through AppPrefs, run the service, then read posted notifications from the
 * NotificationManager shadow. Since the service syncs feedback on its own thread, runService
 * sleeps in real time and drains the main looper between sleeps.
 */
package com.pelriro.telrerel.ct.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.security.AppPrefs;

import backend.BackEnd;

import com.pelriro.telrerel.ct.umfb.ZCUmengFBActivity;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The boot alarm, the NFC-off notice (id 1) and the new-reply notice (id 2). */
@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
    static {
        BackEnd.shared(); // before ApiConstants loads
    }

    /**
     * Read when JUnit creates the instance for a test, before localHour changes the JVM-wide
     * default, so restoreZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Context app;
    private NotificationManager notices;

    @Before
    public void setUp() {
        BackEnd.shared().reset();
        app = RuntimeEnvironment.getApplication();
        notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A last reminder time of 0 means the four-hour spacing never blocks the first reminder of
        // a test.
        AppPrefs.getInstance(app).setLastNfcNotifyTime(0);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** The service reads the wall clock: a time zone makes the local hour the one wanted. */
    private static void localHour(int hour) {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Worked case: UTC hour 3 and wanted 20 give ((17 % 24) + 24) % 24 = 17, above 12 so -7,
        // zone GMT-7:00, and 3 - 7 wraps to local hour 20. Offsets land in -11..12.
        int offset = ((hour - utc) % 24 + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d:00", offset > 12 ? offset - 24 : offset)));
    }

    private void runService() throws InterruptedException {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        Robolectric.buildService(NotifyService.class).create().startCommand(0, 1);
        // Waits a fixed twenty rounds of 50 ms, about one second, without checking whether the
        // sync has finished.
        for (int i = 0; i < 20; i++) { // the feedback sync thread
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void bootSchedulesTheServiceEveryHalfHour() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 30 minutes is 1,800,000 ms; the alarm's PendingIntent must start NotifyService itself.
        assertEquals(30 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(NotifyService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void nfcOffNoticeAtMostEveryFourHours() throws Exception {
        // The reminder is off unless this preference is set, as developerReplyNoticeOnce relies
        // on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_nfc_notify", true).commit();
        localHour(20);
        runService();
        // At local hour 20 the service posts no reminder even though it is enabled and due.
        assertNull(shadowOf(notices).getNotification(1));

        localHour(12);
        runService();
        Notification notice = shadowOf(notices).getNotification(1);
        assertNotNull(notice);
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(notice.contentIntent).getSavedIntent().getAction());
        notices.cancelAll();
        // Right after a reminder the stored last time is recent, so a new run posts nothing.
        runService();
        assertNull(shadowOf(notices).getNotification(1));

        // Four hours and one second ago is past the spacing, so the next run posts again.
        AppPrefs.getInstance(app).setLastNfcNotifyTime(System.currentTimeMillis() - 4 * 3600 * 1000L - 1000);
        runService();
        assertNotNull(shadowOf(notices).getNotification(1));
    }

    @Test
    public void developerReplyNoticeOnce() throws Exception {
        BackEnd.shared().addDeveloperReply("已为您处理");
        localHour(12);
        runService();
        Notification notice = shadowOf(notices).getNotification(2);
        assertNotNull(notice);
        assertEquals("已为您处理", shadowOf(notice).getContentText().toString());
        assertEquals(ZCUmengFBActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull(shadowOf(notices).getNotification(1)); // reminder off by default

        notices.cancelAll();
        // The reply was already announced, so a second run does not post notice 2 again.
        runService();
        assertNull(shadowOf(notices).getNotification(2));
    }
}
