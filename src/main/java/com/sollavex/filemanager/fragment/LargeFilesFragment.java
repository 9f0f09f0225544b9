/*
 * Lists the files under a storage root, largest first, with the Analysis controller for that root
 * behind the list. The controller starts analyzing when the fragment attaches and stops when it
 * detaches. Each setRefreshing call asks it to refresh before the base class handles the call.
 * Search, the FAB and selection mode are off, and rename and more are disabled in the bottom menu.
 * A properties item is added, visible only when one file is selected.
 */
package com.sollavex.filemanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.sollavex.filemanager.Analysis;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.Strings;

import java.util.List;

public class LargeFilesFragment extends FileListFragment {
    @Override
    protected Strings createSorter(Context context, String criteria) {
        return Strings.toSortOrder("SizeDown");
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
    protected boolean isSelectable() {
        return true;
    }

    /**
     * Looked up on each call from the root of this storage type rather than kept in a field.
     */
    Analysis getController() {
        return Analysis.getInstance(Analysis.getStorageRoot(getStorageType()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getController().startAnalyzing();
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.LARGE_FILES;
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
    protected void updateMultiMenu(List<FileObject> selected) {
        super.updateMultiMenu(selected);
        // Properties is hidden for a multiple selection; updateSingleMenu shows it again when one
        // item is selected.
        getBottomMenu().setItemVisible(R.id.bottom_menu_properties, false);
    }

    @Override
    protected void updateSingleMenu(FileObject selected) {
        super.updateSingleMenu(selected);
        getBottomMenu().setItemVisible(R.id.bottom_menu_properties, true);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // The controller refresh runs on every call, including when refreshing is false.
        getController().refresh();
        super.setRefreshing(refreshing);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getBottomMenu().setItemEnabled(R.id.bottom_menu_rename, false);
        getBottomMenu().setItemEnabled(R.id.bottom_menu_more, false);
        // The properties item uses the same bottomMenuListener as the base menu items.
        getBottomMenu().addItem(R.id.bottom_menu_properties,
                R.string.menu_properties, R.drawable.ic_info_outline,
                bottomMenuListener);
    }
}
