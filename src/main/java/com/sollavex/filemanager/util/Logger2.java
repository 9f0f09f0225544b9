package com.sollavex.filemanager.util;

import android.util.Log;

import com.socialnmobile.commons.reporter.CrashReporter;

/**
 * The app's short diagnostic log lines (tag "Logger2"). The no-argument calls mark a place that
 * should not be reached and log it with the caller's stack; the report* calls also go to the crash
 * reporter.
 */
public final class Logger2 {
    private static final String TAG = "Logger2";

    private Logger2() {
    }

    // ---- debug level

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        d(message);
    }

    public static void log(String message) {
        d(message);
    }

    // ---- warnings and errors

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void warning(String message) {
        warn(message);
    }

    public static void logWarning(String message) {
        warn(message);
    }

    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void reportError(String message) {
        logError(message);
        report(message);
    }

    public static void reportUnexpected(String message) {
        reportError(message);
    }

    // ---- places that should not be reached: logged with the caller's stack

    public static void log() {
        unexpected("unexpected case");
    }

    public static void trace() {
        unexpected("trace");
    }

    public static void logStackTrace() {
        unexpected("stack trace");
    }

    public static void logUnexpected() {
        unexpected("unexpected case");
    }

    public static void unexpectedState() {
        unexpected("unexpected state");
    }

    public static void logWarning() {
        unexpected("warning");
    }

    public static void assertFailed() {
        unexpected("assertion failed");
    }

    public static void logNullVolumes() {
        unexpected("storage volumes are null");
    }

    public static void logInvalidInfo() {
        unexpected("invalid file info");
    }

    public static void report() {
        unexpected("unexpected case");
        report("unexpected case");
    }

    public static void reportUnexpected() {
        report();
    }

    public static void reportUnknownAdType() {
        unexpected("unknown ad type");
        report("unknown ad type");
    }

    private static void unexpected(String what) {
        Log.w(TAG, what, new Throwable(what));
    }

    private static void report(String message) {
        CrashReporter.newReport().setTitle("LOGGER2").setDetail(message).attachStackTrace().send();
    }
}
