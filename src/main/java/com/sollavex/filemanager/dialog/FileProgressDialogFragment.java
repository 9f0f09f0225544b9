/*
 * Shows the progress of a file Command in a dialog that back cannot close. It first shows a
 * preparing state and switches to a detailed progress view once showReadyTask is called. The
 * caller hands over the task with setTask and then feeds updateProgress, which throttles redraws
 * and posts them to the UI thread. setTaskProgress ends the run by filling the bar and dismissing
 * the dialog; when dismissal cannot happen at once, pendingUpdate is set and onResume performs it.
 * The cancel button opens a ConfirmDialog aimed at this fragment, whose positive answer cancels
 * the task, and the hide button hands the task to its service.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.listener.ClickListener;
import com.sollavex.filemanager.operation.Command;
import com.sollavex.filemanager.operation.TaskProgress;
import com.sollavex.filemanager.util.DisplayUtils;

import java.util.logging.Logger;

/**
 * A progress dialog for file operations (copy, paste, etc.) with several UI optimizations:
 * <ul>
 * <li>Before a file operation is actually started it shows a "preparing" state.</li>
 * <li>In order to reduce the number of UI updates the view is only updated in certain intervals (at most every 100 ms).</li>
 * </ul>
 */
public class FileProgressDialogFragment extends androidx.fragment.app.DialogFragment implements ConfirmDialog.ConfirmDialogListener {

    /**
     * Logging
     */
    private static final Logger mLog = Logger.getLogger("FileManager.FileProgressDialog");

    /**
     * Views
     */
    private LinearLayout filePathLayout;

    private TextView prepareText;
    private TextView fromText;
    private TextView toText;
    private TextView progressPercentText;
    private TextView progressSizeText;
    private TextView progressCountText;
    private ProgressBar totalProgressBar;
    private TextView transferRateText;
    private TextView elapsedTimeText;
    private TextView remainingTimeText;
    private View sizeContainer;

    /**
     * Task
     */
    private Command task;
    // false = show the "preparing" state, true = task is ready and its progress is shown
    private boolean taskFinished;
    /**
     * Cached by setTask; updateProgress may replace a value of 1 with the task's current type,
     * which then drives the labels and the To line.
     */
    private int operationType;

    /**
     * Last open (or currently open) confirm cancel dialog.
     */
    private ConfirmDialog confirmCancelDialog;

    /**
     * UI
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Last elapsed and remaining times in milliseconds, written by updateProgress.
     */
    private long elapsedMillis;
    private long remainingMillis;

    /**
     * Used to prevent too many UI updates.
     */
    private long lastUpdateMillis;

    /**
     * Set when the dialog could not be dismissed right away; it is dismissed in {@link #onResume()}.
     */
    private boolean pendingUpdate;

    /**
     * Hide this progress dialog and continue with operation in background
     */
    private void hideInBackground() {
        // Reached only from the Hide button; the task and this fragment are handed to the task's
        // own service.
        task.getService()
                .moveToBackground(task, this);
    }

    /**
     * Cancel task.
     */
    private void cancelTask() {
        // The user's cancel stops the running work; markCancelled() alone only told the service.
        task.requestCancel();
    }

    public static FileProgressDialogFragment newInstance() {
        return new FileProgressDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reset on each dialog creation so a deferred dismissal left from an earlier dialog does
        // not close this one; onCreateView sets it again if no task is attached.
        pendingUpdate = false;

        setCancelable(false);

        // Root dialog
        final View dialogRoot = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_file_progress, null, false);

        // Views
        filePathLayout = (LinearLayout) dialogRoot.findViewById(R.id.file_progress_ll_file_path);
        // showPreparing and showProgress read these views from onCreateView; the DialogFragment
        // builds its dialog before it creates the view, so they are set by then.
        prepareText = (TextView) dialogRoot.findViewById(R.id.file_progress_tv_prepare);
        fromText = (TextView) dialogRoot.findViewById(R.id.file_progress_tv_from);
        toText = (TextView) dialogRoot.findViewById(R.id.file_progress_tv_to);
        progressPercentText = (TextView) dialogRoot.findViewById(R.id.file_progress_tv_progress_percent);
        progressSizeText = (TextView) dialogRoot.findViewById(R.id.file_progress_tv_progress_size);
        progressCountText = (TextView) dialogRoot.findViewById(R.id.file_progress_tv_progress_count);
        totalProgressBar = (ProgressBar) dialogRoot.findViewById(R.id.file_progress_pb_total_progress);
        transferRateText = (TextView) dialogRoot.findViewById(R.id.file_progress_tv_transfer_rate);
        sizeContainer = dialogRoot.findViewById(R.id.file_progress_size_container);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogRoot);

        boolean showHideButton = true;
        // Without a task the Hide button is kept.
        if (task != null) {
            for (StorageRoot root : task.getListeners()) {
                // Example: a single ARCHIVE_VIEWER root, or an FTP root whose viewer reports no
                // background support, removes the Hide button even if every other root allows it.
                if (root.getLocation() == StorageLocation.ARCHIVE_VIEWER ||
                        (root.getLocation() == StorageLocation.FTP
                                && !ViewerRegistry.getOrCreate(root).supportsBackground())) {
                    showHideButton = false;
                }
            }
        }

        if (showHideButton) {
            builder.setPositiveButton(R.string.dialog_button_hide, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    hideInBackground();
                }
            });
        }
        // The null listener is replaced in onShow, because the button only exists once the dialog
        // is shown.
        builder.setNegativeButton(android.R.string.cancel, null);

        // Setup cancel button
        final Dialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                View cancelButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                // A listener set directly on the button replaces AlertDialog's own handler, so
                // pressing Cancel opens the confirmation instead of closing the progress dialog.
                cancelButton.setOnClickListener(new ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        confirmCancel();
                    }
                });
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        // The screen stays on for as long as this dialog's window is showing.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return dialog;
    }

    /**
     * Cancel task.
     */
    @Override
    public void onPositiveClick(ConfirmDialog dialog) {
        cancelTask();
        // Clearing the reference lets onDismiss skip a confirmation that is already closing.
        confirmCancelDialog = null;
    }

    @Override
    public void onNegativeClick(ConfirmDialog dialog) {
        confirmCancelDialog = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a task there is nothing to show. pendingUpdate makes onResume() dismiss the dialog.
        if (task == null) {
            pendingUpdate = true;
            return null;
        }

        // The title is set here, once the dialog exists; setDialogTitle does nothing while there
        // is no dialog.
        setDialogTitle(task.getTitle());

        // setTask resets this flag and showReadyTask sets it, so a view rebuilt later shows
        // whichever state was reached.
        if (!taskFinished) {
            showPreparing();
        } else {
            showProgress();
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        refreshStats();
    }

    /**
     * Sets up the internal task object. The progress will not be updated until
     * {@link #showProgress()} is called later on.
     */
    public void setTask(Command task) {
        // Resetting the flag makes a reused fragment start in the preparing state again.
        this.taskFinished = false;
        this.task = task;
        this.operationType = task.getType();
    }

    public void showReadyTask(Command task) {
        taskFinished = true;
        // When isAdded() is false only the flag is recorded. d1 reads it the next time the view is
        // created.
        if (!isAdded()) return;
        // Progress is drawn from the task given to setTask.
        showProgress();
    }

    public void updateProgress(final Command task, boolean force) {
        final TaskProgress progress = task.getProgressTracker();
        long now = SystemClock.uptimeMillis();

        // Example: with the last draw at 1000 ms, a call at 1080 is dropped and one at 1101 draws;
        // forced calls always pass. uptimeMillis ignores wall-clock changes.
        if (!force && (now - lastUpdateMillis) <= 100) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        // Stamped before posting, so further calls within 100 ms are dropped even if the posted
        // runnable has not run yet.
        lastUpdateMillis = now;

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The runnable can run after the fragment is detached, and both the views and
                // getString need it added.
                if (!isAdded()) {
                    return;
                }

                progressSizeText.setText(progress.getSizeText(getContext()));
                progressPercentText.setText(progress.getPercentText());
                progressCountText.setText(getString(R.string.progress_count, progress.getCountText()));
                // showProgress sets the bar's max from the tracker's total amount, so done amounts
                // are measured against that total.
                totalProgressBar.setProgress(progress.getDoneAmount());

                // The transfer rate is left unchanged while the tracker is indeterminate.
                if (transferRateText != null && !progress.isIndeterminate()) {
                    String rate = FileUtils.formatShortFileSize(getContext(), progress.getSpeed()) + "/s";
                    transferRateText.setText(rate);
                }

                if (elapsedTimeText != null) {
                    long elapsed = progress.getElapsedSeconds() * 1000;
                    elapsedMillis = elapsed;
                    updateElapsedTime(elapsed);
                }

                if (remainingTimeText != null) {
                    long eta = progress.getEtaSeconds() * 1000;
                    remainingMillis = eta;
                    updateRemainingTime(eta);
                }

                // Only a cached type of 1 is re-read, and once it changes it is not checked again;
                // a change to 13 retitles the dialog and hides the To line.
                if (operationType == 1) {
                    // Update operationType to finally known operation type
                    operationType = task.getType();
                    if (operationType == 13) {
                        setDialogTitle(FileProgressDialogFragment.this.task.getTitle());
                        updateToVisibility(operationType);
                    }
                }

                // The name-only group matches the list in updateToVisibility, which hides the To
                // line for exactly these types; change both together.
                switch (operationType) {
                    case 0:
                    case 1:
                    case 8:
                    case 12:
                        fromText.setText(getString(R.string.from, progress.getTaskSubtitle()));
                        toText.setText(getString(R.string.to, progress.getTargetPath()));
                        break;
                    case 2:
                        fromText.setText(getString(R.string.from, progress.getTaskLabel()));
                        toText.setText(getString(R.string.to, progress.getTaskExtra()));
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                        fromText.setText(progress.getName());
                        break;
                }
            }
        });
    }

    /**
     * Shows the completed progress and dismisses the dialog. If the dialog is not
     * resumed, the dismissal is deferred until {@link #onResume()}.
     */
    public void setTaskProgress(final Command task) {
        // Forced, so the final numbers are drawn regardless of the 100 ms throttle.
        updateProgress(task, true);
        refreshStats();

        // When isResumed() is false, the dismissal waits for onResume().
        if (!isResumed()) {
            pendingUpdate = true;
            return;
        }

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }

                // Example: a bar with max 250 shows 250 as the count and is drawn full before the
                // dismissal.
                int maxSize = totalProgressBar.getMax();
                progressCountText.setText(getString(R.string.progress_count, String.valueOf(maxSize)));
                totalProgressBar.setProgress(maxSize);

                dismiss();
            }
        });
    }

    public void setNeedsUpdate(boolean v) {
        // Lets the caller schedule or cancel the dismissal that onResume performs.
        pendingUpdate = v;
    }

    @Override
    public void onDismiss(DialogInterface di) {
        super.onDismiss(di);

        // A confirmation still on screen is closed along with this dialog, allowing state loss
        // because this can run after state is saved.
        if (confirmCancelDialog != null && confirmCancelDialog.isAdded()) {
            confirmCancelDialog.dismissAllowingStateLoss();
            confirmCancelDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before dismiss so each request causes a single dismissal.
        if (pendingUpdate) {
            pendingUpdate = false;
            dismiss();
        }
    }

    private void setDialogTitle(String title) {
        if (getDialog() != null) {
            getDialog().setTitle(title);
        }
    }

    private void refreshStats() {
    }

    private void updateElapsedTime(long millis) {
        // A negative value is shown as an empty value inside the label string.
        String value = millis < 0 ? "" : DisplayUtils.formatDuration(millis);
        elapsedTimeText.setText(getString(R.string.progress_elapsed_time, value));
    }

    private void updateRemainingTime(long millis) {
        String value = millis < 0 ? "" : DisplayUtils.formatDuration(millis);
        remainingTimeText.setText(getString(R.string.progress_remaining_time, value));
    }

    /**
     * Update To TextView visibility according to operationType
     */
    private void updateToVisibility(int operationType) {
        switch (operationType) {
            case 3:
            case 4:
            case 5:
            case 7:
            case 9:
            case 10:
            case 11:
            case 13:
                // This only hides the line; nothing here makes it visible again, so it stays
                // hidden for the rest of this view.
                toText.setVisibility(View.GONE);
        }
    }

    private void confirmCancel() {
        if (!isAdded()) {
            return;
        }

        confirmCancelDialog = ConfirmDialog.create(
                0,
                R.string.msg_confirm_cancel,
                R.string.yes,
                R.string.no,
                false);
        confirmCancelDialog.setTargetFragment(this, 0);
        // The confirmation targets this fragment, so its answer arrives in onPositiveClick or
        // onNegativeClick; the reference is kept so onDismiss can close it.
        DisplayUtils.showDialog(getParentFragmentManager(),
                confirmCancelDialog, "confirmcancel", true);
    }

    private void showPreparing() {
        filePathLayout.setVisibility(View.GONE);
        prepareText.setVisibility(View.VISIBLE);
        updateSizeVisibility();

        // Types 0 and 1 get the paste-specific preparing text.
        if (operationType == 0
                || operationType == 1) {
            prepareText.setText(R.string.prepare_paste_information);
        } else {
            prepareText.setText(R.string.preparing);
        }
    }

    private void showProgress() {
        filePathLayout.setVisibility(View.VISIBLE);
        prepareText.setVisibility(View.GONE);
        updateSizeVisibility();
        updateToVisibility(operationType);

        // The max is set before the forced update so the first progress value is drawn against the
        // right total.
        totalProgressBar.setMax(task.getProgressTracker().getTotalAmount());

        updateProgress(task, true);

        onShowProgressDone();
    }

    private void updateSizeVisibility() {
        // The size row is hidden whenever the tracker reports that it is stopped.
        if (task.getProgressTracker().isStopped()) {
            sizeContainer.setVisibility(View.GONE);
        } else {
            sizeContainer.setVisibility(View.VISIBLE);
        }
    }

    private void onShowProgressDone() {
    }
}
