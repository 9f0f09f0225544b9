/*
 * Lists folders under a storage root ordered by recursive size, largest first, with the Analysis
 * controller for that root behind the list. The controller is stopped on detach and refreshed on
 * every setRefreshing call before the base class handles it. Search, the FAB and selection mode
 * are switched off, and the options menu is inflated from list_refresh.
 */
package com.sollavex.filemanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

import com.sollavex.filemanager.Analysis;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.Strings;

public class LargeFoldersFragment extends FileListFragment {
    @Override
    protected Strings createSorter(Context context, String criteria) {
        return Strings.toSortOrder("RecursiveDown");
    }

    @Override
    protected String getRootTitle() {
        return getFileSource().getLabel(requireContext());
    }

    @Override
    protected boolean supportsPathFilter(String path) {
        return true;
    }

    @Override
    protected boolean supportsSorting() {
        return true;
    }

    /**
     * Looked up on each call from the root of this storage type.
     */
    Analysis getController() {
        return Analysis.getInstance(Analysis.getStorageRoot(getStorageType()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The Analysis controller runs from attach until onDetach stops it.
        getController().startAnalyzing();
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.LARGE_FOLDERS;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.list_refresh);
    }

    @Override
    protected boolean supportsRefresh() {
        return true;
    }

    @Override
    protected boolean showsFab() {
        return false;
    }

    @Override
    protected boolean supportsSearch() {
        return false;
    }

    @Override
    public boolean isSelectionEnabled() {
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getController().stopAnalyzing();
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Refreshes the controller even when refreshing is false.
        getController().refresh();
        super.setRefreshing(refreshing);
    }
}
