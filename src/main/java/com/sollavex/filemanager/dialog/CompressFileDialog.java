/*
 * Asks the user for the name of a compressed file and pre-fills the field with the name passed to
 * create. The Enter/Done key and the OK button both run submit. submit trims and checks the name
 * and, when it passes, hands it to the listener set through setListener and closes the dialog.
 * readArguments must run before createDialog, because the text field is filled from fileName.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.listener.ClickListener;

public class CompressFileDialog extends BaseDialogFragment {

    private EditText nameEditText;

    private String fileName;
    /**
     * Set only through setListener and not kept in the arguments; while it is null, submit checks
     * the name but never closes the dialog.
     */
    private OnNameConfirmListener listener;

    /**
     * Becomes true once the listener has been called, so a second Enter or tap before the dialog
     * is gone does not confirm twice.
     */
    private boolean submitted = false;

    public static CompressFileDialog create(String fileName) {
        CompressFileDialog fragment = new CompressFileDialog();
        Bundle args = new Bundle();
        args.putString("FILE_NAME", fileName);
        fragment.setArguments(args);
        return fragment;
    }

    private void submit() {
        if (submitted) {
            return;
        }
        // Surrounding spaces are removed before the checks, so "  " counts as empty and " a.zip "
        // is passed on as "a.zip".
        String name = nameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getActivity(), R.string.file_name_cannot_be_empty, Toast.LENGTH_LONG).show();
            return;
        }
        // A rejected name leaves the dialog open with the text unchanged, so the user can correct
        // it.
        if (PathUtils.containsInvalidChars(name)) {
            Toast.makeText(getActivity(), getString(R.string.contains_special_characters), Toast.LENGTH_LONG).show();
            return;
        }
        if (listener != null) {
            listener.onNameConfirmed(name);
            // The flag is set after the callback, so the listener runs at most once for each
            // dialog instance.
            submitted = true;
            dismiss();
        }
    }

    @Override
    public void readArguments() {
        super.readArguments();
        fileName = getArguments().getString("FILE_NAME");
    }

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_compress_file);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_compress_file_name, null, false);
        nameEditText = view.findViewById(R.id.compress_file_name_et_compress_file_name);
        nameEditText.setText(fileName);
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Reacts to a hardware Enter key event or to the keyboard's Done action; the Done
                // action may come with no event.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    // The key-up half of an Enter press is consumed without submitting, so one
                    // press submits once, on key-down.
                    if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                    submit();
                    return true;
                }
                return false;
            }
        });
        nameEditText.requestFocus();

        builder.setView(view);
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, null);
        // No listener is given here; the real handler is attached in onShow, so a failed check
        // does not close the dialog automatically.
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        // Opens the soft keyboard together with the dialog and pans the window instead of resizing
        // it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only after the dialog is shown, which is why the
                // click handler is installed here.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new ClickListener() {
                    @Override
                    public void onClicked(View view) {
                        submit();
                    }
                });
            }
        });
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public void setListener(OnNameConfirmListener listener) {
        this.listener = listener;
    }

    public interface OnNameConfirmListener {
        void onNameConfirmed(String name);
    }
}
