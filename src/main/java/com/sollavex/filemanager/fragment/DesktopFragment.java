/*
 * Shows a grid of storage locations and fills each cell's count, size and usage from background
 * loaders. loadFileList starts one loader per enabled model position, plus a stats task whose
 * callback writes app statistics and then starts the new-files loader with id 10000. Each finished
 * loader writes its results into the shared StorageListModel, which the adapter draws. The
 * progress indicator stays until pendingLoaderIds is empty and loadingStats is false. Local
 * broadcasts, registered in onAttach and unregistered in onDetach, and package changes trigger
 * partial or full reloads. The views and model are built in onViewCreated, before
 * onActivityCreated starts the first load.
 */
package com.sollavex.filemanager.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorderix.supads.activity.MainActivity;
import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.ApplicationHolder;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.VolumeManager;
import com.sollavex.filemanager.activity.PaymentActivity;
import com.sollavex.filemanager.appinfo.AppCache;
import com.sollavex.filemanager.cache.FileListCache;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.cache.StorageListModel;
import com.sollavex.filemanager.cache.CacheFiles.ClearCacheTask;
import com.sollavex.filemanager.intents.AppDataRegistry;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.listener.PackageChangeListener;
import com.sollavex.filemanager.user.AdGate;
import com.sollavex.filemanager.user.AdsConfig;
import com.sollavex.filemanager.user.AppSession;
import com.sollavex.filemanager.user.FolderSettings;
import com.sollavex.filemanager.user.TrialManager;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.LocalBroadcaster;
import com.sollavex.filemanager.widget.DiskListAdapter;
import com.sollavex.filemanager.widget.RefreshProgressBar;
import com.sollavex.filemanager.widget.TitledMenu;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The loader data type is Void, so callbacks read results from the loader object itself rather
 * than from the data argument.
 */
public class DesktopFragment extends BaseDesktopFragment
        implements LoaderManager.LoaderCallbacks<Void>,
        PackageChangeListener, ActivityCompat.OnRequestPermissionsResultCallback {

    static {
        AppLogger.getClassLogger(DesktopFragment.class);
    }

    private SwipeRefreshLayout swipeRefreshLayout;
    private GridView gridView;
    private DiskListAdapter adapter;

    /**
     * Shared by the adapter and by every FileListLoader; loaders write results into it and the
     * adapter reads from it, so both must see this same instance.
     */
    private StorageListModel itemStore;
    private RefreshProgressBar progressBar;
    /**
     * True while the stats task runs; together with pendingLoaderIds it decides when the loading
     * indicator may be hidden.
     */
    private boolean loadingStats;

    private BroadcastReceiver storageReceiver;

    /**
     * Set once main storage has reported low space in the current load round; loadFileList clears
     * it for each round.
     */
    private boolean mainStorageHandled;
    /**
     * Holds the running stats task so a new one starts only when none exists or the last one
     * reports FINISHED.
     */
    private AppDataRegistry statsLoader;
    /**
     * Time in milliseconds of the last cache clear; it starts at 0, so the first stats callback
     * always runs ClearCacheTask.
     */
    private long lastStatsUpdate;

    /**
     * Ids of loaders created but not yet finished; onCreateLoader adds them and onLoadFinished
     * removes them.
     */
    private Set<Integer> pendingLoaderIds = new HashSet<Integer>();


    /**
     * Called from setupGrid, onResume and the storage-changed broadcast, so column width and
     * adapter mode are reapplied after layout or configuration changes.
     */
    private void initGridViewSettings() {
        AppSession.getNavigationType();
        final Resources res = getResources();
        gridView.setColumnWidth(
                res.getDimensionPixelSize(R.dimen.large_icon_grid_column_width));
        // large icon mode
        adapter.setMode(2);
    }

    /**
     * A null list is ignored. Keys that do not parse to a storage root are skipped. Only roots
     * that end up enabled in the model get a loader.
     */
    private void refreshChangedStorages(ArrayList<String> changedStorageKeys) {
        if (changedStorageKeys == null) {
            return;
        }
        // Starting loaders needs the fragment's loader manager, so nothing is done while detached.
        if (!isAdded()) {
            return;
        }
        for (String storageKey : changedStorageKeys) {
            final StorageRoot storageItem = StorageRoot.parse(storageKey);
            if (storageItem != null) {
                // The root is added to the model before indexOfItem, so a newly mounted storage
                // already has a position to load.
                itemStore.onStorageAdded(storageItem);
            } else {
                continue;
            }

            final int pos = itemStore.indexOfItem(storageItem);
            // A negative position means the model did not keep the root; disabled entries are left
            // without a loader.
            if (pos >= 0 && itemStore.isEnabledAt(pos)) {
                startLoader(pos);
            }
        }
        // The adapter is redrawn once after the loop, even if no loader was started.
        notifyItemsChanged();
    }

    private void setupGrid() {
        initGridViewSettings();

        // setupGrid also runs on configuration change, so the same adapter is set again after the
        // settings are reapplied.
        gridView.setAdapter(adapter);
    }

    protected void notifyItemsChanged() {
        adapter.notifyDataSetChanged();
    }

    // Loader Callback.
    // Loaders are called with the relevant index so we can
    // update the items by index.

    @Override
    public Loader<Void> onCreateLoader(int index, Bundle bundle) {
        // Recording the id keeps the indicator up until the matching onLoadFinished removes it.
        pendingLoaderIds.add(index);

        // loader id reserved for the new files item
        if (index == 10000) {
            // The reserved id has no model position, so the new-files root is built directly with
            // index 0.
            final StorageRoot recentFiles = StorageRoot.of(StorageLocation.NEW_FILES, 0);
            return new BaseDesktopFragment.FileListLoader(getActivity(), itemStore, recentFiles);
        } else {
            // Every other id is a model position as passed by startLoader, so the root is looked
            // up at that position.
            return new BaseDesktopFragment.FileListLoader(getActivity(), itemStore, itemStore.getItem(index));
        }
    }

    @Override
    public void onLoadFinished(Loader<Void> loader, Void data) {
        int id = loader.getId();
        // Set has only remove(Object), so the int id is boxed and removed by value.
        pendingLoaderIds.remove(id);
        // For example, with three loaders started and stats already done, the indicator hides only
        // after the third loader finishes.
        if (pendingLoaderIds.size() == 0 && !loadingStats) {
            setLoadingSuppressed(false);
            setLoadingIndicator(false);
        }

        // Every loader made by onCreateLoader is a FileListLoader, so the cast holds.
        BaseDesktopFragment.FileListLoader l = (BaseDesktopFragment.FileListLoader) loader;

        // Results are stored by storage root, so the model entry is found by root and not by
        // loader id.
        itemStore.updateState(
                l.getStorage(), l.getItemCount(), l.getUsedBytes(), l.getUsagePercent(),
                l.getSizeText(), l.getSummary());

        adapter.notifyDataSetChanged();

        // Low-space warning: once main storage has warned in this load round, a later SD card
        // result does not warn again. If the SD card finishes first, both can show. loadFileList
        // resets the flag for each round.
        if (l.getType() == StorageLocation.MAINSTORAGE
                || l.getType() == StorageLocation.SDCARD) {
            // Warnings appear only while the fragment is attached and visible.
            if (l.isLowSpace() && isAdded() && !isHidden()) {
                boolean showDiskFullMessage = false;
                if (l.getType() == StorageLocation.SDCARD) {
                    if (!mainStorageHandled) {
                        showDiskFullMessage = true;
                    }
                } else {
                    // Only MAINSTORAGE reaches this branch, so the flag is set each time main
                    // storage warns.
                    if (l.getType() == StorageLocation.MAINSTORAGE) {
                        mainStorageHandled = true;
                    }
                    showDiskFullMessage = true;
                }
                if (showDiskFullMessage) {
                    showDiskFullSnackbar(l.getStorage(), l.getUsagePercent());
                }
            }
        } else if (l.getType() == StorageLocation.RECYCLE_BIN_CARD) {
            // The full-bin message takes precedence; the deleted-size message is shown only when
            // the first check fails and the usage delta counts as a large file.
            if (isAdded() && !isHidden()) {
                long deltaSize = LocalManager.getInstance().getUsageDelta();
                if (VolumeManager.hasEnoughSpace(l.getUsedBytes(), l.getFreeBytes())) {
                    showRecycleBinFullMessage(l.getUsedBytes());
                } else if (VolumeManager.isLargeFile(deltaSize)) {
                    showRecycleBinDeletedMessage(deltaSize);
                }
            }
        }
    }

    /**
     * The loader data is Void and the results already live in the model, so there is nothing to
     * release.
     */
    @Override
    public void onLoaderReset(Loader<Void> loader) {
    }

    @Override
    public void setupViews() {
        GridView gridView = this.gridView;
        if (gridView != null) {
            // Any runtime exception from requestFocus is swallowed, so setupViews never throws.
            try {
                gridView.requestFocus();
            } catch (RuntimeException e) {
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the first load round with the indicator shown, after onViewCreated has built the
        // model and views.
        loadFileList(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A new receiver is made on each attach and dropped in onDetach, so at most one is
        // registered per attachment.
        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A null intent is ignored.
                if (intent == null) {
                    return;
                }
                if ("local.intent.action.USB_DETECTING_STARTED".equals(intent.getAction())) {
                    if (isAdded()) {
                        setLoadingIndicator(true);
                    }
                } else if ("local.intent.action.USB_DETECTING_ENDED".equals(intent.getAction())) {
                    if (isAdded()) {
                        setLoadingIndicator(false);
                    }
                } else if ("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED".equals(intent.getAction())) {
                    if (isAdded()) {
                        // Grid settings are reapplied before the changed storages are refreshed.
                        initGridViewSettings();
                        refreshChangedStorages(
                                intent.getStringArrayListExtra("CHANGED_STORAGES"));
                    }
                } else if ("local.intent.action.LICENSE_STATUS_CHANGED".equals(intent.getAction())) {
                    // This branch runs without an isAdded check and clears the desktop ads only
                    // when AdGate reports ads off.
                    if (!AdGate.isEnabled()) {
                        clearDesktopAds();
                    }
                } else if ("local.intent.action.FILE_SIZE_UNIT_CHANGED".equals(intent.getAction())) {
                    if (isAdded()) {
                        // A size-unit change reloads everything while keeping the local caches,
                        // because the stored texts must be reformatted.
                        reloadAll(false);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED");
        filter.addAction("local.intent.action.USB_DETECTING_STARTED");
        filter.addAction("local.intent.action.USB_DETECTING_ENDED");
        filter.addAction("local.intent.action.LICENSE_STATUS_CHANGED");
        filter.addAction("local.intent.action.FILE_SIZE_UNIT_CHANGED");
        // The receiver is registered with the in-app broadcaster, so only these five local actions
        // reach it.
        LocalBroadcaster.getInstance()
                .register(filter, storageReceiver);

        // Registers for package changes, which arrive in onPackageChanged until onDetach removes
        // the listener.
        ApplicationHolder.getInstance().addListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.inflateMenu(inflater, menu, R.menu.list_desktop);

        MenuItem miAnalyze = menu.findItem(R.id.menu_analyze);
        if (miAnalyze != null) {
            // A value of 0 moves the analyze action into the overflow menu.
            if (AdsConfig.getInstance().getUiAnalysisMenu() == 0) {
                miAnalyze.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }

        MenuItem miPremium = menu.findItem(R.id.menu_premium);
        if (miPremium != null) {
            // The premium item is hidden whenever the product cannot be purchased.
            if (!TrialManager.isPurchasable()) {
                miPremium.setVisible(false);
            }
        }
        // When both rewarded options are off, the reward item is hidden and pushed to the
        // overflow, but only if the product cannot be purchased.
        if (!AdsConfig.getInstance().showRewardedToolbar() && !AdsConfig.getInstance().showRewardedAds()) {
            final MenuItem miReward = menu.findItem(R.id.menu_reward);
            if (miReward != null) {
                if (!TrialManager.isPurchasable()) {
                    miReward.setVisible(false);
                    miReward.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
        } else {
            final MenuItem miPremium2 = menu.findItem(R.id.menu_premium);
            if (miPremium2 != null) {
                if (!TrialManager.isPurchasable()) {
                    // Upgrade button style 2 moves the premium item to the overflow instead of
                    // hiding it.
                    if (AdsConfig.getInstance().getUpgradeButtonStyle() == 2) {
                        miPremium2.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    }
                }
            }
            if (isDesktopShowing()) {
                // Rewarded style 2 hides the reward item, and only while the desktop is showing.
                if (AdsConfig.getInstance().getRewardedStyle() == 2) {
                    final MenuItem miReward = menu.findItem(R.id.menu_reward);
                    if (miReward != null) {
                        if (!TrialManager.isPurchasable()) {
                            miReward.setVisible(false);
                            miReward.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_grid, null);
        MainActivity.setupForVipBanner(rootView, com.sollavex.filemanager.R.id.vip_banner_main_page);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The null check lets onDetach run twice without unregistering twice.
        if (storageReceiver != null) {
            LocalBroadcaster.getInstance().unregister(storageReceiver);
            storageReceiver = null;
        }

        ApplicationHolder.getInstance().removeListener(this);
    }

    @Override
    protected void loadFileList(boolean forceLoad) {
        // The flag is reset before the isAdded check, so even an early return starts a fresh
        // warning round.
        mainStorageHandled = false;
        if (!isAdded()) {
            return;
        }

        // Clearing the pending ids keeps ids left over from an earlier round from holding the
        // indicator open.
        pendingLoaderIds.clear();
        // Stays suppressed until the last loader or the stats callback sees nothing pending.
        setLoadingSuppressed(true);

        // A forced load shows the indicator, while other loads run without it.
        setLoadingIndicator(forceLoad);

        // The flags are refreshed before counting, so the enabled checks below see the current
        // state.
        itemStore.refreshFlags();

        final int count = itemStore.getItemCount();
        for (int i = 0; i < count; i++) {
            if (itemStore.isEnabledAt(i)) {
                startLoader(i);
            }
        }

        // Only one stats task runs at a time; if one is still running, its callback finishes this
        // round instead.
        if (statsLoader == null || statsLoader.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
            loadingStats = true;
            statsLoader = AppDataRegistry.loadStats(getActivity(), new AppDataRegistry.StorageStatsCallback() {
                @Override
                public void onStatsLoaded(HashMap<StorageLocation, AppDataRegistry.StorageStats> out) {
                    // Cleared first, so a loader finishing later can hide the indicator.
                    loadingStats = false;
                    final Context context = getContext();
                    // A null context means the fragment is detached; returning here also skips the
                    // cache clear.
                    if (context == null) {
                        return;
                    }
                    if (out != null) {
                        // Only adapter items whose location has storage stats are updated from the
                        // map.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            final StorageRoot item = adapter.getItem(i);
                            final StorageLocation type = item.getLocation();
                            if (!StorageLocation.hasStorageStats(type)) {
                                continue;
                            }
                            final AppDataRegistry.StorageStats stats = out.get(type);
                            final String sizeText = FileUtils.formatMediumFileSize(context, stats.size);
                            final String shortSizeText = FileUtils.formatShortFileSize(context, stats.size);
                            itemStore.updateState(item, stats.count, stats.size,
                                    0f, sizeText, shortSizeText);
                            itemStore.putUsage(type, stats.usage, stats.usageTotal);
                        }
                        // The new-files loader starts only after stats arrive with a non-null map.
                        startLoader(10000);
                        adapter.notifyDataSetChanged();
                    }

                    // If all storage loaders already finished, this callback is the last step of
                    // the round and hides the indicator.
                    if (pendingLoaderIds.size() == 0) {
                        setLoadingSuppressed(false);
                        setLoadingIndicator(false);
                    }

                    final long current = System.currentTimeMillis();
                    // 3600 * 1000 = 3,600,000 ms, so the cache is cleared at most once an hour for
                    // each fragment instance.
                    if (current - lastStatsUpdate > 3600 * 1000) {
                        lastStatsUpdate = current;
                        new ClearCacheTask(context)
                                .execute();
                    }
                }
            });
            // If loadStats returns no task, the callback never runs, so the flag is reset here to
            // keep the indicator from sticking.
            if (statsLoader == null) {
                loadingStats = false;
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Preloading runs each time the fragment becomes visible again.
        if (!hidden) {
            startPreload();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each of the three handled items sends an analytics event first, and every item still
        // reaches the base class.
        if (id == R.id.menu_analyze) {
            Analytics.AnalyticsEvent event = Analytics
                    .getInstance().newEvent("menu_desktop", "analyze");
            event.put("by", "desktop_menu");
            event.send();
            openInMainActivity(null, "desktop_menu");
        } else if (id == R.id.menu_premium) {
            Analytics.AnalyticsEvent event = Analytics
                    .getInstance().newEvent("menu_desktop", "go_premium");
            event.put("from", "desktop_menu");
            event.send();
            startActivity(new Intent(getContext(), PaymentActivity.class));
        } else if (id == R.id.menu_reward) {
            Analytics.AnalyticsEvent event = Analytics
                    .getInstance().newEvent("menu_desktop", "rewarded_ad");
            event.put("from", "desktop_menu");
            event.send();
            if (getActivity() != null) {
                // The bottom bar is refreshed only while an activity is attached.
                refreshBottomBar(true, "toolbar");
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPackageChanged(String packageName) {
        if (getActivity() == null) {
            return;
        }
        // The model and adapter exist only after onViewCreated, so earlier package changes are
        // ignored.
        if (itemStore == null) {
            return;
        }
        if (adapter == null) {
            return;
        }
        // Whether system packages count depends on the hidden-files setting of the APP location.
        final boolean showSystem = FolderSettings.getShowHidden(getActivity(), StorageLocation.APP, 0, null, false);
        int count = AppCache.getInstance(getActivity())
                .getPackageCount(showSystem);
        // Only the count changes; size is 0 and both texts are null.
        itemStore.updateState(StorageRoot.of(StorageLocation.APP, 0),
                count, 0L, 0.0f, null, null);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Column width comes from resources, so it is reapplied after a configuration change.
        setupGrid();
    }

    @Override
    public void onResume() {
        super.onResume();
        initGridViewSettings();
    }

    @Override
    public void reloadAll(boolean clearLocalCache) {
        // Swipe refresh passes true to clear the local caches, while a size-unit change passes
        // false.
        if (clearLocalCache) {
            LocalManager.getInstance().refreshAll();
        }
        // The model is reset and redrawn before the reload, so old values are not shown while
        // loaders run.
        itemStore.initialize();
        adapter.notifyDataSetChanged();

        // Each root's cached listing is invalidated, plus the new-files root, which is handled on
        // its own.
        for (StorageRoot storageItem : StorageRoot.getAll()) {
            FileListCache.getInstance().invalidateDir(storageItem, storageItem.getRootPath());
        }
        final StorageRoot info = StorageRoot.of(StorageLocation.NEW_FILES, 0);
        FileListCache.getInstance().invalidateDir(info, info.getRootPath());
        if (getContext() != null && clearLocalCache) {
            AppDataRegistry.clearCache(getContext());
            AppCache.getInstance(getContext()).clear();
        }
        // Starts a forced round, so the indicator is shown.
        loadFileList(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new model is made for each view, and the loaders created afterwards write into it.
        itemStore = new StorageListModel(getActivity());
        progressBar = (RefreshProgressBar)
                view.findViewById(R.id.progressbar);
        swipeRefreshLayout = (SwipeRefreshLayout)
                view.findViewById(R.id.gridview_swipe_refresh_layout);
        gridView = (GridView) view.findViewById(R.id.grid);
        adapter = new DiskListAdapter(getActivity(), itemStore);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final StorageRoot info = adapter.getItem(position);
                // If a USB permission request was started, opening waits until permission is
                // granted.
                if (info.getLocation() == StorageLocation.USBSTORAGE) {
                    if (requestUsbPermissionIfNeeded(info)) {
                        return;
                    }
                }
                openItem(info);
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View anchor, int position, long id) {
                if (getActivity() == null) {
                    return false;
                }
                // The themed context gives the popup its context-menu style.
                Context context = new ContextThemeWrapper(getContext(),
                        R.style.ContextPopupMenu);
                TitledMenu menu = new TitledMenu(context);
                MenuPopupHelper popup = new MenuPopupHelper(
                        context, menu);
                popup.setAnchorView(anchor);

                StorageRoot info = adapter.getItem(position);
                populateContextMenu(menu, info);

                // If no item is visible, returning false leaves the long press unconsumed and
                // shows no popup.
                if (menu.hasVisibleItems()) {
                    try {
                        // show from the middle of the anchor
                        popup.show(anchor.getWidth() / 2, anchor.getHeight() * -1 / 2);
                    } catch (IllegalStateException e) {
                        // A failed popup is reported and not rethrown; the press still counts as
                        // handled.
                        final ErrorReport report = CrashReporter.newReport();
                        report.markError();
                        report.setMessage("menu popup failed");
                        report.setThrowable(e);
                        report.send();
                    }
                } else {
                    return false;
                }
                return true;
            }
        });

        setupGrid();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh does a full reload and clears the local caches.
                reloadAll(true);
            }
        });
        setHasOptionsMenu(true);

        // A consent check is scheduled when the session is not ready or desktop ads were
        // requested.
        if (!AppSession.isReady() || isDesktopAdsRequested()) {
            scheduleConsentCheck();
        }
    }

    private void setLoadingIndicator(boolean show) {
        // Posting queues the change on the view's message queue instead of applying it at once.
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
        if (!show) {
            // Swipe refresh is stopped only when hiding, and only if it is spinning.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }
    }

    private void startLoader(int id) {
        // If a loader exists it is restarted, otherwise created; both paths call onCreateLoader,
        // which records the id in pendingLoaderIds.
        final Loader<Void> loader = getLoaderManager().getLoader(id);
        if (loader == null) {
            getLoaderManager().initLoader(id, null, this);
        } else {
            getLoaderManager().restartLoader(id, null, this);
        }
    }

}
