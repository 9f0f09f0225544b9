package com.sollavex.filemanager.service;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.FileProgressActivity;
import com.sollavex.filemanager.activity.ProgressHost;
import com.sollavex.filemanager.dialog.FileProgressDialogFragment;
import com.sollavex.filemanager.fragment.SelectionCallback;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.operation.Command;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Runs file operations (Commands). The service is started, so it outlives the screen that asked
 * for the operation, and bound, so callers can hand a command over and FileProgressActivity can
 * list the running ones. Each command shows a FileProgressDialogFragment on the activity that
 * started it; the dialog can be hidden and the command keeps running in the background. While
 * commands run the service stays in the foreground with a notification that opens
 * FileProgressActivity. Commands report their state and progress from any thread; the service
 * hands everything to the screens on the main thread.
 */
public class CommandService extends Service {
    private static final Logger LOG = AppLogger.getClassLogger(CommandService.class);

    private static final String CHANNEL_ID = "file_operations";
    private static final int NOTIFICATION_ID = 0x0f11e;
    private static final String PROGRESS_DIALOG_TAG = "file_progress_dialog";
    private static final String COMMAND_DIALOG_TAG = "command_dialog";
    /**
     * A service started for a command that never arrives stops itself after this delay.
     */
    private static final long IDLE_STOP_DELAY = 10000;

    /**
     * Every command handed to a service and not yet completed. The static checks read it from any
     * thread.
     */
    private static final List<Command> activeCommands = new CopyOnWriteArrayList<>();

    private final CommandBinder binder = new CommandBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Commands listed by FileProgressActivity: added on execute, removed when they finish or are
     * cancelled. Changed on the main thread only, because the adapter wraps this list.
     */
    private final ArrayList<Command> commands = new ArrayList<>();
    /**
     * The progress dialog currently showing each command. A command hidden to the background has
     * none.
     */
    private final HashMap<Command, FileProgressDialogFragment> progressDialogs = new HashMap<>();
    /**
     * Conflict and retry dialogs that could not be shown yet, because no screen could take them.
     */
    private final LinkedHashMap<Command, DialogFragment> pendingDialogs = new LinkedHashMap<>();
    /**
     * Commands with a progress update already posted to the main thread, and whether that update
     * is forced.
     */
    private final HashMap<Command, Boolean> queuedProgress = new HashMap<>();

    private WeakReference<FragmentActivity> activityRef = new WeakReference<>(null);
    private ProgressHost host;
    private boolean foreground;

    public class CommandBinder extends Binder {
        public CommandService getService() {
            return CommandService.this;
        }
    }

    // ---------------------------------------------------------------- static checks

    /**
     * True while a command that uses the root has not completed.
     */
    public static boolean isStorageInUse(StorageRoot root) {
        if (root == null) {
            return false;
        }
        for (Command command : activeCommands) {
            for (StorageRoot r : command.getListeners()) {
                if (root.equals(r)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True while a command that uses any root of the location has not completed.
     */
    public static boolean isInUse(StorageLocation location) {
        if (location == null) {
            return false;
        }
        for (Command command : activeCommands) {
            for (StorageRoot r : command.getListeners()) {
                if (r != null && r.getLocation() == location) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- service

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start through startForegroundService must be followed by startForeground.
        startForegroundNotification();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopIfIdle();
            }
        }, IDLE_STOP_DELAY);
        return START_NOT_STICKY;
    }

    /**
     * Follows the app's screens: the resumed one receives the dialogs that are waiting.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    if (activity instanceof FragmentActivity) {
                        activityRef = new WeakReference<>((FragmentActivity) activity);
                        if (!pendingDialogs.isEmpty()) {
                            showPendingDialogs((FragmentActivity) activity);
                        }
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    @Override
    public void onDestroy() {
        getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Takes a command over and starts it. Its progress dialog is shown on the activity, which also
     * receives its conflict and retry dialogs while it can. The caller gets the result through the
     * command's Operation.Callback.
     */
    public void execute(Activity activity, SelectionCallback caller, Command command,
                        boolean enableUndo) {
        if (activity == null && caller instanceof Fragment) {
            activity = ((Fragment) caller).getActivity();
        }
        if (activity instanceof FragmentActivity) {
            activityRef = new WeakReference<>((FragmentActivity) activity);
        }
        LOG.fine("execute " + command.getClass().getSimpleName() + " undo=" + enableUndo);

        // The service must be set before the command changes state.
        command.setService(this);
        commands.add(command);
        activeCommands.add(command);

        FileProgressDialogFragment dialog = FileProgressDialogFragment.newInstance();
        dialog.setTask(command);
        synchronized (progressDialogs) {
            progressDialogs.put(command, dialog);
        }
        showDialogFragment(getDialogActivity(), dialog, PROGRESS_DIALOG_TAG);

        startForegroundNotification();
        notifyHostChanged();

        command.begin();
    }

    public List<Command> getCommands() {
        return commands;
    }

    public void attachHost(ProgressHost host) {
        this.host = host;
    }

    public void detachHost(ProgressHost host) {
        if (this.host == host) {
            this.host = null;
        }
    }

    /**
     * The host can show dialogs again: the ones kept while it could not are shown now.
     */
    public void onHostResumed() {
        showPendingDialogs(getDialogActivity());
    }

    /**
     * Shows the command's progress dialog again on the host, with a conflict dialog still waiting
     * for it.
     */
    public void runCommand(ProgressHost host, Command command) {
        if (!commands.contains(command) || command.isLocked()) {
            return;
        }
        FileProgressDialogFragment current;
        synchronized (progressDialogs) {
            current = progressDialogs.get(command);
        }
        if (current != null && current.isAdded()) {
            return;
        }
        FileProgressDialogFragment dialog = FileProgressDialogFragment.newInstance();
        dialog.setTask(command);
        if (command.getState() == Command.CommandState.STARTED) {
            dialog.showReadyTask(command);
        }
        synchronized (progressDialogs) {
            progressDialogs.put(command, dialog);
        }
        FragmentActivity activity = host != null ? host.getActivity() : getDialogActivity();
        showDialogFragment(activity, dialog, PROGRESS_DIALOG_TAG);
        DialogFragment pending = pendingDialogs.remove(command);
        if (pending != null) {
            if (!showDialogFragment(activity, pending, COMMAND_DIALOG_TAG)) {
                pendingDialogs.put(command, pending);
            }
        }
    }

    /**
     * The user hid the progress dialog: the command goes on without it, and the notification
     * stays as the way back.
     */
    public void moveToBackground(Command command, DialogFragment dialog) {
        synchronized (progressDialogs) {
            if (progressDialogs.get(command) == dialog) {
                progressDialogs.remove(command);
            }
        }
        startForegroundNotification();
        notifyHostChanged();
    }

    /**
     * Shows a conflict or retry dialog for the command, or keeps it until a screen can show it.
     */
    public void showDialog(final Command command, final DialogFragment dialog) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (command.isLocked()) {
                    return;
                }
                if (!showDialogFragment(getDialogActivity(), dialog, COMMAND_DIALOG_TAG)) {
                    pendingDialogs.put(command, dialog);
                }
            }
        });
    }

    // ---------------------------------------------------------------- command notices

    public void onCommandPrepared(final Command command) {
        notifyHostChanged();
    }

    public void onCommandStarted(final Command command) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                FileProgressDialogFragment dialog;
                synchronized (progressDialogs) {
                    dialog = progressDialogs.get(command);
                }
                if (dialog != null) {
                    dialog.showReadyTask(command);
                }
                notifyHostChanged();
            }
        });
    }

    /**
     * Called from worker threads. At most one update per command waits on the main thread; a
     * forced notice makes the waiting one forced.
     */
    public void onCommandProgress(final Command command, boolean force) {
        synchronized (queuedProgress) {
            Boolean queued = queuedProgress.get(command);
            if (queued != null) {
                if (force && !queued) {
                    queuedProgress.put(command, Boolean.TRUE);
                }
                return;
            }
            queuedProgress.put(command, force);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Boolean forced;
                synchronized (queuedProgress) {
                    forced = queuedProgress.remove(command);
                }
                deliverProgress(command, forced != null && forced);
            }
        });
    }

    public void onCommandFinished(final Command command) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                FileProgressDialogFragment dialog;
                synchronized (progressDialogs) {
                    dialog = progressDialogs.remove(command);
                }
                if (dialog != null) {
                    if (dialog.isAdded()) {
                        dialog.setTaskProgress(command);
                    } else {
                        dismissDialog(dialog);
                    }
                }
                removeCommand(command);
            }
        });
    }

    public void onCommandCancelled(final Command command) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                FileProgressDialogFragment dialog;
                synchronized (progressDialogs) {
                    dialog = progressDialogs.remove(command);
                }
                if (dialog != null) {
                    dismissDialog(dialog);
                }
                removeCommand(command);
            }
        });
    }

    /**
     * The command delivered its result and released its storages.
     */
    public void onCommandCompleted(final Command command) {
        activeCommands.remove(command);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                removeCommand(command);
                stopIfIdle();
            }
        });
    }

    // ---------------------------------------------------------------- internals

    private void deliverProgress(Command command, boolean force) {
        FileProgressDialogFragment dialog;
        synchronized (progressDialogs) {
            dialog = progressDialogs.get(command);
        }
        if (dialog != null && dialog.isAdded()) {
            dialog.updateProgress(command, force);
        }
        ProgressHost h = host;
        int position = commands.indexOf(command);
        if (h != null && position >= 0) {
            h.updateItemProgress(command, position, false);
        }
    }

    private void removeCommand(Command command) {
        pendingDialogs.remove(command);
        synchronized (queuedProgress) {
            queuedProgress.remove(command);
        }
        if (commands.remove(command)) {
            notifyHostChanged();
        }
        if (commands.isEmpty() && activeCommands.isEmpty()) {
            stopForegroundNotification();
        } else {
            startForegroundNotification();
        }
    }

    private void notifyHostChanged() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                ProgressHost h = host;
                if (h != null) {
                    h.notifyAdapterChanged();
                }
            }
        });
    }

    private void showPendingDialogs(FragmentActivity activity) {
        for (Map.Entry<Command, DialogFragment> entry :
                new ArrayList<>(pendingDialogs.entrySet())) {
            if (entry.getKey().isLocked()) {
                pendingDialogs.remove(entry.getKey());
                continue;
            }
            if (showDialogFragment(activity, entry.getValue(), COMMAND_DIALOG_TAG)) {
                pendingDialogs.remove(entry.getKey());
            }
        }
    }

    /**
     * The attached host (FileProgressActivity) if there is one, else the activity that handed over
     * the last command.
     */
    private FragmentActivity getDialogActivity() {
        ProgressHost h = host;
        if (h != null && h.getActivity() != null) {
            return h.getActivity();
        }
        return activityRef.get();
    }

    /**
     * Shows the dialog when the activity is alive and its state is not saved. Returns whether it
     * was shown.
     */
    private boolean showDialogFragment(FragmentActivity activity, DialogFragment dialog, String tag) {
        if (activity == null || activity.isFinishing() || dialog.isAdded()) {
            return false;
        }
        if (host != null && host.getActivity() == activity && host.isStateSaved()) {
            return false;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.isStateSaved() || fm.isDestroyed()) {
            return false;
        }
        dialog.show(fm, tag);
        return true;
    }

    /**
     * Dismisses a dialog that is showing or whose show is still pending in its fragment manager.
     */
    private static void dismissDialog(DialogFragment dialog) {
        FragmentManager fm = dialog.getFragmentManager();
        if (fm == null || fm.isDestroyed() || dialog.isRemoving()) {
            return;
        }
        dialog.dismissAllowingStateLoss();
    }

    private void stopIfIdle() {
        if (commands.isEmpty() && activeCommands.isEmpty()) {
            stopForegroundNotification();
            stopSelf();
        }
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    /**
     * Enters the foreground with the notification, or updates the notification when already there.
     */
    private void startForegroundNotification() {
        Notification notification = buildNotification();
        if (foreground) {
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(NOTIFICATION_ID, notification);
            }
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        foreground = true;
    }

    private void stopForegroundNotification() {
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.notification_channel_file_operations),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        Intent intent = new Intent(this, FileProgressActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flags);

        int count = commands.size();
        String text = count > 0
                ? getResources().getQuantityString(R.plurals.notification_operations_running,
                count, count)
                : getString(R.string.preparing);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_file_operation)
                .setContentTitle(getString(R.string.notification_title_file_operations))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }
}
