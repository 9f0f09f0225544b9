/*
 * Presents a storage's app caches as a read-only, non-selectable virtual file list. The list
 * always uses a fixed sort order, whatever default sort is passed in. Attaching the fragment
 * starts the cache analysis for the current storage type, and detaching stops it. A refresh
 * invalidates that analysis before the superclass handles the refresh. The bottom menu hides copy,
 * cut, rename and more, and adds a properties item that is enabled for a single selection and
 * disabled for several.
 */
package com.sollavex.filemanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;

import com.sollavex.filemanager.Analysis;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.Strings;

import java.util.List;

public class AppCachesFragment extends FileListFragment {

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        // The primary and alternate clicks both go to the default listener, so the two behave the
        // same.
        return getDefaultItemClickListener();
    }

    @Override
    protected AdapterView.OnItemClickListener getAlternateItemClickListener() {
        return getDefaultItemClickListener();
    }

    @Override
    public boolean canSelect() {
        // cannot select app caches.
        return false;
    }

    @Override
    public boolean isSelectionEnabled() {
        // cannot select app caches.
        return false;
    }

    @Override
    protected Strings createSorter(Context context, String defaultSort) {
        // The defaultSort argument is ignored, so the list is always ordered "RecursiveDown".
        return Strings.toSortOrder("RecursiveDown");
    }

    @Override
    protected String getRootTitle() {
        // The root title is the file source's own label, not a fixed string.
        return getFileSource().getLabel(getContext());
    }

    @Override
    protected boolean showsPathBar() {
        return false;
    }

    @Override
    protected boolean isSelectable() {
        return false;
    }

    @Override
    protected boolean isReadOnly() {
        return true;
    }

    @Override
    protected boolean hasSuitableApp(String path) {
        // Reports a suitable app for every path without looking at the path.
        return true;
    }

    @Override
    protected boolean isVirtualList() {
        return true;
    }

    Analysis getCachesAnalysis() {
        // Looked up again on each call from the current storage type, so onAttach and onDetach reach the
        // analysis for whichever type is set at that moment.
        return Analysis.getInstance(Analysis.getStorageRoot(getStorageType()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // add analyzing task to analyze all caches in this storage.
        getCachesAnalysis().startAnalyzing();
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.APP_CACHES;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        inflateMenu(menuInflater, menu, R.menu.list_refresh);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Pairs with startAnalyzing in onAttach. It runs after super.onDetach.
        getCachesAnalysis().stopAnalyzing();
    }

    @Override
    protected void updateMultiMenu(List<FileObject> selectedFiles) {
        super.updateMultiMenu(selectedFiles);

        // Properties is disabled whenever several files are selected. It is set after super, so it
        // overrides whatever the superclass set for that item.
        getBottomMenu().setItemEnabled(R.id.bottom_menu_properties, false);
    }

    @Override
    protected void updateSingleMenu(FileObject selectedFile) {
        super.updateSingleMenu(selectedFile);

        // With exactly one file selected, properties is enabled again, after the superclass has
        // updated the rest of the menu.
        getBottomMenu().setItemEnabled(R.id.bottom_menu_properties, true);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // The analysis is invalidated before the superclass sees the flag, for both true and
        // false.
        getCachesAnalysis().invalidate();
        super.setRefreshing(refreshing);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void setupBottomMenu() {
        super.setupBottomMenu();
        // These hides run after the superclass setup, so they apply to the items it set up.
        getBottomMenu().setItemVisible(R.id.bottom_menu_copy, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_cut, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_rename, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_more, false);

        // The properties item shares bottomMenuListener with the inherited bottom menu items.
        getBottomMenu().addItem(R.id.bottom_menu_properties, R.string.menu_properties,
                R.drawable.ic_info_outline, bottomMenuListener);
    }
}
