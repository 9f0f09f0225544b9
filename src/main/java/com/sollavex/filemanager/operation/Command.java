/*
 * Base class for a long-running file command that the command service drives and watches: it holds
 * the command's state, result, error code and detail, a progress tracker and the caller's
 * callback. A caller attaches the service with setService, then begin runs onBegin, and the mark
 * methods move the state while telling the service about each step. finishWithResult stores the
 * result and locks the command, and complete then hands the result and its messages to the
 * callback once and tells the service it is done. handleException turns a file system exception
 * into a numeric code and detail, and getErrorMessage turns that code into user text.
 * ProgressReporter turns byte counts into tracker updates and throttled progress notices.
 */
package com.sollavex.filemanager.operation;

import android.content.Context;
import android.text.TextUtils;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.error.DecodeException;
import com.sollavex.filemanager.error.EncryptedFileException;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.FileTooLargeException;
import com.sollavex.filemanager.error.GeneralException;
import com.sollavex.filemanager.error.InvalidArgumentException;
import com.sollavex.filemanager.error.LookupException;
import com.sollavex.filemanager.error.NetworkException;
import com.sollavex.filemanager.error.NoSpaceException;
import com.sollavex.filemanager.error.OperationFailedException;
import com.sollavex.filemanager.error.PermissionDeniedException;
import com.sollavex.filemanager.error.ReadOnlyException;
import com.sollavex.filemanager.error.WrappedException;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.service.CommandService;
import com.sollavex.filemanager.user.SettingsStore;
import com.sollavex.filemanager.util.BackgroundTask;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    /**
     * Set by setService; getContext returns this same object, so it also supplies the Context used
     * to load error strings.
     */
    private CommandService commandService;

    protected abstract String getSourceName();

    protected abstract String getTargetName();

    /**
     * Stays 0 until handleException maps a known exception type or a subclass calls setErrorCode;
     * 0 resolves to no resource.
     */
    private int errorCode;
    /**
     * Built by handleException; getErrorMessage shows it only when user debug mode is on.
     */
    private String errorDetail;

    private CommandState state = CommandState.NONE;
    private Operation.Result result = Operation.Result.UNDEFINED;

    /**
     * started is set only by begin and locked only by finishWithResult; neither is ever reset.
     */
    private boolean started = false;
    private boolean locked = false;

    /**
     * Storage roots registered through addListener; getListeners hands back this same list.
     */
    private ArrayList<StorageRoot> listeners = new ArrayList<>();

    /**
     * The callback may be null; begin and complete both check before using it.
     */
    public Command(Operation.Callback baseCallback) {
        this.listener = baseCallback;
    }


    protected abstract void onCancelRequested();

    protected abstract void onFinishRequested();

    public abstract void onBegin();

    public abstract void onBeforeComplete();

    public abstract void onFinish();

    public abstract String getTitle();

    public abstract int getType();

    public abstract String getSummary();

    public abstract String getSourcePath();

    public abstract String getTargetPath();

    public static enum CommandState {
        NONE,
        PREPARED,
        STARTED,
        FINISHED,
        CANCELLED
    }

    /**
     * Guards complete so the callback and onFinish run at most once per command.
     */
    private boolean completedOnce = false;

    protected void complete() {
        // A repeated call sends a crash report instead of running the callbacks again.
        if (completedOnce) {
            ErrorReport report = CrashReporter.newReport();
            report.setMessage("COMOP CALL AGAIN");
            report.attachStackTrace();
            report.send();
        } else {
            onBeforeComplete();
            if (listener != null) {
                // A successful result sends the tracker's log messages; any other result,
                // including UNDEFINED, sends its errors.
                ArrayList<String> messages = getResult() == Operation.Result.SUCCESS ?
                        getProgressTracker().getLogMessages() :
                        getProgressTracker().getErrors();
                listener.onResult(getResult(), getSourceName(), getTargetName(), messages);
            }
            onFinish();
            completedOnce = true;
            // The service keeps the command as active until here, when its storages are released.
            if (commandService != null) {
                commandService.onCommandCompleted(this);
            }
        }
    }

    /**
     * The mark methods expect setService to have been called first, since each reports straight to
     * the service.
     */
    public void markCancelled() {
        this.state = CommandState.CANCELLED;
        commandService.onCommandCancelled(this);
    }

    public void markFinished() {
        this.state = CommandState.FINISHED;
        commandService.onCommandFinished(this);
    }

    public void markPrepared() {
        this.state = CommandState.PREPARED;
        commandService.onCommandPrepared(this);
    }

    public void markStarted() {
        // The start time is recorded before the state changes, so the service sees STARTED with
        // the timer already running.
        progressTracker.markStartTime();
        this.state = CommandState.STARTED;
        commandService.onCommandStarted(this);
    }

    /**
     * Synchronized with finishWithResult, so once locked is set no further progress notice reaches
     * the service.
     */
    public synchronized void notifyProgress(boolean force) {
        if (locked) return;
        commandService.onCommandProgress(this, force);
    }

    public void setService(CommandService service) {
        this.commandService = service;
    }

    /**
     * A null or cancelled task counts as not running without its status being read.
     */
    protected boolean isTaskRunning(BackgroundTask task) {
        return !(task == null || task.isCancelled()) && task.getStatus() ==
                BackgroundTask.TaskStatus.RUNNING;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * The first matching type wins, so for an exception that is an instance of several listed
     * types the earlier check decides; for example a NoSpaceException gives 10, which
     * getErrorResId maps to error_not_enough_storage. Unlisted types give 0.
     */
    private int errorCodeOf(FileSystemException e) {
        if (e instanceof NoSpaceException) return 10;
        if (e instanceof PermissionDeniedException) return 30;
        if (e instanceof GeneralException) return 20;
        if (e instanceof InvalidArgumentException) return 40;
        if (e instanceof OperationFailedException) return 120;
        if (e instanceof NetworkException) return 50;
        if (e instanceof WrappedException) return 60;
        if (e instanceof FileTooLargeException) return 70;
        if (e instanceof EncryptedFileException) return 80;
        if (e instanceof LookupException) return 90;
        if (e instanceof ReadOnlyException) return 100;
        if (e instanceof DecodeException) return 110;

        return 0;
    }

    /**
     * Built during field initialisation with this command, so it exists before the constructor
     * body runs.
     */
    final TaskProgress progressTracker = new TaskProgress(this);

    /**
     * An unmapped exception leaves any earlier code in place but still returns 0, while the detail
     * is always replaced, e.g. "NoSpaceException:msg:causeMsg" when the exception has a cause.
     */
    protected int handleException(FileSystemException e) {
        int errorCode = errorCodeOf(e);
        if (errorCode != 0) setErrorCode(errorCode);

        errorDetail = e.getClass().getSimpleName() + ":" + e.getMessage();

        if (e.getCause() != null) {
            errorDetail += ":" + e.getCause().getMessage();
        }

        return errorCode;
    }

    protected void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    protected int getErrorCode() {
        return errorCode;
    }

    /**
     * Codes 130 and 140 are never produced by errorCodeOf, so they can only be reached through
     * setErrorCode; any unknown code gives 0.
     */
    private int getErrorResId(int errorCode) {
        switch (errorCode) {
            case 10:
                return R.string.error_not_enough_storage;
            case 20:
                return R.string.error_file_not_found;
            case 30:
                return R.string.error_access_denied;
            case 40:
                return R.string.error_illegal_filename;
            case 50:
                return R.string.error_network;
            case 60:
                return R.string.error_usb_removed;
            case 70:
                return R.string.error_file_too_large;
            case 80:
                return R.string.error_unsupported_encryption;
            case 90:
                return R.string.error_read_only_delete;
            case 100:
                return R.string.error_read_only_file_system;
            case 110:
                return R.string.error_file_is_in_use;
            case 120:
                return R.string.error_name_not_allowed;
            case 130:
                return R.string.msg_delete_failed;
            case 140:
                return R.string.msg_create_folder_failure;
        }

        return 0;
    }

    private String getErrorDetail() {
        return errorDetail;
    }

    /**
     * With detail requested and the restricted SD card case active, codes 30, 100, 90 and any code
     * without a resource are replaced; for example code 0 yields error_kitkat_sdcard instead of 0.
     */
    private int resolveResId(int errorCode, boolean withDetail) {
        int resId = getErrorResId(errorCode);

        // kitkat에서 SDCARD Write 권한에 관련해서
        if (AppSettings.isKitkatSdcardRestricted() && withDetail) {
            if (errorCode == 30 ||
                    errorCode == 100 ||
                    errorCode == 90 ||
                    resId == 0) {
                return R.string.error_kitkat_sdcard;
            }
        }

        return resId;
    }

    /**
     * Never returns null: in debug mode with a detail the text is the resource string plus a
     * newline and the detail, or just the detail when there is no resource; otherwise the resource
     * string, or "" when there is none.
     */
    protected String getErrorMessage(boolean withDetail) {
        int resId;
        if (withDetail) {
            resId = resolveResId(getErrorCode(), withDetail);
        } else {
            resId = getErrorResId(getErrorCode());
        }

        String message = null;
        if (this.getErrorDetail() != null && SettingsStore.isUserDebugMode(getContext())) {
            if (resId != 0) {
                message = getContext().getResources().getString(resId) + "\n" + this.getErrorDetail();
            } else {
                message = this.getErrorDetail();
            }
        } else if (resId != 0) {
            message = getContext().getResources().getString(resId);
        } else {
            message = "";
        }

        return message;
    }

    public TaskProgress getProgressTracker() {
        return progressTracker;
    }

    public List<StorageRoot> getListeners() {
        return listeners;
    }

    public CommandState getState() {
        return state;
    }

    public Operation.Result getResult() {
        return result;
    }

    /**
     * A null or empty path gives "" rather than a file name.
     */
    public String getSourceDisplay() {
        return !TextUtils.isEmpty(getSourcePath()) ? PathUtils.getFileName(getSourcePath()) : "";
    }

    public String getTargetDisplay() {
        return !TextUtils.isEmpty(getTargetPath()) ? PathUtils.getFileName(getTargetPath()) : "";
    }

    public enum ConflictPolicy {NORMAL, SKIP, RENAME, OVERWRITE, CANCEL}

    /**
     * Locking stops later requestCancel/finish calls and progress notices. It does not cancel work
     * already running.
     */
    public synchronized void finishWithResult(Operation.Result result) {
        this.result = result;
        locked = true;
    }

    public void begin() {
        // Set before the callbacks, so onBegin already sees isStarted() as true.
        started = true;
        // The callback is cleared before onBegin so any results reported by onBegin go to a fresh
        // callback state.
        if (listener != null) {
            listener.onCleared();
        }
        onBegin();
    }

    public void addListener(StorageRoot sr) {
        listeners.add(sr);
    }

    /**
     * Final so subclasses cannot skip the lock check; after finishWithResult, onCancelRequested is
     * no longer called.
     */
    public final void requestCancel() {
        if (isLocked()) {
            return;
        }
        onCancelRequested();
    }

    /**
     * Same lock rule as requestCancel, applied to onFinishRequested.
     */
    public final void finish() {
        if (isLocked()) {
            return;
        }
        onFinishRequested();
    }

    public CommandService getService() {
        return commandService;
    }

    public boolean isLocked() {
        return locked;
    }

    public Context getContext() {
        return commandService;
    }

    /**
     * Declared here but assigned in the constructor; final, so the callback cannot change after
     * construction.
     */
    final Operation.Callback listener;

    /**
     * Each instance keeps its own byte counters, so one reporter follows one transfer.
     */
    class ProgressReporter implements ProgressListener {
        long lastNotifiedBytes = 0;
        long lastBytes = 0;

        @Override
        public void onProgress(long completedBytes, long totalBytes) {
            // Only the delta since the last call is added to the tracker; for example calls at 100
            // KB then 400 KB add 100 KB and then 300 KB, and the second call notifies because 400
            // KB since the last notice is at least 256 KB.
            long dt = completedBytes - lastBytes;
            lastBytes = completedBytes;
            getProgressTracker().addDoneBytes(dt);

            // notify every 256 KB, on a reset, or when the transfer completes
            long ddt = completedBytes - lastNotifiedBytes;
            // A falling byte count makes ddt negative, which also triggers a notice and resets the
            // baseline.
            if (ddt >= 256 * 1024 || (ddt < 0) || completedBytes == totalBytes) {
                lastNotifiedBytes = completedBytes;
                notifyProgress(false);
            }
        }
    }
}
