/*
 * Shows one page of apps as either a list or a grid and turns multi-choice selection into
 * callbacks on a FileActionListener. Both views are built once, each with its own adapter.
 * showLayout picks one of them from the stored view type, and currentView and currentAdapter then
 * route checks, filtering, clicks and selection queries to that pair. setItems gives the same
 * items to both adapters, so switching layouts needs no reload. Each check change updates the
 * action-mode title and invalidates the mode, whose prepare step reports the checked items to the
 * listener.
 */
package com.sollavex.filemanager.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.listener.FileActionListener;
import com.sollavex.filemanager.appinfo.AppItem;
import com.sollavex.filemanager.user.AppSession;
import com.sollavex.filemanager.user.FolderSettings;

import java.util.List;
import java.util.Map;

/***
 * Page view that lists apps in a list or a grid and handles multi-choice selection.
 */
public class AppListView extends LinearLayout implements AbsListView.MultiChoiceModeListener,
        View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;  // Used in modes 0 and 1
    private GridView gridView;  // Used in grid mode
    /**
     * Whichever of listView and gridView is shown; showLayout sets it, and the selection, count
     * and check paths read it.
     */
    private AbsListView currentView;

    private FileActionListener listener;

    private FileAdapter listAdapter;  // Used in modes 0 and 1
    private FileAdapter gridAdapter;  // Used in grid mode
    /**
     * Adapter paired with currentView. Positions from clicks and tags are resolved against it, so
     * they refer to its current, possibly filtered, contents.
     */
    private FileAdapter currentAdapter;

    private Context context;

    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode, which is what
     * isActionModeActive reports.
     */
    private ActionMode actionMode;

    public AppListView(Context context, FileActionListener listener) {
        super(context);
        this.context = context;
        // setupViews runs before the listener is stored, so the listener is still null during
        // setup; every listener call in this class checks for null first.
        setupViews();
        this.listener = listener;
    }

    /**
     * Returns true only when select-all is pressed while every shown row is already checked: that
     * press ends the mode, and the caller also finishes it. Otherwise select-all checks each row
     * from 0 to getCount()-1 and returns false, which leaves the mode open; any other id also
     * returns false.
     */
    private boolean handleMenuItem(int itemId) {
        switch (itemId) {
            case R.id.menu_select_all:
                // With 10 rows and 10 checked the sizes match, so a second select-all works as
                // deselect: closing the modal mode clears the checks.
                if (getCheckedItems().size() == currentAdapter.getCount()) {
                    finishActionMode();
                    return true;
                }
                for (int i = 0; i < currentAdapter.getCount(); ++i) {
                    currentView.setItemChecked(i, true);
                }
                break;
            default:
                return false;
        }
        return false;
    }

    private void setupViews() {
        View root = LayoutInflater.from(context).inflate(R.layout.app_list_layout,
                this, false);
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        listView = root.findViewById(R.id.list);
        gridView = root.findViewById(R.id.grid);

        // Only the list adapter gets this callback, so it always toggles rows in listView. In
        // MULTIPLE_MODAL mode, checking the first row this way starts the action mode.
        FileAdapter.OnItemCheckListener checkListener = new FileAdapter.OnItemCheckListener() {
            @Override
            public void onItemChecked(int index) {
                listView.setItemChecked(index, !listView.isItemChecked(index));
            }
        };

        // Mode 0 is only the starting value, because showLayout sets the list mode later. Row
        // checkboxes are enabled only when AppSession reports a debug build.
        listAdapter = new FileAdapter(context, 0,
                this, checkListener, AppSession.isDebugBuild());
        // The grid adapter gets no check listener and no checkbox, so grid cells are selected only
        // through the grid view's own modal choice handling.
        gridAdapter = new FileAdapter(context, 2,
                this, null, false);

        listView.setAdapter(listAdapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        listView.setOnItemClickListener(this);

        gridView.setAdapter(gridAdapter);
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(this);
        gridView.setOnItemClickListener(this);

        // Applies the saved layout for the app location once both views exist. reloadItems repeats
        // this call to pick up a changed setting.
        showLayout(FolderSettings.getViewType(context, StorageLocation.APP,
                0, null, false));
    }

    private void notifyInfoClicked(AppItem item) {
        if (listener != null) {
            listener.onAppInfoClicked(item);
        }
    }

    /**
     * Modes 0 and 1 share the list view and differ only in what the adapter binds; any other value
     * selects the grid. Setting the adapter again after the swap makes the shown view rebind with
     * the current mode.
     */
    private void showLayout(int viewMode) {
        if (viewMode == 0 || viewMode == 1) {
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            currentView = listView;
            currentAdapter = listAdapter;
            listAdapter.setMode(viewMode);
        } else {
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            currentView = gridView;
            currentAdapter = gridAdapter;
        }
        currentView.requestFocus();
        currentView.setAdapter(currentAdapter);
    }

    public void finishActionMode() {
        if (actionMode == null) {
            return;
        }
        actionMode.finish();
    }

    public void invalidateActionMode() {
        if (actionMode == null) {
            return;
        }
        actionMode.invalidate();
    }

    public boolean isActionModeActive() {
        return actionMode != null;
    }

    public void reloadItems() {
        showLayout(FolderSettings.getViewType(context, StorageLocation.APP,
                0, null, false));
    }

    public List<AppItem> getCheckedItems() {
        // Passes the shown view and adapter, so only checks in the active layout are collected.
        return ListSelectionUtils.getCheckedItems(currentView, currentAdapter, false);
    }

    public GridView getGridView() {
        return gridView;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Filtering runs asynchronously and only on the shown adapter; the hidden adapter is not
     * filtered.
     */
    public void filterItems(String keyword) {
        if (currentAdapter != null) {
            currentAdapter.getFilter().filter(keyword);
        }
    }

    /**
     * Both adapters get the same list and map, so either layout is ready when showLayout switches.
     */
    public void setItems(List<AppItem> items, Map<String, PackageInfo> packageInfos) {
        listAdapter.updateItems(items, packageInfos);
        gridAdapter.updateItems(items, packageInfos);
        currentAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (handleMenuItem(item.getItemId())) {
            mode.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.info:
                // The tag is the row index stored when the row was bound. A row bound before a
                // filter shrank the list can carry an index past the end, which the bound check
                // rejects.
                int position = (Integer)view.getTag();
                if (position >= currentAdapter.getCount()) return;
                AppItem item = currentAdapter.getItem(position);
                notifyInfoClicked(item);
                break;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Stored so finishActionMode and invalidateActionMode can reach the mode; returning true
        // lets the mode start.
        this.actionMode = actionMode;
        if (listener != null) {
            listener.onActionModeCreated(actionMode, menu);
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Cleared first, so isActionModeActive is already false when the listener learns the mode
        // ended.
        actionMode = null;
        if (listener != null) {
            listener.onActionModeDestroyed();
        }
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The title shows checked over total, for example 3/10. Invalidating makes
        // onPrepareActionMode run and pass the new selection to the listener.
        mode.setTitle(currentView.getCheckedItemCount() + "/" + currentView.getCount());
        mode.invalidate();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppItem item = currentAdapter.getItem(position);
        if (listener != null) {
            listener.onAppClicked(item);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if (listener != null) {
            listener.onCheckedItemsChanged(getCheckedItems());
        }
        // Returning false tells the framework this step did not change the menu; its purpose is to
        // report the checked items each time the mode is invalidated.
        return false;
    }
}
