/*
 * Lists the recycle bin for the current storage as a read-only virtual list, always sorted
 * "DateDownNoSeparate", with selection turned off. The options menu's empty action runs
 * DeleteOperation.emptyRecycleBin with the current storage root. The bottom menu's restore and
 * permanently-delete actions first invalidate the analysis for the current storage type, then pass
 * to the superclass. Storage type 0 maps to the default analysis and a null root. Any other type
 * maps to the root from Analysis.getStorageRoot.
 */
package com.sollavex.filemanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.sollavex.filemanager.Analysis;
import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.Strings;
import com.sollavex.filemanager.operation.DeleteOperation;
import com.sollavex.filemanager.operation.Operation;

import java.util.ArrayList;
import java.util.List;

public class RecycleBinFragment extends FileListFragment {

    /**
     * Uses the same type-0 split as getCurrentStorage, so the invalidated analysis matches the
     * root used for emptying.
     */
    private Analysis getSelectedAnalysis() {
        if (getStorageType() == 0) {
            return Analysis.getDefault();
        } else {
            return Analysis.getInstance(Analysis.getStorageRoot(getStorageType()));
        }
    }

    private StorageRoot getCurrentStorage() {
        if (getStorageType() == 0) {
            // A null root for the default storage is passed straight to emptyRecycleBin.
            return null;
        }
        return Analysis.getStorageRoot(getStorageType());
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return getDefaultItemClickListener();
    }

    @Override
    protected AdapterView.OnItemClickListener getAlternateItemClickListener() {
        return getDefaultItemClickListener();
    }

    @Override
    protected Strings createSorter(Context context, String defaultSort) {
        // The defaultSort argument is ignored.
        return Strings.toSortOrder("DateDownNoSeparate");
    }

    @Override
    protected String getRootTitle() {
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
        return true;
    }

    @Override
    public boolean canSelect() {
        // cannot select recycle bin.
        return false;
    }

    @Override
    public boolean isSelectionEnabled() {
        // cannot select recycle bin.
        return false;
    }

    @Override
    protected boolean isRecycleBinList() {
        // Marks this list as the recycle bin list for the superclass.
        return true;
    }

    @Override
    protected boolean isVirtualList() {
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private void onEmptyRecycleBinClicked() {
        Analytics.getInstance().event(
                "menu_recycle_bin", "empty_recycle_bin").send();

        DeleteOperation.emptyRecycleBin(this,
                getCurrentStorage(),
                new Operation.Callback() {
                    @Override
                    public void onCleared() {
                    }

                    @Override
                    public void onResult(Operation.Result result,
                                         String err,
                                         String detail,
                                         ArrayList<String> paths) {
                        if (result == Operation.Result.FAILURE) {
                            // On a storage permission failure this asks for SD card access and
                            // returns, so no refresh follows.
                            if ("NEED_STORAGE_PERMISSION".equals(err)) {
                                // need sdcard permissions
                                handleSdcardAccess(StorageRoot.sdCard);
                                return;
                            }
                        }

                        // Reached on success or on any failure other than a missing storage
                        // permission.
                        setRefreshing(false);
                    }
                });
    }


    @Override
    protected boolean onFileMenuItem(int menuId, List<FileObject> selectedFiles, boolean moved) {
        switch (menuId) {
            case R.id.bottom_menu_restore:
            case R.id.bottom_menu_permanently_delete:
                // clear the recycle bin analysis.
                getSelectedAnalysis().invalidate();
                break;

            default:
                break;
        }
        return super.onFileMenuItem(menuId, selectedFiles, moved);
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.RECYCLE_BIN;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        inflateMenu(menuInflater, menu, R.menu.list_recycle_bin);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_empty:
                onEmptyRecycleBinClicked();
                // Returning true consumes the event, so the superclass never sees menu_empty.
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void updateMultiMenu(List<FileObject> selectedFiles) {
        super.updateMultiMenu(selectedFiles);

        // Restore and permanently delete stay enabled for multiple selections, set after the
        // superclass update.
        getBottomMenu().setItemEnabled(R.id.bottom_menu_restore, true);
        getBottomMenu().setItemEnabled(R.id.bottom_menu_permanently_delete, true);
    }

    @Override
    protected void updateSingleMenu(FileObject selectedFile) {
        super.updateSingleMenu(selectedFile);

        getBottomMenu().setItemEnabled(R.id.bottom_menu_restore, true);
        getBottomMenu().setItemEnabled(R.id.bottom_menu_permanently_delete, true);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void setupBottomMenu() {
        super.setupBottomMenu();

        getBottomMenu().setItemVisible(R.id.bottom_menu_copy, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_cut, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_rename, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_more, false);
        // The generic delete is hidden; the permanent delete and restore items added below take
        // its place.
        getBottomMenu().setItemVisible(R.id.bottom_menu_delete, false);
        getBottomMenu().addItem(R.id.bottom_menu_restore, R.string.menu_restore,
                R.drawable.ic_restore, bottomMenuListener);
        getBottomMenu().addItem(R.id.bottom_menu_permanently_delete, R.string.menu_permanently_delete,
                R.drawable.ic_delete_forever, bottomMenuListener);
    }


}
