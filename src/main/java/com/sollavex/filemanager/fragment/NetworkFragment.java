/*
 * Shows the user's cloud storage accounts as a list, with a footer row for adding another account,
 * inside a MainActivity host. The list is reloaded from StorageProviders whenever setRefreshing
 * runs (on resume, location change, reload and deletion), and the boolean argument is ignored.
 * Checking rows starts an action mode. Entering it hides the footer's add button and shows a
 * bottom menu with rename, delete and add-to-home-screen actions for the checked rows. Leaving the
 * mode reverses that. Clicking a row opens it through the host's "cloud_fragment" location
 * handler, and clicking the footer opens the add-cloud dialog.
 */
package com.sollavex.filemanager.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.Analytics.AnalyticsEvent;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.operation.ClipboardManager2;
import com.sollavex.filemanager.dialog.DeleteItemsDialog;
import com.sollavex.filemanager.dialog.RenameFileDialog2;
import com.sollavex.filemanager.intents.StorageProviders;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.listener.ClickListener;
import com.sollavex.filemanager.listener.DeletionCallback;
import com.sollavex.filemanager.listener.FileOperationListener;
import com.sollavex.filemanager.listener.ItemClickListener;
import com.sollavex.filemanager.cache.LocationItem;
import com.sollavex.filemanager.user.AppSession;
import com.sollavex.filemanager.widget.BottomMenu;
import com.sollavex.filemanager.widget.NetworkListAdapter;

import java.util.ArrayList;
import java.util.List;

public class NetworkFragment extends BaseFileFragment implements MainActivity.DeleteCallback,
        DeletionCallback, FileOperationListener {

    /**
     * Kept only so pull-to-refresh can be switched off for this list.
     */
    private SwipeRefreshLayout swipeRefresh;

    private ListView listView;
    /**
     * Holds only the account rows. The footer is added to listView separately, so
     * adapter.getCount() equals the footer's list position.
     */
    private NetworkListAdapter adapter;
    private LinearLayout footerLayout;
    /**
     * The add button inside the footer. It is visible outside action mode and hidden during it.
     */
    private View footerAddButton;

    private BottomMenu bottomMenu;

    private void addFooter() {
        footerLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.network_list_footer,
                null);
        footerAddButton = footerLayout.findViewById(R.id.network_footer_bt_add);

        TextView text = (TextView) footerLayout.findViewById(R.id.network_footer_bt_text);
        text.setText(R.string.menu_add_cloud);

        // Passing true makes the footer selectable, so its clicks reach onItemClicked. It runs
        // before setAdapter in onViewCreated, which older ListView releases require for footers.
        listView.addFooterView(footerLayout, null, true);
    }

    /**
     * Only the first checked item becomes a shortcut. An empty selection does nothing.
     */
    private void addToHomeScreen(List<LocationItem> selectedItems) {
        if (selectedItems.size() == 0) {
            return;
        }

        LocationItem file = selectedItems.get(0);
        createAppShortcut(file.getVolume(), file, false);
    }


    /**
     * Collects the storage root of every selected account and hands the list to DeleteItemsDialog.
     * Request code 1001 is set with this fragment as the target.
     */
    private void deleteSelected(List<LocationItem> selectedItems) {
        if (selectedItems.size() == 0) {
            return;
        }
        List<StorageRoot> files = new ArrayList<>();
        for (LocationItem file : selectedItems) {
            files.add(file.getVolume());
        }

        DeleteItemsDialog dialog = DeleteItemsDialog.newInstance(files);
        dialog.setTargetFragment(this, 1001);
        onDialogButton(dialog, "delete", true);
    }

    /**
     * For the select-all item: if every row is already checked, it ends the action mode and
     * returns true; otherwise it checks all rows and returns false, leaving the mode open. Trace:
     * with 3 accounts and 1 checked, rows 0 to 2 become checked; pressing again with 3 of 3
     * checked ends the mode. Other ids return false.
     */
    private boolean handleSelectAll(int id) {
        if (id == R.id.menu_select_all) {
            // getSelectedItems counts only checked account rows, so the footer never enters this
            // comparison.
            int itemcount = getSelectedItems().size();
            if (itemcount == adapter.getCount()) {
                finishActionMode();
                return true;
            } else {
                for (int i = 0; i < adapter.getCount(); i++) {
                    listView.setItemChecked(i, true);
                }
            }
        }

        return false;
    }

    /**
     * Renames only the first selected item. The rename action is enabled only while exactly one
     * row is checked.
     */
    private void renameSelected(List<LocationItem> selectedItems) {
        if (selectedItems.size() == 0) {
            return;
        }

        LocationItem item = selectedItems.get(0);

        RenameFileDialog2 dialog = RenameFileDialog2.create(item.getVolume());
        dialog.setTargetFragment(this, 0);
        onDialogButton(dialog, "rename", true);
    }

    /**
     * Registers the three bottom-menu actions. Each action ends the action mode after it runs. The
     * shortcut action is registered but hidden.
     */
    private void setupBottomMenu() {
        bottomMenu.addItem(R.id.bottom_menu_rename, R.string.menu_rename, R.drawable.ic_rename,
                new ClickListener() {
                    @Override
                    public void onClicked(View view) {
                        AnalyticsEvent event = Analytics.getInstance().createEvent("menu_network",
                                "rename_location");
                        event.putParam("loc", getFileLocation().getKey());
                        event.send();
                        // Rename Location
                        renameSelected(getSelectedItems());
                        finishActionMode();
                    }
                });
        bottomMenu.addItem(R.id.bottom_menu_delete, R.string.menu_delete, R.drawable.ic_delete,
                new ClickListener() {
                    @Override
                    public void onClicked(View view) {
                        // Delete Location
                        Analytics.getInstance().createEvent("menu_network",
                                "delete_location").send();
                        deleteSelected(getSelectedItems());
                        finishActionMode();
                    }
                });
        bottomMenu.addItem(R.id.bottom_menu_shortcut, R.string.menu_add_to_home_screen,
                R.drawable.ic_ab_add_to_homescreen, new ClickListener() {
                    @Override
                    public void onClicked(View view) {
                        addToHomeScreen(getSelectedItems());
                        finishActionMode();
                    }
                });

        bottomMenu.setItemVisible(R.id.bottom_menu_shortcut, false);
    }

    @Override
    public void onItemsDeleted(int itemcount) {
        // The count both picks the plural form and fills the message's format argument. The list
        // is reloaded only when at least one item was deleted.
        Resources res = getActivity().getResources();
        String msg = res.getQuantityString(R.plurals.msg_deleted_items_plurals,
                itemcount, itemcount);
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        if (itemcount > 0) {
            setRefreshing(false);
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Back navigation first leaves selection mode. Otherwise it returns false so the caller
     * handles the key.
     */
    @Override
    public boolean canNavigateUp() {
        if (isActionModeActive()) {
            finishActionMode();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setupViews() {
        if (listView != null) {
            listView.requestFocus();
        }
    }

    /**
     * Forwards to setRefreshing, which ignores its flag and re-reads the account list.
     */
    public void reload() {
        setRefreshing(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity, or this cast throws. The registration is undone in onDetach.
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.addDeleteCallback(this);
    }

    public void onLocationAction(StorageLocation location, int action) {
        // Forwards the action only when the host is a MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getLocationHandler("cloud_fragment").openLocation(location, action);
        }
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.CLOUD;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.list_network);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_list, null);
    }

    @Override
    public void onLocationChanged(StorageLocation location, int state) {
        setRefreshing(false);
    }

    /**
     * Removes the callback added in onAttach before the base detach, while getActivity() still
     * returns the host.
     */
    @Override
    public void onDetach() {
        ((MainActivity) getActivity()).removeDeleteCallback(this);
        super.onDetach();
    }

    @Override
    public void setTitle(String title) {
    }

    /**
     * Walks the checked positions. SparseBooleanArray keeps unchecked positions with a false
     * value, so only true entries count. Any position the adapter rejects with
     * IndexOutOfBoundsException is skipped.
     */
    public List<LocationItem> getSelectedItems() {
        List<LocationItem> list = new ArrayList<>();
        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                try {
                    LocationItem storageLocation = adapter.getItem(checkedItems.keyAt(i));
                    list.add(storageLocation);
                } catch (IndexOutOfBoundsException e) {
                    continue;
                }
            }
        }
        return list;
    }

    @Override
    public void pasteFiles() {
    }

    @Override
    public void openPath(String path) {
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_location:
                AnalyticsEvent event = Analytics.getInstance().createEvent("menu_network",
                        "add_cloud");
                event.putParam("by", "actionbar");
                event.send();

                ((MainActivity) getActivity()).showAddCloudDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void refreshList() {
    }

    /**
     * Runs when the action mode ends. After the base call it returns early when detached;
     * otherwise it hides the bottom menu, shows the footer add button and updates the bottom bar.
     */
    @Override
    protected void refreshFolder() {
        super.refreshFolder();
        if (getActivity() == null) {
            return;
        }
        bottomMenu.setVisibility(View.GONE);
        footerAddButton.setVisibility(View.VISIBLE);
        updateBottomBar(true);
    }

    @Override
    protected void closeFolder() {
        super.closeFolder();
        if (getActivity() == null) {
            return;
        }
        bottomMenu.setVisibility(View.VISIBLE);
        bottomMenu.updateMoreVisibility();
        footerAddButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        setRefreshing(false);
    }

    /**
     * Replaces the adapter's rows with a fresh account list on every call, whatever r is. It does
     * nothing when detached. The adapter must already exist, which onViewCreated ensures.
     */
    @Override
    public void setRefreshing(boolean r) {
        if (getActivity() == null) {
            return;
        }

        List<LocationItem> list = StorageProviders.listCloudAccounts(getActivity());
        adapter.setItems(list);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The path bar is hidden because accounts have no folder path.
        view.findViewById(R.id.pathbar).setVisibility(View.GONE);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(
                R.id.listview_swipe_refresh_layout);
        swipeRefresh.setEnabled(false);

        // BottomMenu needs an AppCompatActivity host, and setupBottomMenu must follow its
        // construction.
        bottomMenu = new BottomMenu((AppCompatActivity) getActivity(),
                view.findViewById(R.id.bottom_menu_layout));
        setupBottomMenu();

        listView = (ListView) view.findViewById(R.id.list);

        addFooter();

        // Modal multiple choice starts the action mode as soon as the first row is checked.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (handleSelectAll(item.getItemId())) {
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                // A pending paste is cancelled when selection begins.
                if (ClipboardManager2.getInstance().canPaste()) {
                    cancelPaste(false);
                }

                prepareActionMode(mode, menu, R.menu.action_mode);

                closeFolder();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                clearActionMode();
                refreshFolder();
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                                  boolean checked) {
                // With 3 accounts plus the footer, getCount is 4, so one checked row shows the
                // title "1/3".
                int count = listView.getCheckedItemCount();
                // the footer row is not a location
                int filecount = listView.getCount() - 1;
                mode.setTitle(count + "/" + filecount);
                // invalidate re-runs onPrepareActionMode so the rename item follows the new
                // checked count.
                mode.invalidate();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Rename is enabled only for exactly one checked row. The method returns false
                // because the action-mode menu itself is unchanged.
                if (listView.getCheckedItemCount() == 1) {
                    bottomMenu.setItemEnabled(R.id.bottom_menu_rename, true);
                } else {
                    bottomMenu.setItemEnabled(R.id.bottom_menu_rename, false);
                }

                return false;
            }

        });

        NetworkListAdapter.ItemClickListener itemClickListener = new NetworkListAdapter.ItemClickListener() {

            @Override
            public void onItemClick(int position) {
                // Toggles the row from the adapter's own click callback. Checking a row in modal
                // mode also starts the action mode.
                listView.setItemChecked(position, !listView.isItemChecked(position));
            }
        };

        adapter = new NetworkListAdapter(getActivity(), itemClickListener, AppSession.isModernMode());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClicked(AdapterView<?> parent, View view, int position,
                          long id) {
                // With n accounts the footer sits at position n, so a match means the footer was
                // clicked. Positions beyond it are ignored.
                if (position == adapter.getCount()) {
                    AnalyticsEvent event = Analytics.getInstance().createEvent("menu_network",
                            "add_cloud");
                    event.putParam("by", "footer");
                    event.send();

                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).showAddCloudDialog();
                    }
                    return;
                } else if (position > adapter.getCount()) {
                    return;
                }

                LocationItem location = adapter.getItem(position);
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).getLocationHandler("cloud_fragment").open(location);
                }
            }
        });

        // Lets onCreateOptionsMenu run, so the add-location item appears in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public int getStorageType() {
        return 0;
    }

    @Override
    public boolean isSelectionEnabled() {
        return false;
    }


}
