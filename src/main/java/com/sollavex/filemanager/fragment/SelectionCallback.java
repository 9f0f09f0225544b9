/*
 * Callbacks a dialog or chooser uses to report a selected path or a chosen operation, each with a
 * cancelled flag.
 */
package com.sollavex.filemanager.fragment;

import androidx.fragment.app.DialogFragment;

import com.sollavex.filemanager.operation.Operation;

public interface SelectionCallback {
    boolean onDialogButton(DialogFragment dialog, String selectedPath, boolean cancelled);

    void onFileChosen(Operation operation, boolean cancelled);
}
