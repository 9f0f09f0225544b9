/*
 * Shows the recycle bin as a single-page card list: the recycle bin card, an optional native ad
 * card, then a padding card. onAttach takes the default Analysis and starts analyzing.
 * RecycleBinLoader runs the analysis in the background if it is not yet loaded. When an ad request
 * is pending, the loader then waits up to 1.5 seconds on the shared LoadState latch, which the ad
 * callbacks release. After a successful load, an empty bin sends the user to "empty_recycle_bin",
 * with a toast only on the first load after attach. The card's clear button empties the bin, and
 * tapping the card or its more button opens the full recycle bin through MainActivity.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.sollavex.filemanager.Analysis;
import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.ads.AdManager;
import com.sollavex.filemanager.bookmark.Bookmark;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.operation.DeleteOperation;
import com.sollavex.filemanager.operation.Operation;
import com.sollavex.filemanager.user.AdGate;
import com.sollavex.filemanager.util.Logger2;
import com.sollavex.filemanager.util.UiUtils;
import com.sollavex.filemanager.listener.ClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RecycleBinCardFragment extends CardListFragment {

    static {
        // The returned logger is not stored; this only calls getClassLogger once when the class
        // loads.
        AppLogger.getClassLogger(RecycleBinCardFragment.class);
    }

    /**
     * Set in onAttach and null before then, which is why onDetach checks for null.
     */
    private Analysis analysis;
    /**
     * Stays null when no ad is requested. Otherwise addAdCard inflates it hidden, and it becomes
     * visible only once an ad view is added.
     */
    private CardView adCard;
    /**
     * Kept so the ad can be destroyed when the card is refreshed or the fragment is destroyed.
     */
    private View adView;
    /**
     * Passed to every loader made by createLoader, so this fragment's ad callbacks can end a
     * loader's wait.
     */
    private LoadState loadState = new LoadState();

    /**
     * The latch has a count of one, so the single countDown in releaseAdLatch frees any waiting
     * loader. loading marks that an ad request is pending.
     */
    static class LoadState {
        CountDownLatch latch = new CountDownLatch(1);
        boolean loading;
    }

    /**
     * Yields TRUE or FALSE from the analysis, or null when there is no context.
     */
    public static class RecycleBinLoader extends AsyncTaskLoader<Boolean> {

        Analysis analysis;
        LoadState state;

        public RecycleBinLoader(Context context, Analysis analysis, LoadState state) {
            super(context);
            this.analysis = analysis;
            this.state = state;
        }

        @Override
        public Boolean loadInBackground() {
            if (getContext() == null) {
                // onLoadFinished skips all of its handling for a null result.
                return null;
            }

            boolean loadSucceeded = true;
            // A loaded analysis counts as success without analyzing again.
            if (!analysis.isLoaded()) {
                loadSucceeded = analysis.analyze();
            }

            // wait a little for the ad to arrive before showing the cards
            if (state.loading) {
                try {
                    // If the ad loads after 400 ms, countDown ends the wait early. If it neither
                    // loads nor fails, await returns after 1500 ms and the cards show without it.
                    // The boolean that await returns is ignored.
                    state.latch.await(1500L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) { // ignore
                }
                // Cleared so later loads skip the wait unless addAdCard sets the flag again.
                state.loading = false;
            }

            return loadSucceeded;
        }

        @Override
        protected void onStartLoading() {
            // Forces a new load on every start instead of reusing an earlier result.
            forceLoad();
        }
    }

    private boolean attached; // 只有在attach时才弹出提示

    /**
     * When there is no context, memory is low or the gate refuses, it returns before setting
     * loading, so the loader does not wait.
     */
    private void addAdCard() {
        if (getContext() == null) {
            return;
        }
        if (UiUtils.isLowMemory(getContext())) {
            return;
        }
        if (!AdGate.shouldShowRecycleBinAds()) {
            return;
        }

        // Set before the request goes out, so a loader that starts meanwhile waits for the ad.
        loadState.loading = true;

        // add an ad card if necessary.
        adCard = (CardView) LayoutInflater.from(getContext())
                .inflate(R.layout.card_ads, getCurrentContainer(), false);
        adCard.setVisibility(View.GONE);
        AdManager.showRecycleBinAd(getActivity(), new AdManager.NativeAdListener() {
            @Override
            public void onNativeAdOpened() {
                // Opening an ad replaces it: the old view is destroyed, a new ad is requested and
                // the cards are rebuilt.
                refreshAdCard();
            }

            @Override
            public void onNativeAdLoaded(View ad) {
                showAdView(ad);
            }

            @Override
            public void onNativeAdFailed(int errorCode) {
                // A failed ad only releases the wait, so the card stays hidden.
                releaseAdLatch();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attached = true;

        // Always the default analysis here, whatever the storage type.
        analysis = Analysis.getDefault();
        analysis.startAnalyzing();
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.RECYCLE_BIN_CARD;
    }

    @Override
    protected void showFiles() {
        LinearLayout container = getCurrentContainer();
        // Rebuilds every card from scratch, so refreshAdCard can call this to swap in a new ad
        // card.
        container.removeAllViews();

        Analysis source = getFileSource2();
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // recycle bin card
        View v = createRecycleBinCard(inflater, container, source);
        v.requestFocus();
        addCard(v);

        // ads card
        if (adCard != null && AdGate.shouldShowRecycleBinAds()) {
            addCard(adCard);
        }

        // padding card
        addCard(inflater.inflate(R.layout.card_last_padding, container, false));
    }

    private void releaseAdLatch() {
        loadState.loading = false;
        loadState.latch.countDown();
    }

    private void refreshAdCard() {
        if (adView != null) {
            AdManager.destroyAd(adView, getContext());
            adView = null;
        }

        // Cleared so addAdCard inflates a fresh card. If addAdCard returns early, showFiles then
        // shows no ad card.
        adCard = null;

        addAdCard();
        showFiles();
    }

    private void showAdView(View ad) {
        // The latch is released first, even when the gate then rejects the ad, so an arrived ad
        // never leaves the loader waiting for the full timeout.
        releaseAdLatch();

        if (!AdGate.shouldShowRecycleBinAds()) {
            return;
        }

        adView = ad;
        adCard.setVisibility(View.VISIBLE);
        adCard.addView(ad);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        inflateMenu(menuInflater, menu, R.menu.list_refresh);
    }

    @Override
    public String getTitle() {
        return getFileSource().getLabel(getContext());
    }

    @Override
    public void onDestroy() {
        // The ad is destroyed and removed from its card before super.onDestroy runs.
        if (adView != null) {
            AdManager.destroyAd(adView, getContext());
            adCard.removeView(adView);
            adView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (analysis != null) {
            analysis.stopAnalyzing();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // Only hiding the page invalidates the analysis; showing it again does nothing here.
            getFileSource2().invalidate();
        }
    }

    @Override
    protected Analysis getFileSource2() {
        return analysis;
    }

    @Override
    protected AsyncTaskLoader<Boolean> createLoader() {
        // Each new loader gets the current analysis and the shared loadState.
        return new RecycleBinLoader(getActivity(), getFileSource2(), loadState);
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
        super.onLoadFinished(loader, success);

        // Both null and false skip the empty check and leave attached unchanged.
        if (success != null && success) {
            if (isRecycleBinEmpty(getFileSource2())) {
                // The toast appears only on the first successful load after attach, and only while
                // the fragment is still added. The navigation below happens either way.
                if (attached && isAdded()) {
                    Toast.makeText(getContext(), R.string.recycle_bin_is_empty, Toast.LENGTH_LONG)
                            .show();
                }

                navigateTo("empty_recycle_bin");
            }
            // Reset after every successful load, empty or not, so later reloads stay silent.
            attached = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Null entries count as empty. Otherwise the bin is empty only when both the total size is 0
     * and the list has no entries. For example, size 0 with 2 entries, or size 1024 with 0
     * entries, is not empty.
     */
    public static boolean isRecycleBinEmpty(Analysis analysis) {
        List<Analysis.AnalysisEntry> stats = analysis.getEntries();
        if (stats == null) {
            Logger2.d("no recycle bin info in analysis");
            return true;
        }

        boolean result = true;
        if (analysis.getTotalSize() != 0L || analysis.getEntries().size() != 0) {
            result = false;
        }

        return result;
    }


    View createRecycleBinCard(final LayoutInflater inflater, final ViewGroup container,
                              Analysis analysis) {
        View cardView;

        // Only the content differs between the branches: the empty message when empty, null
        // otherwise.
        if (isRecycleBinEmpty(analysis)) {
            cardView = createFileCard(inflater, container, analysis, R.string.recycle_bin,
                    getString(R.string.recycle_bin_is_empty), analysis.getTotalSize(), analysis.getEntries(),
                    4, true);
        } else {
            cardView = createFileCard(inflater, container, analysis, R.string.recycle_bin,
                    null, /* content */
                    analysis.getTotalSize(), analysis.getEntries(), 4, true);
        }

        // The buttons are wired only when createFileCard returns a view.
        if (cardView != null) {
            Button clear = (Button) cardView.findViewById(R.id.clear);
            clear.setVisibility(View.VISIBLE);
            clear.setText(R.string.menu_empty);
            clear.setOnClickListener(new ClickListener(350L) {
                @Override
                public void onClicked(View v) {
                    // Storage type 0 skips the SD card check. For other types, a true result from
                    // handleSdcardAccess ends the click without emptying.
                    if (getStorageType() != 0) {
                        StorageRoot sr = Analysis.getStorageRoot(getStorageType());
                        if (handleSdcardAccess(sr)) {
                            return;
                        }
                    }

                    // Runs emptyRecycleBin, which passes a null root whatever storage type passed
                    // the check above.
                    emptyRecycleBin();
                }
            });

            // Shared by the more button and the whole card. The cast requires getActivity() to be a
            // MainActivity.
            ClickListener more = new ClickListener() {
                @Override
                public void onClicked(View v) {
                    Bookmark bookmark = Bookmark.forLocation(
                            getActivity(), StorageLocation.RECYCLE_BIN, getStorageType());

                    ((MainActivity) getActivity()).openBookmark(
                            getFileLocation(), getStorageType(), bookmark, "recycle_bin_card");
                }
            };
            cardView.findViewById(R.id.more).setOnClickListener(more);
            cardView.setOnClickListener(more);
        }


        return cardView;
    }

    private void emptyRecycleBin() {
        Analytics.getInstance().event(
                "menu_recycle_bin", "empty_recycle_bin").send();
        DeleteOperation.emptyRecycleBin(this,
                null /* root */, new Operation.Callback() {
                    @Override
                    public void onCleared() {
                    }

                    @Override
                    public void onResult(Operation.Result result,
                                         String err, String detail,
                                         ArrayList<String> paths) {
                        if (result == Operation.Result.FAILURE) {
                            // A storage permission failure goes to SD card access and returns
                            // without refreshing. Success and every other failure fall through to
                            // the refresh.
                            if ("NEED_STORAGE_PERMISSION".equals(err)) {
                                // need sdcard permissions
                                handleSdcardAccess(StorageRoot.sdCard);
                                return;
                            }
                        }

                        setRefreshing(false);
                    }
                });

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ad request starts only once the view exists, because addAdCard inflates against
        // getCurrentContainer.
        addAdCard();
    }

    @Override
    protected boolean canShowDesktopAds() {
        return false;
    }

    @Override
    protected int getPageCount() {
        return 1;
    }
}
