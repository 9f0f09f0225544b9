/*
 * Hosts the video player settings screen in a plain cancelable dialog. createView supplies the
 * fragment_popup_settings layout. onViewReady then adds a new VideoPlayerSettingsFragment into the
 * view with id content through the child fragment manager, so the layout must be in place before
 * that call.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentTransaction;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.fragment.VideoPlayerSettingsFragment;

public class PopupSettingsDialog2 extends BaseDialogFragment {

    public static PopupSettingsDialog2 create() {
        PopupSettingsDialog2 dialog = new PopupSettingsDialog2();
        return dialog;
    }

    @Override
    public void onViewReady() {
        VideoPlayerSettingsFragment fragment = new VideoPlayerSettingsFragment();

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.content, fragment);
        // The commit is scheduled, so the settings fragment appears on a later pass of the main
        // thread.
        transaction.commit();
    }

    @Override
    public Dialog createDialog() {
        AppCompatDialog dialog = new AppCompatDialog(getContext());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_popup_settings, container, false);
    }
}
