/*
 * Builds a result dialog for a finished command: a title, an optional message, and a custom view
 * with an error text and a list of file names when either of those is present. All input travels
 * in the arguments bundle filled by create. readArguments checks that bundle and createDialog
 * reads it. When dismissed, the dialog forwards the event to its host activity if that activity
 * listens for dismissals.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.Logger2;

import java.util.ArrayList;

public class CommandResultDialog extends BaseDialogFragment {

    static {
        AppLogger.getClassLogger(CommandResultDialog.class);
    }

    /**
     * Any of message, errorMessage and notExistFilenames may be null; createDialog leaves out each
     * missing part.
     */
    public static CommandResultDialog create(int titleRes, String message, String errorMessage, ArrayList<String> notExistFilenames) {
        CommandResultDialog dialog = new CommandResultDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("TITLE", titleRes);
        bundle.putString("MESSAGE", message);
        bundle.putString("ERROR_MESSAGE", errorMessage);
        bundle.putStringArrayList("FILENAME_LIST", notExistFilenames);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void readArguments() {
        super.readArguments();

        Bundle bundle = getArguments();
        // Without arguments the fragment is told not to show itself as a dialog.
        if (bundle == null) {
            Logger2.warning("no bundle?");
            setShowsDialog(false);
        }
    }

    @Override
    public Dialog createDialog() {
        Bundle bundle = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The generic failure title is used only when no TITLE key is present, and create always
        // writes one.
        int titleRes = bundle.getInt("TITLE", R.string.dialog_title_failure);
        builder.setTitle(titleRes);

        String message = bundle.getString("MESSAGE");
        if (message != null) {
            builder.setMessage(message);
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_command_result, null, false);
        // Tracks whether any section of the inflated view was made visible, so an empty view is
        // not attached under the message.
        boolean hasContent = false;

        String errorMessage = bundle.getString("ERROR_MESSAGE");
        if (!TextUtils.isEmpty(errorMessage)) {
            TextView errorTextView = dialogView.findViewById(R.id.error_message);
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(errorMessage);
            hasContent = true;
        }

        ArrayList<String> notExistFilenameList = bundle.getStringArrayList("FILENAME_LIST");
        // An empty list is treated like a missing one, and the scroll area is not made visible.
        if (notExistFilenameList != null && notExistFilenameList.size() > 0) {
            View notUnmountedScroll = dialogView.findViewById(R.id.filenames_scroll);
            notUnmountedScroll.setVisibility(View.VISIBLE);
            LinearLayout notUnmountedContainer = dialogView.findViewById(R.id.filenames_container);
            for (String item: notExistFilenameList) {
                // Each name gets its own inflated row, appended in list order; duplicates appear
                // as often as they occur.
                TextView itemView = (TextView) inflater.inflate(R.layout.dialog_command_result_filename, null, false);
                itemView.setText(item);
                notUnmountedContainer.addView(itemView);
            }
            // Past five names the scroll area is pinned to 100 dp so the list scrolls instead of
            // growing the dialog. For example, six names get the fixed height, while five keep the
            // layout's own height.
            if (notExistFilenameList.size() > 5) {
                ViewGroup.LayoutParams lp = notUnmountedScroll.getLayoutParams();
                lp.height = DisplayUtils.dpToPx(getContext(), 100);
                notUnmountedScroll.setLayoutParams(lp);
            }
            hasContent = true;
        }

        if (hasContent) {
            builder.setView(dialogView);
        }

        // With a null listener the OK button only closes the dialog.
        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // The activity is told after the fragment's own dismissal handling has run.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }
}
