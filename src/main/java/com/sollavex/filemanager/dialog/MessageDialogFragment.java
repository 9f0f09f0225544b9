/*
 * newInstance stores four string resource ids and the cancel flag; readArguments copies the ids
 * into fields, and createDialog builds the AlertDialog from those fields, so it relies on
 * readArguments having run first. The button handlers look the listener up at tap time instead of
 * keeping one.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Message dialog built from string resource ids kept in the arguments. A title or negative id of
 * 0 leaves that part out. Button taps go to the target fragment when it implements Listener, else
 * to the host activity when it does; otherwise they only close the dialog.
 */
public class MessageDialogFragment extends BaseDialogFragment {

    public interface Listener {
        void onPositiveButton(MessageDialogFragment dialogFragment);
        void onNegativeButton(MessageDialogFragment dialogFragment);
    }

    private int titleRes;
    private int messageRes;
    private int positiveRes;
    private int negativeRes;

    /**
     * cancelable is set on the fragment, so back presses and outside taps follow it rather than a
     * flag on the AlertDialog.
     */
    public static MessageDialogFragment newInstance(int titleRes, int messageRes,
            int positiveRes, int negativeRes, boolean cancelable) {
        Bundle args = new Bundle();
        args.putInt("TITLE", titleRes);
        args.putInt("MESSAGE", messageRes);
        args.putInt("POSITIVE", positiveRes);
        args.putInt("NEGATIVE", negativeRes);
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(args);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * Resolved on each tap rather than stored, so whichever target fragment or activity is
     * attached when the button is pressed gets the call; the target fragment is tried before the
     * activity.
     */
    private Listener getListener() {
        if (getTargetFragment() instanceof Listener) {
            return (Listener) getTargetFragment();
        } else if (getActivity() instanceof Listener) {
            return (Listener) getActivity();
        }
        return null;
    }

    @Override
    public void readArguments() {
        // Keys missing from the bundle read as 0, which for the title and negative button means
        // that part is left out.
        super.readArguments();
        titleRes = getArguments().getInt("TITLE");
        messageRes = getArguments().getInt("MESSAGE");
        positiveRes = getArguments().getInt("POSITIVE");
        negativeRes = getArguments().getInt("NEGATIVE");
    }

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        builder.setMessage(messageRes);
        // The positive button is added whatever its id; a tap with no listener found only closes
        // the dialog.
        builder.setPositiveButton(positiveRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Listener listener = getListener();
                if (listener != null) {
                    listener.onPositiveButton(MessageDialogFragment.this);
                }
            }
        });
        if (negativeRes != 0) {
            builder.setNegativeButton(negativeRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Listener listener = getListener();
                    if (listener != null) {
                        listener.onNegativeButton(MessageDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }
}
