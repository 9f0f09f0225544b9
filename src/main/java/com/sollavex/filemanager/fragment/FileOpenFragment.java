/*
 * Opens a file in an external app for a storage location and records the outcome in analytics.
 * newInstance stores the location in the arguments. A caller then either calls startOpen directly
 * or stores a request with setPendingOpen, which onAttach starts once the fragment is attached.
 * startOpen hands the file to FileIntentFragment.resolve, which answers through onResolved,
 * onNotResolved or onCancelled, and onResolved launches the intent through openFile. When
 * finishWhenDone is set, these callbacks finish the host activity after acting, unless they return
 * early.
 */
package com.sollavex.filemanager.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.cache.ShortcutItem;
import com.sollavex.filemanager.dialog.FileIntentFragment;
import com.sollavex.filemanager.intents.FileIntents;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.util.Logger2;

public class FileOpenFragment extends Fragment implements
        FileIntentFragment.IntentResolveListener {
    static {
        AppLogger.getClassLogger(FileOpenFragment.class);
    }


    /**
     * Read from the "LOCATION" argument in onAttach and sent as the analytics "loc" value.
     */
    String location;
    /**
     * When true, the resolve callbacks finish the host activity once they have handled the result;
     * set through setFinishWhenDone.
     */
    boolean finishWhenDone;

    public static FileOpenFragment newInstance(String location) {
        FileOpenFragment fragment = new FileOpenFragment();
        Bundle args = new Bundle();
        args.putString("LOCATION", location);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts the intent first and keeps its success flag for the event. When no extension is
     * passed, it takes one from the intent data path, or else from the plugin DATA extra parsed as
     * a Uri; if neither applies, it uses an empty string.
     */
    private void openFile(Intent intent, int requestCode, String extension) {
        boolean success = FileIntents.startFragmentWith(FileOpenFragment.this, intent,
                requestCode, false);

        if (extension == null) {
            if (intent.getData() != null) {
                extension = PathUtils.getLowerCaseExtension(
                        PathUtils.getFileName(intent.getData().getPath()));
            } else if ("com.filemanager.plugin.action.LAUNCH_FILE_URI".equals(intent.getAction())
                    && intent.hasExtra("com.filemanager.plugin.extra.DATA")) {
                String requestPath = intent.getStringExtra("com.filemanager.plugin.extra.DATA");
                if (requestPath != null) {
                    extension = PathUtils.getLowerCaseExtension(
                            PathUtils.getFileName(Uri.parse(requestPath).getPath()));
                } else {
                    extension = "";
                }
            } else {
                Logger2.log("What case is this?");
                extension = "";
            }
        }

        Analytics.AnalyticsEvent event = Analytics.getInstance().event( "command",
                "file_open");
        event.put("loc", location);
        event.put("ext", extension);
        event.put("result", success ? "success" : "failure");
        event.send();
    }

    @Override
    public void onResolved(int requestCode, Intent intent) {
        // With no intent or no host activity there is nothing to launch or finish, so the
        // resolution is dropped without an analytics event.
        if (intent == null || getActivity() == null) return;

        openFile(intent, requestCode, null);
        if (finishWhenDone) getActivity().finish();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Needs the arguments set by newInstance; without them getArguments() returns null and
        // this line throws.
        location = getArguments().getString("LOCATION");

        // A request stored by setPendingOpen runs on attach, and clearing pendingTask stops a
        // later attach from starting it again; openCallback and both flags keep their values.
        if (pendingTask != null) {
            startOpen(openCallback, pendingTask, pendingName, pendingFlagOne, pendingFlagTwo);
            pendingTask = null;
            pendingName = null;
        }
    }

    @Override
    public void onNotResolved() {
        if (getActivity() == null) return;
        Toast.makeText(getActivity(), R.string.no_application, Toast.LENGTH_LONG).show();
        if (finishWhenDone) getActivity().finish();
    }

    @Override
    public void onCancelled() {
        if (getActivity() == null) return;
        if (finishWhenDone) getActivity().finish();
    }

    /**
     * Pending open request, set by setPendingOpen and consumed in onAttach, where the two flags
     * are passed as mimeGuessed and forceChoose.
     */
    ShortcutItem.ShortcutType openCallback;
    FileObject pendingTask;
    String pendingName;
    boolean pendingFlagOne;
    boolean pendingFlagTwo;

    /**
     * Resolution does not finish here: the outcome comes back through this fragment's
     * IntentResolveListener callbacks.
     */
    public void startOpen(ShortcutItem.ShortcutType action, FileObject fileItem, String displayName,
                          boolean mimeGuessed, boolean forceChoose) {
        FileIntentFragment.resolve(this, action, FileIntentFragment.toUri(fileItem), displayName,
                displayName, mimeGuessed, forceChoose);
    }

    public void setPendingOpen(ShortcutItem.ShortcutType openCallback, FileObject pendingTask,
                               String pendingName, boolean pendingFlagOne, boolean pendingFlagTwo) {
        this.openCallback = openCallback;
        this.pendingTask = pendingTask;
        this.pendingName = pendingName;
        this.pendingFlagOne = pendingFlagOne;
        this.pendingFlagTwo = pendingFlagTwo;
    }

    public void setFinishWhenDone(boolean finishWhenDone) {
        this.finishWhenDone = finishWhenDone;
    }
}
