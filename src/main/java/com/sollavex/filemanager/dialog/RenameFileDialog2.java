/*
 * Renames a saved cloud or remote storage account, identified by the StorageLocation and account
 * index that create writes into the arguments. The field starts with the account's current label,
 * fully selected, read from the provider that StorageLocation.isCloud picks. The Enter/Done key
 * and the OK button both call submitName. It stores the new label through the same kind of
 * provider, tells the target fragment and closes the dialog. There is no validation; an empty
 * entry falls back to a default label inside rename.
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

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.AccountStoreBase;
import com.sollavex.filemanager.intents.StorageProviders;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.listener.ClickListener;
import com.sollavex.filemanager.listener.FileOperationListener;

public class RenameFileDialog2 extends BaseDialogFragment {

    private EditText nameEditText;

    private StorageLocation location;
    /**
     * Index of the account within its provider, taken from StorageRoot.getIndex.
     */
    private int locationKey;

    public static RenameFileDialog2 create(StorageRoot storageRoot) {
        RenameFileDialog2 fragment = new RenameFileDialog2();
        Bundle args = new Bundle();
        args.putSerializable("LOCATION", storageRoot.getLocation());
        args.putInt("LOCATION_KEY", storageRoot.getIndex());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void readArguments() {
        super.readArguments();
        location = (StorageLocation) getArguments().getSerializable("LOCATION");
        locationKey = getArguments().getInt("LOCATION_KEY");
    }

    @Override
    public Dialog createDialog() {
        // Read before the view is built, so a provider lookup happens each time the dialog is
        // created.
        String defaultName = getDefaultName();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_rename_file);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_filename_input, null, false);
        TextInputLayout textInputLayout = view.findViewById(R.id.filename_layout);
        nameEditText = view.findViewById(R.id.file_name);
        nameEditText.setText(defaultName);
        // Selecting the whole label lets the first keystroke replace it.
        nameEditText.selectAll();
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    // The key-up half of an Enter press is consumed without action, so one press
                    // renames once.
                    if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                    submitName();
                    return true;
                }
                return false;

            }
        });
        nameEditText.requestFocus();
        builder.setCancelable(true);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        // The real OK handler is installed in onShow, once getButton can return the button.
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog dialog = builder.create();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new ClickListener() {
                    @Override
                    public void onClicked(View view) {
                        submitName();
                    }
                });
            }
        });

        // A touch outside closes the dialog without renaming.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;

    }

    /**
     * Cloud locations read the label from a cloud provider and all others from a server provider;
     * both look the account up by locationKey.
     */
    String getDefaultName() {
        String displayName;
        if (StorageLocation.isCloud(location)) {
            displayName = StorageProviders.createCloudProvider(getActivity(), location).getAccount(locationKey).getLabel();
        } else {
            displayName = StorageProviders.createServerProvider(getActivity(), location).getAccount(locationKey).getLabel();
        }
        return displayName;
    }

    /**
     * Runs rename, the notification and dismiss in that order each time it is called.
     */
    public void submitName() {
        String name = nameEditText.getText().toString().trim();

        // The target fragment is called only after rename has returned.
        rename(name);

        // Only a target fragment that implements FileOperationListener is told about the rename;
        // otherwise nobody is notified.
        if (getTargetFragment() instanceof FileOperationListener) {
            ((FileOperationListener) getTargetFragment()).onLocationChanged(location, locationKey);
        }
        dismiss();
    }

    void rename(String name) {
        if (StorageLocation.isCloud(location)) {
            StorageProviders cloud = StorageProviders.createCloudProvider(getActivity(), location);
            // For cloud accounts, an empty name resets the label to the location's own label.
            if (TextUtils.isEmpty(name)) {
                name = location.getLabel(getActivity());
            }
            cloud.rename(locationKey, name);
        } else {
            AccountStoreBase remote = StorageProviders.createServerProvider(getActivity(), location);
            // For remote accounts, an empty name rewrites the account's current label, so the
            // visible name stays the same.
            if (TextUtils.isEmpty(name)) {
                name = remote.getAccount(locationKey).getLabel();
            }
            remote.rename(locationKey, name);
        }
    }

}
