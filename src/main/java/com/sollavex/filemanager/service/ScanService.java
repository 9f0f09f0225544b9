/*
 * onStartCommand collects the PendingScan entries of each intent into one batch, counts it in
 * pendingBatches and queues it on a single-thread executor, so batches run strictly in arrival
 * order. On that thread updateMediaStore deletes rows and returns paths, and scanPaths hands them
 * to MediaScannerConnection. When the scanner has reported every path, or at once for an empty
 * list, onBatchDone posts to the main thread. There the counter is lowered and, at zero, the
 * service leaves the foreground and stops with the latest start id.
 */
package com.sollavex.filemanager.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;

import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Brings the media library in step with changes made by file operations. LocalFileHelper sends
 * batches of PendingScan entries under "PENDING_SCAN_ARRAY": deleted entries (and, for a folder,
 * everything under it) are removed from MediaStore, the others are handed to the media scanner.
 * Batches are handled one after another on a worker thread; the service stops once the last batch
 * is done.
 */
public class ScanService extends Service {
    private static final Logger LOG = AppLogger.getClassLogger(ScanService.class);

    public static final String EXTRA_PENDING_SCAN_ARRAY = "PENDING_SCAN_ARRAY";

    private static final String CHANNEL_ID = "media_scan";
    private static final int NOTIFICATION_ID = 0x5ca4;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Changed only on the main thread, in onStartCommand and in the runnables onBatchDone posts,
     * so it needs no lock.
     */
    private int pendingBatches;
    /**
     * stopSelf with this id does not stop the service if a later start command has already been
     * delivered.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Called first on every start command, because a service started as a foreground service
        // has to call startForeground promptly.
        startForegroundNotification();
        lastStartId = startId;
        final ArrayList<PendingScan> scans = new ArrayList<>();
        if (intent != null) {
            Parcelable[] array = intent.getParcelableArrayExtra(EXTRA_PENDING_SCAN_ARRAY);
            if (array != null) {
                for (Parcelable p : array) {
                    // Entries of other types are skipped. A null intent or a missing extra gives
                    // an empty batch, which still counts and is ended through onBatchDone.
                    if (p instanceof PendingScan) {
                        scans.add((PendingScan) p);
                    }
                }
            }
        }
        // Incremented before queueing, so the count includes batches still waiting on the
        // executor.
        pendingBatches++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<String> paths = updateMediaStore(scans);
                scanPaths(paths);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Removes the rows of deleted entries, and of entries to be rescanned from scratch. Returns the
     * paths to hand to the media scanner.
     */
    private List<String> updateMediaStore(List<PendingScan> scans) {
        ContentResolver resolver = getContentResolver();
        Uri files = MediaStore.Files.getContentUri("external");
        List<String> paths = new ArrayList<>();
        for (PendingScan scan : scans) {
            if (scan.filePath == null) {
                continue;
            }
            try {
                // For example, deleting the folder "/sdcard/Music" removes its own row, then every
                // row whose path starts with "/sdcard/Music/". Entries marked clearBeforeScan drop
                // their rows the same way and are scanned again afterwards.
                if (scan.deleted || scan.clearBeforeScan) {
                    resolver.delete(files, MediaStore.MediaColumns.DATA + "=?",
                            new String[]{scan.filePath});
                    if (scan.isDirectory) {
                        resolver.delete(files, MediaStore.MediaColumns.DATA + " LIKE ? ESCAPE '\\'",
                                new String[]{escapeLike(scan.filePath) + "/%"});
                    }
                }
            } catch (RuntimeException e) {
                // Rows of other apps cannot be removed under scoped storage; the scan below still
                // corrects them.
                LOG.fine("media store update failed: " + e);
            }
            // Only deleted folders are left out of the scan; deleted files are still passed to the
            // scanner along with all entries that were not deleted.
            if (!scan.deleted || !scan.isDirectory) {
                paths.add(scan.filePath);
            }
        }
        return paths;
    }

    private static String escapeLike(String s) {
        // Backslashes are escaped first, so the backslashes added for % and _ are not doubled; for
        // example, "a_b%" becomes "a\_b\%", matched with ESCAPE '\'.
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private void scanPaths(List<String> paths) {
        if (paths.isEmpty()) {
            onBatchDone();
            return;
        }
        // An array so the anonymous listener can lower it. The scanner calls back once per path,
        // so the lock makes the count exact; with 3 paths, only the third callback ends the batch.
        final int[] remaining = {paths.size()};
        MediaScannerConnection.scanFile(getApplicationContext(), paths.toArray(new String[0]),
                null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        synchronized (remaining) {
                            if (--remaining[0] != 0) {
                                return;
                            }
                        }
                        onBatchDone();
                    }
                });
    }

    private void onBatchDone() {
        // Posted to the main thread so that pendingBatches is only ever touched there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // stopForeground(true) also removes the notification. The service stops only when
                // no batch is queued or running.
                if (--pendingBatches <= 0) {
                    stopForeground(true);
                    stopSelf(lastStartId);
                }
            }
        });
    }

    private void startForegroundNotification() {
        // Notification channels exist only from Android O; the channel is created once, at minimum
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.notification_channel_media_scan),
                        NotificationManager.IMPORTANCE_MIN));
            }
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_file_operation)
                .setContentTitle(getString(R.string.notification_title_media_scan))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
        // From Android Q the data-sync foreground type is passed along with the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
