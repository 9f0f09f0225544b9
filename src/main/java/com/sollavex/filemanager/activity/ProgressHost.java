package com.sollavex.filemanager.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.sollavex.filemanager.operation.Command;

/**
 * What the command service needs from the screen showing progress: whether its state is saved, and
 * the activity itself.
 */
public interface ProgressHost {
    boolean isStateSaved();

    AppCompatActivity getActivity();

    /**
     * The command list changed (a command was added, finished or cancelled).
     */
    void notifyAdapterChanged();

    /**
     * New progress for the command shown at position; may be called off the main thread.
     */
    void updateItemProgress(Command command, int position, boolean pauseState);
}
