/*
 * Builds a media description from metadata without letting a read failure escape, and starts a
 * service in a way chosen by how visible the calling process is. startServiceSafely asks
 * getProcessImportance for this process's importance to pick between a plain and a foreground
 * start. buildDescription stands alone and reports each failure it absorbs through the crash
 * reporter.
 */
package com.example.android.uamp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

public class MediaServiceUtils {
    /**
     * Returns this process's importance, where a smaller number means more important; from Jelly
     * Bean on, the platform fills in a record for this process directly.
     */
    private static int getProcessImportance(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(processInfo);
            return processInfo.importance;
        } else {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Older releases lack that call, so the running processes are scanned for the pid
            // matching this one; -1 comes back when none matches.
            for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
                if (process.pid == Process.myPid()) {
                    return process.importance;
                }
            }
        }
        // own process not found
        return -1;
    }

    public static MediaDescriptionCompat buildDescription(MediaMetadataCompat metadata) {
        MediaDescriptionCompat description;
        try {
            description = metadata.getDescription();
        } catch (RuntimeException e) {
            // build a description holding only the title
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            // Reading the title can throw too, so it has its own handler; the first exception is
            // reported only after a title was read.
            try {
                // first try set title to DISPLAY_TITLE
                CharSequence title = metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
                if (TextUtils.isEmpty(title)) {
                    // otherwise, use TITLE
                    title = metadata.getText(MediaMetadataCompat.METADATA_KEY_TITLE);
                }
                builder.setTitle(title);

                // report the failed description
                ErrorReport report = CrashReporter.createReport();
                report.prepare();
                report.setMessage("METADATA COULD NOT READ BITMAP 1");
                report.setException(e);
                report.send();
            } catch (RuntimeException e2) {
                // unable to load title from the metadata
                builder.setTitle("----");

                // report the failed title
                ErrorReport report = CrashReporter.createReport();
                report.prepare();
                report.setMessage("METADATA COULD NOT READ BITMAP 2");
                report.setException(e2);
                report.send();
            }

            description = builder.build();
        }
        return description;
    }

    public static void startServiceSafely(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_VISIBLE or any smaller, more important value allows a plain start; a
            // foreground process, ranked below IMPORTANCE_VISIBLE, passes.
            if (getProcessImportance(context) <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                context.startService(intent);
            } else {
                // not visible: the service is started as a foreground service
                intent.putExtra("START_FOREGROUND", true);
                ContextCompat.startForegroundService(context, intent);
            }
        } else {
            // Before O there is no background start limit to respect, so the importance lookup is
            // skipped.
            context.startService(intent);
        }
    }
}
