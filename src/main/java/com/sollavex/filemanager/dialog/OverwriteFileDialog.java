/*
 * Asks how to resolve a conflict during a file operation and reports the choice through
 * OverwriteListener as a ConflictPolicy plus the apply-to-all flag. On first creation
 * readArguments builds the message from the error code and the file name. createDialog then
 * decides, for that code, which buttons, the apply-to-all checkbox and the source/target details
 * panel are shown. Each button calls the listener and then dismisses. The dialog cannot be closed
 * with back or an outside touch, so only a button ends it, unless a caller sets dismissPending,
 * which makes onResume close it.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.operation.Command;
import com.sollavex.filemanager.user.AppSession;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.listener.ClickListener;

import com.sollavex.filemanager.util.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

public class OverwriteFileDialog extends BaseDialogFragment {


    private CharSequence message;
    /**
     * Puts the bold title, the size, the date and the time on separate lines; a size of -1 means
     * unknown and leaves the size line out. For example, size 2048 gives the title, the formatted
     * 2048 bytes, the date and then the time.
     */
    private CharSequence buildInfoText(String title, long date, long size) {
        String datef = DisplayUtils.formatDate(getContext(), date);
        String time = DisplayUtils.formatTime(getContext(), date);

        if (size != -1) {
            return Html.fromHtml("<b>" + title + "</b><br>"+
                    FileUtils.formatFileSize(getContext(), size) +
                    "<br>" + datef + "<br>" + time);
        } else {
            return Html.fromHtml("<b>" + title + "</b><br>"+
                    datef + "<br>" + time);
        }
    }


    private String fileName;
    private boolean isDirectory;
    private boolean applyToAll;
    private boolean useMergeForFolder;
    /**
     * Lets a caller ask for dismissal while the fragment is paused; onResume performs the
     * dismissal and clears the flag.
     */
    private boolean dismissPending = false; // dismiss in onResume()
    /**
     * Selects the message and the buttons: 1 is a name conflict with overwrite, merge or rename
     * choices, while 2, 3 and 4 allow only skip or cancel.
     */
    private int errorCode;
    private boolean directoryRename;
    private boolean noOverwrite;
    /**
     * A value of -1 marks an unknown size or date; the details panel needs both dates to be known.
     */
    private long newFileSize;
    private long newFileDate;
    private long oldFileSize;
    private long oldFileDate;

    public interface OverwriteListener {
        void onConflictResolved(Command.ConflictPolicy policy, boolean applyToAll);
    }

    /**
     * Must be set before any button is pressed, because each button calls it without a null check.
     */
    private OverwriteListener listener;

    @Override
    public void readArguments() {
        super.readArguments();
        String prgTypeStr = getArguments().getString("progressTypeString");
        fileName = getArguments().getString("fileName");
        isDirectory = getArguments().getBoolean("isDirectory", false);
        errorCode = getArguments().getInt("errCode");
        applyToAll = getArguments().getBoolean("applyToAll", false);
        useMergeForFolder = getArguments().getBoolean("useMergeForFolder", false);
        directoryRename = getArguments().getBoolean("directoryRename", false);
        noOverwrite = getArguments().getBoolean("no_overwrite", false);
        newFileSize = getArguments().getLong("new_file_size", -1L);
        newFileDate = getArguments().getLong("new_file_date", -1L);
        oldFileSize = getArguments().getLong("old_file_size", -1L);
        oldFileDate = getArguments().getLong("old_file_date", -1L);

        // Builds the message once from the arguments; HTML is used so that the name appears in
        // bold.
        switch (errorCode) {
            case 1:
                // Folders get merge wording only in English locales; other locales fall back to
                // the overwrite message.
                if (useMergeForFolder && isDirectory) {
                    if (AppSession.isNonEnglishLocale()) {
                        message = Html.fromHtml(
                                String.format(getString(R.string.msg_overwrite_file), "<b>" + fileName + "</b>"));
                    } else {
                        message = Html.fromHtml(String.format(getString(R.string.msg_merge_folder),
                                "<b>" + fileName + "</b>"));
                    }
                } else {
                    message = Html.fromHtml(
                            String.format(getString(R.string.msg_overwrite_file), "<b>" + fileName + "</b>"));
                }
                break;
            case 4:
                message = Html.fromHtml(getString(R.string.msg_is_same_file) + "<br><br><b>" + fileName +"</b>");
                break;
            case 2:
                String msg;
                if (isDirectory) {
                    // Same file name exists already
                    msg = getString(R.string.msg_same_file_name_differnt_type);
                } else {
                    // Same folder name exists already
                    msg = getString(R.string.msg_same_folder_name_differnt_type);
                }
                message = Html.fromHtml(msg + "<br><br><b>" + fileName +"</b>");
                break;
            case 3:
                message = Html.fromHtml(getString(R.string.msg_subfolder_of_source) + "<br><br><b>" + fileName +"</b>");
                break;
            default:
                Preconditions.checkState(false, "Not reachable");
        }
    }

    @Override
    public Dialog createDialog() {
        // Makes the back key ignore the dialog, so the user has to pick one of the buttons.
        setCancelable(false);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final AtomicBoolean applyToAllAtomic = new AtomicBoolean(false);

        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_overwrite_file, null, false);
        builder.setView(content);

        // Details are shown only for a plain-file conflict where both dates are known; the sizes
        // may still be -1, and buildInfoText then leaves them out.
        if (errorCode == 1 &&
            ! isDirectory && newFileDate != -1L && oldFileDate != -1L) {
            View infoContainer = content.findViewById(R.id.info_container);
            infoContainer.setVisibility(View.VISIBLE);

            TextView infoNew = (TextView) content.findViewById(R.id.info_new);
            TextView infoOld = (TextView) content.findViewById(R.id.info_old);

            infoNew.setText(buildInfoText(getString(R.string.source), newFileDate, newFileSize));
            infoOld.setText(buildInfoText(getString(R.string.target), oldFileDate, oldFileSize));
        } else {
            View infoContainer = content.findViewById(R.id.info_container);
            infoContainer.setVisibility(View.GONE);
        }

        TextView messageView = (TextView) content.findViewById(R.id.message);
        messageView.setText(message);

        View skipButton = content.findViewById(R.id.btn_skip);
		skipButton.setOnClickListener(new ClickListener() {
			
			@Override
			public void onClicked(View v) {
                // applyToAllChecked is read at click time, so it holds the checkbox state at that
                // moment.
                listener.onConflictResolved(
                        Command.ConflictPolicy.SKIP, applyToAllChecked);
                // Allowing state loss lets the dismissal go through even when the click arrives
                // after the state was saved.
                dismissAllowingStateLoss();
			}
		});

		View cancelButton = content.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new ClickListener() {
			
			@Override
			public void onClicked(View v) {
                listener.onConflictResolved(
                        Command.ConflictPolicy.CANCEL, applyToAllChecked);
                dismissAllowingStateLoss();
			}
		});

		if (errorCode == 1) {
            // With noOverwrite set, the overwrite button is hidden, leaving rename, skip and
            // cancel.
            if (!noOverwrite) {
                Button btn = (Button) content.findViewById(R.id.btn_overwrite);
                // For folders with merging enabled this button reads Merge, but it reports
                // OVERWRITE in every case.
                if (useMergeForFolder && isDirectory) {
                    btn.setText(R.string.dialog_button_merge);
                } else {
                    btn.setText(R.string.dialog_button_overwrite);
                }
                btn.setOnClickListener(new ClickListener() {
                    
                    @Override
                    public void onClicked(View v) {
                        listener.onConflictResolved(
                                Command.ConflictPolicy.OVERWRITE, applyToAllChecked);
                        dismissAllowingStateLoss();
                    }
                });
            } else {
                View btn = content.findViewById(R.id.btn_overwrite);
                btn.setVisibility(View.GONE);
            }

            // Folders can be renamed only when directoryRename is set.
            if (isDirectory && ! directoryRename) {
                View btn = content.findViewById(R.id.btn_rename);
                btn.setVisibility(View.GONE);
            } else {
                View btn = content.findViewById(R.id.btn_rename);
                btn.setOnClickListener(new ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        listener.onConflictResolved(
                                Command.ConflictPolicy.RENAME, applyToAllChecked);
                        dismissAllowingStateLoss();
                    }
                });
            }

            // The checkbox appears only when the caller allows the choice to apply to all;
            // otherwise applyToAllChecked stays false.
            if (applyToAll) {
                CheckBox cbApplyToAll = (CheckBox) content.findViewById(
                        R.id.overwrite_file_dialog_cb_apply_to_all);
                TextView label = (TextView) content.findViewById(R.id.label_apply_to_all);
                // With merging enabled, the label names folders or files to match this item;
                // otherwise a generic label is used.
                if (useMergeForFolder) {
                    if (isDirectory) {
                        label.setText(R.string.dialog_button_apply_to_all_folders);
                    } else {
                        label.setText(R.string.dialog_button_apply_to_all_files);
                    }
                } else {
                    label.setText(R.string.dialog_button_apply_to_all);
                }

                cbApplyToAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        applyToAllChecked = isChecked;
                    }
                });
            } else {
                View applyAllContainer = content.findViewById(R.id.apply_all_container);
                applyAllContainer.setVisibility(View.GONE);
            }
        } else {
            // Codes other than 1 keep only Skip and Cancel and offer no apply-to-all option.
            View btn = content.findViewById(R.id.btn_overwrite);
            btn.setVisibility(View.GONE);
            btn = content.findViewById(R.id.btn_rename);
            btn.setVisibility(View.GONE);

            View applyAllContainer = content.findViewById(R.id.apply_all_container);
            applyAllContainer.setVisibility(View.GONE);
        }


        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    /**
     * Written only by the checkbox listener and passed with each policy; it starts false on every
     * new instance.
     */
    private boolean applyToAllChecked = false;


    public void setListener(OverwriteListener listener) {
        this.listener = listener;
    }

    public void setDismissPending(boolean pending) {
        this.dismissPending = pending;
    }

    /**
     * Carries out a dismissal requested through setDismissPending once the fragment is resumed and
     * can dismiss again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (dismissPending) {
            dismissPending = false;
            dismiss();
        }

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
        }
    }
}
