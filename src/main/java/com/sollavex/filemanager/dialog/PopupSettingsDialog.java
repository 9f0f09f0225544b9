/*
 * Hosts a settings screen for a file fragment inside a bottom sheet that opens fully expanded. The
 * two factories store a type, the location and the storage key (for type 2 also a folder path and
 * an analysis flag) and make the calling BaseFileFragment the target. On first creation
 * readArguments stores the type, and then onViewReady adds SettingsFragment for type 1 or
 * LocationSettingsFragment for type 2 into the content container, passing the arguments on.
 * applyResult lets the target react afterwards: type 1 calls invalidateActionMode and keeps the
 * sheet open, and type 2 refreshes the list and closes the sheet.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.fragment.BaseFileFragment;
import com.sollavex.filemanager.fragment.LocationSettingsFragment;
import com.sollavex.filemanager.fragment.SettingsFragment;
import com.sollavex.filemanager.util.Logger2;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

public class PopupSettingsDialog extends BaseDialogFragment {

    public static PopupSettingsDialog newFileDialog(BaseFileFragment ff) {
        PopupSettingsDialog dialog = new PopupSettingsDialog();
        Bundle args = new Bundle();
        // Type 1 makes onViewReady add SettingsFragment.
        args.putInt("DIALOG_TYPE", 1);
        args.putSerializable("location", ff.getFileLocation());
        args.putInt("locationKey", ff.getStorageType());
        dialog.setTargetFragment(ff, 0);
        dialog.setArguments(args);
        return dialog;
    }

    // show analysis
    public static PopupSettingsDialog newAnalysisDialog(BaseFileFragment ff, String path, boolean show) {
        PopupSettingsDialog dialog = new PopupSettingsDialog();
        Bundle args = new Bundle();
        // Type 2 adds the folder path and the analysis flag, which LocationSettingsFragment
        // receives.
        args.putInt("DIALOG_TYPE", 2);
        args.putSerializable("location", ff.getFileLocation());
        args.putInt("locationKey", ff.getStorageType());
        args.putString("folderPath", path);
        args.putBoolean("show_analysis", show);
        dialog.setTargetFragment(ff, 0);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Runs only on first creation and after readArguments has set dialogType, so the child is not
     * added again when the fragment is recreated.
     */
    @Override
    public void onViewReady() {
        Fragment fragment = null;
        if (dialogType == 1) {
            fragment = new SettingsFragment();
            Bundle args = new Bundle();
            args.putSerializable("location", (StorageLocation) getArguments().getSerializable("location"));
            args.putInt("locationKey", getArguments().getInt("locationKey"));

            fragment.setArguments(args);
        } else if (dialogType == 2) {
            fragment = new LocationSettingsFragment();
            Bundle args = new Bundle();
            args.putSerializable("location", (StorageLocation) getArguments().getSerializable("location"));
            args.putInt("locationKey", getArguments().getInt("locationKey"));
            args.putString("folderPath", getArguments().getString("folderPath"));
            args.putBoolean("show_analysis", getArguments().getBoolean("show_analysis"));

            fragment.setArguments(args);
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // R.id.content lives in the fragment_popup_settings layout that createView inflates, so
        // this transaction needs that view to exist.
        transaction.add(R.id.content, fragment);
        transaction.commit();
    }

    /**
     * Set only in readArguments, so it stays 0 on a recreated instance, which dismisses itself.
     */
    int dialogType;

    @Override
    public void readArguments() {
        super.readArguments();
        dialogType = getArguments().getInt("DIALOG_TYPE");
    }

    @Override
    public Dialog createDialog() {
        // A themed BottomSheetDialog whose content comes from createView rather than from a
        // builder.
        Dialog dialog = new BottomSheetDialog(getContext(), getTheme());
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                try {
                    // Forces the sheet fully open instead of its default collapsed height.
                    BottomSheetDialog d = (BottomSheetDialog)dialog;
                    View bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                    if (bottomSheet != null) {
                        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                        bottomSheet.requestFocus();
                    }
                } catch (IllegalArgumentException e) {
                    // report the failure together with the parent of this fragment's view
                    Logger2.log("cannot expand bottom sheet");
                    // BottomSheetBehavior.from throws IllegalArgumentException when the view has
                    // no bottom-sheet behavior. The report details hold the id and class of the
                    // parent view, or stay empty when there is no view or no parent.
                    String parentInfo = "";
                    if (getView() != null) {
                        if (getView().getParent() != null) {
                            View parentView = (View) getView().getParent();
                            parentInfo = parentView.getId() + "," + parentView.getClass().getSimpleName();
                        }
                    }

                    ErrorReport er = CrashReporter.newReport();
                    er.setMessage("BottomSheetBehavior expand");
                    er.setException(e);
                    er.setDetails(parentInfo);
                    er.send();
                }
            }
        });
        return dialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_popup_settings, container, false);
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        super.onDismiss(arg0);
    }

    public void applyResult() {
        Fragment fragment = getTargetFragment();
        // Does nothing unless the target is a BaseFileFragment.
        if (fragment instanceof BaseFileFragment) {
            if (dialogType == 1) {
                ((BaseFileFragment)fragment).invalidateActionMode();
            } else if (dialogType == 2) {
                ((BaseFileFragment)fragment).refreshList();
                // Only type 2 closes the sheet after applying the result.
                dismissAllowingStateLoss();
            }
        }
    }
}
