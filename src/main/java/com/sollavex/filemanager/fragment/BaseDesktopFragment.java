/*
 * Home page fragment that shows storage tiles and keeps storage permission, USB permission,
 * snackbars and ad consent in step with them. Missing storage permission shows a snackbar that
 * either asks the system (request code 11) or opens the app details screen (request code 33), and
 * the callbacks for both reload storage once it is granted. Per-tile figures come from
 * FileListLoader on a background thread, and PreloadTask refreshes LocalManager before subclasses
 * reload the list. Each storage permission result also schedules a delayed consent check, which
 * ends in a desktop ad request or a GDPR dialog.
 */
package com.sollavex.filemanager.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.loader.content.AsyncTaskLoader;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.snackbar.Snackbar;
import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.UsbDetector;
import com.sollavex.filemanager.VolumeManager;
import com.sollavex.filemanager.ads.GdprConsentDialog;
import com.sollavex.filemanager.ads.GdprConsentHelper;
import com.sollavex.filemanager.activity.BaseActivity;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.appinfo.AppCache;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.cache.StorageListModel;
import com.sollavex.filemanager.listener.ClickListener;
import com.sollavex.filemanager.callback.DesktopHost;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.intents.ByteRange;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.StorageProviders;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.service.CommandService;
import com.sollavex.filemanager.user.AdsConfig;
import com.sollavex.filemanager.user.AppSession;
import com.sollavex.filemanager.user.FolderSettings;
import com.sollavex.filemanager.user.TrialManager;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.PermissionUtils;
import com.sollavex.filemanager.widget.TitledMenu;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.File;
import java.util.logging.Logger;

/**
 * Subclasses supply loadFileList and reloadAll, and the host activity must implement DesktopHost
 * because onAttach casts it.
 */
public abstract class BaseDesktopFragment extends BaseFileFragment implements GdprConsentDialog.ConsentListener {
    private static final Logger logger = Logger.getLogger("FileManager.DesktopParentFragment");
    /**
     * Host activity, set in onAttach; openItem and granted USB permission open storage through it.
     */
    private DesktopHost callbacks;
    /**
     * At most one pending USB permission receiver. requestUsbPermission replaces any earlier one,
     * and it is removed on the first matching broadcast or in onDetach.
     */
    private BroadcastReceiver usbReceiver;
    /**
     * Sent as the count of each storage permission analytics event and incremented afterwards, per
     * fragment instance.
     */
    private int permissionRequestCount = 0;
    /**
     * The three snackbars are kept so that dismissSnackbars can close them when the fragment is
     * hidden.
     */
    private Snackbar storagePermissionSnackbar;
    private Snackbar recycleBinSnackbar;
    private Snackbar diskFullSnackbar;
    /**
     * When true, a finished PreloadTask skips loadFileList.
     */
    private boolean loadingSuppressed = false;

    public boolean isLoadingSuppressed() {
        return loadingSuppressed;
    }

    public void setLoadingSuppressed(boolean suppressed) {
        this.loadingSuppressed = suppressed;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            dismissSnackbars();
        } else {
            checkStoragePermission();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The check needs getActivity(), so it waits until the activity exists.
        checkStoragePermission();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // returning from the app details screen
        if (requestCode == 33) {
            String result;
            // Permission is read again directly and resultCode is not used.
            if (PermissionUtils.hasStoragePermission(getActivity())) {
                result = "details_granted";
                loadStorage();
            } else {
                result = "details_denied";
                // Still denied, so the snackbar again offers the app details screen rather than a
                // system prompt.
                showStoragePermissionSnackbar(true);
            }
            Analytics.AnalyticsEvent event = Analytics.getInstance().newEvent("permission",
                    "storage_permission_app_details");
            event.put("result", result);
            event.send();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callbacks = (DesktopHost) activity;
    }

    @Override
    protected boolean canShowDesktopAds() {
        return true;
    }

    /**
     * Settings is made visible for USB mount volumes and Eject for USBSTORAGE. The shared listener
     * is attached only to the item made visible here.
     */
    protected void populateContextMenu(TitledMenu menu, final StorageRoot root) {
        final StorageLocation type = root.getLocation();
        MenuInflater inflater  = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_desktop, menu);
        menu.setTitleText(root.getLabel(getActivity()));
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A click that arrives after the activity is gone is consumed without action.
                if (getActivity() == null) {
                    return true;
                }
                switch(item.getItemId()) {
                    case R.id.menu_settings:
                        ((BaseActivity)getActivity()).showStorageSettings(root);
                        break;
                    case R.id.menu_eject:
                        // Eject is refused while CommandService still uses this location;
                        // otherwise LocalManager is told that the USB state changed.
                        if (CommandService.isInUse(type)) {
                            Toast.makeText(getActivity(), R.string.error_device_is_in_use,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            LocalManager.getInstance().onUsbChanged();
                        }
                        break;
                    case R.id.menu_shortcut:
                        createAppShortcut(root, null, false);
                        break;
                }
                return true;
            }
        };
        if (StorageLocation.isUsbMountVolume(type)) {
            MenuItem settingsItem = menu.findItem(R.id.menu_settings);
            settingsItem.setVisible(true);
            settingsItem.setOnMenuItemClickListener(listener);
        } else if (type == StorageLocation.USBSTORAGE) {
            MenuItem ejectItem = menu.findItem(R.id.menu_eject);
            ejectItem.setVisible(true);
            ejectItem.setOnMenuItemClickListener(listener);
        }
    }



    @Override
    public boolean canNavigateUp() {
        return false;
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.HOME;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void refreshList() {
    }

    /**
     * Returns true only when a USB device is found and lacks permission; a request is then started
     * and the answer comes as a broadcast. False means there is no device or permission is already
     * held.
     */
    protected boolean requestUsbPermissionIfNeeded(StorageRoot root) {
        UsbDevice device = UsbDetector.getInstance().findDevice(getActivity());
        if (device == null) {
            return false;
        }

        if (!UsbDetector.getInstance().hasPermission(getActivity(), device)) {
            requestUsbPermission(device, root, callbacks);
            return true;
        }

        return false;
    }

    /**
     * Each field is nulled after dismissing, so a second call does nothing.
     */
    protected void dismissSnackbars() {
        if (diskFullSnackbar != null) {
            diskFullSnackbar.dismiss();
            diskFullSnackbar = null;
        }
        if (recycleBinSnackbar != null) {
            recycleBinSnackbar.dismiss();
            recycleBinSnackbar = null;
        }
        if (storagePermissionSnackbar != null) {
            storagePermissionSnackbar.dismiss();
            storagePermissionSnackbar = null;
        }
    }

    private void checkStoragePermission() {
        if (!PermissionUtils.hasStoragePermission(getActivity())) {
            showStoragePermissionSnackbar(false);
        }
    }

    /**
     * Request code 11 matches both the snackbar and StoragePermissionRunnable. On a grant, storage
     * reloads at once; on a refusal, the snackbar chooses between a new prompt and app details.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String result = null;
        if (requestCode == 11) {
            // stored results: 1 granted, 2 denied, 3 blocked
            if (PermissionUtils.isAllGranted(grantResults)) {
                AppSession.setStoragePermissionResult(getContext(), 1);
                loadStorage();
                result = "granted";
            } else {
                // When a rationale may be shown, the user can still be asked, so the snackbar
                // prompts again. Otherwise the system no longer prompts and the snackbar opens app
                // details.
                if (PermissionUtils.shouldShowRationale(this)) {
                    AppSession.setStoragePermissionResult(getContext(), 2);
                    result = "denied";
                    showStoragePermissionSnackbar(false);
                } else {
                    // The blocked event is sent only on the first change to 3. Later blocked
                    // results leave result null and send nothing, but the snackbar still shows.
                    if (AppSession.getStoragePermissionResult(getContext()) != 3) {
                        AppSession.setStoragePermissionResult(getContext(), 3);
                        result = "blocked";
                    }
                    showStoragePermissionSnackbar(true);
                }
            }
            if (result != null) {
                Analytics.AnalyticsEvent event = Analytics.getInstance().newEvent("permission",
                    "storage_permission");
                event.put("result", result);
                // Post-increment, so the first event sends 0.
                event.putInt("count", permissionRequestCount++);
                event.send();
            }
            // Runs for every code 11 outcome, granted or not.
            scheduleConsentCheck();
        }
    }

    /**
     * openSettings picks the action: false prompts with code 11 and true opens app details with
     * code 33, each handled by the matching callback above. Each call replaces the field, so
     * dismissSnackbars closes only the latest one.
     */
    protected void showStoragePermissionSnackbar(final boolean openSettings) {
        storagePermissionSnackbar = PermissionUtils.showPermissionSnackbar(
                getActivity().findViewById(android.R.id.content), R.string.request_storage_permissions, new ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        if (!openSettings) {
                            PermissionUtils.requestStoragePermission(BaseDesktopFragment.this, 11);
                        } else {
                            PermissionUtils.openAppDetails(BaseDesktopFragment.this, 33);
                        }
                    }
                });
    }

    protected void showSnackbar(CharSequence message, int duration) {
        // With no context the fragment is detached, so nothing is shown.
        if (getContext() == null)  {
            return;
        }
        // Kept in recycleBinSnackbar, so dismissSnackbars closes it too; its action opens the
        // recycle bin through MainActivity.
        recycleBinSnackbar = DisplayUtils.makeSnackbar(getView().findViewById(R.id.snackbar_container),
                         message, duration, R.string.menu_open, new ClickListener() {
            @Override
            public void onClicked(View v) {
                Analytics.AnalyticsEvent event = Analytics.getInstance().newEvent("menu_desktop", "open_recycle_bin");
                event.put("by","recycle_bin_full_snackbar");
                event.send();
                ((MainActivity)getActivity()).openRecycleBin("recycle_bin_full_snackbar");
            }
        });
        recycleBinSnackbar.show();
    }

    /**
     * Loader that fills one tile's figures into fields instead of returning a result. Callers read
     * the getters once loadInBackground has finished.
     */
    public static class FileListLoader extends AsyncTaskLoader<Void> {
        private StorageRoot storage;
        /**
         * Meaning depends on location: package count for APP, account count for CLOUD and REMOTE,
         * and usage.flags for CAMERA, NEW_FILES and DOWNLOAD.
         */
        private int itemCount;
        private long usedBytes;
        /**
         * Set only for RECYCLE_BIN_CARD, from the main storage root's usable space, and not reset
         * between loads.
         */
        private long freeBytes;
        private String sizeText;
        private String summary;
        /**
         * Percent of capacity in use, from 0 to 100, set only for MAINSTORAGE and SDCARD.
         */
        private float usagePercent;
        /**
         * True when usagePercent reaches the user's storage tier from VolumeManager.
         */
        private boolean lowSpace;

        public FileListLoader(Context context, StorageListModel model, StorageRoot storage) {
            super(context);
            this.storage = storage;
        }

        public int getItemCount() {
            return itemCount;
        }

        public long getFreeBytes() {
            return freeBytes;
        }

        public String getSizeText() {
            return sizeText;
        }

        public StorageLocation getType() {
            return storage.getLocation();
        }

        public StorageRoot getStorage() { return storage; }

        public String getSummary() {
            return summary;
        }

        public long getUsedBytes() {
            return usedBytes;
        }

        public float getUsagePercent() {
            return usagePercent;
        }

        public boolean isLowSpace() {
            return lowSpace;
        }

        /**
         * start is taken as total capacity and end as used bytes. Text is set only when total is
         * non-zero; otherwise the fields keep their current value, which is null right after the
         * reset in loadInBackground.
         */
        void applyDocumentStats(Context context, ByteRange usage) {
            itemCount = 0;
            usedBytes = usage.end;
            if (usage.start != 0) {
                sizeText = FileUtils.formatUsage(context, usage.start, usage.end, FileUtils.SizeStyle.MEDIUM);
                summary = FileUtils.formatUsage(context, usage.start, usage.end, FileUtils.SizeStyle.SHORT);
            }
        }

        /**
         * Here flags carries the item count and end the byte total. start is not read, so both
         * texts are always set, even for 0 bytes.
         */
        void applyFileStats(Context context, ByteRange usage) {
            itemCount = usage.flags;
            usedBytes = usage.end;
            sizeText = FileUtils.formatMediumFileSize(context, usage.end);
            summary = FileUtils.formatShortFileSize(context, usage.end);
        }

        /**
         * acquire and release bracket all use of the handler, with release in finally. With
         * initiate, an unconnected handler is connected first. The result is null when it is still
         * unconnected or getStorageSpace throws FileSystemException, so callers must check for
         * null.
         */
        ByteRange loadStats(StorageRoot file, boolean initiate) {
            FileStorage handler = ViewerRegistry.getOrCreate(file);
            handler.acquire();
            try  {
                if (initiate && !handler.isConnected()) {
                    handler.connect(null);
                }
                if (handler.isConnected()) {
                    try {
                        return handler.getStorageSpace();
                    } catch (FileSystemException e) {
                        // ignore;
                    }
                }
            } finally {
                handler.release();
            }
            return null;
        }

        @Override
        public Void loadInBackground() {
            // With no context, every figure keeps its previous value.
            if (getContext() == null) {
                return null;
            }
            // The application context is used for formatting.
            Context context = getContext().getApplicationContext();
            // Reset on each run so text from an earlier load does not linger; usedBytes and
            // freeBytes are not reset here.
            itemCount = 0;
            usagePercent = 0;
            lowSpace = false;
            sizeText = null;
            summary = null;
            // Read with the APP folder settings and used only by the APP case below.
            boolean showHidden = FolderSettings.getShowHidden(getContext(), StorageLocation.APP,
                    0, null, false);
            // Unmounted storage stops here with text only. The SD card gets set-up text when
            // LocalManager can use external storage, and everything else gets a not-available
            // label.
            if (!StorageLocation.isMounted(storage, true)) {
                if (storage == StorageRoot.sdCard && LocalManager.getInstance().canUseExternal()) {
                    sizeText = summary = getContext().getString(R.string.menu_set_up);
                } else {
                    sizeText = summary = getContext().getString(R.string.storage_not_available);
                }
                return null;
            }
            switch (storage.getLocation()) {
                case MAINSTORAGE:
                case SDCARD:
                    ByteRange usage = loadStats(storage, true);;
                    if (usage != null) {
                        applyDocumentStats(context, usage);
                        // Guards the division. Example: total 64,000,000,000 and used
                        // 60,000,000,000 give 93.75. Multiplying by 100.0 makes the arithmetic
                        // double, so it neither overflows long nor truncates.
                        if (usage.start != 0) {
                            usagePercent =
                                    (float)(usage.end * 100.0 / usage.start);
                            if (usagePercent >= VolumeManager.getUserStorageTier(context)) {
                                lowSpace = true;
                            }
                        }
                    }
                    break;
                case ODD_DOCUMENT:
                case CHROME_DOCUMENT:
                case UNKNOWN_DOCUMENT:
                case USBDOCUMENT:
                case SDCARD_DOCUMENT:
                case USBVOLUME:
                case SDCARD_VOLUME:
                case USBMOUNT:
                    // These locations get text only, with no percentage or low-space flag.
                    usage = loadStats(storage, true);;
                    if (usage != null) {
                        applyDocumentStats(context, usage);
                    }
                    break;
                case USBSTORAGE:
                    // USBSTORAGE reads space directly, without acquire or connect; on
                    // FileSystemException the text stays null.
                    FileStorage handler = ViewerRegistry.getOrCreate(storage);
                    try {
                        ByteRange usage2 = handler.getStorageSpace();
                        applyDocumentStats(context, usage2);
                    } catch (FileSystemException e) {}
                    break;
                case CAMERA:
                case NEW_FILES:
                case DOWNLOAD:
                    // These locations show a file count and size through applyFileStats instead of
                    // a capacity ratio.
                    ByteRange usage2 = loadStats(storage, true);;
                    if (usage2 != null) {
                        applyFileStats(context, usage2);
                    }
                    break;
                case RECYCLE_BIN_CARD:
                    // The recycle bin size comes from LocalManager, and free space comes from the
                    // main storage root.
                    usedBytes = LocalManager.getInstance().getLocationSize(null);
                    freeBytes = new File(StorageRoot.mainStorage.getRootPath()).getUsableSpace();
                    itemCount = 0;
                    sizeText = String.format("%s", FileUtils.formatMediumFileSize(context, usedBytes));;
                    summary = String.format("%s", FileUtils.formatShortFileSize(context, usedBytes));
                    break;
                case APP:
                    // Both figures follow the show-hidden setting read above. A stale AppCache
                    // starts a RefreshTask, and this load still uses the current cached figures.
                    itemCount = AppCache.getInstance(context).getPackageCount(showHidden);
                    usedBytes = AppCache.getInstance(context).getUsedBytes(showHidden);
                    sizeText = FileUtils.formatMediumFileSize(context, usedBytes);
                    summary = FileUtils.formatShortFileSize(context, usedBytes);
                    if (AppCache.getInstance(getContext()).needsRefresh()) {
                        new AppCache.RefreshTask(getContext()).execute();
                    }
                    break;
                case SYSTEM:
                    // SYSTEM gets empty strings rather than null.
                    summary = "";
                    sizeText = "";
                    break;
                case CLOUD:
                    // Cloud and remote tiles show only an account count, and their size texts stay
                    // null.
                    itemCount = StorageProviders.listCloudAccounts(context).size();
                    break;
                case REMOTE:
                    itemCount = StorageProviders.listServerAccounts(context).size();
                    break;
            }
            return null;
        }

        @Override
        protected void onStartLoading() {
            forceLoad();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes a USB receiver whose permission broadcast never arrived.
        if (usbReceiver != null) {
            getContext().unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
    }

    @Override
    public void setTitle(String title) {
    }

    /**
     * freshData is true after loadStorage and false after a PreloadTask.
     */
    protected abstract void loadFileList(boolean freshData);

    /** Reloads every tile; clearLocalCache also drops the cached storage and app figures. */
    public abstract void reloadAll(boolean clearLocalCache);

    /** The home page shows tiles, not folders. */
    @Override
    public void openPath(String path) {
    }

    /** A refresh of the home page reloads every tile. */
    @Override
    public void setRefreshing(boolean refreshing) {
        // Only refreshing set to true acts; false is ignored.
        if (refreshing) {
            reloadAll(true);
        }
    }

    /**
     * Registers a one-shot receiver for the custom action before asking UsbManager, with a
     * PendingIntent that broadcasts the same action, so the answer arrives at a registered
     * receiver.
     */
    protected void requestUsbPermission(UsbDevice device, final StorageRoot root, final DesktopHost callback) {
        // An earlier pending request is dropped first, so only the latest root opens.
        if (usbReceiver != null) {
            getActivity().unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.filemanager.action.USB_PERMISSION".equals(action)) {
                    if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // Storage opens only when permission was granted and isAdded() holds. The
                        // receiver is removed after the first matching broadcast either way.
                        if (isAdded()) {
                            callback.openStorage(root);
                        }
                    }
                    if (usbReceiver != null) {
                        getActivity().unregisterReceiver(usbReceiver);
                        usbReceiver = null;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.filemanager.action.USB_PERMISSION");
        getActivity().registerReceiver(usbReceiver, filter);
        UsbManager usbManager = (UsbManager)getActivity().getSystemService(Context.USB_SERVICE);
        PendingIntent i = PendingIntent.getBroadcast(
                getActivity(), 0, new Intent("com.filemanager.action.USB_PERMISSION"), 0);
        try {
            usbManager.requestPermission(device, i);
        } catch (SecurityException e) {
            // A SecurityException is reported and shown as a generic error toast. The receiver
            // stays registered until a later request or onDetach removes it.
            ErrorReport report = CrashReporter.getInstance();
            report.setMessage("USB permission error");
            report.setException(e);
            report.send();
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    void openItem(StorageRoot root) {
        callbacks.openStorage(root);
    }

    @Override
    public int getStorageType() {
        return 0;
    }

    /**
     * Refreshes LocalManager off the main thread at high priority, then reloads the list unless
     * loading is suppressed or isAdded() is false.
     */
    private class PreloadTask extends BackgroundTask<Void ,Void, Void> {

        PreloadTask() {
            super(BackgroundTask.TaskPriority.HIGH);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            LocalManager.getInstance().refreshAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Both checks run on the main thread in onPostExecute, after the refresh has finished.
            if (isLoadingSuppressed()) {
                return;
            }
            if (!isAdded()) {
                return;
            }
            loadFileList(false);
        }
    }


    @Override
    public boolean isSelectionEnabled() {
        return false;
    }


    @Override
    public void pasteFiles() {
    }

    protected void startPreload() {
        new PreloadTask().execute();
    }

    /**
     * Drops cached writability, volume and usage data so a newly granted permission is seen. It
     * then refreshes LocalManager on the calling thread, unlike PreloadTask.
     */
    private void loadStorage() {
        FileUtils.clearWritableCache();
        VolumeManager.forceRefresh();
        LocalManager.getInstance().resetUsage();
        LocalManager.getInstance().refreshAll();
        String rootPath = StorageRoot.mainStorage.getRootPath();
        // With no main storage path, the method stops without loading the list.
        if (TextUtils.isEmpty(rootPath)) {
            return;
        }
        File root = new File(rootPath);
        // Taken when the root exists but reading or writing still fails after the refresh;
        // otherwise the list loads with fresh data.
        if (root.exists() && (!root.canRead() || !root.canWrite())) {
            // relaunch the activity in a second and exit the process
            Intent intent = getActivity().getIntent();
            PendingIntent restartIntent = PendingIntent.getActivity(getActivity(), 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            android.app.AlarmManager mgr = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
            // RTC alarm 1000 ms from now. FLAG_CANCEL_CURRENT replaces any restart intent still
            // pending.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
            System.exit(0);
        } else {
            loadFileList(true);
        }
    }

    @Override
    public void onConsentChanged(boolean consentChanged) {
        requestDesktopAds();
    }

    /**
     * Runs one second later on the main thread and stops for licensed users. Ads are requested at
     * once unless GDPR consent is configured and still unknown. In that case consent info is
     * fetched, and inside the EEA a non-cancellable dialog with code 44 answers through
     * onConsentChanged. Every other branch, a failed fetch included, requests ads.
     */
    protected void scheduleConsentCheck() {
        new Handler(Looper.getMainLooper()).postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached during the delay.
                    if (getContext() == null) {
                        return;
                    }
                    if (TrialManager.isLicensed()) {
                        return;
                    }
                    TrialManager.resetNightModeIfAllowed(getContext());
                    AppSession.isFirstLaunch();
                    if (!AdsConfig.getInstance().showGdprConsent()) {
                        requestDesktopAds();
                        return;
                    }

                    if (!GdprConsentHelper.getInstance().isConsentUnknown()) {
                        logger.fine("Consent is loaded. Non Personal = " +
                                        GdprConsentHelper.getInstance()
                                                .isNonPersonalized());
                        requestDesktopAds();
                        return;
                    }

                    GdprConsentHelper.getInstance().requestConsentUpdate(new ConsentInfoUpdateListener() {
                        @Override
                        public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                            logger.fine("Consent Info Updated : " + consentStatus.name());
                            if (AdsConfig.getInstance().showGdprConsent() &&
                                GdprConsentHelper.getInstance().isInEea()) {
                                GdprConsentDialog fragment = new GdprConsentDialog();
                                fragment.setCancelable(false);
                                onDialogButton(fragment, "GDPR", true);
                                fragment.showForResult(BaseDesktopFragment.this, 44);
                            } else {
                                requestDesktopAds();
                            }
                        }

                        @Override
                        public void onFailedToUpdateConsentInfo(String errorDescription) {
                            requestDesktopAds();
                        }
                    });
                }
            }, 1000);
    }

    /**
     * usage is formatted by DisplayUtils and set in red through HTML. The snackbar stays until
     * dismissed, and its Analyze action logs an event and opens analysis for root.
     */
    protected void showDiskFullSnackbar(final StorageRoot root, float usage) {
        String percent = "<font color='red'>" + DisplayUtils.formatPercent(usage) + "</font>";
        String message = getString(R.string.storage_is_full, root.getLabel(getContext()), percent);
        Spanned html = Html.fromHtml(message);
        diskFullSnackbar = DisplayUtils.makeSnackbar(getView()
                .findViewById(R.id.snackbar_container),
                html, Snackbar.LENGTH_INDEFINITE, R.string.analyze,
                new ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        Analytics.AnalyticsEvent event = Analytics.getInstance().newEvent(
                                "menu_desktop",
                                "analyze");
                        event.put("by", "disk_full_snackbar");
                        event.send();
                        openInMainActivity(root, "disk_full_snackbar");
                    }
                });
        diskFullSnackbar.show();
    }

    /**
     * The host must be a MainActivity.
     */
    public void openInMainActivity(StorageRoot storage, String from) {
        ((MainActivity)getActivity()).openAnalysis(storage, from);
    }

    /**
     * Goes through showSnackbar, so it shares recycleBinSnackbar with the full message and
     * replaces it.
     */
    protected void showRecycleBinDeletedMessage(long deletedSize) {
        String sizeStr = "<font color='red'>" +
            FileUtils.formatShortFileSize(getContext(), deletedSize) + "</font>";
        Spanned msg = Html.fromHtml(getString(R.string.msg_recycle_bin_deleted_size, sizeStr));
        showSnackbar(msg, Snackbar.LENGTH_LONG);
    }

    protected void showRecycleBinFullMessage(long usedSpace) {
        String sizeStr = "<font color='red'>" +
                FileUtils.formatShortFileSize(getContext(), usedSpace) + "</font>";
        Spanned msg = Html.fromHtml(getString(R.string.msg_recycle_bin_full, sizeStr));
        // Indefinite, so it stays until dismissed or replaced.
        showSnackbar(msg, Snackbar.LENGTH_INDEFINITE);
    }
}
