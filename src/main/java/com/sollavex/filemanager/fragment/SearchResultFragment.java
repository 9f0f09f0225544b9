/*
 * Runs a file search in the background and shows the matches as a checkable list, with a bottom
 * menu that can copy, move, delete, share, show properties or open the parent folder. onStart
 * calls setupSearch once per created view; it acquires a FileStorage session, binds the adapter to
 * fileList and starts a SearchTask. The task's FileSearcher hands batches to onChildren, which
 * adds them to sortedFiles under lock and posts refreshRunnable to the main looper, at most about
 * every 250 ms or when the search finishes. refreshList3 then copies the sorted set into fileList
 * and carries checks over to items that are still present. Hiding the fragment, opening a result
 * or destroying the view cancels the search, and destroying the view also releases the session.
 */
package com.sollavex.filemanager.fragment;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.Analytics.AnalyticsEvent;
import com.sollavex.filemanager.Analytics.SelectionSummary;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.bookmark.Bookmark;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.Strings;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.listener.ClickListener;
import com.sollavex.filemanager.operation.ClipboardManager2;
import com.sollavex.filemanager.operation.DeleteOperation;
import com.sollavex.filemanager.operation.Operation;
import com.sollavex.filemanager.search.FileSearcher;
import com.sollavex.filemanager.thumbnail.IconLoader;
import com.sollavex.filemanager.user.AppSession;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.UiUtils;
import com.sollavex.filemanager.widget.BottomMenu;
import com.sollavex.filemanager.widget.BottomMenu2;
import com.sollavex.filemanager.widget.FileListAdapter;
import com.sollavex.filemanager.widget.ListSelectionUtils;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Fragment shows file search results.
 * File search will be canceled if this fragment is not visible.
 */
public class SearchResultFragment extends BaseFileFragment implements
        FileSearcher.SearchListener, AbsListView.MultiChoiceModeListener {
    /**
     * Keys of the argument bundle read by readArguments; LOCATION holds a serialized
     * StorageLocation and LOCATION_KEY its int key, and the two are combined into one StorageRoot.
     */
    private static class Arguments {
        public static final String ROOT = "ROOT";
        public static final String LOCATION = "LOCATION";
        public static final String LOCATION_KEY = "LOCATION_KEY";
    }

    /**
     * The query and the saved scroll position (first index and its top offset) also come from the
     * arguments; SEARCH_PATHS_KEY is given to Strings.toSortOrder in onAttach.
     */
    private static final String QUERY_KEY = "query";
    private static final String INDEX_KEY = "INDEX";
    private static final String TOP_KEY = "TOP";
    private static final String SEARCH_PATHS_KEY = "SearchPath";

    /**
     * While batches keep arriving, the list is rebuilt no more often than this; a finished batch
     * is not held back by it.
     */
    private static final int LOAD_INTERVAL = 250; // Load every 250ms

    /**
     * The list the adapter shows; refreshList3 rebuilds it from sortedFiles on the main thread,
     * and it is null until setupSearch runs.
     */
    private List<FileObject> fileList;
    private FileListAdapter adapter;
    /**
     * Acquired in setupSearch and released in onDestroyView; each SearchTask acquires it again in
     * onPreExecute and releases it when it ends or is cancelled.
     */
    private FileStorage session;
    private StorageRoot location;
    private String rootPath;
    private IconLoader thumbnailLoader;

    private ListView listView;
    private View progressView;
    private TextView queryView;
    protected BottomMenu bottomMenu;
    /**
     * Supplies the comparator for sortedFiles, so it must be set in onAttach before setupSearch
     * builds the set.
     */
    private Strings searchPaths;
    private String query;

    private SearchTask searchTask;
    /**
     * -1 means not read yet; getStorageType fills it from the arguments on first use.
     */
    private int locationKey = -1;
    /**
     * Holds every match in comparator order; as a TreeSet it drops an item the comparator ranks
     * equal to one already held. Guarded by lock because onChildren writes it and refreshList3
     * reads it.
     */
    private TreeSet<FileObject> sortedFiles;
    private Handler mainHandler2 = new Handler(Looper.getMainLooper());
    /**
     * Saved scroll position from the arguments; onPostExecute applies it only when index is above
     * zero.
     */
    private int index;
    private int top;

    /**
     * Records check changes in the normal action mode so that select-range knows its bounds.
     */
    private BaseFileFragment.SelectionTracker selectionHelper = new BaseFileFragment.SelectionTracker();

    /**
     * Starts at 0, so the first batch of a search refreshes the list immediately.
     */
    private long lastUpdateTime; // Last time file list is updated
    /**
     * True only while a pick request is active; a tap on a file then checks it instead of opening
     * it.
     */
    private boolean multiChoiceEnabled;
    /**
     * Makes onStart run setupSearch once per view; onDestroyView clears it so a recreated view
     * searches again.
     */
    private boolean hasLoaded;

    @Override
    public void setTitle(String title) {

    }

    @Override
    public void pasteFiles() {

    }

    /**
     * Results are not a folder: a folder is opened on its own page through openLocation instead.
     */
    @Override
    public void openPath(String path) {

    }

    /**
     * Returns 0 while detached, since there is no context to resolve the color with.
     */
    @Override
    protected int getActionBarColor() {
        if (getContext() == null) return 0;
        return ContextCompat.getColor(getContext(), R.color.search_actionbar_color);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Arguments are read here, before onCreateView, because setupViews needs location and
        // rootPath.
        readArguments();
        searchPaths = Strings.toSortOrder(SEARCH_PATHS_KEY);
    }

    @Override
    protected int getStatusBarColor() {
        if (getContext() == null) return 0;
        // Below API 23 (M) a separate status bar color resource is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return ContextCompat.getColor(getContext(), R.color.statusbar_color_before_23);
        }
        return ContextCompat.getColor(getContext(), R.color.search_statusbar_color);
    }

    @Override
    public int getStorageType() {
        // Read once from the location_key argument and cached; for example, an argument of 2 is
        // returned as 2 on every later call.
        if (locationKey < 0) {
            locationKey = getArguments().getInt("location_key");
        }
        return locationKey;
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.SEARCH_RESULT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, null);
        setupViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The order matters: the search is stopped first so no further batch refills the set, then
        // the list and set are emptied (the set under lock), and finally the session is released
        // and hasLoaded cleared so the next onStart sets up a new search.
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancelSearch();
        }
        if (fileList != null) {
            fileList.clear();
            synchronized (lock) {
                sortedFiles.clear();
            }
            adapter.notifyDataSetChanged();
        }
        if (session != null) {
            session.release();
            session = null;
        }
        hasLoaded = false;
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only becoming hidden acts: the search is stopped and cancelSearch navigates to
        // search_result.
        if (!hidden) return;
        cancelSearch();
    }

    @Override
    public void showErrorSnackbar() {
        // Returns early when there is no view or no content view to attach the snackbar to.
        if (getView() == null) return;
        View v = getView().findViewById(android.R.id.content);
        if (v == null) return;
        Snackbar snackbar = DisplayUtils.makeSnackbar(v, R.string.error_file_search, Snackbar.LENGTH_INDEFINITE);
        // The OK action has no code of its own; tapping it only dismisses the indefinite snackbar.
        snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        // The snackbar text is colored yellow.
        textView.setTextColor(Color.YELLOW);
        snackbar.show();
    }

    @Override
    public void onChildren(List<FileObject> newFiles, boolean isFinished) {
        // Batches that arrive after the fragment is detached are dropped.
        if (getActivity() == null) {
            return;
        }

        if (newFiles == null) return;
        // Collect results under the lock shared with the list refresh
        synchronized (lock) {
            sortedFiles.addAll(newFiles);
        }
        // Only update file list when search is finished or interval has passed.
        long now = System.currentTimeMillis();
        // Example with lastUpdateTime at 1000: batches at 1100 and 1200 are only added to the set,
        // one at 1260 (260 ≥ 250) posts a refresh that shows all three, and the last batch,
        // flagged finished, posts at once.
        if (isFinished || (now - lastUpdateTime) >= LOAD_INTERVAL) {
            lastUpdateTime = now;

            // Each post queues another run of the same instance; each run rebuilds from the whole
            // set, so an extra run repeats work but does not change the result.
            mainHandler2.post(refreshRunnable);
        }
    }

    /**
     * A single shared instance, posted to mainHandler2 by onChildren.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshList3();
        }
    };

    // Open the folder that contains the file
    private void openParentFolder(FileObject file) {
        // Logs the action with the search location's key, then opens the parent folder's location
        // URI like any other result, so the scroll position is saved and the search stops.
        Analytics analytics = Analytics.getInstance();
        AnalyticsEvent event = analytics.newEvent("menu_search", "search_open_parent");
        event.put("loc", location.getLocation().getKey());
        event.send();

        Uri uri = Uri.parse(FileUtils.toLocationUri(file.getStorageRoot(), file.getParentPath()));
        openLocation(uri);
    }

    private void openLocation(Uri uri) {
        // Captures the list's scroll state before switching pages; the offset is the first visible
        // child's top minus the list's top padding, e.g. a child at top 40 with padding 16 gives
        // 24, and 0 when no child is laid out. The callback hands rootPath, query and this
        // position to the opened page when it is a FileListFragment.
        Bookmark bookmark = Bookmark.create(getAppContext(), uri);

        MainActivity activity = (MainActivity) getActivity();
        // Save the first item's position and scroll offset
        final int firstPosition = listView.getFirstVisiblePosition();
        final int offset;
        View v = listView.getChildAt(0);
        if (v != null) {
            offset = v.getTop() - listView.getPaddingTop();
        } else {
            offset = 0;
        }
        activity.openBookmark(bookmark, null, new MainActivity.PageReadyCallback() {
            @Override
            public void onPageReady(BaseFileFragment fragment) {
                // Restore the first item's position
                if (fragment instanceof FileListFragment) {
                    ((FileListFragment) fragment).restorePosition(rootPath, query, firstPosition, offset);
                }
            }
        });
        // The search is cancelled once the new page has been requested.
        cancelSearch();
    }

    @Override
    public void setupViews() {
        // Only gives focus to the list once setupViews(View) has built it.
        if (listView != null) {
            listView.requestFocus();
        }
    }

    private void readArguments() {
        rootPath = getArguments().getString(Arguments.ROOT);
        // A missing LOCATION_KEY defaults to 0, and Bundle.getInt also gives 0 for a missing INDEX
        // or TOP.
        location = StorageRoot.of((StorageLocation) getArguments().getSerializable(Arguments.LOCATION),
                getArguments().getInt(Arguments.LOCATION_KEY,0));
        query = getArguments().getString(QUERY_KEY);
        index = getArguments().getInt(INDEX_KEY);
        top = getArguments().getInt(TOP_KEY);
    }

    /**
     * Guards sortedFiles, which onChildren fills while refreshList3 copies it; it is held only
     * around set access and the list rebuild.
     */
    private final Object lock = new Object();

    private void refreshBottomMenu() {
        // The bottom menu is shown, with its animation, only while the action mode is active;
        // otherwise it is removed from the layout.
        updateBottomBar(true);
        if (isActionModeActive()) {
            bottomMenu.setVisibility(View.VISIBLE);
            bottomMenu.playShowAnimation();
        } else {
            bottomMenu.setVisibility(View.GONE);
        }
    }

    private void startSearch() {
        // The results are cleared before the new task starts. The session from setupSearch is
        // reused.
        adapter.clear();
        synchronized (lock) {
            sortedFiles.clear();
        }

        searchTask = new SearchTask(query, rootPath, location, session);
        searchTask.execute();
    }

    private void updateActionModeTitle(ActionMode mode) {
        int count = listView.getCheckedItemCount();
        // Shows checked rows over all rows, e.g. 3/42.
        mode.setTitle(count + "/" + listView.getCount());
    }

    /**
     * Rebuilds fileList on the main thread. New matches can sort in ahead of old ones, so checks
     * are carried over by item rather than by position: each previously checked item is found
     * again with indexOf and rechecked at its new index, then every other checked position within
     * the adapter's range is cleared. Example: A is checked at 2, a new match sorts before it, so
     * A moves to 3; 3 is checked and 2, which now holds the new match, is unchecked.
     */
    private void refreshList3() {
        if (getActivity() == null) {
            return;
        }

        // Measured before the rebuild, so focus moves only when the first results appear.
        final boolean wasEmpty = fileList.size() == 0;

        synchronized (lock) {
            List<FileObject> checkedItems = ListSelectionUtils.getCheckedItems(listView, adapter, false);
            int checkedCount = listView.getCheckedItemCount();

            fileList.clear();
            fileList.addAll(sortedFiles);
            // Restore selected items but only select items still in the list
            List<Integer> restored = new ArrayList<>();
            for (FileObject item : checkedItems) {
                try {
                    // indexOf matches by equals, so only an item equal to the checked one is
                    // rechecked.
                    int index = fileList.indexOf(item);
                    if (index < 0) continue;
                    listView.setItemChecked(index, true);
                    restored.add(index);
                } catch (Exception e) {
                }
            }
            // Uncheck other items
            SparseBooleanArray items = listView.getCheckedItemPositions();
            for (int i = 0; i < items.size(); i++) {
                if (!items.valueAt(i)) continue;
                int index = items.keyAt(i);
                if (index < adapter.getCount() && !restored.contains(index)) {
                    try {
                        listView.setItemChecked(index, false);
                    } catch(Exception e) {
                    }
                }
            }
        }

        // The adapter is notified after the lock is released, once fileList has its new contents.
        adapter.notifyDataSetChanged();
        if (getActionMode() != null) {
            updateActionModeTitle(getActionMode());
        }
        if (wasEmpty) {
            // Move listview focus after the first result comes in
            listView.requestFocus();
        }
    }

    private void cancelSearch() {
        // Stops the task if it is running, then navigates to search_result even when no task
        // exists.
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancelSearch();
        }
        navigateTo("search_result");
    }

    private void confirmDelete(List<FileObject> fileList, int mode) {
        // Logs the delete with the location key and a description of the selection.
        String itemType = SelectionSummary.describe(fileList);
        String loc = getFileLocation().getKey();
        Analytics analytics = Analytics.getInstance();
        AnalyticsEvent event = analytics.newEvent("menu_folder", "delete");
        event.put("loc", loc);
        event.put("type", itemType);
        event.send();
        // True for quick-access locations; it is passed to DeleteOperation together with the
        // session and the selected items.
        boolean useOutputStream = StorageLocation.isQuickAccess(location.getLocation());
        DeleteOperation.deleteItems(session, fileList, mode, useOutputStream, this, true, new Operation.Callback() {
            @Override
            public void onCleared() {

            }

            @Override
            public void onResult(Operation.Result result, String message, String sourcePath, ArrayList<String> fileList) {
                // Refresh the search results
                startSearch();
                // A success that lists affected files shows a snackbar; every other outcome goes
                // to showResult.
                if (result == Operation.Result.SUCCESS && fileList != null && fileList.size() > 0) {
                    showSnackbar(message, fileList);
                } else {
                    showResult(result, message, sourcePath, fileList);
                }
            }
        });
    }

    private void setupSearch() {
        // The query is shown in quotes, and the progress view stays visible until the task's
        // onPostExecute hides it.
        queryView.setText("\"" + query + "\"");
        progressView.setVisibility(View.VISIBLE);

        // Create a list to store matched files
        fileList = new ArrayList<FileObject>();
        sortedFiles = new TreeSet<>(searchPaths.getComparator());

        // A session from an earlier setup is released before a new one is obtained from
        // ViewerRegistry and acquired.
        if (session != null) {
            session.release();
        }
        session = ViewerRegistry.getOrCreate(location);
        session.acquire();
        // The thumbnail loader is created only if none exists yet.
        if (thumbnailLoader == null) {
            thumbnailLoader = new IconLoader(getAppContext(), session);
        }

        // Toggle the check state when an item's check box is clicked
        FileListAdapter.SelectionListener listener = new FileListAdapter.SelectionListener() {
            @Override
            public void onCheckClick(int position) {
                // A tap on an item's check box flips its check state.
                listView.setItemChecked(position, !listView.isItemChecked(position));
            }
        };

        // Use this list to create a list adapter so that the matched files can be shown in a list view.
        adapter = new FileListAdapter(getActivity(), fileList, session, thumbnailLoader, 3, listener, isPremiumUser());
        adapter.setSearchText(query);
        listView.setAdapter(adapter);

        // If file system is unavailable, cancel search
        if (!session.isConnected()) {
            cancelSearch();
            return;
        }
        // Start file search in background thread.
        searchTask = new SearchTask(query, rootPath, location, session);
        searchTask.execute();
    }

    private void transferSelected(List<FileObject> selected, boolean cut) {
        String itemType = SelectionSummary.describe(selected);

        // Puts the selection on the shared clipboard as a move (cut true) or a copy from this
        // session, then refreshes the options menu and the bottom bar.
        ClipboardManager2.getInstance().prepareCopyOrMove(session, null, selected, cut);
        getActivity().supportInvalidateOptionsMenu();
        updateBottomBar(true);
    }

    private List<FileObject> getCheckedItems(boolean keepFocused) {
        // With keepFocused, the focused row is passed on to ListSelectionUtils together with the
        // checked rows.
        return ListSelectionUtils.getCheckedItems(listView, adapter, keepFocused);
    }

    /**
     * Return a list of checked FileObject, without the items whose parent is selected
     */
    private List<FileObject> getSelectedItemsWithoutNested(boolean keepFocused) {
        List<FileObject> selected = getCheckedItems(keepFocused);
        List<FileObject> folders = new ArrayList<>();
        for (FileObject item : selected) {
            if (item.isDirectory()) {
                folders.add(item);
            }
        }
        for (FileObject folder : folders) {
            for (Iterator<FileObject> iter = selected.iterator(); iter.hasNext(); ) {
                FileObject item = iter.next();
                // The length check skips the folder itself and any path no longer than the
                // folder's, which cannot lie under it. Example: with /a, /a/b.txt and /c.txt
                // checked, /a/b.txt is removed while /a and /c.txt stay.
                if (item.getPath().length() > folder.getPath().length()) { // Do not check itself
                    if (PathUtils.isSubdirectory(folder.getPath(), item.getPath())) {
                        // Remove item if it is under the folder
                        iter.remove();
                    }
                }
            }
        }
        return selected;
    }

    private void setupViews(View view) {
        // The header shows the search location; the display path is added only when rootPath is
        // not that location's root.
        String pathName = getString(R.string.search_location, location.getLabel(getAppContext()));

        MainActivity activity = (MainActivity) getActivity();
        if (PathUtils.isRootPath(location, rootPath)) {
            activity.showPath(pathName, null);
        } else {
            String path = PathUtils.toDisplayPath(location, rootPath, true);
            activity.showPath(pathName, path);
        }

        progressView = view.findViewById(R.id.progressbar);
        queryView = (TextView) view.findViewById(R.id.query);

        bottomMenu = new BottomMenu(getBaseActivity(), view.findViewById(R.id.bottom_menu_layout));
        setupBottomMenu();

        // Define result list view
        listView = (ListView) view.findViewById(R.id.list);
        // Modal multiple choice: which listener drives the action mode depends on whether a pick
        // request is active, as set at the end of this method.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (fileList == null) return;

                FileObject file = (FileObject) adapter.getItem(position);
                // In pick mode a tap on a file checks it; folders, and every tap outside pick
                // mode, open the item's location.
                if (multiChoiceEnabled && !file.isDirectory()) {
                    listView.setItemChecked(position, true);
                } else {
                    openItem(file);
                }
            }
        });
        // With a pick request, actionModeListener allows only files to be checked and offers the
        // select button; otherwise this fragment runs the action mode with range selection and the
        // bottom menu.
        if (getBaseActivity().getPickRequest().isActive()) {
            multiChoiceEnabled = true;
            listView.setMultiChoiceModeListener(actionModeListener);
        } else {
            multiChoiceEnabled = false;
            listView.setMultiChoiceModeListener(this);
        }
    }

    private void onBottomMenuAction(int item, boolean showFolder, boolean keepFocused) {
        // The focused row counts only when keepFocused is true and the list has focus on a valid
        // row; both callers in this class pass false. Nested items are dropped so that an action
        // on a folder is not repeated on its contents.
        List<FileObject> selected = getSelectedItemsWithoutNested(keepFocused && listView.hasFocus() && listView.getSelectedItemPosition() != AdapterView.INVALID_POSITION);
        final int selectedSize = selected.size();
        // An empty selection is reported to the crash reporter and the action mode ends without
        // any operation.
        if (selectedSize <= 0) {
            ErrorReport reporter = CrashReporter.getInstance();
            reporter.start();
            reporter.addMessage("NO SELECTED ITEM");
            reporter.addDetail("size:" + selectedSize);
            reporter.send();
            finishActionMode();
            return;
        }

        // Every handled id also ends the action mode; an unknown id does nothing.
        switch (item) {
            case R.id.bottom_menu_share:
            case R.id.menu_share:
                shareSelected(session, selected);
                finishActionMode();
                break;
            case R.id.bottom_menu_delete:
                confirmDelete(selected, 0);
                finishActionMode();
                break;
            case R.id.menu_properties:
            case R.id.bottom_menu_properties:
                showProperties(session, selected);
                finishActionMode();
                break;
            case R.id.bottom_menu_cut:
                transferSelected(selected, true);
                finishActionMode();
                break;
            case R.id.bottom_menu_copy:
                transferSelected(selected, false);
                finishActionMode();
                break;
            case R.id.bottom_menu_open_parent:
                // Only the first item is used; updateBottomMenuItems enables this button only when
                // exactly one row is checked.
                openParentFolder(selected.get(0));
                finishActionMode();
                break;
        }
    }

    // Open parent only for a single item, share only when the selection allows it
    private void updateBottomMenuItems() {
        // With no row checked, nothing changes and the previous enabled states remain.
        int checkedItemCount = listView.getCheckedItemCount();
        if (checkedItemCount != 0) {
            if (checkedItemCount == 1) {
                bottomMenu.setItemEnabled(R.id.bottom_menu_open_parent, true);
            } else {
                bottomMenu.setItemEnabled(R.id.bottom_menu_open_parent, false);
            }
            // Share is disabled when FileUtils.hasUnshareable reports an item in the selection
            // without nested items.
            if (FileUtils.hasUnshareable(getSelectedItemsWithoutNested(false))) {
                bottomMenu.setItemEnabled(R.id.menu_share, false);
            } else {
                bottomMenu.setItemEnabled(R.id.menu_share, true);
            }
        }
    }

    /**
     * Drives the action mode while a pick request is active: it uses menu resource 0 and has no
     * actions of its own, and the activity's select button hands the checked files back through
     * onSelectClicked.
     */
    AbsListView.MultiChoiceModeListener actionModeListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            prepareActionMode(actionMode, menu, 0);
            closeFolder();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Hides the select button before the mode's state is cleared.
            getBaseActivity().getBottomMenu().showSelectButton(false);
            clearActionMode();
            refreshFolder();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode actionMode, int position, long l, boolean checked) {
            updateActionModeTitle(actionMode);
            actionMode.invalidate();
            // Folders cannot be checked.
            if (((FileObject) adapter.getItem(position)).isDirectory() && checked) {
                listView.setItemChecked(position, false);
                return;
            }
            // Keep only one item checked unless the pick request allows several.
            if (!getBaseActivity().getPickRequest().isAllowMultiple() && listView.getCheckedItemCount() > 1) {
                // Find another checked item and uncheck it.
                SparseBooleanArray items = listView.getCheckedItemPositions();
                for (int i = 0; i < items.size(); i++) {
                    if (items.valueAt(i) && position != items.keyAt(i)) {
                        listView.setItemChecked(items.keyAt(i), false);
                        return;
                    }
                }
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Search results might be empty when prepare the action mode.
            if (adapter.getCount() == 0) {
                return false;
            }
            BottomMenu2 actionMenu = getBaseActivity().getBottomMenu();
            // Show the select button only when items are checked
            if (canSelect()) {
                // The select button appears once at least one row is checked.
                if (listView.getCheckedItemCount() <= 0) { // No file is checked
                    actionMenu.showSelectButton(false);
                } else {
                    actionMenu.showSelectButton(true);
                }
            } else {
                actionMenu.showSelectButton(false);
            }
            // Returns false because the menu itself is not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return false;
        }
    };

    /**
     * Setup bottom menu for search result
     */
    protected void setupBottomMenu() {
        // Button clicks are ignored while the bottom menu is hidden, that is, outside the action
        // mode.
        ClickListener clickListener = new ClickListener() {
            @Override
            public void onClicked(View view) {
                if (bottomMenu.getVisibility() != View.VISIBLE) return;
                onBottomMenuAction(view.getId(), false, false);
            }
        };
        // Four fixed buttons, plus a More entry filled from more_search_result; both routes lead
        // to onBottomMenuAction.
        bottomMenu.addItem(R.id.bottom_menu_copy, R.string.menu_copy, R.drawable.ic_content_copy, clickListener);
        bottomMenu.addItem(R.id.bottom_menu_cut, R.string.menu_move, R.drawable.ic_content_cut, clickListener);
        bottomMenu.addItem(R.id.bottom_menu_delete, R.string.menu_delete, R.drawable.ic_delete, clickListener);
        bottomMenu.addItem(R.id.bottom_menu_open_parent, R.string.menu_open_parent, R.drawable.ic_open_in_new, clickListener);
        bottomMenu.addMoreItem();
        bottomMenu.setListener(new BottomMenu.OnMenuActionListener() {
            @Override
            public boolean onMenuItemSelected(int id) {
                onBottomMenuAction(id, false, false);
                return false;
            }
        });
        bottomMenu.inflateMenu(R.menu.more_search_result);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public String getTitle() {
        return "/";
    }

    @Override
    public boolean isSelectionEnabled() {
        return false;
    }

    @Override
    public void refreshList() {

    }

    public void onFilesChanged() {

    }

    private void openItem(FileObject file) {
        // Opens the result's own location URI, which also saves the scroll position and stops the
        // search.
        openLocation(Uri.parse(file.getLocationUri()));
    }

    @Override
    public void onSelectClicked() {
        if (getActivity() == null) return;
        // The session and the checked files without nested items are handed to finishWithResult.
        finishWithResult(session, getSelectedItemsWithoutNested(false));
    }

    @Override
    public boolean canNavigateUp() {
        // Stop the running search task
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancelSearch();
        }
        return false;
    }

    protected boolean isPremiumUser() {
        // True only for debug builds; the value is passed to the adapter in setupSearch.
        return AppSession.isDebugBuild();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Menu clicks outside an active action mode are not handled.
        if (!isActionModeActive()) {
            return false;
        }
        List<FileObject> checked = getCheckedItems(false);
        switch (item.getItemId()) {
            case R.id.menu_select_all: {
                // Select all toggles: when every row is already checked, it logs deselect and ends
                // the action mode, which clears the checks.
                if (checked.size() == adapter.getCount()) {
                    AnalyticsEvent event = Analytics.getInstance().newEvent("menu_folder", "deselect");
                    event.put("loc", getFileLocation().getKey());
                    event.send();
                    finishActionMode();
                    return true;
                }
                AnalyticsEvent event = Analytics.getInstance().newEvent("menu_folder", "select_all");
                event.put("loc", getFileLocation().getKey());
                event.send();
                // Otherwise select_all is logged and selectionHelper checks every row.
                selectionHelper.selectAll(listView);
                return true;
            }
            case R.id.menu_select_range:
                // selectionHelper fills the range it recorded, and the mode is re-prepared so the
                // range item's state follows.
                selectionHelper.selectRange(listView);
                if (getActionMode() != null) {
                    getActionMode().invalidate();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Starting a selection cancels any pending copy or move, as on the other pages.
        if (ClipboardManager2.getInstance().canPaste()) {
            cancelPaste(false);
        }
        // Before setupSearch has built the adapter, returning false stops the action mode from
        // starting.
        if (adapter == null) {
            return false;
        }
        prepareActionMode(mode, menu, R.menu.action_mode_search_result);
        // The tracker is reset so a range selection starts from this mode's first check.
        selectionHelper.clearSelection();
        refreshBottomMenu();
        closeFolder();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Mirrors onCreateActionMode: the folder state is restored, the tracker reset and the
        // bottom menu refreshed.
        clearActionMode();
        refreshFolder();
        selectionHelper.clearSelection();
        refreshBottomMenu();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Each change is recorded for range selection; invalidate makes onPrepareActionMode run
        // again so the menu follows the new selection.
        selectionHelper.onItemChecked(position, checked);
        mode.setTitle(listView.getCheckedItemCount() + "/" + listView.getCount());
        mode.invalidate();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // With no results there is nothing to prepare.
        if (adapter.getCount() == 0) {
            return false;
        }
        MenuItem rangeItem = menu.findItem(R.id.menu_select_range);
        if (rangeItem != null) {
            UiUtils.tintMenuIcon(getAppContext(), rangeItem, R.color.action_mode_icon);
            // Select range is enabled only when the tracker has a range to fill.
            if (selectionHelper.hasRangeSelection()) {
                rangeItem.setEnabled(true);
            } else {
                rangeItem.setEnabled(false);
            }
        }
        updateBottomMenuItems();
        return false;
    }

    @Override
    protected void refreshFolder() {
        super.refreshFolder();
        if (getActivity() == null) return;
    }

    @Override
    protected void closeFolder() {
        super.closeFolder();
        if (getActivity() == null) return;
    }

    // Start the search once per view, on its first start.
    @Override
    public void onStart() {
        super.onStart();
        // onStart runs every time the fragment becomes visible, but the search is set up and
        // started only once per created view.
        if (!hasLoaded) {
            hasLoaded = true;
            setupSearch();
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Any refresh request, whatever the flag, restarts the search from the start.
        startSearch();
    }

    /**
     * Keeps its own copies of the query, root, location and session, passed in at construction, so
     * the fields it works from are fixed for the whole run.
     */
    class SearchTask extends BackgroundTask<Void, Void, Void> {
        private FileSearcher searcher;
        private String queryText;
        private String rootText;
        private StorageRoot searchLocation;
        private FileStorage searchSession;

        public SearchTask(String query, String rootPath, StorageRoot location, FileStorage session) {
            super(TaskPriority.HIGHER);
            queryText = query;
            rootText = rootPath;
            searchLocation = location;
            searchSession = session;
        }

        @Override
        protected void onCancelled() {
            // Releases the acquire made in onPreExecute when the task is cancelled.
            if (searchSession != null) {
                searchSession.release();
            }
        }

        @Override
        protected void onPreExecute() {
            if (searchSession != null) {
                searchSession.acquire();
            }
        }

        public void cancelSearch() {
            // searcher is null until doInBackground creates it; before that only the task itself
            // is cancelled.
            if (searcher != null) {
                searcher.cancel();
            }
            cancel();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The fragment is passed as the listener, so matches come back through
            // onChildren.
            searcher = new FileSearcher(getAppContext(), searchLocation, SearchResultFragment.this);
            searcher.search(rootText, queryText);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Releases the acquire made in onPreExecute for a search that ran to its end.
            if (searchSession != null) {
                searchSession.release();
            }

            // Cleared so that later checks see no running task.
            searchTask = null;
            progressView.setVisibility(View.GONE);

            // A last refresh shows any batch that came in after the last timed one.
            refreshList3();
            lastUpdateTime = 0; // Reset last update time so the list will be updated immediately for next search.

            // The saved position from the arguments is restored once the results are complete.
            if (index > 0) {
                listView.setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * Returns true, so in pick mode the select button depends only on the number of checked rows.
     */
    private boolean canSelect() {
        return true;
    }
}
