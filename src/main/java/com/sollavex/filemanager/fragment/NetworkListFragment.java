/*
 * Lists the saved remote server accounts in a ListView that ends with an "add remote" footer, and
 * lets the user select accounts to edit, rename or delete from a bottom menu. setRefreshing
 * reloads the adapter from StorageProviders.listServerAccounts, and onResume, onLocationChanged,
 * refreshList2 and successful deletions all call it, so each of them repopulates the list.
 * Multi-choice action mode drives the screen state: starting it calls closeFolder, which shows the
 * bottom menu and hides the footer button, and ending it calls refreshFolder, which reverses that.
 * Tapping an account passes it to MainActivity's "remote_fragment" location handler, and the
 * fragment is registered as a delete callback from attach until detach.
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
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.cache.LocationItem;
import com.sollavex.filemanager.operation.ClipboardManager2;
import com.sollavex.filemanager.dialog.PermanentDeleteItemsDialog;
import com.sollavex.filemanager.dialog.RenameFileDialog2;
import com.sollavex.filemanager.dialog.ServerEditDialog;
import com.sollavex.filemanager.intents.StorageProviders;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.listener.ClickListener;
import com.sollavex.filemanager.listener.DeletionCallback;
import com.sollavex.filemanager.listener.FileOperationListener;
import com.sollavex.filemanager.listener.ItemClickListener;
import com.sollavex.filemanager.service.CommandService;
import com.sollavex.filemanager.user.AppSession;
import com.sollavex.filemanager.widget.BottomMenu;
import com.sollavex.filemanager.widget.NetworkListAdapter;

import java.util.ArrayList;
import java.util.List;

public class NetworkListFragment extends BaseFileFragment implements MainActivity.DeleteCallback,
        FileOperationListener, DeletionCallback {
    private ListView listView;
    private LinearLayout footerLayout;
    private View footerAddButton;
    private BottomMenu bottomMenu;

    /**
     * The adapter holds only accounts, at positions 0 to getCount() - 1; the footer view sits at
     * position getCount(), and the click, selection and title code rely on that offset.
     */
    private NetworkListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void refreshList() {
    }

    /**
     * The false argument has no effect, because setRefreshing ignores its parameter and always
     * reloads the accounts.
     */
    public void refreshList2() {
        setRefreshing(false);
    }

    public void focusList() {
        ListView view = listView;
        if (view != null) {
            view.requestFocus();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast assumes the host is a MainActivity and throws ClassCastException otherwise;
        // onDetach makes the same assumption when it unregisters.
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.addDeleteCallback(this);
    }

    @Override
    public void pasteFiles() {
    }

    @Override
    public void setupViews() {
    }

    @Override
    public void openPath(String path) {
    }

    /**
     * Does nothing when the host is not a MainActivity.
     */
    public void openLocation(StorageLocation location, int storageType) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity())
                    .getLocationHandler("remote_fragment")
                    .openLocation(location, storageType);
        }
    }

    @Override
    public int getStorageType() {
        return 0;
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.REMOTE;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.list_network);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_list, null);
    }

    @Override
    public void onLocationChanged(StorageLocation location, int clickedItemType) {
        // A location change only reloads the account list.
        setRefreshing(false);
    }

    @Override
    public void onDetach() {
        ((MainActivity) getActivity()).removeDeleteCallback(this);
        super.onDetach();
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void setTitle(String title) {

    }

    public List<LocationItem> getSelectedItems() {
        List<LocationItem> result = new ArrayList<>();
        // SparseBooleanArray keeps its keys in ascending order and can hold false entries for
        // positions that were unchecked, so the valueAt test is needed. For example, {0:true,
        // 2:false, 3:true} with three accounts gives a list holding only item 0: position 2 is
        // skipped and position 3 is the footer.
        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
        // Checked positions can include the footer, whose position equals the adapter count and
        // has no LocationItem.
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                try {
                    result.add(adapter.getItem(checkedItems.keyAt(i)));
                } catch (IndexOutOfBoundsException e) {
                    // Position of the footer view, which has no item
                }
            }
        }
        return result;
    }

    @Override
    public boolean isSelectionEnabled() {
        return false;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The action-bar entry logs "add_remote" with by=actionbar, then opens the same add-remote
        // screen that the footer opens.
        if (i == R.id.menu_add_location) {
            Analytics.AnalyticsEvent event = Analytics.getInstance().newEvent("menu_network", "add_remote");
            event.put("by", "actionbar");
            event.send();
            ((MainActivity) getActivity()).showAddRemote();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void refreshFolder() {
        super.refreshFolder();
        // Views may not exist once the fragment is detached, so it stops after the base call.
        if (getActivity() == null) return;

        // Restores the idle state when action mode ends: the bottom menu is hidden and the footer
        // add button is shown again.
        bottomMenu.setVisibility(View.GONE);
        footerAddButton.setVisibility(View.VISIBLE);

        setActionButtonVisible(true);
    }

    @Override
    protected void closeFolder() {
        super.closeFolder();
        if (getActivity() == null) return;

        // Entered when action mode starts, so the edit, rename and delete buttons replace the
        // footer button.
        bottomMenu.setVisibility(View.VISIBLE);
        bottomMenu.playShowAnimation();

        footerAddButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        setRefreshing(false);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // The refreshing flag is ignored. The adapter is created in onViewCreated, so this must
        // not run before the view exists; the onResume call comes after it.
        if (getActivity() == null) return;
        adapter.setItems(StorageProviders.listServerAccounts(getActivity()));
    }

    @Override
    public boolean canNavigateUp() {
        // Back navigation is consumed only to close an active selection; otherwise it returns
        // false.
        if (isActionModeActive()) {
            finishActionMode();
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Hide the path bar
        v.findViewById(R.id.pathbar).setVisibility(View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.listview_swipe_refresh_layout);
        // Pull-to-refresh is disabled, because the list is reloaded directly from the stored
        // accounts.
        swipeRefreshLayout.setEnabled(false);


        // The bottom menu is built before the list and action mode exist, so onPrepareActionMode
        // can enable or disable its items.
        bottomMenu = new BottomMenu((AppCompatActivity) getActivity(),
                v.findViewById(R.id.bottom_menu_layout));
        setupBottomMenu();

        listView = (ListView) v.findViewById(R.id.list);
        // The footer is added before setAdapter; before API 19, ListView does not accept a footer
        // once an adapter is set.
        addRemoteFooter();

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // onSelectAllClicked returns true only when every account was already checked. In
                // that case the mode is also finished here; otherwise it checks all rows and the
                // mode stays open.
                if (onSelectAllClicked(item.getItemId())) {
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Starting a selection cancels any pending paste held by the clipboard.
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
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The total leaves out the footer row. With four accounts, getCount() is 5, so two
                // checked rows give the title "2/4".
                mode.setTitle("" + listView.getCheckedItemCount() + "/"
                        + (listView.getCount() - 1));
                // Invalidating runs onPrepareActionMode again, so the edit and rename buttons
                // follow each change in the checked count.
                mode.invalidate();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Edit and rename act on a single account and are enabled only for exactly one
                // checked row; delete stays enabled for any count. Returning false reports that
                // the action menu itself was not changed.
                if (listView.getCheckedItemCount() == 1) {
                    bottomMenu.setItemEnabled(R.id.bottom_menu_edit, true);
                    bottomMenu.setItemEnabled(R.id.bottom_menu_rename, true);
                } else {
                    bottomMenu.setItemEnabled(R.id.bottom_menu_edit, false);
                    bottomMenu.setItemEnabled(R.id.bottom_menu_rename, false);
                }
                return false;
            }
        });

        NetworkListAdapter.ItemClickListener itemClickListener = new NetworkListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Toggling the checked state through the ListView is how an adapter tap starts,
                // extends or shrinks the modal selection.
                listView.setItemChecked(position, !listView.isItemChecked(position));
            }
        };

        adapter = new NetworkListAdapter(
                getActivity(),
                itemClickListener,
                AppSession.isDebugBuild());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
                // Position equal to the adapter count is the footer; a greater position has no
                // item and is ignored before getItem is reached.
                if (position == adapter.getCount()) {
                    // Footer "add remote" clicked
                    Analytics.AnalyticsEvent event = Analytics.getInstance().newEvent("menu_network", "add_remote");
                    event.put("by", "footer");
                    event.send();

                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).showAddRemote();
                    }
                    return;
                } else if (position > adapter.getCount()) {
                    return;
                }
                LocationItem location = adapter.getItem(position);
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity())
                            .getLocationHandler("remote_fragment")
                            .open(location);
                }
            }
        });
        setHasOptionsMenu(true);
    }

    // ListView footer
    private void addRemoteFooter() {
        // Inflated with no parent, so the footer's root layout params are not applied from a
        // container.
        footerLayout = (LinearLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.network_list_footer, null);
        footerAddButton = footerLayout.findViewById(R.id.network_footer_bt_add);
        TextView buttonText = (TextView) footerLayout.findViewById(R.id.network_footer_bt_text);
        buttonText.setText(R.string.menu_add_remote);
        // Passing true makes the footer selectable, which lets its clicks reach the item click
        // listener.
        listView.addFooterView(footerLayout, null, true);
    }

    private void setupBottomMenu() {
        bottomMenu.addItem(R.id.bottom_menu_edit, R.string.menu_edit, R.drawable.ic_edit,
                new ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        // Each bottom-menu action logs an analytics event first, then acts on the
                        // current selection and closes action mode.
                        Analytics.AnalyticsEvent event = Analytics.getInstance().newEvent("menu_network", "edit_location");
                        // The location key is always that of StorageLocation.REMOTE, because
                        // getFileLocation returns it unconditionally.
                        event.put("loc", getFileLocation().getKey());
                        event.send();

                        editSelected(getSelectedItems());
                        finishActionMode();
                    }
                });
        bottomMenu.addItem(R.id.bottom_menu_rename, R.string.menu_rename, R.drawable.ic_rename,
                new ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        Analytics.AnalyticsEvent event = Analytics.getInstance().newEvent("menu_network", "rename_location");
                        event.put("loc", getFileLocation().getKey());
                        event.send();

                        renameSelected(getSelectedItems());
                        finishActionMode();
                    }
                });
        bottomMenu.addItem(R.id.bottom_menu_delete, R.string.menu_delete, R.drawable.ic_delete,
                new ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        Analytics.AnalyticsEvent event = Analytics.getInstance().newEvent("menu_network", "delete_location");
                        event.put("loc", getFileLocation().getKey());
                        event.send();

                        deleteSelected(getSelectedItems());
                        finishActionMode();
                    }
                });
        bottomMenu.addItem(R.id.bottom_menu_shortcut, R.string.menu_add_to_home_screen,
                R.drawable.ic_ab_add_to_homescreen, new ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        addToHomeScreen(getSelectedItems());
                        finishActionMode();
                    }
                });
        // The shortcut action is registered but hidden from the menu.
        bottomMenu.setItemVisible(R.id.bottom_menu_shortcut, false);
    }

    private boolean onSelectAllClicked(int id) {
        if (id == R.id.menu_select_all) {
            // A second Select all on a full selection ends the mode. With three accounts all
            // checked, size 3 equals count 3, so finishActionMode runs; otherwise the loop checks
            // only positions 0 to count - 1, never the footer.
            if (getSelectedItems().size() == adapter.getCount()) {
                finishActionMode();
                return true;
            }

            for (int i = 0; i < adapter.getCount(); i++) {
                listView.setItemChecked(i, true);
            }
        }
        return false;
    }

    private void addToHomeScreen(List<LocationItem> selectedItems) {
        // Only the first selected account gets a shortcut.
        if (selectedItems.size() == 0) return;

        LocationItem sl = selectedItems.get(0);
        createAppShortcut(sl.getVolume(), sl, false);
    }

    private void deleteSelected(List<LocationItem> selectedItems) {
        if (selectedItems.size() == 0) return;
        // Every selected account's volume goes to one confirmation dialog, so a single dialog
        // deletes several servers.
        ArrayList<StorageRoot> storages = new ArrayList<>();
        for (LocationItem sl : selectedItems) {
            storages.add(sl.getVolume());
        }
        PermanentDeleteItemsDialog dialog = PermanentDeleteItemsDialog.newInstance(storages);
        // The target fragment links the dialog back to this fragment.
        dialog.setTargetFragment(this, 0);
        onDialogButton(dialog, "delete", true);
    }

    private void editSelected(List<LocationItem> selectedItems) {
        if (selectedItems.size() == 0) return;
        // Editing uses only the first selected account, which is the only one possible because
        // edit is enabled only for a single selection.
        StorageRoot sl = selectedItems.get(0).getVolume();
        // An account that CommandService reports as in use cannot be edited; a long toast is shown
        // and no dialog opens.
        if (CommandService.isStorageInUse(sl)) {
            Toast.makeText(getAppContext(), R.string.error_storage_in_use, Toast.LENGTH_LONG).show();
            return;
        }
        ServerEditDialog dialog = ServerEditDialog.newInstance(sl);
        dialog.setTargetFragment(this, 0);
        onDialogButton(dialog, "edit", true);
    }

    private void renameSelected(List<LocationItem> selectedItems) {
        if (selectedItems.size() == 0) return;
        // Renaming, like editing, applies only to the first selected account.
        RenameFileDialog2 dialog = RenameFileDialog2.create(selectedItems.get(0).getVolume());
        dialog.setTargetFragment(this, 0);
        onDialogButton(dialog, "rename", true);
    }

    @Override
    public void onItemsDeleted(int itemsDeleted) {
        // Shows a pluralised toast even when the count is 0, but reloads the list only when at
        // least one account was removed.
        Resources res = getActivity().getResources();
        String msg =
                res.getQuantityString(R.plurals.msg_deleted_items_plurals, itemsDeleted, itemsDeleted);
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();

        if (itemsDeleted > 0) {
            setRefreshing(false);
        }
    }
}
