/*
 * Drives a folder listing page. getOperator supplies the storage; loadFiles lists at once when it
 * is connected, else PrepareTask connects and the result passes through finishConnect,
 * onConnectResult and handleConnectResult into showList. Each listing runs in one ListTask that
 * reads, filters and sorts and hands the items to showFolder, which swaps them into the adapter,
 * picks list or grid in applyViewMode and updates the path bar. connectionState keeps a second
 * connect from starting. A long press opens an action mode whose bottom bar routes file actions
 * through onFileMenuItem, and started operations report to operationCallback, which lists the
 * folder again.
 */
package com.sollavex.filemanager.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.android.uamp.MediaServiceUtils;
import com.example.android.uamp.MusicService;
import com.sollavex.filemanager.PickRequest;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.WindowUtils;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.bookmark.Bookmark;
import com.sollavex.filemanager.bookmark.BookmarkDb;
import com.sollavex.filemanager.bookmark.BookmarkManager;
import com.sollavex.filemanager.bookmark.HistoryManager;
import com.sollavex.filemanager.cache.ShortcutItem;
import com.sollavex.filemanager.dialog.BatchRenameDialog;
import com.sollavex.filemanager.dialog.ChoosePathDialog;
import com.sollavex.filemanager.dialog.CompressFileDialog;
import com.sollavex.filemanager.dialog.ExtractDialogFragment;
import com.sollavex.filemanager.dialog.NewFileDialog;
import com.sollavex.filemanager.dialog.OpenAsDialog;
import com.sollavex.filemanager.dialog.PopupSettingsDialog;
import com.sollavex.filemanager.dialog.RenameFileDialog;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.intents.Category;
import com.sollavex.filemanager.intents.FileIntent;
import com.sollavex.filemanager.intents.FileIntents;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileOperationListener;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileTypes;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.Strings;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.operation.ArchiveTaskBuilder;
import com.sollavex.filemanager.operation.ArchiveType;
import com.sollavex.filemanager.operation.ClipboardManager2;
import com.sollavex.filemanager.operation.CreateJobFactory;
import com.sollavex.filemanager.operation.DeleteOperation;
import com.sollavex.filemanager.operation.Operation;
import com.sollavex.filemanager.operation.RenameAction;
import com.sollavex.filemanager.operation.RestoreAction;
import com.sollavex.filemanager.operation.TransferRequest;
import com.sollavex.filemanager.operation.UploadAction;
import com.sollavex.filemanager.thumbnail.IconLoader;
import com.sollavex.filemanager.user.FolderSettings;
import com.sollavex.filemanager.user.SettingsStore;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.viewer.PlaylistHolder;
import com.sollavex.filemanager.widget.BottomMenu;
import com.sollavex.filemanager.widget.FileListAdapter;
import com.sollavex.filemanager.widget.ListSelectionUtils;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the pages that list the folders and files of one storage: a path bar, the list (or grid),
 * swipe-to-refresh, a bottom bar of file actions shown while items are selected, and the new-item
 * button. The storage is connected first when it is not ready (remote and cloud storages), then the
 * folder given by the "path" argument (the storage root when none) is listed.
 */
public abstract class FileListFragment extends BaseFileFragment implements WindowUtils.FileServer {

    /**
     * NOT_CONNECTED until a connect starts, CONNECTING while PrepareTask or a sign-in activity is
     * pending, CONNECTED once connect reports success or the storage is found already connected.
     */
    public enum ConnectionState {
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * The bar above the list: the root title, then the folder path below the root. Tapping the
     * root title goes back to the root folder.
     */
    public class PathBar {
        private final View view;
        private final TextView rootView;
        private final TextView pathView;

        PathBar(View view) {
            this.view = view;
            this.rootView = (TextView) view.findViewById(R.id.path_root);
            this.pathView = (TextView) view.findViewById(R.id.path_current);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing happens before the first listing or when the root is already shown,
                    // so openPath does not push a needless history entry.
                    if (currentFolder != null && !isAtRoot()) {
                        openPath(getRootPath());
                    }
                }
            });
        }

        public void setRootTitle(String title) {
            rootView.setText(title != null ? title : "");
        }

        public void setPath(String relativePath) {
            // An empty or "/" relative path means the root folder is shown, so the second line is
            // hidden instead of left blank.
            if (TextUtils.isEmpty(relativePath) || "/".equals(relativePath)) {
                pathView.setText("");
                pathView.setVisibility(View.GONE);
            } else {
                pathView.setText(relativePath);
                pathView.setVisibility(View.VISIBLE);
            }
        }

        public void setVisible(boolean visible) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Connects (prepares) the storage of this page; the result arrives in onConnectResult.
     */
    protected class PrepareTask {
        public void execute() {
            final FileStorage operator = getOperator();
            // The state is CONNECTING before connect is called, so a loadFiles during the wait
            // returns early instead of starting a second connect.
            setConnectionState(ConnectionState.CONNECTING);
            setProgressVisible(true);
            operator.connect(new FileOperationListener.TaskCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(final boolean success, final Object result) {
                    // The result is posted to the main looper so finishConnect, which changes
                    // views and state, runs on the UI thread whatever thread connect calls back
                    // on.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finishConnect(success, result);
                        }
                    });
                }
            });
        }
    }

    /**
     * Lists one folder in the background: filtered by the folder's hidden-file setting and sorted
     * by its sort setting.
     */
    private class ListTask extends BackgroundTask<Void, Void, List<FileObject>> {
        /**
         * The scroll target (first position and its pixel offset) that showFolder applies once the
         * listing arrives.
         */
        private final String path;
        private final int position;
        private final int offset;
        /**
         * Written by doInBackground, read by onPostExecute: the folder object the storage returned
         * for path, or the exception that ended the listing.
         */
        private FileObject folder;
        private Exception error;

        ListTask(String path, int position, int offset) {
            super(TaskPriority.HIGHER);
            this.path = path;
            this.position = position;
            this.offset = offset;
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        @Override
        protected List<FileObject> doInBackground(Void... params) {
            final Context context = getAppContext();
            try {
                final FileStorage operator = getOperator();
                folder = operator.getFile(path);
                List<FileObject> files = operator.listFiles(folder);
                // A null listing counts as an empty folder, so only a thrown exception leads to
                // the error screen.
                if (files == null) {
                    files = new ArrayList<>();
                }
                // The per-folder settings are looked up by the path of the folder object the
                // storage returned, not by the path string that was asked for.
                final boolean showHidden = FolderSettings.getShowHidden(context, getFileLocation(),
                        getStorageType(), folder.getPath(), false);
                files = FileUtils.filterItems(files, null, showHidden, true);
                final String sort = getSortOption(context, getFileLocation(), getStorageType(),
                        folder.getPath(), false);
                final Strings sorter = createSorter(context, sort);
                // No sort setting gives no sorter, and the storage's own order is kept.
                if (sorter != null) {
                    files = FileUtils.sortItems(files, sorter);
                }
                return files;
            } catch (FileSystemException | RuntimeException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<FileObject> files) {
            // Only the task still held in the field clears it, so an older task that finishes late
            // does not drop the reference to a newer one.
            if (listTask == this) {
                listTask = null;
            }
            // The view may be gone by the time the listing ends; nothing is touched then.
            if (!isAdded() || getView() == null) {
                return;
            }
            setProgressVisible(false);
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
            if (files == null) {
                // The second line is the exception's message, or the generic loading error when
                // there is none. It is set after showErrorMessage because that call, given 0,
                // hides the second line.
                final String message = error != null && error.getMessage() != null
                        ? error.getMessage() : getString(R.string.error_loading);
                showErrorMessage(R.string.error_loading, 0);
                if (errorSubMessage != null) {
                    errorSubMessage.setText(message);
                    errorSubMessage.setVisibility(View.VISIBLE);
                }
                return;
            }
            showFolder(folder, files, position, offset);
        }
    }

    /** Sign-in started by the default connect handling (GoogleDriveFragment uses 11 and 12 itself). */
    public static final int REQUEST_CONNECT = 14;

    /**
     * Main-thread handler used to bring connect results back onto the UI thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected PathBar titleBar;
    protected FileListAdapter fileAdapter;
    /** Bottom bar items added with this listener act like the built-in ones (onFileMenuItem). */
    protected View.OnClickListener bottomMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBottomMenuItem(v.getId());
        }
    };

    private BottomMenu bottomMenu;
    private AbsListView listView;
    private ListView plainList;
    private GridView gridView;
    private SwipeRefreshLayout swipeRefresh;
    private View progressView;
    private View errorContainer;
    private TextView errorMessage;
    private TextView errorSubMessage;
    private View retryButton;
    private View emptyView;
    private View fab;

    /**
     * The adapter's backing list: showFolder clears and refills this same instance, so the adapter
     * keeps seeing it.
     */
    private final List<FileObject> items = new ArrayList<>();
    private FileObject currentFolder;
    private ConnectionState connectionState = ConnectionState.NOT_CONNECTED;
    private ListTask listTask;
    private StorageLocation location;
    /**
     * -1 here and a null location mean not read yet; getStorageType and getFileLocation fill them
     * from the arguments on first use.
     */
    private int locationKey = -1;
    /**
     * -1 makes the next applyViewMode attach the adapter to a list even when the stored mode is
     * unchanged; onDestroyView resets it for the next view.
     */
    private int viewMode = -1;
    private boolean libraryMode;
    private final SelectionTracker selectionTracker = new SelectionTracker();
    private IconLoader iconLoader;
    /** The server file last opened from its cache copy, and the copy's time then. */
    private FileObject openedCopy;
    private long openedCopyTime;

    // ---------------------------------------------------------------- identity

    @Override
    public StorageLocation getFileLocation() {
        if (location == null && getArguments() != null) {
            // Read once from the "location" argument and kept; a page without arguments answers
            // null.
            location = (StorageLocation) getArguments().getSerializable("location");
        }
        return location;
    }

    @Override
    public int getStorageType() {
        if (locationKey < 0) {
            // A missing "location_key" argument reads as volume 0.
            locationKey = getArguments() != null ? getArguments().getInt("location_key", 0) : 0;
        }
        return locationKey;
    }

    /** The page this one was opened from (e.g. STORAGE_ANALYSIS), or null. */
    protected StorageLocation getOriginLocation() {
        if (getArguments() == null) {
            return null;
        }
        return (StorageLocation) getArguments().getSerializable("origin");
    }

    /** The storage this page lists. */
    public FileStorage getOperator() {
        // Resolved through ViewerRegistry from getFileSource on each call rather than kept in a
        // field of the page.
        return ViewerRegistry.getOrCreate(getFileSource());
    }

    /** The storage root the operator works on (its registry key). */
    protected StorageRoot getOperatorContext() {
        return getFileSource();
    }

    /** The activity while attached, else the application context. */
    protected Context getSafeContext() {
        final Activity activity = getActivity();
        if (activity != null) {
            return activity;
        }
        return getAppContext();
    }

    public FileObject getCurrentFolder() {
        return currentFolder;
    }

    /** The title of the root folder in the path bar. */
    protected String getRootTitle() {
        final Context context = getSafeContext();
        if (context == null) {
            return null;
        }
        // An archive page titles its root with the archive name instead of the storage label.
        if (getArchiveName() != null) {
            return getArchiveName();
        }
        return getFileSource().getLabel(context);
    }

    /** Null while no folder is shown, else the path of the folder shown. */
    @Override
    public String getTitle() {
        if (currentFolder == null) {
            return null;
        }
        return currentFolder.getPath();
    }

    protected String getArchiveName() {
        return null;
    }

    protected String getRootPath() {
        // The storage root's own path comes first, then the location's root path, then "/" when
        // both are missing.
        final String path = getFileSource().getRootPath();
        if (!TextUtils.isEmpty(path)) {
            return path;
        }
        final String rootPath = getFileLocation().getRootPath();
        return rootPath != null ? rootPath : "/";
    }

    private boolean isAtRoot() {
        if (currentFolder == null) {
            return true;
        }
        final String root = getRootPath();
        final String path = currentFolder.getPath();
        // Several forms count as the root: the root path itself, with an added slash, with its
        // trailing slash removed, or any shorter path. Example: root "/sdcard/" and folder
        // "/sdcard" match the third test; folder "/" under root "/sdcard" matches the last.
        return path == null || path.equals(root) || (root + "/").equals(path)
                || path.equals(root.endsWith("/") ? root.substring(0, root.length() - 1) : root)
                || path.length() < root.length();
    }

    // ---------------------------------------------------------------- flags

    /** Items can be long-pressed into a selection. */
    protected boolean isSelectable() {
        return true;
    }

    /** A pick request (GET_CONTENT) may return files from this page. */
    public boolean canSelect() {
        return true;
    }

    protected boolean isFolderNavigable() {
        return true;
    }

    protected boolean showsPathBar() {
        return true;
    }

    protected boolean isReadOnly() {
        return getFileLocation() != null && getFileLocation().isReadOnly();
    }

    /** Whether a file of the path can be opened (or chosen by a pick request) here. */
    protected boolean hasSuitableApp(String path) {
        final PickRequest request = getPickRequest();
        // Outside a pick request every file is allowed.
        if (request == null || !request.isActive()) {
            return true;
        }
        final String wanted = request.getMimeType();
        if (wanted == null || "*/*".equals(wanted)) {
            return true;
        }
        // The file's MIME type is looked up from its extension through MimeTypeMap; a file whose
        // extension gives no type never fits a specific request.
        final String ext = PathUtils.getLowerCaseExtension(path);
        final String mime = ext != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : null;
        if (mime == null) {
            return false;
        }
        if (wanted.endsWith("/*")) {
            return mime.startsWith(wanted.substring(0, wanted.length() - 1));
        }
        return mime.equals(wanted);
    }

    /** The list is made of entries of several folders (recycle bin, caches), not one folder. */
    protected boolean isVirtualList() {
        return false;
    }

    /** Whether items under the path are shown in this list. */
    protected boolean supportsPathFilter(String path) {
        return false;
    }

    protected boolean supportsSorting() {
        return true;
    }

    protected boolean supportsRefresh() {
        return true;
    }

    protected boolean showsFab() {
        // Read-only storages and virtual lists get no new-item button; setupMenu hides the new
        // folder and new file items by the same test.
        return !isReadOnly() && !isVirtualList();
    }

    protected boolean supportsSearch() {
        return !isVirtualList();
    }

    protected boolean hasToolbarMenu() {
        return true;
    }

    protected boolean isRecycleBinList() {
        return false;
    }

    /** Items of this page may be changed (cut, delete, rename). */
    protected boolean isEditable() {
        if (isReadOnly()) {
            return false;
        }
        // Before the first listing the page counts as editable whenever the storage is not
        // read-only.
        return currentFolder == null || !currentFolder.isReadOnly();
    }

    @Override
    public boolean isSelectionEnabled() {
        return !isReadOnly() && currentFolder != null;
    }

    private PickRequest getPickRequest() {
        if (getActivity() == null) {
            return null;
        }
        return getNavigator().getPickRequest();
    }

    private boolean isPickMode() {
        final PickRequest request = getPickRequest();
        return request != null && request.isActive();
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu would not be called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        titleBar = new PathBar(view.findViewById(R.id.pathbar));
        titleBar.setRootTitle(getRootTitle());
        titleBar.setVisible(showsPathBar());

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.listview_swipe_refresh_layout);
        swipeRefresh.setEnabled(supportsRefresh());
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        plainList = (ListView) view.findViewById(R.id.list);
        gridView = (GridView) view.findViewById(R.id.grid);
        progressView = view.findViewById(R.id.progress);
        errorContainer = view.findViewById(R.id.error_container);
        errorMessage = (TextView) view.findViewById(R.id.error_message);
        errorSubMessage = (TextView) view.findViewById(R.id.error_submessage);
        retryButton = view.findViewById(R.id.retry_button);
        emptyView = view.findViewById(R.id.empty);
        fab = view.findViewById(R.id.fab);
        fab.setVisibility(showsFab() ? View.VISIBLE : View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createItem(true);
            }
        });

        // One icon loader and one adapter are made per view, both over the same operator, and the
        // adapter is given the items list itself.
        iconLoader = new IconLoader(getAppContext(), getOperator());
        fileAdapter = new FileListAdapter(getActivity(), items, getOperator(), iconLoader,
                readViewMode(), null, false);
        // The sizes are switched on before applyViewMode attaches the adapter to a list.
        if (StorageLocation.isStorageAnalysis(getFileLocation())) {
            // Analysis pages show how much each entry takes.
            fileAdapter.enableSizes();
        }
        // listView is null on a new view, so this call always attaches the adapter to the list or
        // grid.
        applyViewMode();

        setupBottomMenu();
        super.onViewCreated(view, savedInstanceState);
        // Listing starts last, once the path bar, lists, adapter and bottom menu exist, since the
        // listing result writes into all of them.
        loadFiles();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkAutoPlay();
        // A cache copy opened in another app may have changed while the page was in the
        // background; resuming is when that is checked.
        uploadChangedCopy();
    }

    /** A server file whose cache copy was changed in the app it was opened with goes back to its server. */
    private void uploadChangedCopy() {
        final FileObject file = openedCopy;
        // Nothing to do when no copy is waiting or its modification time still equals the one
        // recorded when it was opened.
        if (file == null || file.toFile().lastModified() == openedCopyTime) {
            return;
        }
        // Cleared before the upload starts so the next resume does not upload the same copy again.
        openedCopy = null;
        final File local = file.toFile();
        final UploadAction action = UploadAction.create();
        // The source is the local copy through the storage that owns its path; the destination is
        // the server entry on this page's storage.
        action.init(ViewerRegistry.forFile(local), local, getOperator(), file, operationCallback);
        onFileChosen(action, false);
    }

    @Override
    public void onDestroyView() {
        if (listTask != null) {
            // The listing in flight is cancelled and dropped so its result is not applied after
            // the view is gone.
            listTask.cancel();
            listTask = null;
        }
        if (bottomMenu != null) {
            // A popup of the bottom bar left open would outlive its view.
            bottomMenu.dismissPopup();
        }
        // A new view gets its list set up again.
        listView = null;
        viewMode = -1;
        super.onDestroyView();
    }

    @Override
    public void setupViews() {
        if (listView != null) {
            listView.requestFocus();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Coming back into view sends the shown path to setCurrentPath again, since another
            // page may have set it meanwhile.
            setCurrentPath(getDisplayPath());
        }
    }

    // ---------------------------------------------------------------- view mode

    private int readViewMode() {
        final Context context = getAppContext();
        final String path = currentFolder != null ? currentFolder.getPath() : null;
        // Example: a stored type 1 or 2 is used as it is; 0 or any other value gives 20 on a
        // storage analysis page and 0 on any other page.
        final int type = FolderSettings.getViewType(context, getFileLocation(), getStorageType(), path, false);
        // View types: 0 list, 1 details, 2 grid.
        if (type == 1 || type == 2) {
            return type;
        }
        // Analysis pages: list rows that name app folders by their app (mode 20).
        return StorageLocation.isStorageAnalysis(getFileLocation()) ? 20 : 0;
    }

    private void applyViewMode() {
        final int mode = readViewMode();
        // changed is taken before viewMode is overwritten; the adapter settings below are applied
        // on every call.
        final boolean changed = mode != viewMode;
        viewMode = mode;
        fileAdapter.setViewMode(mode);
        final boolean showHidden = FolderSettings.getShowHidden(getAppContext(), getFileLocation(),
                getStorageType(), currentFolder != null ? currentFolder.getPath() : null, false);
        fileAdapter.setShowHidden(showHidden);
        fileAdapter.setTextSizeLevel(FolderSettings.getIconSize(getAppContext(), getFileLocation(),
                getStorageType(), currentFolder != null ? currentFolder.getPath() : null, false));
        // Same mode and a list already attached: only the adapter's settings changed.
        if (!changed && listView != null) {
            return;
        }
        final AbsListView newList = mode == 2 ? gridView : plainList;
        // The unused one of list and grid loses the adapter and is hidden, so only one view holds
        // the adapter at a time.
        final AbsListView oldList = newList == gridView ? plainList : gridView;
        oldList.setVisibility(View.GONE);
        oldList.setAdapter(null);
        newList.setVisibility(View.VISIBLE);
        listView = newList;
        listView.setAdapter(fileAdapter);
        listView.setEmptyView(emptyView);
        // The click listener is fixed when a list is attached: the choosing listener while a pick
        // request is active and this page allows choosing, the normal one otherwise.
        listView.setOnItemClickListener(isPickMode() && canSelect()
                ? getAlternateItemClickListener() : getItemClickListener());
        // The recycle bin's items are selected for restore / permanent delete.
        if (isSelectable() || isRecycleBinList()) {
            // In multiple-modal mode the first checked item starts the action mode that
            // selectionListener handles.
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(selectionListener);
        } else {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        }
    }

    // ---------------------------------------------------------------- connecting and listing

    /** Connects the storage when needed, then lists the current folder. */
    protected void loadFiles() {
        // A connect already under way is left to finish; its result lists the folder.
        if (connectionState == ConnectionState.CONNECTING) {
            return;
        }
        final FileStorage operator = getOperator();
        // An already connected storage skips PrepareTask, and the state is set here because no
        // connect result will arrive to set it.
        if (operator.isConnected()) {
            connectionState = ConnectionState.CONNECTED;
            showList();
        } else {
            new PrepareTask().execute();
        }
    }

    /** Swipe or menu refresh: lists the current folder again. */
    public void refresh() {
        // A storage that is not connected by either account goes through loadFiles to connect
        // first; otherwise the shown folder is listed again at its scroll position.
        if (connectionState != ConnectionState.CONNECTED && !getOperator().isConnected()) {
            loadFiles();
        } else {
            reload(true);
        }
    }

    protected void setConnectionState(ConnectionState state) {
        this.connectionState = state;
    }

    protected ConnectionState getConnectionState() {
        return connectionState;
    }

    /** An attempt that is still marked as connecting is ended (the result comes another way). */
    protected void resetConnecting() {
        if (connectionState == ConnectionState.CONNECTING) {
            connectionState = ConnectionState.NOT_CONNECTED;
        }
    }

    /** Delivers a connect result: the state follows it, then onConnectResult. */
    protected void finishConnect(boolean success, Object result) {
        // The state follows the result before onConnectResult, so handlers and anything they start
        // already see the final state.
        connectionState = success ? ConnectionState.CONNECTED : ConnectionState.NOT_CONNECTED;
        setProgressVisible(false);
        onConnectResult(success, result);
    }

    /** The storage finished connecting. Results after the page left are dropped. */
    protected void onConnectResult(boolean success, Object result) {
        // A result that arrives after the fragment was detached is dropped before any toast or
        // navigation.
        if (!isAdded()) {
            return;
        }
        handleConnectResult(success, result);
    }

    protected void handleConnectResult(boolean success, Object result) {
        final Context context = getSafeContext();
        handleConnectResult(success, result,
                context != null ? getFileSource().getLabel(context) : getFileLocation().getKey());
    }

    /**
     * Default handling of a connect result: on success the folder is listed. On failure an intent
     * in the result is started (sign-in), a text is shown as it is, anything else gives a message
     * naming the storage; then the page closes.
     */
    protected void handleConnectResult(boolean success, Object result, String name) {
        if (success) {
            // Servers answer their start folder (the account's initial path, or the home folder).
            if (result instanceof String && getArguments() != null && getArguments().getString("path") == null) {
                getArguments().putString("path", (String) result);
            }
            showList();
            return;
        }
        if (result instanceof Intent) {
            try {
                // The state goes back to CONNECTING while the sign-in activity runs, since
                // onActivityResult only acts on REQUEST_CONNECT in that state.
                setConnectionState(ConnectionState.CONNECTING);
                startActivityForResult((Intent) result, REQUEST_CONNECT);
                return;
            } catch (ActivityNotFoundException e) {
                // The sign-in could not be started, so the attempt ends and the page falls through
                // to closing.
                resetConnecting();
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
            }
        } else if (result instanceof String) {
            Toast.makeText(getActivity(), (String) result, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.msg_connection_failed, name),
                    Toast.LENGTH_LONG).show();
        }
        // Every failure path except a started sign-in ends here and closes the page.
        navigateTo("on_connect_result");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this page's pending sign-in is handled. The state is cleared first so that
        // loadFiles is not stopped by its own CONNECTING check.
        if (requestCode == REQUEST_CONNECT && connectionState == ConnectionState.CONNECTING) {
            connectionState = ConnectionState.NOT_CONNECTED;
            if (resultCode == Activity.RESULT_OK) {
                loadFiles();
            } else {
                // A sign-in that did not return RESULT_OK is reported as a failure with no result,
                // which in the default handling shows the connection-failed message and closes the
                // page.
                finishConnect(false, null);
            }
        }
    }

    /** Connected: lists the folder to show (the "path" argument first, else the root). */
    protected void showList() {
        if (getView() == null) {
            return;
        }
        hideError();
        // After the first listing, a reconnect lists the same folder again instead of the start
        // path.
        if (currentFolder != null) {
            reload(true);
            return;
        }
        String path = getArguments() != null ? getArguments().getString("path") : null;
        if (TextUtils.isEmpty(path)) {
            path = getRootPath();
        }
        startListing(path, 0, 0);
    }

    private void startListing(String path, int position, int offset) {
        // Any running listing is cancelled, so only the newest ListTask's result is kept in
        // listTask.
        if (listTask != null) {
            listTask.cancel();
        }
        listTask = new ListTask(path, position, offset);
        listTask.execute();
    }

    private void showFolder(FileObject folder, List<FileObject> files, int position, int offset) {
        // A null folder on either side counts as a change; a change ends an open selection, since
        // its checked positions belong to the old items.
        final boolean folderChanged = currentFolder == null || folder == null
                || !TextUtils.equals(currentFolder.getPath(), folder.getPath());
        currentFolder = folder;
        if (folderChanged && getActionMode() != null) {
            finishActionMode();
        }
        items.clear();
        items.addAll(files);
        // applyViewMode runs after currentFolder is set, so the per-folder view, hidden-file and
        // icon-size settings are read for the new folder.
        applyViewMode();
        fileAdapter.notifyDataSetChanged();
        // A ListView gets back both the first position and its pixel offset; a GridView only the
        // position.
        if (listView != null && position >= 0) {
            if (listView instanceof ListView) {
                ((ListView) listView).setSelectionFromTop(position, offset);
            } else {
                listView.setSelection(position);
            }
        }
        hideError();
        // The root title is set again because the storage label or archive name may only be known
        // after connecting.
        titleBar.setRootTitle(getRootTitle());
        titleBar.setPath(getRelativePath());
        setCurrentPath(getDisplayPath());
        updateBottomBar(false);
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    private String getRelativePath() {
        if (currentFolder == null) {
            return null;
        }
        // Example: root "/storage/emulated/0" and folder "/storage/emulated/0/Music" give
        // "/Music"; with root "/" the whole path is returned.
        final String root = getRootPath();
        final String path = currentFolder.getPath();
        if (path == null) {
            return null;
        }
        if (path.startsWith(root) && !"/".equals(root)) {
            return path.substring(root.length());
        }
        return path;
    }

    private String getDisplayPath() {
        if (currentFolder == null) {
            return null;
        }
        // Example: a relative "Music" becomes "/Music"; the root itself gives null.
        final String relative = getRelativePath();
        if (TextUtils.isEmpty(relative) || "/".equals(relative)) {
            return null;
        }
        return relative.startsWith("/") ? relative : "/" + relative;
    }

    /** Lists the current folder again; keepPosition keeps the scroll position. */
    protected void reload(boolean keepPosition) {
        // Nothing listed yet: the first load, with connecting if needed, takes its place.
        if (currentFolder == null) {
            loadFiles();
            return;
        }
        int position = 0;
        int offset = 0;
        if (keepPosition && listView != null) {
            position = listView.getFirstVisiblePosition();
            final View first = listView.getChildAt(0);
            // The offset is the first child's top minus the list's top padding, the value
            // setSelectionFromTop takes back in showFolder.
            offset = first != null ? first.getTop() - listView.getPaddingTop() : 0;
        }
        startListing(currentFolder.getPath(), position, offset);
    }

    /** Shows the list again with the current view settings. */
    @Override
    public void refreshList() {
        if (fileAdapter == null) {
            return;
        }
        // The view mode is applied at once with the new settings, and the listing that follows
        // sorts and filters by them again.
        applyViewMode();
        reload(true);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(refreshing);
        }
        // Pages call it to list again after a change (true: also drop cached results, as
        // CardListFragment does), e.g. the recycle bin after it was emptied.
        reload(true);
    }

    /** Opens the folder of the path; the folder left is remembered for going back. */
    @Override
    public void openPath(String path) {
        if (currentFolder != null && listView != null) {
            final View first = listView.getChildAt(0);
            // The folder being left is pushed with its scroll position so canNavigateUp can scroll
            // back when it returns to that folder.
            HistoryManager.getInstance(getFileSource()).push(currentFolder,
                    listView.getFirstVisiblePosition(),
                    first != null ? first.getTop() - listView.getPaddingTop() : 0);
        }
        startListing(path, 0, 0);
    }

    /** Goes up one folder; false at the root (the page is then closed by the activity). */
    @Override
    public boolean canNavigateUp() {
        // The root and virtual lists have no parent to go to here, so the activity handles back.
        if (currentFolder == null || isAtRoot() || isVirtualList()) {
            return false;
        }
        // A library folder was opened from the library's list of folders: up goes back to it.
        final String parent = libraryMode ? getRootPath() : PathUtils.getParentPath(currentFolder.getPath());
        if (parent == null) {
            return false;
        }
        int position = 0;
        int offset = 0;
        final HistoryManager history = HistoryManager.getInstance(getFileSource());
        // A folder left through openPath comes back at its recorded scroll position; any other
        // parent opens at the top.
        final HistoryManager.HistoryEntry entry = history.findEntry(parent);
        if (entry != null) {
            position = entry.getFirstVisible();
            offset = entry.getFirstVisibleOffset();
        }
        startListing(parent, position, offset);
        return true;
    }

    /** Scrolls to where a search result page left off when the user came from it. */
    public void restorePosition(String root, String query, int position, int offset) {
        if (listView == null) {
            return;
        }
        // root and query are not used here; only the position and offset are applied, with the
        // pixel offset only for a ListView.
        if (listView instanceof ListView) {
            ((ListView) listView).setSelectionFromTop(position, offset);
        } else {
            listView.setSelection(position);
        }
    }

    // ---------------------------------------------------------------- progress and errors

    protected void setProgressVisible(boolean visible) {
        if (progressView != null) {
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void showErrorMessage(int messageRes, int subMessageRes) {
        if (errorContainer == null) {
            return;
        }
        errorContainer.setVisibility(View.VISIBLE);
        // A resource id of 0 leaves the main text empty; the list and empty view are hidden so
        // only the error box shows.
        if (messageRes != 0) {
            errorMessage.setText(messageRes);
        } else {
            errorMessage.setText("");
        }
        if (subMessageRes != 0) {
            errorSubMessage.setText(subMessageRes);
            errorSubMessage.setVisibility(View.VISIBLE);
        } else {
            errorSubMessage.setVisibility(View.GONE);
        }
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void hideError() {
        // Only acts while the error box is showing, so it brings the list back only when the error
        // had hidden it.
        if (errorContainer != null && errorContainer.getVisibility() == View.VISIBLE) {
            errorContainer.setVisibility(View.GONE);
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    /** A null listener hides the retry button. */
    protected void setRetryListener(View.OnClickListener listener) {
        if (retryButton == null) {
            return;
        }
        retryButton.setOnClickListener(listener);
        retryButton.setVisibility(listener != null ? View.VISIBLE : View.GONE);
    }

    /** Shows the guide that asks the user for access to the storage's document tree. */
    protected void requestStorageAccess(StorageRoot root, boolean auto) {
        if (getActivity() == null) {
            return;
        }
        getNavigator().showDocumentTreeGuide(0, root, true, !auto);
    }

    // ---------------------------------------------------------------- file server

    @Override
    public String getSharedPath() {
        return getFileSource().getKey();
    }

    /** The network went away: the page connects again on its next load. */
    @Override
    public void stop() {
        // The state is reset before the storage disconnects, so the next refresh finds it not
        // connected and connects again through loadFiles.
        connectionState = ConnectionState.NOT_CONNECTED;
        getOperator().getFileSystem().disconnect();
    }

    // ---------------------------------------------------------------- sorting

    /** The sort order of the list; defaultSort is the folder's setting. */
    protected Strings createSorter(Context context, String defaultSort) {
        // No sort setting gives no sorter, and ListTask then keeps the storage's order.
        if (defaultSort == null) {
            return null;
        }
        return Strings.toSortOrder(defaultSort);
    }

    protected String getSortOption(Context context, StorageLocation location, int key, String path,
                                   boolean analysis) {
        return FolderSettings.getSortType(context, location, key, path, analysis);
    }

    // ---------------------------------------------------------------- clicks

    protected AdapterView.OnItemClickListener getItemClickListener() {
        return getDefaultItemClickListener();
    }

    /** Used while a pick request runs: files are chosen instead of opened. */
    protected AdapterView.OnItemClickListener getAlternateItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Used while a pick request runs: folders are entered, files are chosen or
                // toggled.
                final FileObject file = fileAdapter.getItem(position);
                if (file == null) {
                    return;
                }
                // Folders are entered, never chosen, and only on pages that allow moving between
                // folders.
                if (file.isDirectory()) {
                    if (isFolderNavigable()) {
                        openPath(file.getPath());
                    }
                    return;
                }
                // Files that do not fit the request's MIME type are ignored on tap.
                if (!hasSuitableApp(file.getPath())) {
                    return;
                }
                final PickRequest request = getPickRequest();
                // With multiple choice a tap toggles the item, which starts or updates the action
                // mode; otherwise the one file is returned at once.
                if (request != null && request.isAllowMultiple()) {
                    listView.setItemChecked(position, !listView.isItemChecked(position));
                } else {
                    finishWithResult(getOperator(), Collections.singletonList(file));
                }
            }
        };
    }

    protected AdapterView.OnItemClickListener getDefaultItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final FileObject file = fileAdapter.getItem(position);
                if (file == null) {
                    return;
                }
                // In the recycle bin a tap only toggles the item's check.
                if (isRecycleBinList()) {
                    // A recycled item stands on its index file: it is not opened (that opened the
                    // index, or failed for a folder); a tap selects it for restore or delete.
                    listView.setItemChecked(position, !listView.isItemChecked(position));
                    return;
                }
                if (file.isDirectory()) {
                    if (isFolderNavigable()) {
                        openPath(file.getPath());
                    }
                } else {
                    openFile(file);
                }
            }
        };
    }

    /**
     * Opens a file: an image in the app's image viewer on the list's images, a ZIP in the archive
     * viewer, a video in the app's player on the list's videos (when set to), others with the app
     * chosen for them.
     */
    protected void openFile(final FileObject file) {
        if (!FileUtils.isLocalFileInfo(file) && !FileUtils.isFolderItem(file)) {
            // An archive or server entry is fetched into its cache file first, then that is opened.
            final List<FileObject> files = new ArrayList<>();
            files.add(file);
            // executeCommand fetches the entry to its cache file; onSuccess records the copy and
            // its modification time so onResume can tell whether another app changed it.
            executeCommand(getOperator(), files, new SuccessCallback() {
                @Override
                public void onSuccess() {
                    final File local = file.toFile();
                    openedCopy = file;
                    openedCopyTime = local.lastModified();
                    try {
                        // The copy is opened through the storage that owns its local path, while
                        // the list's entry is still passed for its category and its place in the
                        // list.
                        open(file, ViewerRegistry.forFile(local).getFile(local.getAbsolutePath()));
                    } catch (FileSystemException e) {
                        Toast.makeText(getSafeContext(), R.string.error_file_load, Toast.LENGTH_LONG).show();
                    }
                }
            });
            return;
        }
        open(file, file);
    }

    /** Opens the list's entry, file being the entry itself or its fetched copy. */
    private void open(FileObject entry, FileObject file) {
        final List<FileObject> shown = fileAdapter.getAllItems();
        if (entry.getCategory() == Category.IMAGE) {
            final List<FileObject> images = new ArrayList<>();
            for (FileObject f : shown) {
                if (!f.isDirectory() && f.getCategory() == Category.IMAGE) {
                    images.add(f);
                }
            }
            // The viewer gets every image of the shown list and the index of the tapped one; the
            // entry is the adapter's own object, so indexOf finds it even when a fetched copy is
            // what gets opened.
            startActivity(FileIntents.imageViewerIntent(getContext(), entry.getStorageRoot(),
                    entry.getParentPath(), images, images.indexOf(entry)));
            return;
        }
        if ("zip".equals(PathUtils.getLowerCaseExtension(entry.getName()))) {
            ((MainActivity) getActivity()).openUri(FileIntent.getUri(file), file.getMimeType());
            return;
        }
        if (entry.getCategory() == Category.VIDEO && SettingsStore.isUseInternalVideoPlayer(getContext())) {
            // A fetched copy plays alone: the list's other entries are not on the device.
            final ArrayList<PlaylistHolder.Item> videos = new ArrayList<>();
            for (FileObject f : entry == file ? shown : Collections.singletonList(file)) {
                if (!f.isDirectory() && f.getCategory() == Category.VIDEO) {
                    videos.add(new PlaylistHolder.Item(FileIntent.getUri(f), null));
                }
            }
            startActivity(FileIntents.videoPlaylistIntent(getContext(), FileIntent.getUri(file), videos, true));
            return;
        }
        final FragmentManager fm = getParentFragmentManager();
        // Adding a fragment after the state was saved would throw, so the tap is dropped then.
        if (fm.isStateSaved()) {
            return;
        }
        final Fragment old = fm.findFragmentByTag("file_open");
        final FileOpenFragment opener = FileOpenFragment.newInstance(getFileLocation().getKey());
        opener.setPendingOpen(ShortcutItem.ShortcutType.GENERAL, file, file.getMimeType(), false, false);
        // A previous opener under the same tag is replaced in one transaction, so only one pending
        // open exists.
        if (old != null) {
            fm.beginTransaction().remove(old).add(opener, "file_open").commit();
        } else {
            fm.beginTransaction().add(opener, "file_open").commit();
        }
    }

    /**
     * Plays an audio file in the music service from position (ms), then the other audio files of
     * the list it is in (its folder, folderUri).
     */
    protected void openMediaFile(FileObject file, String folderUri, List<FileObject> files,
                                 boolean autoPlay, int position) {
        // Without autoPlay or a context nothing is played.
        if (!autoPlay || getContext() == null) {
            return;
        }
        final ArrayList<String> playlist = new ArrayList<>();
        if (files != null) {
            for (FileObject f : files) {
                if (!f.isDirectory() && FileTypes.isAudio(f)) {
                    // The playlist keeps the list's order, includes the played file itself and
                    // holds item keys, not paths.
                    playlist.add(f.getKey());
                }
            }
        }
        final Intent intent = new Intent(getContext(), MusicService.class);
        intent.setAction(MusicService.ACTION_PLAY);
        intent.putExtra(MusicService.EXTRA_MUSIC_ID, file.getKey());
        intent.putExtra(MusicService.EXTRA_FOLDER_URI, folderUri);
        intent.putStringArrayListExtra(MusicService.EXTRA_PLAYLIST, playlist);
        intent.putExtra(MusicService.EXTRA_POSITION, position);
        MediaServiceUtils.startServiceSafely(getContext(), intent);
    }

    protected void checkAutoPlay() {
    }

    protected void onMediaConnectionChanged(boolean connected) {
        if (fileAdapter != null) {
            // Rows are redrawn so the adapter can reflect the changed media connection.
            fileAdapter.notifyDataSetChanged();
        }
    }

    /** Library pages list the files of a category in several folders. */
    protected void setLibraryMode(boolean libraryMode) {
        this.libraryMode = libraryMode;
        if (fileAdapter != null) {
            // Item paths are shown only for a library folder opened below the library's root.
            fileAdapter.setShowPath(libraryMode && currentFolder != null && !isAtRoot());
        }
    }

    @Override
    public void onSelectClicked() {
        if (listView == null) {
            return;
        }
        final List<FileObject> selected = getCheckedFiles();
        // An empty selection returns nothing and leaves the pick request open.
        if (selected.isEmpty()) {
            return;
        }
        finishWithResult(getOperator(), selected);
    }

    // ---------------------------------------------------------------- selection

    private List<FileObject> getCheckedFiles() {
        if (listView == null) {
            return new ArrayList<>();
        }
        return ListSelectionUtils.getCheckedItems(listView, fileAdapter, false);
    }

    protected void clearSelection() {
        // clearChoices does not end the action mode, so the adapter is redrawn and the mode
        // finished after it.
        if (listView != null) {
            listView.clearChoices();
            fileAdapter.notifyDataSetChanged();
        }
        selectionTracker.clearSelection();
        finishActionMode();
    }

    private final AbsListView.MultiChoiceModeListener selectionListener =
            new AbsListView.MultiChoiceModeListener() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (getActivity() == null) {
                return false;
            }
            if (isPickMode()) {
                // Choosing files to return: the activity's select button stays and finishes it.
                prepareActionMode(mode, menu, 0);
                fileAdapter.setSelectionEnabled(true);
                return true;
            }
            // A pending paste is dropped when a selection starts.
            if (ClipboardManager2.getInstance().canPaste()) {
                cancelPaste(false);
            }
            prepareActionMode(mode, menu, R.menu.action_mode);
            // The selection settings (recycle bin use and confirmation) where deletes can recycle.
            if (StorageLocation.isRecycleBinSupported(getFileLocation())) {
                menu.add(Menu.NONE, R.id.menu_settings, Menu.NONE, R.string.menu_settings);
            }
            // The selection bar replaces the folder view's own controls here; the bottom bar and
            // button follow.
            closeFolder();
            fileAdapter.setSelectionEnabled(true);
            if (bottomMenu != null) {
                bottomMenu.setVisibility(View.VISIBLE);
                bottomMenu.playShowAnimation();
            }
            // The new-item button is hidden while the bottom bar is up; onDestroyActionMode shows
            // it again when the page allows it.
            fab.setVisibility(View.GONE);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            final List<FileObject> checked = getCheckedFiles();
            // The action mode's title is the number of checked items.
            mode.setTitle(String.valueOf(checked.size()));
            if (isPickMode()) {
                getNavigator().getBottomMenu().showSelectButton(canSelect() && !checked.isEmpty());
                return true;
            }
            final MenuItem range = menu.findItem(R.id.menu_select_range);
            if (range != null) {
                range.setVisible(selectionTracker.hasRangeSelection());
            }
            // An empty selection leaves the bottom bar as it was.
            if (checked.size() == 1) {
                updateSingleMenu(checked.get(0));
            } else if (checked.size() > 1) {
                updateMultiMenu(checked);
            }
            if (bottomMenu != null) {
                bottomMenu.updateMoreVisibility();
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final int id = item.getItemId();
            if (id == R.id.menu_select_all) {
                // The select-all and range items invalidate the mode once after their call.
                selectionTracker.selectAll(listView);
                mode.invalidate();
                return true;
            } else if (id == R.id.menu_select_range) {
                selectionTracker.selectRange(listView);
                mode.invalidate();
                return true;
            } else if (id == R.id.menu_settings) {
                onDialogButton(PopupSettingsDialog.newFileDialog(FileListFragment.this), "settings", true);
                return true;
            }
            // Any other item is a file action on the checked items; two or more make it a multi
            // action.
            return onFileMenuItem(id, getCheckedFiles(), getCheckedFiles().size() > 1);
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            if (isPickMode() && checked) {
                // Only files that fit the request can be chosen.
                final FileObject file = fileAdapter.getItem(position);
                if (file == null || file.isDirectory() || !hasSuitableApp(file.getPath())) {
                    listView.setItemChecked(position, false);
                    return;
                }
            }
            // The tracker records each check so the range item knows its ends; while the tracker
            // is not idle the redraw is left to the select-all and range items.
            selectionTracker.onItemChecked(position, checked);
            if (selectionTracker.isIdle()) {
                mode.invalidate();
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // However the mode ends, the tracker and the adapter leave selection state.
            clearActionMode();
            selectionTracker.clearSelection();
            fileAdapter.setSelectionEnabled(false);
            // During a pick request the page's own bottom bar and button were not shown, so only
            // the activity's select button is hidden.
            if (isPickMode()) {
                if (getActivity() != null) {
                    getNavigator().getBottomMenu().showSelectButton(false);
                }
                return;
            }
            if (bottomMenu != null) {
                bottomMenu.dismissPopup();
                bottomMenu.setVisibility(View.GONE);
            }
            fab.setVisibility(showsFab() ? View.VISIBLE : View.GONE);
            // Re-shows the folder after the selection ends.
            refreshFolder();
        }
    };

    // ---------------------------------------------------------------- bottom menu and actions

    protected BottomMenu getBottomMenu() {
        return bottomMenu;
    }

    /** Builds the file-action bar shown while items are selected. */
    protected void setupBottomMenu() {
        bottomMenu = new BottomMenu(getBaseActivity(), getView() != null
                ? getView().findViewById(R.id.bottom_menu_layout)
                : null);
        bottomMenu.addItem(R.id.bottom_menu_copy, R.string.menu_copy, R.drawable.ic_content_copy,
                bottomMenuListener);
        bottomMenu.addItem(R.id.bottom_menu_cut, R.string.menu_cut, R.drawable.ic_content_cut,
                bottomMenuListener);
        bottomMenu.addItem(R.id.bottom_menu_delete, R.string.menu_delete, R.drawable.ic_delete,
                bottomMenuListener);
        bottomMenu.addItem(R.id.bottom_menu_rename, R.string.menu_rename, R.drawable.ic_edit,
                bottomMenuListener);
        // Copy, cut, delete and rename are direct buttons; the other actions come from the
        // more_file menu behind the more item.
        bottomMenu.addMoreItem();
        bottomMenu.inflateMenu(R.menu.more_file);
        bottomMenu.setListener(new BottomMenu.OnMenuActionListener() {
            @Override
            public boolean onMenuItemSelected(int id) {
                // Items of the more menu take the same route as the direct buttons.
                return onBottomMenuItem(id);
            }
        });
        bottomMenu.setVisibility(View.GONE);
    }

    private boolean onBottomMenuItem(int id) {
        final List<FileObject> files = getCheckedFiles();
        // Nothing checked means nothing to act on, so the tap is not handled.
        if (files.isEmpty()) {
            return false;
        }
        return onFileMenuItem(id, files, files.size() > 1);
    }

    /** Enables the actions that fit several selected items. */
    protected void updateMultiMenu(List<FileObject> files) {
        final boolean editable = isEditable();
        bottomMenu.inflateMenu(R.menu.more_file);
        // Cut, delete and rename follow whether the page is editable; with several items rename
        // leads to the batch dialog.
        bottomMenu.setItemEnabled(R.id.bottom_menu_cut, editable);
        bottomMenu.setItemEnabled(R.id.bottom_menu_delete, editable);
        bottomMenu.setItemEnabled(R.id.bottom_menu_rename, editable);
        // Actions that need exactly one item are hidden for several.
        bottomMenu.setItemVisible(R.id.menu_open_as, false);
        bottomMenu.setItemVisible(R.id.menu_shortcut, false);
        bottomMenu.setItemVisible(R.id.menu_extract, false);
        bottomMenu.setItemVisible(R.id.menu_bookmark, false);
    }

    /** Enables the actions that fit the one selected item. */
    protected void updateSingleMenu(FileObject file) {
        final boolean editable = isEditable();
        bottomMenu.inflateMenu(R.menu.more_file);
        bottomMenu.setItemEnabled(R.id.bottom_menu_cut, editable);
        bottomMenu.setItemEnabled(R.id.bottom_menu_delete, editable);
        bottomMenu.setItemEnabled(R.id.bottom_menu_rename, editable);
        if (file != null) {
            // Open as and extract only fit files; extract also needs one of the archive extensions
            // isArchiveName knows.
            bottomMenu.setItemVisible(R.id.menu_open_as, !file.isDirectory());
            bottomMenu.setItemVisible(R.id.menu_extract,
                    !file.isDirectory() && isArchiveName(file.getName()));
        }
        // A folder is added to the favourites, or taken out when it is one.
        final boolean folder = file != null && file.isDirectory()
                && SettingsStore.isShowAddToFavorite(getActivity());
        bottomMenu.setItemVisible(R.id.menu_bookmark, folder);
        if (folder) {
            // The item title toggles between add and remove by whether the folder is a favourite
            // now.
            bottomMenu.setItemTitle(R.id.menu_bookmark,
                    BookmarkManager.getInstance(getActivity()).isBookmarked(favoriteOf(file))
                            ? R.string.menu_remove_from_favorites : R.string.menu_add_to_favorites);
        }
    }

    /** The favourite (type 2 bookmark) of a folder of this page; no name, so any name matches. */
    private Bookmark favoriteOf(FileObject file) {
        final StorageRoot root = getFileSource();
        // The record carries the page's location and volume index and the item's path, the fields
        // Bookmark.matchesBookmark compares.
        return Bookmark.create(null, root.getIndex(), file.getPath(), file.isDirectory(), root.getLocation());
    }

    /** Runs a file action on the selected files; true when handled. */
    protected boolean onFileMenuItem(int menuId, List<FileObject> files, boolean multi) {
        if (files == null || files.isEmpty()) {
            return false;
        }
        if (menuId == R.id.bottom_menu_copy || menuId == R.id.bottom_menu_cut) {
            // Copy and cut only fill the clipboard with this storage, the source folder and the
            // items; the work runs when pasteFiles is called in a target folder.
            ClipboardManager2.getInstance().prepareCopyOrMove(getOperator(), currentFolder,
                    new ArrayList<>(files), menuId == R.id.bottom_menu_cut);
            clearSelection();
            // The bottom bar is updated for the pending paste.
            updateBottomBar(true);
            return true;
        } else if (menuId == R.id.bottom_menu_delete
                || menuId == R.id.bottom_menu_permanently_delete) {
            // Plain and permanent delete take one path; performDelete picks the mode from the page
            // and the settings.
            performDelete(new ArrayList<>(files), files.size());
            return true;
        } else if (menuId == R.id.bottom_menu_restore) {
            // Recycle bin entries are named by their index files.
            final List<String> indexPaths = new ArrayList<>();
            for (FileObject file : files) {
                indexPaths.add(file.getPath());
            }
            RestoreAction.start(this, getOperator(), indexPaths, operationCallback);
            clearSelection();
            return true;
        } else if (menuId == R.id.bottom_menu_rename) {
            // One item gets the rename dialog, several the batch rename dialog.
            if (!multi) {
                rename(files.get(0));
            } else {
                batchRename(new ArrayList<>(files));
            }
            return true;
        } else if (menuId == R.id.menu_share) {
            shareSelected(getOperator(), files);
            clearSelection();
            return true;
        } else if (menuId == R.id.menu_properties || menuId == R.id.bottom_menu_properties) {
            showProperties(getOperator(), new ArrayList<>(files));
            return true;
        } else if (menuId == R.id.menu_shortcut) {
            createShortcut(files.get(0));
            clearSelection();
            return true;
        } else if (menuId == R.id.menu_open_as) {
            final OpenAsDialog dialog = new OpenAsDialog();
            final Bundle args = new Bundle();
            args.putBoolean("SHOW_CHOOSER", true);
            dialog.setArguments(args);
            // The dialog gets this page as its target fragment.
            dialog.setTargetFragment(this, 0);
            onDialogButton(dialog, "open_as", true);
            return true;
        } else if (menuId == R.id.menu_compress) {
            compress(new ArrayList<>(files));
            clearSelection();
            return true;
        } else if (menuId == R.id.menu_bookmark) {
            final Bookmark favorite = favoriteOf(files.get(0));
            // A favourite with the same storage and path is removed; otherwise one is saved under
            // the item's name.
            if (BookmarkManager.getInstance(getActivity()).isBookmarked(favorite)) {
                BookmarkDb.deleteBookmark(getActivity(), favorite);
            } else {
                favorite.setDisplayName(files.get(0).getName());
                BookmarkDb.saveBookmark(getActivity(), favorite, false);
            }
            clearSelection();
            return true;
        } else if (menuId == R.id.menu_extract) {
            final FileObject archive = files.get(0);
            // The archive on this page's storage is extracted whole: no descriptor and a null
            // entry list.
            startExtract(getFileSource(), ArchiveTaskBuilder.detectType(archive.getName()),
                    archive.getName(), null, archive.getPath(), null);
            clearSelection();
            return true;
        }
        return false;
    }

    private void rename(final FileObject file) {
        final RenameFileDialog dialog = RenameFileDialog.newInstance(getFileLocation(), file);
        dialog.setListener(new RenameFileDialog.OnNameConfirmedListener() {
            @Override
            public boolean confirmName(String newFileName) {
                // An empty name is refused.
                if (TextUtils.isEmpty(newFileName)) {
                    return false;
                }
                // A name another item has is refused; the same name in other letter case is not.
                if (!PathUtils.isSameNameIgnoreCase(file.getName(), newFileName) && fileAdapter != null
                        && fileAdapter.containsPath(PathUtils.resolveChildPath(file.getParentPath(), newFileName))) {
                    return false;
                }
                final RenameAction action = RenameAction.create();
                final List<FileObject> entries = new ArrayList<>();
                entries.add(file);
                final List<String> names = new ArrayList<>();
                names.add(newFileName);
                // onFileChosen starts the action; its result comes back through operationCallback,
                // which lists the folder again.
                action.init(getOperator(), entries, RenameAction.RenameMode.SINGLE, operationCallback);
                action.setNames(names);
                onFileChosen(action, true);
                clearSelection();
                return true;
            }
        });
        onDialogButton(dialog, "rename", true);
    }

    /** Gives the items one name, numbered "name (n).ext"; names other items have are refused. */
    private void batchRename(final List<FileObject> files) {
        final BatchRenameDialog dialog = BatchRenameDialog.newInstance(getFileLocation(), files);
        dialog.setRenameListener(new BatchRenameDialog.BatchRenameListener() {
            @Override
            public boolean onSubmit(List<String> newNames) {
                // Example: renaming a.txt and b.txt to x.txt and "x (1).txt" is refused when
                // another item is already x.txt, but allowed when the clash is with one of the
                // renamed items, compared ignoring case. newNames needs one name per item, in the
                // same order.
                for (int i = 0; i < files.size(); i++) {
                    final String path = PathUtils.resolveChildPath(files.get(i).getParentPath(), newNames.get(i));
                    if (fileAdapter != null && fileAdapter.containsPath(path) && !isAnyPath(files, path)) {
                        return false;
                    }
                }
                final RenameAction action = RenameAction.create();
                action.init(getOperator(), files, RenameAction.RenameMode.BATCH, operationCallback);
                action.setNames(newNames);
                onFileChosen(action, true);
                clearSelection();
                return true;
            }
        });
        onDialogButton(dialog, "batch_rename", true);
    }

    private static boolean isAnyPath(List<FileObject> files, String path) {
        for (FileObject file : files) {
            if (file.getPath().equalsIgnoreCase(path)) {
                return true;
            }
        }
        return false;
    }

    /** Deletes the items: to the recycle bin when it is on for this storage. */
    protected void performDelete(List<FileObject> items, int size) {
        // The delete mode is chosen per page: permanent inside the recycle bin list, else by
        // whether the storage can recycle and the user's recycle bin setting.
        final int flags;
        if (isRecycleBinList()) {
            // Permanently, without the recycle-bin box (4 would empty the whole bin).
            flags = 1;
        } else if (StorageLocation.isRecycleBinSupported(getFileLocation())) {
            flags = SettingsStore.isUseRecycleBin(getAppContext()) ? 2 : 3;
        } else {
            flags = 0;
        }
        // The selection is cleared right after the delete starts; its result reaches
        // operationCallback.
        DeleteOperation.startDelete(this, getOperator(), items, flags, false, 0, 0, operationCallback);
        clearSelection();
    }

    /** Result of the operations started from this page. */
    private final Operation.Callback operationCallback = new Operation.Callback() {
        @Override
        public void onResult(Operation.Result result, String title, String message,
                             ArrayList<String> names) {
            // The folder is listed again before the result is shown; subclasses can change that
            // through onOperationFinished.
            onOperationFinished(result);
            // A null name list is passed on as an empty one.
            showResult(result, title, message, names != null ? names : new ArrayList<String>());
        }

        @Override
        public void onCleared() {
        }
    };

    protected Operation.Callback getOperationCallback() {
        return operationCallback;
    }

    protected void onOperationFinished(Operation.Result result) {
        reload(true);
    }

    @Override
    public void pasteFiles() {
        // Nothing is pasted before a folder is listed or on a read-only page.
        if (currentFolder == null || !isSelectionEnabled()) {
            return;
        }
        final ClipboardManager2 clipboard = ClipboardManager2.getInstance();
        if (!clipboard.isPasteAllowed(currentFolder)) {
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The clipboard itself is the action: it gets this storage, the target folder and the
        // callback before onFileChosen starts it.
        clipboard.prepareDestination(getOperator(), currentFolder, operationCallback);
        onFileChosen(clipboard, true);
        updateBottomBar(true);
    }

    /** Asks for the name of a new folder (or file) in the current folder. */
    protected void createItem(boolean isDirectory) {
        if (currentFolder == null) {
            return;
        }
        final CreateJobFactory job = CreateJobFactory.create();
        // The job gets the folder's path now; the name follows from the dialog.
        job.init(getOperator(), currentFolder.getPath(), isDirectory, operationCallback);
        showCreateDialog(job, isDirectory);
    }

    protected void showCreateDialog(final CreateJobFactory job, final boolean isDirectory) {
        final NewFileDialog dialog = NewFileDialog.create(isDirectory, new NewFileDialog.NameValidator() {
            @Override
            public boolean validate(String name) {
                final String path = PathUtils.resolveChildPath(job.getDirPath(), name);
                // A name whose path is already in the shown list is refused; an accepted name
                // starts the job at once.
                if (fileAdapter != null && fileAdapter.containsPath(path)) {
                    return false;
                }
                job.setFileName(name);
                onFileChosen(job, false);
                return true;
            }
        });
        onDialogButton(dialog, "createFileName", true);
    }

    /** Asks for the archive name, then zips the files beside them. */
    private void compress(List<FileObject> files) {
        final TransferRequest request = TransferRequest.create();
        // After prepare, getDisplayName gives the name the dialog starts with; the name the user
        // confirms replaces it before the request runs.
        request.prepare(getOperator(), files, operationCallback);
        final CompressFileDialog dialog = CompressFileDialog.create(request.getDisplayName());
        dialog.setListener(new CompressFileDialog.OnNameConfirmListener() {
            @Override
            public void onNameConfirmed(String name) {
                request.setDisplayName(name);
                onFileChosen(request, false);
            }
        });
        onDialogButton(dialog, "compress", true);
    }

    private static boolean isArchiveName(String name) {
        final String ext = PathUtils.getLowerCaseExtension(name);
        // The extension as getLowerCaseExtension gives it; only these five enable the extract
        // action.
        return "zip".equals(ext) || "gz".equals(ext) || "tgz".equals(ext) || "xz".equals(ext)
                || "txz".equals(ext);
    }

    /** The archive waiting for the user's choice in the extract dialog. */
    private StorageRoot extractRoot;
    private ArchiveType extractType;
    private String extractName;
    private ParcelFileDescriptor extractDescriptor;
    private String extractPath;
    private List<FileObject> extractEntries;

    /**
     * Asks where to extract the archive entries (all of them for a null list). Without a storage
     * for the archive (root null) only "choose a folder" is offered.
     */
    public void startExtract(StorageRoot root, ArchiveType type, String name, ParcelFileDescriptor fd,
                             String path, List<FileObject> entries) {
        // Kept in fields because the answer comes later from the dialog through extractHere.
        extractRoot = root;
        extractType = type;
        extractName = name;
        extractDescriptor = fd;
        extractPath = path;
        extractEntries = entries;
        final ExtractDialogFragment dialog = new ExtractDialogFragment();
        final Bundle args = new Bundle();
        args.putString("fileName", name);
        args.putBoolean("extractAll", entries == null);
        args.putInt("selectedItemSize", entries != null ? entries.size() : 0);
        args.putInt("showOption", root == null || path == null ? 2 : 0);
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        onDialogButton(dialog, "extract", true);
    }

    /** The extract dialog's choice: next to the archive, into a folder named after it, or chosen. */
    public void extractHere(ExtractDialogFragment.ExtractMode mode) {
        // runExtract clears extractName, so a second answer for the same dialog does nothing.
        if (extractName == null) {
            return;
        }
        if (mode == ExtractDialogFragment.ExtractMode.CHOOSE) {
            // A chosen folder may be on any storage; the dialog starts from the archive's storage.
            final ChoosePathDialog dialog = ChoosePathDialog.newInstance(this, extractRoot);
            dialog.setCallback(new ChoosePathDialog.ChoosePathCallback() {
                @Override
                public void onCleared() {
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onFileChosen(FileStorage provider, FileObject item) {
                    if (item != null) {
                        runExtract(provider, item.getPath());
                    }
                }
            });
            onDialogButton(dialog, "choose_path", true);
            return;
        }
        // HERE extracts into the archive's folder, the other mode into a folder named after the
        // archive without its extension. Example: /a/b.zip gives /a or /a/b.
        final String parent = PathUtils.getParentPath(extractPath);
        final FileStorage workspace = ViewerRegistry.getOrCreate(extractRoot);
        if (mode == ExtractDialogFragment.ExtractMode.HERE) {
            runExtract(workspace, parent);
        } else {
            runExtract(workspace, PathUtils.resolveChildPath(parent,
                    PathUtils.removeExtension(extractName)));
        }
    }

    private void runExtract(FileStorage workspace, String destination) {
        final ArchiveTaskBuilder builder = ArchiveTaskBuilder.create();
        builder.configure(extractType, extractName, extractDescriptor, extractPath, workspace,
                destination, extractEntries, operationCallback);
        // Cleared as the extraction starts, marking the pending archive as used.
        extractName = null;
        onFileChosen(builder, false);
    }

    /** Opens the selected file as the chosen kind (text, image, ...) with the app for that kind. */
    public void openAs(Category category, boolean chooser) {
        final List<FileObject> files = getCheckedFiles();
        // Open as works only on exactly one checked item.
        if (files.size() != 1) {
            return;
        }
        final FileObject file = files.get(0);
        final FragmentManager fm = getParentFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        // The apps are looked up for the kind's MIME type instead of the file's own.
        String mimeType;
        // Example: TEXT asks for apps of "text/plain" even for a file named data.bin; a kind not
        // listed asks for any app.
        switch (category) {
            case TEXT:
                mimeType = "text/plain";
                break;
            case IMAGE:
                mimeType = "image/*";
                break;
            case AUDIO:
                mimeType = "audio/*";
                break;
            case VIDEO:
                mimeType = "video/*";
                break;
            default:
                mimeType = "*/*";
                break;
        }
        final FileOpenFragment opener = FileOpenFragment.newInstance(getFileLocation().getKey());
        opener.setPendingOpen(ShortcutItem.ShortcutType.GENERAL, file, mimeType, chooser, false);
        // The selection is cleared only after the opener is added.
        fm.beginTransaction().add(opener, "file_open_as").commit();
        clearSelection();
    }

    /** Asks for the text to search for under the current folder, then opens the results page. */
    private void askSearchQuery() {
        final android.widget.EditText input = new android.widget.EditText(getActivity());
        input.setSingleLine(true);
        input.setId(R.id.query);
        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_search)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // The query is trimmed; an empty query, another activity or no listed
                        // folder opens nothing.
                        final String query = input.getText().toString().trim();
                        if (query.length() > 0 && getActivity() instanceof MainActivity
                                && currentFolder != null) {
                            ((MainActivity) getActivity()).openSearch(getFileSource(),
                                    currentFolder.getPath(), query);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // ---------------------------------------------------------------- options menu

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Pages without a toolbar menu add nothing.
        if (!hasToolbarMenu()) {
            return;
        }
        inflateMenu(inflater, menu, R.menu.list_file);
        setupMenu(menu);
    }

    /** Shows the menu items that fit this page. */
    protected void setupMenu(Menu menu) {
        // Each item is looked up first, since a page's menu may lack it.
        final MenuItem newFolder = menu.findItem(R.id.menu_new_folder);
        if (newFolder != null) {
            newFolder.setVisible(showsFab());
        }
        final MenuItem newFile = menu.findItem(R.id.menu_new_file);
        if (newFile != null) {
            newFile.setVisible(showsFab());
        }
        final MenuItem search = menu.findItem(R.id.menu_search);
        if (search != null) {
            search.setVisible(supportsSearch());
        }
        final MenuItem refresh = menu.findItem(R.id.menu_refresh);
        if (refresh != null) {
            refresh.setVisible(supportsRefresh());
        }
        final MenuItem viewSettings = menu.findItem(R.id.menu_view_settings);
        if (viewSettings != null) {
            viewSettings.setVisible(supportsSorting());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_refresh) {
            if (swipeRefresh != null) {
                // The spinner is started by hand because a menu refresh does not come from the
                // swipe gesture; ListTask stops it when the listing ends.
                swipeRefresh.setRefreshing(true);
            }
            refresh();
            return true;
        } else if (id == R.id.menu_new_folder) {
            createItem(true);
            return true;
        } else if (id == R.id.menu_new_file) {
            createItem(false);
            return true;
        } else if (id == R.id.menu_view_settings) {
            // The view settings dialog is opened for the shown folder, or with no path before the
            // first listing.
            onDialogButton(PopupSettingsDialog.newAnalysisDialog(this,
                    currentFolder != null ? currentFolder.getPath() : null, false), "view_settings", true);
            return true;
        } else if (id == R.id.menu_analyze) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openAnalysis(getFileSource(), "folder_menu");
            }
            return true;
        } else if (id == R.id.menu_search) {
            // Search needs the main activity and a listed folder to search under.
            if (getActivity() instanceof MainActivity && currentFolder != null) {
                askSearchQuery();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
