/*
 * Stand-in for the report builder of the maker's crash reporter library (not served). Every setter
 * records what it is given and returns this; send()/submit() write the report to android.util.Log
 * (tag "CrashReporter") unless CrashReporter is disabled. Nothing leaves the device.
 */
package com.socialnmobile.commons.reporter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ErrorReport {
    static final String TAG = "CrashReporter";

    private final List<String> messages = new ArrayList<>();
    private final List<String> tags = new ArrayList<>();
    private final List<String> details = new ArrayList<>();
    private Throwable throwable;
    private Throwable callerStack;
    private Integer code;
    private int level = Log.WARN;
    private boolean systemInfo;
    private boolean sent;

    ErrorReport() {
    }

    // ---- opening a report (a report from the factory is already empty, so nothing is dropped)

    public ErrorReport begin() {
        sent = false;
        return this;
    }

    public ErrorReport start() {
        return begin();
    }

    public ErrorReport reset() {
        return begin();
    }

    public ErrorReport init() {
        return begin();
    }

    public ErrorReport clear() {
        return begin();
    }

    public ErrorReport prepare() {
        return begin();
    }

    // ---- the headline: what happened

    public ErrorReport setMessage(String text) {
        messages.add(text);
        return this;
    }

    public ErrorReport addMessage(String text) {
        return setMessage(text);
    }

    public ErrorReport message(String text) {
        return setMessage(text);
    }

    public ErrorReport setTitle(String text) {
        return setMessage(text);
    }

    public ErrorReport title(String text) {
        return setMessage(text);
    }

    public ErrorReport errorTitle(String text) {
        return setMessage(text).markError();
    }

    public ErrorReport setError(String text) {
        return setMessage(text).markError();
    }

    public ErrorReport setWarning(String text) {
        return setMessage(text).markWarning();
    }

    public ErrorReport setEvent(String text) {
        return setMessage(text);
    }

    public ErrorReport event(String text) {
        return setMessage(text);
    }

    public ErrorReport setSummary(String text) {
        return setMessage(text);
    }

    public ErrorReport summary(String text) {
        return setMessage(text);
    }

    public ErrorReport setNote(String text) {
        return setMessage(text);
    }

    public ErrorReport reason(String text) {
        return setMessage(text);
    }

    // ---- labels that sort the report

    public ErrorReport setTag(String text) {
        tags.add(text);
        return this;
    }

    public ErrorReport tag(String text) {
        return setTag(text);
    }

    public ErrorReport addTag(String text) {
        return setTag(text);
    }

    public ErrorReport setCategory(String text) {
        return setTag(text);
    }

    public ErrorReport setType(String text) {
        return setTag(text);
    }

    public ErrorReport setName(String text) {
        return setTag(text);
    }

    public ErrorReport setAction(String text) {
        return setTag(text);
    }

    // ---- details: free lines under the headline

    public ErrorReport setDetail(String text) {
        details.add(text);
        return this;
    }

    public ErrorReport addDetail(String text) {
        return setDetail(text);
    }

    public ErrorReport detail(String text) {
        return setDetail(text);
    }

    public ErrorReport setDetails(String text) {
        return setDetail(text);
    }

    public ErrorReport setDetails(int value) {
        return setDetail(String.valueOf(value));
    }

    public ErrorReport addInfo(String text) {
        return setDetail(text);
    }

    public ErrorReport addValue(String text) {
        return setDetail(text);
    }

    public ErrorReport addLine(String text) {
        return setDetail(text);
    }

    public ErrorReport extra(String text) {
        return setDetail(text);
    }

    public ErrorReport setExtra(String text) {
        return setDetail(text);
    }

    public ErrorReport setSignatures(String text) {
        return setDetail(text);
    }

    /** Puts an empty line between groups of details. */
    public ErrorReport newLine() {
        details.add("");
        return this;
    }

    public ErrorReport startDetails() {
        return newLine();
    }

    public ErrorReport beginEntry() {
        return newLine();
    }

    // ---- a code

    public ErrorReport setCode(int value) {
        code = value;
        return this;
    }

    public ErrorReport setErrorCode(int value) {
        return setCode(value);
    }

    // ---- the exception

    public ErrorReport setException(Throwable t) {
        throwable = t;
        return this;
    }

    public ErrorReport setThrowable(Throwable t) {
        return setException(t);
    }

    public ErrorReport addException(Throwable t) {
        return setException(t);
    }

    public ErrorReport attachException(Throwable t) {
        return setException(t);
    }

    public ErrorReport exception(Throwable t) {
        return setException(t);
    }

    public ErrorReport setCause(Throwable t) {
        return setException(t);
    }

    /** Adds the stack of the code that builds the report. */
    public ErrorReport attachStackTrace() {
        callerStack = new Throwable("reported from");
        return this;
    }

    public ErrorReport withStackTrace() {
        return attachStackTrace();
    }

    public ErrorReport withStack() {
        return attachStackTrace();
    }

    public ErrorReport addStackTrace() {
        return attachStackTrace();
    }

    public ErrorReport includeStackTrace() {
        return attachStackTrace();
    }

    /** Adds the device, Android version and app version. */
    public ErrorReport addSystemInfo() {
        systemInfo = true;
        return this;
    }

    public ErrorReport attachBuildInfo() {
        return addSystemInfo();
    }

    // ---- how serious it is: the log level of the report

    public ErrorReport markError() {
        level = Math.max(level, Log.ERROR);
        return this;
    }

    public ErrorReport asError() {
        return markError();
    }

    public ErrorReport severe() {
        return markError();
    }

    public ErrorReport markSevere() {
        return markError();
    }

    public ErrorReport markFatal() {
        return markError();
    }

    public ErrorReport urgent() {
        return markError();
    }

    public ErrorReport important() {
        return markError();
    }

    public ErrorReport markImportant() {
        return markError();
    }

    public ErrorReport setImportant() {
        return markError();
    }

    public ErrorReport markWarning() {
        level = Math.max(level, Log.WARN);
        return this;
    }

    public ErrorReport asWarning() {
        return markWarning();
    }

    public ErrorReport markInvalid() {
        return setTag("invalid");
    }

    /** A report of a case the code handles: logged at info level unless marked as an error. */
    public ErrorReport setSilent() {
        if (level < Log.ERROR) {
            level = Log.INFO;
        }
        return this;
    }

    public ErrorReport silent() {
        return setSilent();
    }

    public ErrorReport setNonFatal() {
        return setSilent();
    }

    public ErrorReport markHandled() {
        return setSilent();
    }

    public ErrorReport setHandled() {
        return setSilent();
    }

    // ---- sending

    /** Writes the report to the log. A report is written once. */
    public void send() {
        if (sent || !CrashReporter.isEnabled()) {
            return;
        }
        sent = true;
        String text = format();
        Throwable t = throwable != null ? throwable : callerStack;
        if (t != null) {
            text = text + '\n' + Log.getStackTraceString(t);
            if (throwable != null && callerStack != null) {
                text = text + '\n' + Log.getStackTraceString(callerStack);
            }
        }
        Log.println(level, TAG, text);
    }

    public void submit() {
        send();
    }

    /** The report as text: headline, tags, code, then details. */
    public String format() {
        StringBuilder sb = new StringBuilder();
        sb.append(messages.isEmpty() ? "(no message)" : join(messages, " / "));
        if (!tags.isEmpty()) {
            sb.append(" [").append(join(tags, ", ")).append(']');
        }
        if (code != null) {
            sb.append(" code=").append(code);
        }
        for (String d : details) {
            sb.append('\n').append("  ").append(d);
        }
        if (systemInfo) {
            sb.append('\n').append("  device: ").append(Build.MANUFACTURER).append(' ')
                    .append(Build.MODEL).append(", sdk ").append(Build.VERSION.SDK_INT);
            Context context = CrashReporter.getContext();
            if (context != null) {
                sb.append(", app ").append(context.getPackageName());
                try {
                    PackageInfo info = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0);
                    sb.append(' ').append(info.versionName);
                } catch (Exception ignored) {
                    // No version to add.
                }
            }
        }
        return sb.toString();
    }

    private static String join(List<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(p);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return format();
    }
}
