/*
 * Shows a storage analysis as a column of cards: used and free space with per-category sizes,
 * large files, recycle bin, app caches, and an optional native ad card. onAttach picks the
 * Analysis for the current storage root and acquires it, and createLoader supplies a background
 * loader that runs analyze() unless that Analysis is already loaded. showFiles rebuilds the cards
 * from the loaded Analysis and does nothing before that. When main storage is shown and an SD card
 * is available, two tabs switch the root through setLocation, which acquires the matching
 * Analysis, and onDetach releases every Analysis acquired so far. The ad card is inflated in
 * onViewCreated, filled when the ad arrives, and replaced after the ad is opened.
 */
package com.sollavex.filemanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.loader.content.AsyncTaskLoader;

import com.google.android.material.tabs.TabLayout;
import com.sollavex.filemanager.Analysis;
import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.ads.AdManager;
import com.sollavex.filemanager.appinfo.AppCache;
import com.sollavex.filemanager.appinfo.AppItem;
import com.sollavex.filemanager.bookmark.Bookmark;
import com.sollavex.filemanager.intents.ByteRange;
import com.sollavex.filemanager.intents.Category;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.operation.DeleteOperation;
import com.sollavex.filemanager.operation.Operation;
import com.sollavex.filemanager.receiver.StorageCheckReceiver;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.user.AdsConfig;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.UiUtils;
import com.sollavex.filemanager.listener.ClickListener;

import java.util.ArrayList;
import java.util.List;

public class StorageAnalysisFragment extends CardListFragment {

    static {
        AppLogger.getClassLogger(StorageAnalysisFragment.class);
    }

    /**
     * Read from AdsConfig in onAttach. When true, the ad card is shown at once with a progress
     * indicator while the ad loads; when false, the card stays hidden until the ad arrives.
     */
    private boolean isPro;

    /**
     * Every Analysis this fragment has acquired, each added once. All of them are released in onDetach,
     * not only the current one.
     */
    private List<Analysis> analyzers = new ArrayList<>();

    /**
     * The Analysis for currentLocation(), set by loadAnalyzer and handed out by getFileSource2.
     */
    private Analysis analyzer;
    /**
     * Cached storage root. It stays null until currentLocation() first fills it, and after that
     * only setLocation changes it.
     */
    private StorageRoot location;
    /**
     * Null unless loadAd inflated it. showFiles adds it only when it is non-null and the ad gate
     * is open.
     */
    private CardView adCard;
    /**
     * The native ad view that showAdView placed inside adCard. onDestroy and removeAdCard destroy
     * it and set this field back to null.
     */
    private View adView;
    /**
     * Progress indicator inside adCard, shown only while isPro waits for the ad. The null checks
     * allow for a layout without it.
     */
    private View adProgress;

    /**
     * The Analysis is acquired here, so getFileSource2 already has a value by the time the view is
     * created.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loadAnalyzer();
        this.isPro = AdsConfig.getInstance().isAnalysisShowProgress();
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.STORAGE_ANALYSIS;
    }

    /**
     * The only ad this fragment shows comes from the card built in loadAd.
     */
    @Override
    protected boolean canShowDesktopAds() {
        return false;
    }

    /**
     * Clears the container and adds cards in a fixed order: space summary, ad, large files,
     * recycle bin, app caches, and a trailing padding card. A card builder returns null when its
     * own check finds nothing to show.
     */
    @Override
    protected void showFiles() {

        Analysis analysis = getFileSource2();
        if (!analysis.isLoaded()) {
            return;
        }

        LinearLayout container = getCurrentContainer();
        container.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View typeSizeCard = createTypeSizeCard(inflater, container, analysis);
        typeSizeCard.requestFocus();
        addCard(typeSizeCard);

        // Both conditions must hold: loadAd must have produced a card, and the gate must be open
        // at the time of this redraw.
        if (adCard != null && com.sollavex.filemanager.user.AdGate.shouldShowAnalysisAds()) {
            addCard(adCard);
        }

        addCard(createLargeFilesCard(inflater, container, analysis));

        addCard(createRecycleBinCard(inflater, container, analysis));

        addCard(createAppCachesCard(inflater, container, analysis));

        // An empty layout that pads the end of the card list.
        View fakeCard = inflater.inflate(R.layout.card_last_padding,
                container, false);
        addCard(fakeCard);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.list_refresh);
    }

    @Override
    public void onDestroy() {
        // Destroy and detach the ad before super.onDestroy. adView is nulled so removeAdCard won't
        // destroy it again.
        if (adView != null) {
            AdManager.destroyAd(adView, getContext());
            adCard.removeView(adView);
            adView = null;
        }
        super.onDestroy();
    }

    /**
     * Each Analysis sits in the list only once, so each gets exactly one release here. The list is
     * then emptied, so a later onAttach starts with a fresh acquire.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        for (Analysis analyzer : analyzers) {
            analyzer.release();
        }
        analyzers.clear();

    }

    @Override
    protected Analysis getFileSource2() {
        return analyzer;
    }

    /**
     * Two pages, one per tab, when the main and SD tabs are shown, otherwise one. The condition
     * matches the one that decides whether addStorageTabs runs.
     */
    @Override
    protected int getPageCount() {
        if (shouldShowAds()) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * The loader keeps the root that currentLocation() returns at the moment the loader is
     * created.
     */
    @Override
    protected AsyncTaskLoader<Boolean> createLoader() {
        return new AnalysisLoader(getActivity(), currentLocation());
    }

    /**
     * Each resume asks StorageCheckReceiver to check the current root.
     */
    @Override
    public void onResume() {
        super.onResume();

        StorageCheckReceiver.check(getContext(), currentLocation());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The ad is requested every time the view is created, ahead of the tab setup.
        loadAd();

        // only add tab for SD card if SD found
        if (shouldShowAds()) {
            addStorageTabs();
        }
    }

    /**
     * Builds the summary card: free space as text, a used-space bar with its percentage, and the
     * sizes of six file categories. Clicking the card or its more button opens a bookmark for this
     * root.
     */
    View createTypeSizeCard(LayoutInflater inflater, ViewGroup parent, Analysis analysis) {
        final StorageRoot root = analysis.getRoot();
        View result = inflater.inflate(R.layout.card_analysis_type_size,
                parent, false);

        TextView typeTitle = result.findViewById(R.id.title);
        typeTitle.setText(root.getLabel(getAppContext()));

        ByteRange volDims = analysis.getVolumeSize();
        // The ByteRange holds the total in start and the used amount in end. A missing range gives
        // zero for both, and the divisions below check for that zero.
        long volTotal = volDims == null ? 0 : volDims.start;
        long volUsed = volDims == null ? 0 : volDims.end;
        long volFree = volTotal - volUsed;

        // The bar has 1000 steps, one per tenth of a percent. With 30 GB used of 64 GB, 30*1000/64
        // gives 468 for the bar, and the label gets 46.875 before formatPercent. The product is
        // taken in long, so large volumes do not overflow.
        int percentProgress = volTotal == 0 ? 0 : (int) (volUsed * 1000 / volTotal);
        double usedPercent = volTotal == 0 ? 0 : volUsed * 100.0 / volTotal;
        String percentString = DisplayUtils.formatPercent((float) usedPercent);
        String freeString = FileUtils.formatFreeSize(getAppContext(), volFree,
                FileUtils.SizeStyle.NORMAL);

        TextView sizeInfo = result.findViewById(R.id.size_info);
        sizeInfo.setText(freeString);

        ((ProgressBar)result.findViewById(R.id.used_progress)).setMax(1000);
        ((ProgressBar)result.findViewById(R.id.used_progress)).setProgress(percentProgress);
        ((TextView) result.findViewById(R.id.used_percent)).setText(percentString);

        ((TextView) result.findViewById(R.id.size_image)).setText(
                formatItemSize(analysis.getCategorySize(Category.IMAGE)));
        ((TextView) result.findViewById(R.id.size_music)).setText(
                formatItemSize(analysis.getCategorySize(Category.AUDIO)));
        ((TextView) result.findViewById(R.id.size_video)).setText(
                formatItemSize(analysis.getCategorySize(Category.VIDEO)));
        ((TextView) result.findViewById(R.id.size_document)).setText(
                formatItemSize(analysis.getCategorySize(Category.GROUP_DOCUMENT)));
        ((TextView) result.findViewById(R.id.size_archive)).setText(
                formatItemSize(analysis.getCategorySize(Category.ARCHIVE)));
        ((TextView) result.findViewById(R.id.size_others)).setText(
                formatItemSize(analysis.getCategorySize(Category.OTHERS)));

        ClickListener listener = new ClickListener() {

            @Override
            public void onClicked(View view) {
                Bookmark bookmark = Bookmark.forRoot(getActivity(), root);
                ((MainActivity) getActivity()).openBookmark(getFileLocation(), getStorageType(),
                        bookmark, "analysis");
            }
        };

        result.findViewById(R.id.more).setOnClickListener(listener);
        result.setOnClickListener(listener);

        return result;
    }

    View createLargeFilesCard(LayoutInflater inflater, ViewGroup parent,
                              Analysis analysis) {
        // The size named in the description is 10485760 bytes, which is 10 × 1024 × 1024,
        // formatted by formatItemSize.
        String sizeText = formatItemSize(10485760L);
        View result = createFileCard(inflater, parent, analysis,
                R.string.large_files, getString(R.string.large_files_desc, sizeText),
                analysis.getLargeFilesSize(), analysis.getLargeFiles(),
                2, false);
        // A null card from createFileCard is returned as is, with no listeners attached.
        if (result == null) {
            return null;
        }

        // The card and its more button open the LARGE_FILES view for the current root's location
        // id.
        ClickListener listener = new ClickListener() {
            @Override
            public void onClicked(View view) {
                Bookmark bookmark = Bookmark.forLocation(getActivity(),
                        StorageLocation.LARGE_FILES, currentLocationId());
                ((MainActivity) getActivity()).openBookmark(getFileLocation(), getStorageType(),
                        bookmark, "analysis");
            }
        };

        result.findViewById(R.id.more).setOnClickListener(listener);
        result.setOnClickListener(listener);

        return result;
    }

    /**
     * Uses the same file-card form with no description, plus an Empty button and a link to the
     * RECYCLE_BIN view for the current root.
     */
    View createRecycleBinCard(LayoutInflater inflater, ViewGroup parent,
                                  Analysis analysis) {
        View result = createFileCard(inflater, parent, analysis,
                R.string.recycle_bin, null,
                analysis.getRecycleBinSize(), analysis.getRecycleBinFiles(),
                2, false);
        if (result == null) {
            return null;
        }

        Button clearBtn = result.findViewById(R.id.clear);
        clearBtn.setVisibility(View.VISIBLE);
        clearBtn.setText(R.string.menu_empty);
        clearBtn.setOnClickListener(new ClickListener(350L) {
            @Override
            public void onClicked(View v) {
                // When handleSdcardAccess returns true the click ends here and nothing is deleted.
                if (handleSdcardAccess(currentLocation())) {
                    return;
                }
                emptyRecycleBin();
            }
        });

        ClickListener moreListener = new ClickListener() {
            @Override
            public void onClicked(View view) {
                Bookmark bookmark = Bookmark.forLocation(getActivity(),
                        StorageLocation.RECYCLE_BIN, currentLocationId());
                ((MainActivity) getActivity()).openBookmark(getFileLocation(), getStorageType(),
                        bookmark, "analysis");
            }
        };

        result.findViewById(R.id.more).setOnClickListener(moreListener);
        result.setOnClickListener(moreListener);

        return result;
    }

    /**
     * Built by hand rather than through createFileCard because its rows are apps, not files. It
     * shows the total cache size and the first two entries of getAppCaches().
     */
    View createAppCachesCard(LayoutInflater inflater, ViewGroup parent,
                                  final Analysis analysis) {
        long totalCacheSize = analysis.getTotalCacheSize();
        final List<Analysis.AnalysisEntry> mostWasteApps = analysis.getAppCaches();

        // A total of zero means no card at all.
        if (totalCacheSize == 0) {
            return null;
        }

        View result = inflater.inflate(R.layout.card_files,
                parent, false);

        TextView caches = result.findViewById(R.id.title);
        caches.setText(R.string.app_caches);
        String cacheSizeInfo = formatTotalSize(totalCacheSize);
        TextView sizeInfo = result.findViewById(R.id.size_info);
        sizeInfo.setText(cacheSizeInfo);

        // description
        TextView description = result.findViewById(R.id.card_description);
        description.setText(R.string.app_caches_desc);

        LinearLayout fileCon = result.findViewById(R.id.files_container);

        // The first entry is shown whatever its size; the second is shown only when its size is
        // above zero.
        if (mostWasteApps.size() > 0) {
            Analysis.AnalysisEntry app1 = mostWasteApps.get(0);
            fileCon.addView(createAppItemView(inflater, fileCon, analysis,
                    app1.getPath(), app1.getSize()));
        }

        if (mostWasteApps.size() > 1) {
            Analysis.AnalysisEntry app2 = mostWasteApps.get(1);
            if (app2.getSize() > 0) {
                fileCon.addView(createAppItemView(inflater, fileCon, analysis,
                        app2.getPath(), app2.getSize()));
            }
        }

        Button clearBtn = result.findViewById(R.id.clear);
        clearBtn.setVisibility(View.VISIBLE);
        clearBtn.setText(R.string.menu_clear);
        clearBtn.setOnClickListener(new ClickListener(350L) {
            @Override
            public void onClicked(View v) {
                // As with the recycle bin, SD card access handling comes before any deletion.
                if (handleSdcardAccess(currentLocation())) {
                    return;
                }
                clearAppCaches(analysis);
            }
        });

        if (result != null) {
            ClickListener listener = new ClickListener() {

                @Override
                public void onClicked(View view) {
                    Bookmark bookmark = Bookmark.forLocation(getActivity(),
                            StorageLocation.APP_CACHES, currentLocationId());
                    ((MainActivity) getActivity()).openBookmark(getFileLocation(), getStorageType(),
                            bookmark, "analysis");
                }
            };

            result.findViewById(R.id.more).setOnClickListener(listener);
            result.setOnClickListener(listener);
        }

        return result;
    }

    /**
     * Takes the package name from the cache path and shows that app's icon and label from
     * AppCache. When AppCache has no entry, it shows a folder icon and the raw package name
     * instead.
     */
    View createAppItemView(LayoutInflater inflater, ViewGroup parent,
                           Analysis analysis, String mostWasteApp, long size) {
        String packageName = AppCache.getPackageFromPath(mostWasteApp);

        View createView = inflater.inflate(R.layout.card_component_app_item,
                parent, false);

        AppItem item = AppCache.getInstance(getContext()
            ).getApp(packageName);

        if (item != null) {
            ((ImageView) createView.findViewById(R.id.icon)).setImageDrawable(
                    item.getIcon());
            ((TextView) createView.findViewById(R.id.name)).setText(
                    item.getLabel());
        } else {
            ((ImageView) createView.findViewById(R.id.icon)).setImageResource(
                    R.drawable.icon_folder_full_s);
            ((TextView) createView.findViewById(R.id.name)).setText(
                    packageName);
        }

        String sizeString = formatItemSize(size);

        TextView sizeView = ((TextView) createView.findViewById(R.id.size));
        sizeView.setText(sizeString);

        return createView;
    }

    /**
     * Decides whether the main and SD tabs and the second page exist. Both the main storage type
     * and an available SD card are required.
     */
    private boolean shouldShowAds() {
        return isMainStorage() && LocalManager.getInstance().isSdCardAvailable();
    }

    /**
     * The location id of the current root, used to address the large files, recycle bin and app
     * caches views.
     */
    private int currentLocationId() {
        return Analysis.getLocationId(currentLocation());
    }

    private boolean isMainStorage() {
        // Storage type 0 counts as main storage.
        return getStorageType() == 0;
    }

    /**
     * Points analyzer at the shared Analysis for the current root. After a switch of roots, the
     * earlier Analysis stays acquired until onDetach.
     */
    private void loadAnalyzer() {
        analyzer = Analysis.getInstance(currentLocation());
        // The contains check keeps it to one acquire per instance, matched by one release in onDetach.
        if (!analyzers.contains(analyzer)) {
            analyzer.acquire();
            analyzers.add(analyzer);
        }
    }

    private StorageRoot currentLocation() {
        if (isMainStorage()) {
            // The location is fixed on first use: mainStorage for main storage, else from
            // getStorageRoot. Only setLocation changes it later.
            if (location == null) {
                location = StorageRoot.mainStorage;
            }
            return location;
        } else {
            if (location == null) {
                location = Analysis.getStorageRoot(getStorageType());
            }
            return location;
        }
    }

    // tab interface only to handle SD card
    private void addStorageTabs() {
        View tabContainer = LayoutInflater.from(getActivity()).inflate(R.layout.analysis_tab,
                topContainer, false);
        TabLayout tabLayout = tabContainer.findViewById(R.id.tab_layout);

        final TabLayout.Tab mainTab = tabLayout.newTab();
        mainTab.setText(R.string.location_mainstorage);
        mainTab.setTag(StorageRoot.mainStorage);
        tabLayout.addTab(mainTab);

        final TabLayout.Tab sdcardTab = tabLayout.newTab();
        sdcardTab.setText(R.string.location_sdcard);
        sdcardTab.setTag(StorageRoot.sdCard);
        tabLayout.addTab(sdcardTab);

        // Restores the SD tab when that root is already current. This runs before the selection
        // listener is added, so it does not call setLocation.
        if (currentLocation() == StorageRoot.sdCard) {
            sdcardTab.select();
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                viewPager.setCurrentItem(tab.getPosition(), true);

                StorageRoot root = (StorageRoot) tab.getTag();
                // setLocation runs before loadIfNeeded, so the new root and its acquired Analysis
                // are in place before any load starts.
                setLocation(root);

                loadIfNeeded();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        if (tabContainer != null) {
            topContainer.addView(tabContainer, 0);
        }

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    /**
     * Logs an analytics event, then maps each cache entry with a positive size to a file in the
     * APP_CACHES storage. It hands these files to DeleteOperation along with a confirmation title
     * and message, and stops the refresh indicator once a result comes back.
     */
    private void clearAppCaches(Analysis analysis) {
        Analytics.AnalyticsEvent clearCacheEvent = Analytics.getInstance().newEvent(
                "menu_analysis", "delete_all_cache");
        clearCacheEvent.put("loc", getFileLocation().getKey());
        clearCacheEvent.send();

        List<FileObject> deletedFiles = new ArrayList<>();

        List<Analysis.AnalysisEntry> appCaches = analysis.getAppCaches();
        FileStorage fs = ViewerRegistry.getByType(StorageLocation.APP_CACHES,
                currentLocationId());
        for (Analysis.AnalysisEntry cache : appCaches) {
            if (cache.getSize() <= 0) {
                continue;
            }
            // A path that throws while resolving is left out, and the remaining files are still
            // deleted.
            try {
                deletedFiles.add(fs.getFile(analysis.resolvePath(cache.getPath())));
            } catch (Exception e) {
            }
        }

        DeleteOperation.startDelete(StorageAnalysisFragment.this, fs,
                deletedFiles, 1, true,
                R.string.clear_cache_title, R.string.clear_cache_message,
                new Operation.Callback() {
                    @Override
                    public void onResult(Operation.Result result, String title, String message, ArrayList<String> summary) {
                        setRefreshing(false);
                    }

                    @Override
                    public void onCleared() {
                    }
                });

    }

    /**
     * Logs the event and has DeleteOperation empty the recycle bin of the current root, stopping
     * the refresh indicator when the result arrives.
     */
    private void emptyRecycleBin() {
        Analytics.getInstance().newEvent("menu_analysis",
                "empty_recycle_bin").send();
        DeleteOperation.emptyRecycleBin(StorageAnalysisFragment.this,
                currentLocation(), new Operation.Callback() {
                    @Override
                    public void onResult(Operation.Result result, String title, String message, ArrayList<String> summary) {
                        setRefreshing(false);
                    }

                    @Override
                    public void onCleared() {

                    }
                });
    }

    private void loadAd() {

        // No ad without getContext() or on low memory. adCard then stays null and showFiles leaves out the
        // ad slot.
        if (getContext() == null) {
            return;
        }

        if (UiUtils.isLowMemory(getContext())) {
            return;
        }

        // A failed load hides the card again. Opening the ad calls removeAdCard, which loads a
        // replacement.
        if (com.sollavex.filemanager.user.AdGate.shouldShowAnalysisAds()) {
            adCard = (CardView) LayoutInflater.from(getContext()).inflate(R.layout.card_ads,
                    getCurrentContainer(), false);
            adProgress = adCard.findViewById(R.id.ads_progress);

            if (isPro) {
                adCard.setVisibility(View.VISIBLE);
                if (adProgress != null) {
                    adProgress.setVisibility(View.VISIBLE);
                }
            } else {
                adCard.setVisibility(View.GONE);
            }
            AdManager.showAnalysisAd(getActivity(), new AdManager.NativeAdListener() {
                @Override
                public void onNativeAdLoaded(View view) {
                    showAdView(view);
                }

                @Override
                public void onNativeAdFailed(int errorCode) {
                    adCard.setVisibility(View.GONE);
                }

                @Override
                public void onNativeAdOpened() {
                    removeAdCard();
                }
            });
        }
    }

    /**
     * Destroys the current ad, drops the card, requests a new ad and redraws the cards, so the old
     * slot disappears until the new ad arrives.
     */
    private void removeAdCard() {
        if (adView != null) {
            AdManager.destroyAd(adView, getContext());
            adView = null;
        }
        adCard = null;
        loadAd();
        showFiles();
    }

    /**
     * The ad is ignored if the gate is now closed. Otherwise it hides the progress or reveals the
     * card, then keeps the view in adView so it can be destroyed later.
     */
    private void showAdView(View view) {
        if (!com.sollavex.filemanager.user.AdGate.shouldShowAnalysisAds()) {
            return;
        }

        if (isPro) {
            if (adProgress != null) {
                adProgress.setVisibility(View.GONE);
            }
        } else {
            adCard.setVisibility(View.VISIBLE);
        }
        adView = view;
        adCard.addView(view);
    }

    /**
     * Changes the root and acquires its Analysis. The previous Analysis stays in analyzers until
     * onDetach.
     */
    private void setLocation(StorageRoot location) {
        this.location = location;
        loadAnalyzer();
    }

    /**
     * Result is true when the analysis is loaded or finishes now, false when the walk fails,
     * and null when getContext() is null.
     */
    public static class AnalysisLoader extends AsyncTaskLoader<Boolean> {

        /**
         * The root to analyze, fixed when the loader is constructed.
         */
        StorageRoot location;

        public AnalysisLoader(Context context, StorageRoot location) {
            super(context);

            this.location = location;
        }

        /**
         * Returns at once when the analysis is already loaded; otherwise it runs the full analysis
         * on the loader's background thread.
         */
        @Override
        public Boolean loadInBackground() {
            if (getContext() == null) {
                return null;
            }
            Analysis analyzer = Analysis.getInstance(location);

            if (analyzer.isLoaded()) {
                // already loaded
                return true;
            }

            // analyze() reports a failed walk as false.
            return Analysis.getInstance(location).analyze();
        }

        /**
         * Loads on every start without keeping a result. A repeat start is cheap because
         * loadInBackground returns early once the analysis is loaded.
         */
        @Override
        protected void onStartLoading() {
            forceLoad();
        }
    }
}
