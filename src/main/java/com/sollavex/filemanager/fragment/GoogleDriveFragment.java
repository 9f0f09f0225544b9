/*
 * Lists Google Drive files for an account, allowing loads only after an account permission is
 * granted, and runs the sign-in steps that a failed connection asks for. onCreate, and showing the
 * fragment again, request the permission with code 22. Once it is granted, permissionGranted is
 * set and a load runs three seconds later; loadFiles does nothing while the flag is false. A
 * failed connect result either launches an activity (codes 11 and 12), whose answer in
 * onActivityResult triggers another load, or shows an error and navigates away. Denials show a
 * snackbar that asks again or opens the app details screen with code 33.
 */
package com.sollavex.filemanager.fragment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.intents.GoogleDriveHandler;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.user.AppSession;
import com.sollavex.filemanager.user.SettingsStore;
import com.sollavex.filemanager.util.PermissionHelper;
import com.sollavex.filemanager.listener.ClickListener;

public class GoogleDriveFragment extends FileListFragment  {
    /**
     * Set when refreshTitle runs while detached, so that onAttach reopens the location once an
     * activity is present.
     */
    boolean pendingAccountSwitch = false;

    private Snackbar snackbar;
    /**
     * The post-increment sends 0 with the first permission event, 1 with the second, and so on.
     */
    private int requestCount;
    /**
     * Read by loadFiles. It is true either because no runtime permission is needed or because a
     * grant has arrived.
     */
    private boolean permissionGranted;
    private Handler handler = new Handler();

    /**
     * If no runtime permission is required or it is already held, this marks loading as allowed
     * without starting a load. Otherwise the answer arrives in onRequestPermissionsResult with
     * code 22.
     */
    private void requestAccountPermission() {
        if (AppSettings.isRuntimePermissionRequired()
                && !PermissionHelper.hasPermission(getAppContext())) {
            PermissionHelper.requestPermission(this, 22);
        } else {
            permissionGranted = true;
        }
    }

    /**
     * Used for a grant from the dialog or from the app details screen. It shows progress and
     * schedules loadFiles 3000 ms later through the fragment's handler.
     */
    private void onPermissionGranted() {
        permissionGranted = true;
        if (isAdded()) {
            setProgressVisible(true);
        }
        // Load the files after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached during the delay, and in that case the load
                // is skipped.
                if (!isAdded()) {
                    return;
                }
                loadFiles();
            }
        }, 3000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Records 1, 2 or 3 in AppSession for granted, denied with rationale, and denied without
        // rationale, and chooses the analytics result to match.
        if (requestCode == 22) {
            String result = null;
            if (PermissionHelper.isGranted(grantResults)) {
                AppSession.setAccountPermissionResult(requireContext(), 1);
                onPermissionGranted();
                result = "granted";
            } else {
                if (PermissionHelper.shouldShowRationale(this)) {
                    // Permission request is denied, but we can ask again
                    AppSession.setAccountPermissionResult(requireContext(), 2);
                    showPermissionSnackbar(false);
                    result = "denied";
                } else {
                    // Permission request is denied and the user may have checked "don't show again"
                    // Send the user to app settings for permission if needed
                    if (AppSession.getAccountPermissionResult(requireContext()) != 3) {
                        // Only the first blocked outcome is reported. Once 3 is stored, later
                        // blocked outcomes leave result null and send no event, although the
                        // snackbar still appears.
                        AppSession.setAccountPermissionResult(requireContext(), 3);
                        result = "blocked";
                    }
                    showPermissionSnackbar(true);
                }
            }
            if (result != null) {
                Analytics.AnalyticsEvent event = Analytics.getInstance().event(
                        "permission", "account_permission");
                event.put("result", result);
                event.put("count", requestCount ++);
                event.send();
            }

        }
    }

    /**
     * With detailsOnly false, the snackbar action asks again with code 22; with true, it opens the
     * app details screen with code 33, whose return is handled in onActivityResult. The snackbar
     * is kept in a field so it can be dismissed when the view is destroyed or the fragment is
     * hidden.
     */
    private void showPermissionSnackbar(final boolean detailsOnly) {
        snackbar = PermissionHelper.showSnackbar(
                getActivity().findViewById(android.R.id.content),
                R.string.request_account_permissions,
                new ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        // Either ask again or open the app's settings
                        if (!detailsOnly) {
                            PermissionHelper.requestPermission(GoogleDriveFragment.this, 22);
                        } else {
                            PermissionHelper.openAppDetails(GoogleDriveFragment.this, 33);
                        }
                    }
                });
    }

    @Override
    protected void onConnectResult(boolean b, Object o) {
        if (!isAdded()) {
            return;
        }
        String event = null;
        if (b) {
            // The picked account is known once it has connected: title and lists show it.
            refreshTitle();
            showList();
            event = "success";
        } else {
            if (o instanceof Intent) {
                try {
                    // CONNECTING stays until onActivityResult either resets it or moves to
                    // NOT_CONNECTED and loads again.
                    setConnectionState(ConnectionState.CONNECTING);
                    startActivityForResult((Intent) o, 11);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                    navigateTo("on_connect_result");
                    event = "failure";
                }
            } else if (o instanceof GoogleDriveHandler.AccountRequest) {
                try {
                    GoogleDriveHandler.AccountRequest request = (GoogleDriveHandler.AccountRequest) o;
                    setConnectionState(ConnectionState.CONNECTING);
                    startActivityForResult(GoogleDriveHandler.getInstance(getAppContext())
                            .getAccountIntent(request.account), 12);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                    navigateTo("on_connect_result");
                    event = "failure";
                }
            } else {
                // A string is shown as it is. A Throwable adds its message only in user debug
                // mode. Anything else gets the generic connection failure text with the Drive
                // label.
                String msg;
                if (o instanceof String) {
                    msg = (String) o;
                } else if (o instanceof Throwable && SettingsStore.isUserDebugMode(getAppContext())) {
                    Throwable e = (Throwable) o;
                    msg = getString(R.string.msg_connection_failed, StorageLocation.GOOGLEDRIVE.getLabel(getAppContext())) + " : " + e.getMessage();
                } else {
                    msg = getString(R.string.msg_connection_failed, StorageLocation.GOOGLEDRIVE.getLabel(getAppContext()));
                }
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                navigateTo("on_connect_result");
                event = "failure";
            }

        }
        if (event != null) {
            Analytics.AnalyticsEvent analyticsEvent = Analytics.getInstance().event(
                    "network", "connect_cloud");
            analyticsEvent.put("loc", getFileLocation().getKey());
            analyticsEvent.put("result", event);
            analyticsEvent.send();
        }
    }

    @Override
    protected String getRootTitle() {
        // Uses the label of the Drive account stored for this storage type, so the title follows
        // an account picked through code 12.
        return GoogleDriveHandler.getInstance(getAppContext()).getAccount(getStorageType())
                .getLabel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestAccountPermission();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 11 follows the Intent from a failed connect. On RESULT_OK the state moves from
        // CONNECTING to NOT_CONNECTED and files load again; otherwise connecting is cleared and
        // failure is reported with no message.
        if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                setConnectionState(ConnectionState.NOT_CONNECTED);
                loadFiles();
            } else {
                resetConnecting();
                finishConnect(false, null);
            }
        } else if (requestCode == 12){
            // Code 12 is the account picker. A cancelled result and missing extras lead to the
            // same could_not_access_account failure as a missing account name.
            if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
                String msg = getAppContext().getString(R.string.could_not_access_account);
                resetConnecting();
                finishConnect(false, msg);
            } else {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    // Stores the chosen account for this storage type before reloading, so that
                    // getRootTitle uses it from then on.
                    GoogleDriveHandler.getInstance(getAppContext()).setAccountName(
                            getStorageType(), accountName);
                    setConnectionState(ConnectionState.NOT_CONNECTED);
                    loadFiles();
                } else {
                    String msg = getAppContext().getString(R.string.could_not_access_account);
                    resetConnecting();
                    finishConnect(false, msg);
                }
            }
        } else if (requestCode == 33) {
            // Granted
            String result;
            // Code 33 returns from the app details screen with no grant results, so the permission
            // is checked again directly.
            if (PermissionHelper.hasPermission(getAppContext())) {
                onPermissionGranted();
                result = "details_granted";
            } else {
                // Denied
                showPermissionSnackbar(true);
                result = "details_denied";
            }
            Analytics.AnalyticsEvent event = Analytics.getInstance().event(
                    "permission", "account_permission_app_details");
            event.put("result", result);
            event.send();
        }
    }

    /**
     * Called after a successful connect. While detached, reopening the location is deferred
     * through pendingAccountSwitch.
     */
    public void refreshTitle() {
        titleBar.setRootTitle(getRootTitle());
        if (getActivity() != null) {
            ((MainActivity)getActivity()).openLocation(getFileLocation(), getStorageType());
        } else {
            pendingAccountSwitch = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (pendingAccountSwitch) {
            pendingAccountSwitch = false;
            ((MainActivity)activity).openLocation(getFileLocation(), getStorageType());
        }
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.GOOGLEDRIVE;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment again rechecks the permission, and hiding it dismisses any
        // permission snackbar.
        if (!hidden) {
            requestAccountPermission();
        } else {
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }
        }
    }

    @Override
    protected void loadFiles() {
        // Loads requested before the permission is granted are dropped; onPermissionGranted issues
        // the load later.
        if (permissionGranted) {
            super.loadFiles();
        }
    }
}
