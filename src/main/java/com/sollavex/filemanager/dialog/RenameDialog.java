/*
 * Renames a bookmark. newInstance stores the bookmark id and current name as arguments, and
 * readArguments loads them and uses the activity as listener when it implements RenameListener.
 * createDialog builds a single-line input prefilled with the name; on OK it writes the trimmed
 * name through BookmarkDb and notifies the listener only when the rename returns true.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.bookmark.BookmarkDb;

public class RenameDialog extends BaseDialogFragment {
    private long bookmarkId;
    private String originalName;

    /**
     * The id and name are stored as arguments, which readArguments reads back.
     */
    public static RenameDialog newInstance(long id, String name) {
        RenameDialog dialog = new RenameDialog();
        Bundle args = new Bundle();
        args.putLong("id", id);
        args.putString("name", name);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void readArguments() {
        super.readArguments();

        originalName = getArguments().getString("name");
        bookmarkId = getArguments().getLong("id");

        // If the activity does not implement RenameListener, renames still happen but nobody is
        // told.
        if (getActivity() instanceof RenameListener) {
            listener = (RenameListener) getActivity();
        }
    }

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        final LinearLayout content = (LinearLayout) inflater.inflate(
                R.layout.dialog_singleline_text_input, null);

        final EditText input = (EditText) content.findViewById(R.id.text);

        input.setText(originalName);

        // Focuses the field so the keyboard, set visible below, types into it.
        input.requestFocus();

        builder.setView(content);

        builder.setTitle(R.string.dialog_title_rename_file);

        builder.setPositiveButton(android.R.string.ok, new ConfirmClickListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int id) {
                // After detachment there is no activity for the keyboard service or the database
                // context, so nothing is done.
                if (getActivity() == null) {
                    return;
                }
                // Do Rename
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before the dialog closes.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                // The name is trimmed, so a blank or whitespace-only entry saves nothing.
                final String name = input.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    return;
                }

                // The listener is notified only when the database reports a successful rename.
                boolean result = BookmarkDb.renameBookmark(getContext(), bookmarkId, name);

                if (listener != null && result) {
                    listener.onRenamed();
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);

        Dialog dialog = builder.create();

        // Needs the window from builder.create(). The keyboard opens with the dialog, and panning keeps
        // the field visible.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });

        return dialog;
    }

    /**
     * Null unless readArguments found the activity implements RenameListener.
     */
    private RenameListener listener;

    /**
     * Implemented by the hosting activity to refresh its bookmarks after a rename.
     */
    public interface RenameListener {
        void onRenamed();
    }
}
