/*
 * Shows analysis results as cards on the pages of a ViewPager inside a SwipeRefreshLayout.
 * Subclasses supply the page count, the Analysis source, a loader and the showFiles rendering.
 * setTitle, or onResume replaying a deferred call, runs loadIfNeeded. That either renders
 * already-loaded results with showFiles or calls setRefreshing, which invalidates the source,
 * clears the current page and starts loader 0. The loader's Boolean result then sends
 * onLoadFinished to showFiles or showError. onViewCreated must run before the card, refresh and
 * container methods, because it creates the pager adapter and the swipe view they use.
 */
package com.sollavex.filemanager.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.sollavex.filemanager.Analysis;
import com.sollavex.filemanager.Analysis.AnalysisEntry;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.icons.LocationIcons;
import com.sollavex.filemanager.intents.FileTypes;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.widget.CardPagerAdapter;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.List;

public abstract class CardListFragment extends BaseFileFragment implements
        LoaderManager.LoaderCallbacks<Boolean> {

    LinearLayout topContainer;
    ViewPager viewPager;

    private CardPagerAdapter pagerAdapter;
    /**
     * -1 marks the value as not yet read. getStorageType fills it from the "location_key" argument
     * on its first call and returns the cached value afterwards.
     */
    private int cachedLocation = -1;
    /**
     * True while a page other than the first is selected. onPageSelected sets it, and
     * canChildScrollUp reads it so that pull-to-refresh works only on page 0.
     */
    boolean pageScrolled;

    private SwipeRefreshLayout swipeRefresh;

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public boolean isSelectionEnabled() {
        return false;
    }

    @Override
    public void refreshList() {
    }

    @Override
    public void pasteFiles() {
    }

    @Override
    public boolean canNavigateUp() {
        return false;
    }

    /**
     * Card pages show no folders, so there is no path to open.
     */
    @Override
    public void openPath(String path) {
    }

    @Override
    public void setupViews() {
    }

    // set when a refresh is requested while the fragment is not added
    boolean refreshPending = false;

    /**
     * Number of pages that onViewCreated builds; the adapter gets one card container per page.
     */
    protected abstract int getPageCount();
    /**
     * The source whose isLoaded and isExpired state decides between showing results and reloading;
     * setRefreshing invalidates it.
     */
    protected abstract Analysis getFileSource2();
    /**
     * Returned from onCreateLoader for loader 0; its Boolean result decides between showFiles and
     * showError.
     */
    protected abstract AsyncTaskLoader<Boolean> createLoader();

    @Override
    public int getStorageType() {
        if (cachedLocation < 0) {
            cachedLocation = getArguments().getInt("location_key");
        }
        return cachedLocation;
    }

    @Override
    public Loader<Boolean> onCreateLoader(
            int id,
            Bundle args) {
        return createLoader();
    }

    protected void addCard(View v) {
        // A null view is ignored, so callers can pass createFileCard's result directly even when
        // it returns null for an empty group that should not be shown.
        if (v != null) {
            // A view can have only one parent, and addView throws if the child is still attached
            // elsewhere, so the view is detached first.
            if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            getCurrentContainer().addView(v);
        }
    }

    protected void showError() {

        LinearLayout container = getCurrentContainer();
        // Every card on the current page is replaced by a single error card, with sub set to 0 so
        // no sub message appears, followed by the bottom padding view.
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        container.addView(createMessageCard(inflater, container,
                R.string.error_loading, 0));
        View last = inflater.inflate(R.layout.card_last_padding, container,
                false);
        container.addView(last);

    }

    protected View createFileItemView(LayoutInflater inflater, ViewGroup parent,
            Analysis source, AnalysisEntry entry) {
        View item = inflater.inflate(R.layout.card_component_file_item, parent,
                false);
        String path = entry.getPath();
        // Directories get the generic folder icon; files get an icon chosen from the type of their
        // path.
        Drawable icon = entry.isDirectory() ?
                LocationIcons.getFileIcon(getContext(), null, true, false) :
                FileTypes.getIconDrawable(getContext(), path, false);

        ((ImageView) item.findViewById(R.id.icon)).setImageDrawable(icon);

        // file name
        if ("/".equals(path)) {
            ((TextView) item.findViewById(R.id.name)).setText("/");
        } else {
            ((TextView) item.findViewById(R.id.name))
                    .setText(PathUtils.getFileName(path));
        }

        ((TextView) item.findViewById(R.id.path))
                .setText(PathUtils.getParentPath(path));

        // file size
        String size = formatItemSize(entry.getSize());
        ((TextView) item.findViewById(R.id.size)).setText(size);

        return item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated without a parent; the fragment framework attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_card, null);
        return v;
    }

    protected View createFileCard(LayoutInflater inflater, ViewGroup container,
            Analysis source, int titleId, String description, long size,
            List<AnalysisEntry> files, int limit, boolean showEmptyFileCard) {

        // if the group is empty and showEmptyFileCard is false
        // return null.
        if (size == 0 && !showEmptyFileCard) {
            return null;
        }

        // inflate
        View v = inflater.inflate(R.layout.card_files, container, false);

        // set title
        ((TextView) v.findViewById(R.id.title)).setText(titleId);

        // set total size info.
        String totalSize = formatTotalSize(size);
        ((TextView) v.findViewById(R.id.size_info)).setText(totalSize);

        // description
        if (description != null) {
            ((TextView) v.findViewById(R.id.card_description))
                    .setText(description);
        } else {
            ((TextView) v.findViewById(R.id.card_description)).setVisibility(
                    View.GONE);
        }

        // files list
        LinearLayout fc = (LinearLayout) v.findViewById(R.id.files_container);

        // files
        for (int i = 0; i < limit; i++) {
            // The loop runs up to limit but adds only existing entries. For example, limit 5 with
            // 3 files adds 3 items, and limit 0 gives a card with a header and no items.
            if (files.size() > i) {
                AnalysisEntry e = files.get(i);
                // A null entry is skipped and sent as an urgent error report with the list size
                // and index, so the card shows fewer items instead of failing.
                if (e != null) {
                    View item = createFileItemView(inflater, fc, source, e);
                    fc.addView(item);
                } else {

                    ErrorReport r = CrashReporter.newErrorReport();

                    r.urgent();
                    r.message("!!!! CARD FRAGMENT LIST ITEM NULL !!!!");
                    r.detail("files : " + files.size() + ", i : " + i);
                    r.send();
                }
            }
        }

        return v;
    }

    View createMessageCard(LayoutInflater inflater, ViewGroup container,
            int main, int sub) {

        View v = inflater.inflate(R.layout.card_message, container, false);

        ((TextView) v.findViewById(R.id.main_message)).setText(main);

        TextView subView = (TextView) v.findViewById(R.id.sub_message);
        // A sub of 0 means no second line, so the view is hidden. Any other value is used as a
        // string resource id and shown.
        if (sub != 0) {
            subView.setVisibility(View.VISIBLE);
            subView.setText(sub);
        } else {
            subView.setVisibility(View.GONE);
        }
        return v;
    }

    protected abstract void showFiles();

    protected void loadIfNeeded() {

        // A source that is unloaded or expired is reloaded through setRefreshing(false), which
        // still starts the loader with the spinner shown. Only loaded, unexpired data is drawn at
        // once.
        if (!getFileSource2().isLoaded()
                || getFileSource2().isExpired()) {
            setRefreshing(false);
        } else {
            showFiles();
        }
    }

    String formatTotalSize(long size) {
        return FileUtils.formatFileSize(getAppContext(), size);
    }

    String formatItemSize(long size) {
        return FileUtils.formatMediumFileSize(getAppContext(), size);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible, the fragment redraws only from data that is already loaded. It
        // starts no load, so an unloaded source stays blank until setTitle or a pull-to-refresh.
        if (!hidden) {
            if (getFileSource2() != null) {
                if (getFileSource2().isLoaded()) {
                    showFiles();
                }
            }
        }
    }

    private CardPagerAdapter createPagerAdapter(int pages) {

        CardPagerAdapter adapter =
                new CardPagerAdapter(getContext());

        // Each page gets a placeholder tag and title from its index; for example, pages = 3 gives
        // TAG0/TITLE0 through TAG2/TITLE2.
        for (int i = 0; i < pages; i++) {

            adapter.addCard(viewPager, "TAG" + i, "TITLE" + i);
        }

        return adapter;
    }

    /**
     * Valid only after onViewCreated has set pagerAdapter and viewPager; before that they are null.
     */
    protected LinearLayout getCurrentContainer() {
        return pagerAdapter.getCardContainer(viewPager.getCurrentItem());
    }

    /**
     * Loader id 0 is the only one used. If getLoader(0) finds none it is created with initLoader, otherwise
     * restarted with restartLoader.
     */
    private void startLoader(boolean force) {
        if (!isAdded()) {
            return;
        }

        // startLoader is called with true from setRefreshing, so the spinner is shown before the
        // load begins.
        setRefreshing3(force);

        // getLoader(0) is null on the first call. Later calls restart the loader, because
        // initLoader on an existing loader would hand back its previous result instead of loading
        // again.
        if (getLoaderManager().getLoader(0) == null) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }

    }

    @Override
    public void onLoaderReset(Loader<Boolean> arg0) {

    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader,
            Boolean data) {

        // The spinner is turned off whatever the result and before the isAdded check; setRefreshing3
        // does its own check.
        setRefreshing3(false);

        if (!isAdded()) {
            return;
        }

        // A null or false result is treated as a failed load and shows the error card.
        if (data == null || !data) {
            showError();
        } else {
            showFiles();
        }

    }

    /**
     * Sets this fragment be refreshing status.
     * Depending on refresh status show/hide refresh view.
     * @param refreshing == true, then show refresh view.
     * == false, then hide refresh view.
     */
    protected void setRefreshing3(final boolean refreshing) {
        // post to the thread.
        if (!isAdded()) {
            return;
        }

        // The change is posted so that it runs on the UI thread. The comparison skips calling
        // setRefreshing when the spinner is already in the requested state.
        swipeRefresh.post(new Runnable() {

            @Override
            public void run() {
                if (swipeRefresh.isRefreshing() != refreshing) {
                    swipeRefresh.setRefreshing(refreshing);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replays a refresh requested while isAdded() was false. setTitle ignores its argument, so the
        // empty string only triggers loadIfNeeded.
        if (refreshPending) {
            refreshPending = false;
            setTitle("");
        }
    }

    /**
     * The title argument is never used; this only loads data, or defers the load until onResume.
     */
    @Override
    public void setTitle(String title) {
        if (!isAdded()) {
            refreshPending = true;
            return;
        }
        loadIfNeeded();
    }

    @Override
    public void setRefreshing(boolean force) {

        // With no context the fragment is detached, so the method returns before touching the
        // source or the views.
        if (getContext() == null) {
            return;
        }

        getFileSource2().invalidate();
        if (force) {
            getFileSource2().invalidate();
        }

        // clean all cards
        getCurrentContainer().removeAllViews();

        // The loader is always started with the spinner on, whatever value force has.
        startLoader(true);
        return;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        topContainer = (LinearLayout) view.findViewById(R.id.top_container);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // The adapter has to be in place here because getCurrentContainer and canChildScrollUp
        // read it.
        pagerAdapter = createPagerAdapter(getPageCount());
        viewPager.setAdapter(pagerAdapter);

        swipeRefresh = (SwipeRefreshLayout)
                view.findViewById(R.id.swipe_refresh_layout);

        // The pull gesture reloads through setRefreshing(true), the same path that loadIfNeeded
        // uses.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setRefreshing(true);
            }
        });

        swipeRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(
                    SwipeRefreshLayout parent,
                    View child) {

                // Returning true tells the layout that the child can still scroll, which blocks
                // the pull. Pages other than 0 are always blocked, and page 0 allows the pull only
                // when its card view is at the top, that is, when canScrollVertically(-1) is
                // false.
                if (pageScrolled) {
                    return true;
                }

                return pagerAdapter.getCardView(viewPager.getCurrentItem())
                        .canScrollVertically(-1);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 clears the flag and any other page sets it; for example, selecting
                // page 2 gives true.
                pageScrolled = position != 0;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        setHasOptionsMenu(true);
    }
}
