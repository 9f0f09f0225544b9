package com.sollavex.filemanager;

import android.content.Context;

import com.socialnmobile.commons.reporter.CrashReporter;

/**
 * Sets up the crash reporter for this app. Callers run it before sending a report from a place that
 * may come before the application's own start; a null context leaves what an earlier call set.
 */
public class ApplicationReporter {
    private ApplicationReporter() {
    }

    public static void init(Context context) {
        CrashReporter.init(context);
    }
}
