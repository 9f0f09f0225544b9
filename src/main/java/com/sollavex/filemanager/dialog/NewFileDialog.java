/*
 * Asks for the name of a new file or folder. readArguments reads the directory flag and picks the
 * matching empty-name message, which createDialog then needs for the title and the live error
 * text, so readArguments must run first. While the user types, a watcher shows empty-name or
 * bad-character errors. The Enter/Done key and the OK button run submit, which repeats those
 * checks on the trimmed name and asks the NameValidator whether the name can be used. Only an
 * accepted name closes the dialog.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.listener.ClickListener;

public class NewFileDialog extends BaseDialogFragment {

    /**
     * Passed through create and setValidator rather than the arguments, so it is not restored with
     * them; while it is null, submit never closes the dialog.
     */
    private NewFileDialog.NameValidator listener;

    private TextInputLayout nameLayout;

    EditText nameEditText;

    private boolean isDirectory;
    private String emptyError;
    /**
     * Stays true once the validator accepts a name, which blocks any later submit calls on this
     * instance.
     */
    boolean accepted = false;

    public static NewFileDialog create(boolean isDirectory, NewFileDialog.NameValidator listener) {
        NewFileDialog iodialog = new NewFileDialog();
        Bundle args = new Bundle();
        args.putBoolean("isDirectory", isDirectory);
        iodialog.setArguments(args);
        iodialog.setValidator(listener);
        return iodialog;
    }

    private void submit() {

        if (accepted) {
            return;
        }

        // The live check below sees the untrimmed text, so "   " clears the error while typing but
        // is rejected here as empty.
        String name = nameEditText.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            nameLayout.setError(emptyError);
            return;
        }

        if (PathUtils.containsInvalidChars(name)) {
            nameLayout.setError(getString(R.string.contains_special_characters));
            return;
        }

        // Without a validator the checks above still run, but the dialog neither closes nor
        // reports a clash.
        if (listener != null) {
            // The validator decides whether the name is free; a false result is shown as the
            // file-exists error, and the user can try again.
            accepted = listener.validate(name);
            if (!accepted) {
                nameLayout.setError(getString(R.string.msg_file_exists));
            } else {
                // Closes the dialog even after the fragment state has been saved, where a plain
                // dismiss would throw.
                dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void readArguments() {
        super.readArguments();

        isDirectory = getArguments().getBoolean("isDirectory");

        if (isDirectory) {
            emptyError = getString(R.string.folder_name_cannot_be_empty);
        } else {
            emptyError = getString(R.string.file_name_cannot_be_empty);
        }
    }

    @Override
    public Dialog createDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(isDirectory ? R.string.dialog_title_new_folder : R.string.dialog_title_new_file);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_filename_input, null, false);
        nameLayout = view.findViewById(R.id.filename_layout);
        nameEditText = view.findViewById(R.id.file_name);
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit to give immediate feedback; unlike submit, it does not trim
                // the text.
                if (TextUtils.isEmpty(editable.toString())) {
                    nameLayout.setError(emptyError);
                } else if (PathUtils.containsInvalidChars(editable.toString())) {
                    nameLayout.setError(getString(R.string.contains_special_characters));
                } else {
                    nameLayout.setError(null);
                    // Clearing the text alone keeps the error area reserved, and disabling it
                    // removes that space.
                    nameLayout.setErrorEnabled(false);
                }
            }
        });
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    // The key-up of an Enter press is swallowed, so a single press submits only
                    // once.
                    if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                    submit();
                    return true;
                }
                return false;
            }
        });
        try {
            // If the focus request fails, the field just does not start focused; the dialog is
            // still built.
            nameEditText.requestFocus();
        } catch (RuntimeException e) {
            // a failed focus request is ignored
        }
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog dialog = builder.create();
        // A touch outside does not close this dialog, so typed text is not lost by accident.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Replacing the button's listener after show keeps the dialog open when submit
                // rejects the name.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new ClickListener() {
                    @Override
                    public void onClicked(View view) {
                        submit();
                    }
                });
            }
        });

        return dialog;
    }

    public void setValidator(NewFileDialog.NameValidator listener) {
        this.listener = listener;
    }

    /**
     * Returns true when the name may be used, and the dialog then closes.
     */
    public interface NameValidator {
        boolean validate(String name);
    }

}
