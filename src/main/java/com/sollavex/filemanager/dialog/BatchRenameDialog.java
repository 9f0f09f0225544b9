/*
 * Collects a base name from the user and turns the selected names into numbered names that keep
 * their extensions, with a live preview in a list. newInstance packs the names, and a flag for
 * whether every selected item is a directory, into the arguments; readArguments unpacks them into
 * list and isFolder on first creation. createDialog builds the form, and each edit validates the
 * text and calls refreshPreview. Both the keyboard action and the OK button go through submit,
 * which passes the output of buildNewNames to the listener and dismisses only when the listener
 * accepts it.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.listener.ClickListener;

import java.util.ArrayList;
import java.util.List;

public class BatchRenameDialog extends BaseDialogFragment {


    /**
     * Receives the full list of new names in the same order as the selected items; returning false
     * keeps the dialog open and shows the file-exists error.
     */
    public interface BatchRenameListener {
        boolean onSubmit(List<String> newNames);
    }

    /**
     * Set through setRenameListener rather than through the arguments; while it is null, submit
     * validates the input but does nothing further.
     */
    private BatchRenameListener renameListener;

    private TextInputLayout filenameLayout;
    private EditText nameEditText;
    private TextView extensionView;
    private ListView listView;

    /**
     * Original names in selection order; buildNewNames numbers them in this order.
     */
    private ArrayList<String> list;
    /**
     * True only when every selected item is a directory; it picks the folder or the file wording
     * of the empty-name error.
     */
    private boolean isFolder;

    public static BatchRenameDialog newInstance(StorageLocation location, List<FileObject> selected) {
        BatchRenameDialog dialog = new BatchRenameDialog();
        Bundle args = new Bundle();
        args.putSerializable("LOCATION", location);
        args.putBoolean("IS_DIRECTORY", allAreDirectories(selected));
        args.putStringArrayList("FILENAME_LIST", getFileNames(selected));
        dialog.setArguments(args);
        return dialog;
    }

    private static ArrayList<String> getFileNames(List<FileObject> selected) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < selected.size(); i++) {
            list.add(selected.get(i).getName());
        }
        return list;
    }

    /**
     * Returns true for an empty selection, because no item fails the check.
     */
    private static boolean allAreDirectories(List<FileObject> selected) {
        for (FileObject ti : selected) {
            if (!ti.isDirectory()) return false;
        }
        return true;
    }

    @Override
    public void readArguments() {
        super.readArguments();
        StorageLocation loc = (StorageLocation) getArguments().getSerializable("LOCATION");
        isFolder = getArguments().getBoolean("IS_DIRECTORY");
        list = getArguments().getStringArrayList("FILENAME_LIST");
    }

    @Override
    public Dialog createDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.menu_batch_rename);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_batch_rename, null, false);
        filenameLayout = view.findViewById(R.id.filename_layout);
        nameEditText = view.findViewById(R.id.file_name);
        extensionView = view.findViewById(R.id.file_extension);
        listView = view.findViewById(R.id.list);

        // Fills the list before any text is typed, so the preview first shows the unchanged names.
        refreshPreview();
        // The extension label reads the first name, so this relies on the list holding at least
        // one name.
        if (PathUtils.haveSameExtension(list)) {
            extensionView.setVisibility(View.VISIBLE);

            String firstFile = list.get(0);
            extensionView.setText("." + PathUtils.getExtension(firstFile));
        }

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks the raw text, while submit checks the trimmed text; the preview is
                // refreshed whether or not an error is shown.
                if (TextUtils.isEmpty(s.toString())) {
                    if (isFolder) {
                        filenameLayout.setError(getString(R.string.folder_name_cannot_be_empty));
                    } else {
                        filenameLayout.setError(getString(R.string.file_name_cannot_be_empty));
                    }
                } else if (PathUtils.containsInvalidChars(s.toString())) {
                    filenameLayout.setError(getString(R.string.contains_special_characters));
                } else {
                    // Clearing the error and then disabling it also removes the space the error
                    // line took up under the field.
                    filenameLayout.setError(null);
                    filenameLayout.setErrorEnabled(false);
                }

                refreshPreview();
            }
        });

        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    // A hardware Enter sends both a down event and an up event; the up event is
                    // consumed without submitting, so one press submits once.
                    if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) return true;
                    submit();
                    return true;
                }
                return false;
            }
        });

        nameEditText.requestFocus();

        builder.setCancelable(true);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        // With a null listener the button would close the dialog on any press; the click handler
        // set in onShow replaces it, so a failed validation keeps the dialog open.
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog dialog = builder.create();
        // Shows the soft keyboard as soon as the dialog opens and pans the window instead of
        // resizing it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new ClickListener() {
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


    /**
     * Numbers the names from 1 in list order and keeps each original extension. For example, with
     * newName "Photo" and two names whose extensions come back as "jpg" and empty, the result is
     * "Photo (1).jpg" and "Photo (2)". Every item gets the same base name, so only the counter
     * makes the names differ.
     */
    List<String> buildNewNames(List<String> list, String newName) {
        List<String> renamed = new ArrayList<>();
        int counter = 0;
        for (String filename : list) {
            String ext = PathUtils.getExtension(filename);

            counter++;
            String filenameWithCounter = newName + " (" + counter + ")";
            if (!TextUtils.isEmpty(ext)) {
                filenameWithCounter += "." + ext;
            }

            renamed.add(filenameWithCounter);
        }

        return renamed;
    }

    /**
     * Shows the original names while the trimmed input is empty and the numbered names otherwise;
     * each call builds a new adapter.
     */
    private void refreshPreview() {
        Context context = listView.getContext();

        List<String> newNames = list;
        String newName = nameEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(newName)) {
            newNames = buildNewNames(newNames, newName);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_batch_rename, newNames);
        listView.setAdapter(adapter);
    }

    /**
     * Set only after the listener accepts the names, so a second Enter or OK press during
     * dismissal cannot submit again; a rejected submit leaves it false so the user can retry.
     */
    private boolean submitted = false;

    private void submit() {
        if (submitted) return;

        String newName = nameEditText.getText().toString();
        newName = newName.trim();
        if (TextUtils.isEmpty(newName)) {
            if (isFolder) {
                filenameLayout.setError(getString(R.string.folder_name_cannot_be_empty)); // Folder name cannot be empty
            } else {
                filenameLayout.setError(getString(R.string.file_name_cannot_be_empty)); // File name cannot be empty
            }
            return;
        }

        if (PathUtils.containsInvalidChars(newName)) {
            filenameLayout.setError(getString(R.string.contains_special_characters));
            return;
        }

        if (renameListener != null) {
            // On false the dialog stays open and the file-exists error appears under the name
            // field.
            if (renameListener.onSubmit(buildNewNames(list, newName))) {
                submitted = true;
                dismiss();
            }  else {
                // file already exist
                filenameLayout.setError(getString(R.string.msg_file_exists));
            }
        }
    }

    public void setRenameListener(BatchRenameListener listener) {
        this.renameListener = listener;
    }
}
