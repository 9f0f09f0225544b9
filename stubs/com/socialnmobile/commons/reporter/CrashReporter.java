/*
 * Stand-in for the maker's crash reporter library (com.socialnmobile.commons.reporter), which is not
 * served anywhere. It has no network: a report is built from what the caller hands it and written to
 * the app's log (android.util.Log) when sent. All the factory names the callers use give a new
 * ErrorReport.
 */
package com.socialnmobile.commons.reporter;

import android.content.Context;

public final class CrashReporter {
    private static volatile boolean enabled = true;
    private static volatile Context appContext;

    private CrashReporter() {
    }

    /** Remembers the application, whose package and version go into reports that ask for them. */
    public static void init(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    static Context getContext() {
        return appContext;
    }

    /** When disabled (the user turned usage diagnostics off), sent reports are dropped. */
    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static ErrorReport newReport() {
        return new ErrorReport();
    }

    public static ErrorReport getInstance() {
        return new ErrorReport();
    }

    public static ErrorReport create() {
        return new ErrorReport();
    }

    public static ErrorReport instance() {
        return new ErrorReport();
    }

    public static ErrorReport getReport() {
        return new ErrorReport();
    }

    public static ErrorReport createReport() {
        return new ErrorReport();
    }

    public static ErrorReport newErrorReport() {
        return new ErrorReport();
    }
}
