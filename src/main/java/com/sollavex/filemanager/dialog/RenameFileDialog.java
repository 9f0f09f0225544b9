/*
 * Collects a new name for one file or folder and hands it to an OnNameConfirmedListener, which
 * either accepts it or reports that the name is taken. newInstance stores the location, name and
 * directory flag as arguments, readArguments loads them back into fields, and createDialog uses
 * them to choose between editing the whole name and editing only the part before the extension. In
 * the second case the extension is shown separately and added back on submit. Input is checked as
 * it is typed and again in submit, which both the OK button and the keyboard action call.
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
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.WindowUtils;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.PathUtils;

public class RenameFileDialog extends BaseDialogFragment {

    private StorageLocation location;

    private boolean directory;
    private String fileName;

    /**
     * True when the edit box holds the whole name; false when extensionView carries the extension
     * that submit appends.
     */
    private boolean fullNameMode;
    /**
     * Set only after the listener accepts a name, so later OK presses or Enter keys do nothing
     * while the dialog closes.
     */
    private boolean submitted = false;
    private EditText editText;
    private TextView extensionView;
    private TextInputLayout inputLayout;

    private OnNameConfirmedListener listener;

    public static RenameFileDialog newInstance(StorageLocation location, FileObject file) {
        RenameFileDialog dialog = new RenameFileDialog();

        Bundle arguments = new Bundle();
        arguments.putSerializable("LOCATION", location);
        arguments.putString("FILE_NAME", file.getName());
        arguments.putBoolean("IS_DIRECTORY", file.isDirectory());
        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    public void readArguments() {
        super.readArguments();
        location = (StorageLocation) getArguments().getSerializable("LOCATION");
        fileName = getArguments().getString("FILE_NAME");
        directory = getArguments().getBoolean("IS_DIRECTORY");
    }

    @Override
    public Dialog createDialog() {
        String fileName = this.fileName;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_rename_file);
        final View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_filename_input, null, false);

        inputLayout = (TextInputLayout)view.findViewById(R.id.filename_layout);
        editText = (EditText)view.findViewById(R.id.file_name);
        extensionView = (TextView)view.findViewById(R.id.file_extension);

        // Splitting applies only to files in library categories or NEW_FILES; folders, and files
        // in any other location, edit the full name.
        if ((StorageLocation.isLibraryCategory(location) || location == StorageLocation.NEW_FILES)
                && !directory) {
            fullNameMode = false;
            editText.setText(PathUtils.getPathWithoutExtension(fileName));

            extensionView.setVisibility(View.VISIBLE);
            // A name without an extension gets no "." appended.
            String extension = PathUtils.getExtension(fileName);
            extensionView.setText(TextUtils.isEmpty(extension) ? "" : "." + extension);
            editText.selectAll();
        } else {
            fullNameMode = true;
            editText.setText(fileName);

            // Example: for report.pdf the dot is at 6 and the text length is 10, so only report is
            // selected; for .bashrc the dot is at 0, so the selection is empty.
            if (fileName.contains(".")) {
                int dotPos = fileName.lastIndexOf('.');
                if (dotPos < editText.getText().length()) {
                    editText.setSelection(0, dotPos);
                } else {
                    editText.selectAll();
                }
            } else {
                editText.selectAll();
            }
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This live check does not trim, so text made only of spaces shows no error here
                // but is rejected by submit after trimming.
                if (TextUtils.isEmpty(s.toString())) {
                    if (directory) {
                        inputLayout.setError(getString(R.string.folder_name_cannot_be_empty));
                    } else {
                        inputLayout.setError(getString(R.string.file_name_cannot_be_empty));
                    }
                } else if (PathUtils.containsInvalidChars(s.toString())) {
                    inputLayout.setError(getString(R.string.contains_special_characters));
                } else {
                    inputLayout.setError(null);
                    // Turning error display off as well lets the layout drop the space the error
                    // line took.
                    inputLayout.setErrorEnabled(false);
                }
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // This groups as (an event is present and the key is Enter) or IME_ACTION_DONE.
                // Enter sends a key down and a key up; only a null event or one other than
                // ACTION_UP submits, and both are consumed, so one press submits once.
                if (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (event == null || event.getAction() != KeyEvent.ACTION_UP) {
                        submit();
                    }
                    return true;
                }
                return false;
            }
        });

        editText.requestFocus();

        builder.setCancelable(true);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog dialog = builder.create();
        // show the keyboard as soon as the dialog opens
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // The OK button exists only after the dialog is shown. Replacing its listener here stops
        // the default auto-dismiss, so a rejected name keeps the dialog open with its error.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new com.sollavex.filemanager.listener.ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        submit();
                    }
                });
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public void submit() {
        if (submitted) {
            return;
        }

        // Surrounding spaces are trimmed before the checks, and the errors match the live check's
        // so both paths report the same way.
        String newFileName = editText.getText().toString().trim();
        // Verify the entered Filename
        if (TextUtils.isEmpty(newFileName)) {
            if (directory) {
                inputLayout.setError(getString(R.string.folder_name_cannot_be_empty));
            } else {
                inputLayout.setError(getString(R.string.file_name_cannot_be_empty));
            }
            return;
        } else if (PathUtils.containsInvalidChars(newFileName)) {
            inputLayout.setError(getString(R.string.contains_special_characters));
            return;
        }

        // In split mode, the extension view's text is appended to the typed base name; that text
        // is either empty or starts with a dot.
        if (!fullNameMode) {
            newFileName += extensionView.getText().toString();
        }

        // With no listener set, nothing happens and the dialog stays open. A false answer shows
        // the file-exists error and leaves submitted false, so the user can try another name.
        if (listener != null) {
            if (listener.confirmName(newFileName)) {
                submitted = true;
                dismissAllowingStateLoss();
            } else {
                inputLayout.setError(getString(R.string.msg_file_exists));
            }
        }
    }

    public void setListener(OnNameConfirmedListener listener) {
        this.listener = listener;
    }

    public interface OnNameConfirmedListener {
        boolean confirmName(String newFileName);
    }
}
