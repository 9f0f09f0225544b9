package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Base for dialogs that are built only on first creation. On recreation from saved state they get
 * a plain themed dialog, and the existing comments say the instance removes itself.
 */
public abstract class BaseDialogFragment extends AppCompatDialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated instance never reaches createDialog, so subclasses can rely on fields filled
        // by readArguments there.
        if (savedInstanceState != null) {
            // We are being recreated
            return createThemedDialog();
        }

        if (!getShowsDialog()) {
            return createThemedDialog();
        }

        // We are being newly created
        return createDialog();
    }

    protected Dialog createThemedDialog() {
        setShowsDialog(false);
        dismiss();
        return new AppCompatDialog(getContext(), getTheme());
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }

        // Runs only on first creation, like readArguments and createDialog, so a subclass sets up
        // its content once.
        onViewReady();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Pass a null state to the superclass so no saved state is restored
        try {
            super.onCreate(null);
        } catch (IllegalStateException e) {
            // swallow
        }

        if (savedInstanceState != null) {
            setShowsDialog(false);
            // We're being re-created; get rid of ourselves
            dismissAllowingStateLoss();
        } else {
            // newly created, read the arguments
            readArguments();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, 
    		ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) return null;
        return createView(inflater, container);
    }

    /**
     * Creates the content view, null by default
     */
    public View createView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /**
     * Called when the dialog is created
     * @return Dialog
     */
    public abstract Dialog createDialog();

    /**
     * Called when the view is ready for configuration
     */
    public void onViewReady() {
    }

    /**
     * Called on first creation to read the argument data
     */
    public void readArguments() {
    }

}
