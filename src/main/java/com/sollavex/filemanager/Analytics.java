package com.sollavex.filemanager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.operation.Operation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Usage events. There is no analytics service here: an event is written to the log (tag
 * "Analytics") with what it was given, and nothing is written while usage diagnostics are off.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static final Analytics INSTANCE = new Analytics();

    private volatile boolean enabled = true;
    private volatile String currentScreen;

    private Analytics() {
    }

    public static Analytics getInstance() {
        return INSTANCE;
    }

    /** There is no service to connect to: this only logs that the app started. */
    public void init(Context context) {
        write("init " + (context != null ? context.getPackageName() : null));
    }

    /** Turned off when the user turns usage diagnostics off. */
    public void setEnabled(boolean value) {
        enabled = value;
    }

    /** A new event of a category (e.g. "menu_folder") and an action (e.g. "paste"). */
    public AnalyticsEvent newEvent(String category, String action) {
        return new AnalyticsEvent(this, category, action);
    }

    public AnalyticsEvent event(String category, String action) {
        return newEvent(category, action);
    }

    public AnalyticsEvent createEvent(String category, String action) {
        return newEvent(category, action);
    }

    /** An event with a name and no category. */
    public AnalyticsEvent event(String name) {
        return newEvent(null, name);
    }

    public void trackScreen(String screen) {
        currentScreen = screen;
        write("screen start: " + screen);
    }

    public void endScreen(String screen) {
        if (screen != null && screen.equals(currentScreen)) {
            currentScreen = null;
        }
        write("screen end: " + screen);
    }

    /** Logs the referrer that the install-referrer broadcast carries. */
    public void handleInstallReferrer(Context context, Intent intent) {
        String referrer = intent != null ? intent.getStringExtra("referrer") : null;
        write("install referrer: " + referrer);
    }

    void write(String text) {
        if (enabled) {
            Log.i(TAG, text);
        }
    }

    /** One event: category, action, named parameters and a count. Written to the log by send(). */
    public static class AnalyticsEvent {
        private final Analytics owner;
        private final String category;
        private final String action;
        private final Map<String, Object> params = new LinkedHashMap<>();
        private Long count;
        private boolean sent;

        AnalyticsEvent(Analytics owner, String category, String action) {
            this.owner = owner;
            this.category = category;
            this.action = action;
        }

        public AnalyticsEvent put(String key, Object value) {
            params.put(key, value);
            return this;
        }

        public AnalyticsEvent addParam(String key, Object value) {
            return put(key, value);
        }

        public AnalyticsEvent putParam(String key, Object value) {
            return put(key, value);
        }

        public AnalyticsEvent putInt(String key, int value) {
            return put(key, value);
        }

        /** How many items the event covers (e.g. files processed by a command). */
        public AnalyticsEvent setCount(long value) {
            count = value;
            return this;
        }

        public AnalyticsEvent setValue(long value) {
            return setCount(value);
        }

        public AnalyticsEvent setProcessed(long value) {
            return setCount(value);
        }

        /** Writes the event once. */
        public void send() {
            if (sent) {
                return;
            }
            sent = true;
            owner.write(toString());
        }

        public void log() {
            send();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("event ");
            if (category != null) {
                sb.append(category).append('/');
            }
            sb.append(action);
            if (count != null) {
                sb.append(" count=").append(count);
            }
            for (Map.Entry<String, Object> e : params.entrySet()) {
                sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
            }
            return sb.toString();
        }
    }

    /** The result of a command as an event parameter: "success", "failure", "cancelled", ... */
    public static class ResultLabel {
        private ResultLabel() {
        }

        public static String of(Operation.Result result) {
            return result == null ? "none" : result.name().toLowerCase(Locale.US);
        }
    }

    /** What a selection holds, as an event parameter: "file", "folder", "mixed" or "none". */
    public static class SelectionSummary {
        private SelectionSummary() {
        }

        public static String describe(List<? extends FileObject> items) {
            if (items == null || items.isEmpty()) {
                return "none";
            }
            int folders = 0;
            for (FileObject item : items) {
                if (item.isDirectory()) {
                    folders++;
                }
            }
            if (folders == 0) {
                return "file";
            }
            return folders == items.size() ? "folder" : "mixed";
        }
    }
}
