/*
 * Checks the storage-full check end to end: a boot broadcast must schedule a repeating alarm, and
 * firing that alarm posts or removes the notification depending on the threshold preference. The
 * threshold is stored as a percent string in the default shared preferences. It is set from the
 * measured usage, so the first run is at or above it and the second run is below it. The
 * notification's content intent is then replayed into MainActivity to prove it lands on the
 * storage analysis page.
 */
package com.sollavex.filemanager.background;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.fragment.StorageAnalysisFragment;
import com.sollavex.filemanager.intents.StorageRoot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * After boot the storage check is scheduled (BootReceiver -> StorageCheckReceiver); when it runs
 * with main storage at or above the storage-full threshold it posts a notification that opens
 * the storage analysis, and below the threshold it takes it away.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageCheckTest {

    @Test
    public void checkAfterBootNotifiesAboveThresholdAndOpensAnalysis() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The used ratio is a percentage and the cast truncates it, so a usage of 37.8 gives 37.
        int used = (int) LocalManager.getInstance().getUsedRatio(StorageRoot.mainStorage);
        // The usage must be known (not negative) and under 99, so that used + 1 is still a real
        // threshold strictly above the actual usage.
        assertTrue("main storage usage unknown", used >= 0 && used < 99);
        // Clamped to at least 1. With used 37 from 37.8, a threshold of 37 puts usage at or above
        // it, so the check must notify.
        threshold(app, Math.max(used, 1));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver runs on the main looper, so it must be idled before the scheduled
        // alarm can be peeked.
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.getIntervalMs());

        // Sending the alarm's PendingIntent stands in for the system firing it and runs one
        // storage check.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The saved intent behind the notification's tap target is the one used to start
        // MainActivity below.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentFragment() instanceof StorageAnalysisFragment);

        // below the threshold the next check takes the notification away
        threshold(app, used + 1);
        // With used 37 from 37.8 the threshold is now 38, which is above the real usage, so this
        // same alarm must clear the notification.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    /**
     * Uses commit() rather than apply() so the value is written before the next broadcast or alarm
     * reads it.
     */
    private static void threshold(Application app, int percent) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("storage_full_threshold", String.valueOf(percent)).commit();
    }
}
