/*
 * Holds the counters, byte totals, timing and messages for one running Command. It turns them into
 * the amounts, percentages, speed and ETA shown as progress. Commands feed it through setters,
 * addDoneBytes and recordResult, and display code reads the derived values. Labels and paths are
 * fetched from the owning command on each call. In indeterminate mode every derived value uses
 * item counts instead of bytes.
 */
package com.sollavex.filemanager.operation;

import android.content.Context;
import android.os.SystemClock;

import com.sollavex.filemanager.intents.FileUtils;

import java.util.ArrayList;

public class TaskProgress {

    private boolean stopped;
    /**
     * Set by getTotalAmount and read by getDoneAmount. getTotalAmount has to run first for both
     * amounts to use the same unit.
     */
    private boolean inKilobytes;

    private Command task;

    private long doneBytes;
    private long totalBytes;

    private int processed;
    private int totalCount;
    private int successCount;
    private int skippedCount;
    private int failureCount;

    /**
     * Uptime in milliseconds, taken by markStartTime. Speed, elapsed time and ETA are all measured
     * from it.
     */
    private long startTime;

    private ArrayList<String> errorMessages;
    private boolean indeterminate;
    private ArrayList<String> logMessages;

    public enum TaskResult {
        SUCCESS,
        FAILURE,
        SKIPPED
    }

    @SuppressWarnings("unused")
    public void setSpare(long spare) {

    }

    public TaskProgress(Command task) {
        this.task = task;
        this.processed = 0;
        this.successCount = 0;
        this.failureCount = 0;
        this.skippedCount = 0;
        this.totalCount = 0;
        this.totalBytes = 0;
        this.doneBytes = 0;
        this.indeterminate = false;
        this.errorMessages = new ArrayList<>();
        this.logMessages = new ArrayList<>();
    }

    public String getTargetPath() {
        return task.getTargetPath();
    }

    public int getTotalCount() {
        return totalCount;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * In byte mode the result is bytes per second. In indeterminate mode it is items per second
     * times 1000: 5 items in 2000 ms give 5 * 1000000 / 2000 = 2500. An elapsed time of zero or
     * less gives 0.
     */
    public long getSpeed() {
        long time = SystemClock.uptimeMillis() - startTime;
        if (time <= 0) {
            return 0;
        }
        if (indeterminate) {
            return processed * 1000L * 1000L / time;
        }
        return doneBytes * 1000 / time;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    public void markStartTime() {
        startTime = SystemClock.uptimeMillis();
    }

    public void setDoneBytes(long doneBytes) {
        this.doneBytes = doneBytes;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void addError(String error) {
        errorMessages.add(error);
    }

    /**
     * Every result adds to processed as well as to its own counter, so processed equals success
     * plus skipped plus failure.
     */
    public void recordResult(TaskResult result, int amount) {
        processed += amount;
        switch(result) {
            case SUCCESS:
                successCount += amount;
                break;
            case SKIPPED:
                skippedCount += amount;
                break;
            case FAILURE:
                failureCount += amount;
                break;
        }
    }

    public void addDoneBytes(long doneBytes) {
        this.doneBytes += doneBytes;
    }

    public void addLog(String log) {
        logMessages.add(log);
    }

    public void addTotalCount(int count) {
        totalCount += count;
    }

    public void addTotalBytes(long bytes) {
        totalBytes += bytes;
    }


    public long getElapsedSeconds() {
        long elapsed = SystemClock.uptimeMillis() - startTime;
        return elapsed / 1000;
    }

    /**
     * The live list is returned, so callers see later additions.
     */
    public ArrayList<String> getErrors() {
        return errorMessages;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public int getDoneAmount() {
        if (indeterminate) {
            return getProcessed();
        }
        // Cast to int after the optional division. With a total of 3145728 bytes, getTotalAmount
        // switches to kilobytes, and 1048576 done bytes become 1024.
        return (int) (inKilobytes ? doneBytes / 1024 : doneBytes);
    }

    public int getTotalAmount() {
        if (indeterminate) {
            return getTotalCount();
        }
        // totals above 1 MB are reported in kilobytes so they fit in an int
        long total = totalBytes;
        if (total > 1048576) {
            inKilobytes = true;
            total /= 1024;
        } else {
            inKilobytes = false;
        }
        return (int) total;
    }

    public String getName() {
        return task.getTitle();
    }

    /**
     * Indeterminate mode divides processed by the total count, so 3 of 8 gives "37.50%". A zero
     * total gives "0%" instead of dividing by zero.
     */
    public String getPercentText() {
        if (indeterminate) {
            if (totalCount > 0) {
                float percent = (float) getProcessed() / (float) getTotalCount();
                return String.format("%.2f%%", percent * 100);
            } else {
                return String.format("%d%%", 0);
            }
        }
        if (totalBytes > 0) {
            float percent = (float) getDoneBytes() / (float) getTotalBytes();
            return String.format("%.2f%%", percent * 100);
        } else {
            return String.format("%d%%", 0);
        }
    }

    public int getProcessed() {
        return processed;
    }

    public String getCountText() {
        return String.format("%1$d / %2$d", getProcessed(), getTotalCount());
    }

    public long getDoneBytes() {
        return doneBytes;
    }

    public String getSizeText(Context context) {
        if (isStopped()) {
            return "";
        }
        // A total of -1 marks an unknown size, so only the done bytes are shown.
        if (totalBytes == -1) {
            return String.format("%s", FileUtils.formatFileSize(context, getDoneBytes()));
        } else {
            return String.format("%1$s / %2$s",
                    FileUtils.formatFileSize(context, getDoneBytes()),
                    FileUtils.formatFileSize(context, getTotalBytes()));
        }
    }

    /**
     * Returns -1 while the speed is 0. In indeterminate mode the extra factor of 1000 undoes the
     * scaling in getSpeed: 10 items left at 2500 gives 10 * 1000 / 2500 = 4 seconds. In byte mode
     * the remaining bytes are divided by bytes per second.
     */
    public long getEtaSeconds() {
        if (indeterminate) {
            long remaining = totalCount - processed;
            long speed = getSpeed();
            if (speed == 0) {
                return -1;
            }
            return remaining * 1000 / speed;
        }
        long remaining = this.totalBytes - doneBytes;
        long speed = getSpeed();
        if (speed == 0) {
            return -1;
        }
        return remaining / speed;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    public String getTaskLabel() {
        return task.getSourceDisplay();
    }

    public String getTaskSubtitle() {
        return task.getSourcePath();
    }

    public int getSuccessCount() {
        return successCount;
    }

    public ArrayList<String> getLogMessages() {
        return logMessages;
    }

    public String getTaskExtra() {
        return task.getTargetDisplay();
    }

}
