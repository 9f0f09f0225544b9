/*
 * Stand-in for the maker's JUL-to-logcat bridge (not served by any registry): a
 * java.util.logging handler that forwards each record to android.util.Log under one tag.
 */
package commons.logging.android.handler;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class AndroidLogHandler extends Handler {
    private final String tag;
    private final int maxNameLength;

    private AndroidLogHandler(String tag, int maxNameLength) {
        this.tag = tag;
        this.maxNameLength = maxNameLength;
    }

    /** Adds the handler to the root logger; logger names are cut to maxNameLength in the message. */
    public static void install(String tag, int maxNameLength, int unusedWidth) {
        Logger root = LogManager.getLogManager().getLogger("");
        root.addHandler(new AndroidLogHandler(tag, maxNameLength));
    }

    @Override
    public void publish(LogRecord record) {
        if (record == null || !isLoggable(record)) return;
        String name = record.getLoggerName() == null ? "" : record.getLoggerName();
        if (name.length() > maxNameLength) name = name.substring(name.length() - maxNameLength);
        String msg = name + ": " + record.getMessage();
        int level = record.getLevel().intValue();
        int priority = level >= Level.SEVERE.intValue() ? Log.ERROR
                : level >= Level.WARNING.intValue() ? Log.WARN
                : level >= Level.INFO.intValue() ? Log.INFO : Log.DEBUG;
        Log.println(priority, tag, record.getThrown() == null ? msg
                : msg + '\n' + Log.getStackTraceString(record.getThrown()));
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
