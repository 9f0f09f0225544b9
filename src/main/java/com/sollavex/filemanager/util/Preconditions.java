package com.sollavex.filemanager.util;

import com.socialnmobile.commons.reporter.CrashReporter;

/**
 * The app's internal checks. A failed check is a soft assertion: it is reported (crash reporter,
 * with the stack of the caller) and the caller goes on, as the code after each check expects.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            report("assertion failed");
        }
    }

    public static void assertFalse(boolean condition) {
        if (condition) {
            report("assertion failed: expected false");
        }
    }

    public static void assertNotNull(Object value) {
        if (value == null) {
            report("assertion failed: null");
        }
    }

    public static void checkArgument(boolean condition) {
        if (!condition) {
            report("illegal argument");
        }
    }

    public static void checkState(boolean condition) {
        if (!condition) {
            report("illegal state");
        }
    }

    public static void checkState(boolean condition, String message) {
        if (!condition) {
            report("illegal state: " + message);
        }
    }

    public static void checkNotNull(Object value) {
        assertNotNull(value);
    }

    public static void check(boolean condition) {
        assertTrue(condition);
    }

    public static void verify(boolean condition) {
        assertTrue(condition);
    }

    /** A place the code should never reach. */
    public static void fail() {
        report("not reached");
    }

    public static void fail(String message) {
        report(message);
    }

    private static void report(String message) {
        CrashReporter.newReport().setTitle("CHECK FAILED").setDetail(message)
                .attachStackTrace().markError().send();
    }
}
