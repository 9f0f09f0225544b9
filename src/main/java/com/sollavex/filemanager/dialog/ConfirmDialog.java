/*
 * Shows a confirmation whose title, message, button labels and outside-touch behaviour are passed
 * to create as resource ids and a flag. onAttach copies these from the arguments into fields, and
 * createDialog builds the AlertDialog from those fields, so attach must come first. Each button
 * click is delivered to a ConfirmDialogListener that is looked up when the click happens.
 */
package com.sollavex.filemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class ConfirmDialog extends BaseDialogFragment {

    /**
     * Optional receiver for clicks; when it is set, it is used before the target fragment and the
     * activity.
     */
    ConfirmDialogListener listener;

    /**
     * Resource ids read in onAttach; a zero title or negative id means that part is left out.
     */
    int titleRes;
    int messageRes;
    int positiveRes;
    int negativeRes;

    boolean cancelOnTouchOutside;

    private Dialog buildDialog(Context context) {
        int titleRes = this.titleRes;
        int messageRes = this.messageRes;
        int positiveRes = this.positiveRes;
        int negativeRes = this.negativeRes;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Zero is never a valid resource id, so it marks "no title"; the message and positive
        // label are always passed to the builder.
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        builder.setMessage(messageRes);

        // The listener is looked up at click time: the one set through setListener first, then
        // getTargetFragment() if it implements the interface, then the host activity; if none matches, the click
        // is ignored.
        builder.setPositiveButton(positiveRes, new ConfirmClickListener(){
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                ConfirmDialogListener listener = null;
                if (ConfirmDialog.this.listener != null) {
                    listener = ConfirmDialog.this.listener;
                } else if (getTargetFragment() instanceof ConfirmDialogListener) {
                    listener = (ConfirmDialogListener)(getTargetFragment());
                } else if (getActivity() instanceof ConfirmDialogListener) {
                    listener = (ConfirmDialogListener)(getActivity());
                }
                if (listener != null) {
                    listener.onPositiveClick(ConfirmDialog.this);
                }
            }
        });
        // When negativeRes is 0 the dialog has only the positive button.
        if (negativeRes != 0) {
            // Uses the same lookup order as the positive button, but calls onNegativeClick.
            builder.setNegativeButton(negativeRes, new ConfirmClickListener(){
                @Override
                public void onConfirm(DialogInterface dialog, int which) {
                    ConfirmDialogListener listener = null;
                    if (ConfirmDialog.this.listener != null) {
                        listener = ConfirmDialog.this.listener;
                    } else if (getTargetFragment() instanceof ConfirmDialogListener) {
                        listener = (ConfirmDialogListener)(getTargetFragment());
                    } else if (getActivity() instanceof ConfirmDialogListener) {
                        listener = (ConfirmDialogListener)(getActivity());
                    }
                    if (listener != null) {
                        listener.onNegativeClick(ConfirmDialog.this);
                    }
                }
            });
        }

        AlertDialog dialog = builder.create();
        // Applied to the built dialog; it is true unless the caller passed false.
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return dialog;
    }

    /**
     * Everything goes into the arguments bundle, which is restored when the fragment is recreated.
     */
    public static ConfirmDialog create(int titleRes, int messageRes, int positiveRes, int negativeRes, boolean cancelOnTouchOutside) {
        Bundle args = new Bundle();
        args.putInt("TITLE", titleRes);
        args.putInt("MESSAGE", messageRes);
        args.putInt("POSITIVE", positiveRes);
        args.putInt("NEGATIVE", negativeRes);
        args.putBoolean("CANCELED_ON_TOUCHOUTSIDE", cancelOnTouchOutside);
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog createDialog() {
        return buildDialog(getActivity());
    }

    /**
     * This listener is not kept in the arguments; after recreation the lookup falls back to getTargetFragment()
     * or the activity.
     */
    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        titleRes = getArguments().getInt("TITLE");
        messageRes = getArguments().getInt("MESSAGE");
        positiveRes = getArguments().getInt("POSITIVE");
        negativeRes = getArguments().getInt("NEGATIVE");
        // The default of true applies only when the key is missing, and create always writes it.
        cancelOnTouchOutside = getArguments().getBoolean("CANCELED_ON_TOUCHOUTSIDE", true);
    }

    /**
     * Implemented by whatever should receive the button clicks: the object passed to setListener,
     * the target fragment or the host activity.
     */
    public interface ConfirmDialogListener {

        void onPositiveClick(ConfirmDialog dialog);

        void onNegativeClick(ConfirmDialog dialog);

    }

}
