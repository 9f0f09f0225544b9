package com.sollavex.filemanager.receiver;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.intents.FileIntent;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.user.SettingsStore;

/**
 * Checks the main storage and the SD card twice a day against the storage-full threshold of the
 * settings. A storage at or above it gets a notification that opens its storage analysis; one
 * below it has that notification removed.
 */
public class StorageCheckReceiver extends BroadcastReceiver {

    static final String ACTION_CHECK = "com.sollavex.filemanager.action.STORAGE_CHECK";
    static final String CHANNEL_ID = "storage_check";
    private static final int NOTIFICATION_ID_BASE = 0x5700;

    @Override
    public void onReceive(Context context, Intent intent) {
        check(context, StorageRoot.of(StorageLocation.MAINSTORAGE, 0));
        LocalManager manager = LocalManager.getInstance();
        if (manager != null && manager.isSdCardAvailable()) {
            check(context, StorageRoot.of(StorageLocation.SDCARD, 0));
        }
    }

    private static PendingIntent createAlarmIntent(Context context, int flags) {
        Intent intent = new Intent(context, StorageCheckReceiver.class);
        intent.setAction(ACTION_CHECK);
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sets the repeating check, replacing one set before.
     */
    public static void schedule(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) {
            return;
        }
        PendingIntent pi = createAlarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HALF_DAY, pi);
    }

    /**
     * Sets the repeating check at start-up unless it is already set.
     */
    public static void register(Context context) {
        if (createAlarmIntent(context, PendingIntent.FLAG_NO_CREATE) != null) {
            return;
        }
        schedule(context);
    }

    private static int notificationId(StorageRoot root) {
        return NOTIFICATION_ID_BASE + (root.getLocation().ordinal() << 8) + (root.getIndex() & 0xff);
    }

    /**
     * Posts the storage-full notification for the root when its used share is at or above the
     * threshold, and removes it otherwise. A threshold of 100 or more turns the check off.
     * Returns whether the storage counts as full.
     */
    public static boolean check(Context context, StorageRoot root) {
        if (context == null || root == null) {
            return false;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return false;
        }
        LocalManager manager = LocalManager.getInstance();
        boolean full = false;
        float usedPercent = -1;
        if (manager != null && SettingsStore.isStorageBelowMaxThreshold(context)) {
            usedPercent = manager.getUsedRatio(root);
            full = usedPercent >= 0 && usedPercent >= SettingsStore.getStorageFullThreshold(context);
        }
        int id = notificationId(root);
        if (!full) {
            nm.cancel(id);
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.storage_check_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = FileIntent.createAnalysisIntent(context, root);
        PendingIntent content = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String label = root.getLabel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_analysis_s)
                .setContentTitle(context.getString(R.string.storage_check_title, label))
                .setContentText(context.getString(R.string.storage_check_text, Math.round(usedPercent)))
                .setContentIntent(content)
                .setAutoCancel(true);
        nm.notify(id, builder.build());
        return true;
    }
}
