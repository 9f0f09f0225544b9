package com.sollavex.filemanager.listener;

import android.view.ActionMode;
import android.view.Menu;

import com.sollavex.filemanager.appinfo.AppItem;

import java.util.List;

/** The page that hosts the app lists: told of clicks, selection and action-mode changes. */
public interface FileActionListener {
    void onAppInfoClicked(AppItem item);

    void onAppClicked(AppItem item);

    void onActionModeCreated(ActionMode actionMode, Menu menu);

    void onActionModeDestroyed();

    void onCheckedItemsChanged(List<AppItem> items);

    void onContentUpdated();

    void setEditMode(boolean editMode);
}
