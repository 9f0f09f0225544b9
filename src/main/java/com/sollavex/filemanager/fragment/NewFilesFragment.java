/*
 * List fragment for the NEW_FILES location: it always uses the DateDown sort order, takes its
 * title from its file source's label, offers only a refresh menu, and turns off item selection and
 * folder navigation.
 */
package com.sollavex.filemanager.fragment;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.Strings;

public class NewFilesFragment extends FileListFragment {
    @Override
    protected Strings createSorter(Context c, String option) {
		Strings sort = Strings.toSortOrder("DateDown");
		return sort;
    }

    @Override
    protected String getRootTitle() {
        return getFileSource().getLabel(getContext());
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.NEW_FILES;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.list_refresh);
    }

    @Override
    protected boolean isSelectable() {
        return false;
    }

    @Override
    protected boolean isFolderNavigable() {
        return false;
    }

    @Override
    public boolean isSelectionEnabled() {
        return false;
    }
}
