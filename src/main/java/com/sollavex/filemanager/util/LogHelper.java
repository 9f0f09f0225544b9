package com.sollavex.filemanager.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Collects diagnostic lines and writes them to the log together on flush. */
public final class LogHelper {
    private static final String TAG = "LogHelper";
    private static final int MAX_LINES = 200;
    private static final List<String> lines = new ArrayList<>();

    private LogHelper() {
    }

    public static void log(String line) {
        synchronized (lines) {
            if (lines.size() >= MAX_LINES) {
                lines.remove(0);
            }
            lines.add(line);
        }
    }

    /** Writes the collected lines, then forgets them. */
    public static void flush() {
        List<String> copy;
        synchronized (lines) {
            copy = new ArrayList<>(lines);
            lines.clear();
        }
        for (String line : copy) {
            Log.i(TAG, line);
        }
    }
}
