/*
 * Shows a media library location (audio, video, image or document, read from the "location"
 * argument) as a file list on top of FileListFragment. For audio, checkAutoPlay can restore the
 * last saved playback: loadCurrentMedia connects the storage if needed, and LoadMediaInfoTask
 * resolves the media file and its filtered, sorted folder off the main thread before opening it.
 * Creating a folder goes through CreateJobFactory and NewFileDialog, and the new folder is
 * appended to the cached library root listing by addToLibrary. Deleting folders first runs
 * ExpandFoldersTask, which decides per folder whether to delete the folder itself or only the
 * items the library shows from it.
 */
package com.sollavex.filemanager.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.example.android.uamp.MusicService;
import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.FileListCache;
import com.sollavex.filemanager.cache.ResourceUri;
import com.sollavex.filemanager.dialog.NewFileDialog;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileOperationListener;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileTypes;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.LibraryFileHelper;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.intents.Strings;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.musicplayer.PlaybackStateStore;
import com.sollavex.filemanager.operation.ClipboardManager2;
import com.sollavex.filemanager.operation.CreateJobFactory;
import com.sollavex.filemanager.operation.Operation;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.storage.StorageVolumes;
import com.sollavex.filemanager.user.FolderSettings;
import com.sollavex.filemanager.util.BackgroundTask;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import com.sollavex.filemanager.util.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

public class LibraryFragment extends FileListFragment {
    /**
     * Records go to the logger obtained for FileListFragment.class, not one for this class.
     */
    private static final Logger LOG3 = AppLogger.getClassLogger(FileListFragment.class);
    /**
     * Null until the first getFileLocation call, which reads it from the fragment arguments and
     * keeps it.
     */
    private StorageLocation location;

    /**
     * Receives the expanded delete list once ExpandFoldersTask has finished.
     */
    interface FolderCallback {
        void onFoldersReady(List<FileObject> items);
    }

    @Override
    protected String getRootTitle() {
        return getFileSource().getLabel(getContext());
    }

    @Override
    public StorageLocation getFileLocation() {
        // The arguments must hold a serializable StorageLocation under "location", or a null
        // location is cached and read again on the next call.
        if (location == null) {
            location = (StorageLocation) getArguments().getSerializable("location");
        }
        return location;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.list_library);
        setupMenu(menu);
    }

    @Override
    protected void onMediaConnectionChanged(boolean connected) {
        super.onMediaConnectionChanged(connected);
    }

    @Override
    public boolean isSelectionEnabled() {
        if (!super.isSelectionEnabled()) {
            return false;
        }
        // A title equal to the source root path marks the library's top level, where selection is
        // always off; deeper down it depends on whether the clipboard allows the file type mapped
        // from this location.
        String title = getTitle();
        if (title != null && title.equals(getFileSource().getRootPath())) {
            return false;
        }
        return  ClipboardManager2.getInstance().isAllowedIn(FileTypes.getTypeForCategory(getFileLocation()));
    }

    @Override
    protected void onOperationFinished(Operation.Result result) {
        // A failed or partial operation triggers a reload(false), while success only refreshes the
        // current list.
        if (result != Operation.Result.SUCCESS) {
            reload(false);
        } else {
            refreshList();
        }
    }

    @Override
    protected void checkAutoPlay() {
        // Without an attached activity there is no playing-media state to check, so nothing is
        // restored.
        if (getBaseActivity() == null) {
            return;
        }
        // Auto-play is restored only for the audio library, only when nothing is playing and
        // MusicService.isRunning() is false.
        if (getFileLocation() == StorageLocation.AUDIO) {
            if (getBaseActivity().getPlayingMedia() == null && !MusicService.isRunning()) {
                loadCurrentMedia();
            }
        }
    }

    /** A song tapped in the audio library plays in the music service, with its folder's songs. */
    @Override
    protected void openFile(FileObject file) {
        // Audio files open in the player with every adapter item of the current folder as the
        // queue, starting at position 0; other files, or audio with no current folder, take the
        // base path.
        if (getFileLocation() == StorageLocation.AUDIO && FileTypes.isAudio(file) && getCurrentFolder() != null) {
            openMediaFile(file, getCurrentFolder().getKey(), fileAdapter.getAllItems(), true, 0);
            return;
        }
        super.openFile(file);
    }

    /**
     * Restores the saved playback state and returns early if there is no context, no saved media
     * or no media URI; otherwise it gets or creates the storage for the media's volume and starts
     * LoadMediaInfoTask once that storage is connected.
     */
    private void loadCurrentMedia() {
        if (getContext() == null) {
            return;
        }
        final PlaybackStateStore playback = PlaybackStateStore.getInstance(getAppContext());
        playback.restore();
        if (!playback.hasMedia()) {
            return;
        }

        final ResourceUri resource = playback.getMedia();
        if (resource == null) {
            return;
        }
        final FileStorage storage = ViewerRegistry.getOrCreate(resource.getVolume());
        if (!storage.isConnected()) {
            // A disconnected archive viewer storage is not reconnected here; the restore just
            // stops.
            if (storage.getLocation() == StorageLocation.ARCHIVE_VIEWER) {
                return;
            }
            // The task runs only after a successful connect; a failed connect drops the restore
            // without feedback.
            storage.connect(new FileOperationListener.TaskCallback() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        return;
                    }
                    new LoadMediaInfoTask(storage, playback, resource).execute();
                }

                @Override
                public void onStart() {}
            });

        } else {
            new LoadMediaInfoTask(storage, playback, resource).execute();
        }
    }

    /**
     * Holds the storage from acquire in onPreExecute until a delayed release after onPostExecute.
     * In the background it resolves the saved media file and, when a folder URI was saved, lists
     * that folder, filters it by its hidden-file setting and sorts it by its sort option.
     */
    private class LoadMediaInfoTask extends BackgroundTask<Void, Integer, List<FileObject>> {
        private FileStorage storage;
        private PlaybackStateStore playback;
        private ResourceUri uri;
        /**
         * Set in doInBackground and read in onPostExecute; stays null if the lookup throws.
         */
        private FileObject mediaItem;

        LoadMediaInfoTask(FileStorage storage, PlaybackStateStore playback, ResourceUri uri) {
            super(BackgroundTask.TaskPriority.HIGHER);
            this.storage = storage;
            this.playback = playback;
            this.uri = uri;

        }

        @Override
        protected void onPreExecute() {
            // Paired with the delayed release in onPostExecute, so the storage stays held for the
            // whole lookup.
            storage.acquire();
        }

        @Override
        protected List<FileObject> doInBackground(Void... aVoid) {
            try {
                // Resolved before the folder, so a later failure still leaves an item to play,
                // with a null list.
                mediaItem = storage.getFile(uri.getPath());
                String folderUri = playback.folderUri;
                if (folderUri != null) {
                    String path = ResourceUri.parse(Uri.parse(folderUri)).getPath();
                    FileObject folder = storage.getFile(path);
                    // A missing folder, or a null listing, makes the task return null instead of a
                    // queue.
                    if (folder.exists()) {
                        List<FileObject> files = storage.listFiles(folder);
                        if (files != null) {
                            StorageLocation loc = storage.getLocation();
                            int category = storage.getIndex();
                            // The hidden-file setting defaults to false when the folder has none
                            // saved; it and FileUtils.showHidden(folder) both feed filterItems.
                            boolean hidden = FolderSettings.getShowHidden(getAppContext(), loc, category, folder.getPath(), false);
                            boolean parsable = FileUtils.showHidden(folder);
                            files = FileUtils.filterItems(files, null, hidden, parsable);
                            // A null sort option keeps the storage's listing order.
                            String sort = getSortOption(getAppContext(), loc, category, folder.getPath(), false);
                            if (sort != null) {
                                files = FileUtils.sortItems(files, Strings.toSortOrder(sort));
                            }
                            return files;
                        }
                    }
                }
            } catch (FileSystemException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<FileObject> files) {
            if (mediaItem != null) {
                // A null list is logged with size "0".
                LOG3.fine("media file info : " + mediaItem.getPath() + ",size=" + (files != null ? ""+files.size() : "0") + ",position:" + playback.position);
                // Playback resumes at the saved position, with the saved folder URI as the queue's
                // folder key.
                openMediaFile(mediaItem, playback.folderUri, files, true, playback.position);
            }

            // The release runs 1000 ms later on the main looper, so the storage stays acquired for
            // one second after openMediaFile is called.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    storage.release();
                }
            }, 1000);
        }
    }


    @Override
    protected void createItem(boolean isDirectory) {
        // New plain files are never created in a library: the request only sends a crash report
        // with a stack trace and the location key, then returns.
        if (!isDirectory) {
            ErrorReport report = CrashReporter.newReport();
            report.withStackTrace();
            report.setMessage("CREATE NEW FILE IN LIBRARY");
            report.setDetail("location:" + getFileLocation().getKey());
            report.send();
            return;
        }
        // Shared by both callbacks: onCleared (the job begins) stores the chosen name and onResult
        // builds the new folder's path from it.
        final AtomicReference<String> name = new AtomicReference<>();
        // The public directory for this location, created by getLibraryPath if it is missing.
        final String dir = getLibraryPath();

        final CreateJobFactory job = CreateJobFactory.create();
        job.init(getOperator(), dir, isDirectory, new Operation.Callback() {
            @Override
            public void onCleared() {
                name.set(job.getFileName());
            }

            @Override
            public void onResult(Operation.Result result, String path, String filename, ArrayList<String> errors) {
                // Built from the name stored in onCleared, not from the callback's path or
                // filename arguments.
                String fullPath = PathUtils.resolveChildPath(dir, name.get());
                FileObject item = null;
                try {
                    item = getOperator().getFile(fullPath);
                } catch (FileSystemException ignored) {}
                // When the folder exists and addToLibrary newly inserted it into the cached root
                // listing, the list is refreshed and the usual result message is skipped; in every
                // other case showResult runs.
                if (item != null && item.exists()) {
                    boolean added = addToLibrary(item);
                    refreshList();
                    if (added) {
                        return;
                    }
                }
                showResult(result, path, filename, errors);
            }
        });
        showCreateDialog(job, isDirectory);
    }

    @Override
    protected void performDelete(List<FileObject> items, final int size) {
        // Any directory in the selection sends the whole list through ExpandFoldersTask; a
        // selection of plain files goes straight to the base delete.
        boolean hasFolder = false;
        for (FileObject item: items) {
            if (item.isDirectory()) {
                hasFolder = true;
            }
        }
        if (!hasFolder) {
            super.performDelete(items, size);
            return;
        }
        new ExpandFoldersTask(items, new FolderCallback() {
            @Override
            public void onFoldersReady(List<FileObject> items) {
                // LibraryFragment.super reaches the base implementation; calling performDelete
                // here would re-enter this override and expand the list again.
                LibraryFragment.super.performDelete(items, size);
            }
        }).execute();
    }

    private class ExpandFoldersTask extends BackgroundTask<Void, Integer, List<FileObject>> {

        List<FileObject> items;
        FolderCallback callback;

        ExpandFoldersTask(List<FileObject> items, FolderCallback callback) {
            super(BackgroundTask.TaskPriority.HIGHER);
            this.items = items;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            LibraryFragment.this.setProgressVisible(true);
        }

        /**
         * For each directory, the real folder contents (from the storage ViewerRegistry picks for
         * the path) are counted and compared with the library operator's listing of that folder.
         * Equal counts queue the folder itself; otherwise only the listed children are queued and
         * the folder is removed from the library cache. Example: a folder holding 10 files of
         * which the library lists 4 queues those 4 files, and the folder stays on disk.
         */
        @Override
        protected List<FileObject> doInBackground(Void... params) {
            List<FileObject> ret = new ArrayList<>();
            for (FileObject item: items) {
                if (item.isDirectory()) {
                    try {
                        String path = item.getPath();
                        FileStorage fileStorage = ViewerRegistry.forPath(path);
                        FileObject folder = fileStorage.getFile(path);
                        int num = fileStorage.listFiles(folder).size();

                        // Whole folder shown in the library: delete the folder itself, otherwise only its shown items
                        List<FileObject> list = getOperator().listFiles(item);
                        if (list.size() == num) {
                            ret.add(item);
                        } else {
                            ret.addAll(list);
                            LibraryFileHelper.removeFromCache(getOperator().getFileSystem(), item);
                        }
                    } catch (FileSystemException e) {
                        // If either listing fails, the directory itself is queued for deletion.
                        ret.add(item);
                    }
                } else {
                    ret.add(item);
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(List<FileObject> result) {
            // Progress is hidden before the callback starts the actual delete.
            LibraryFragment.this.setProgressVisible(false);
            callback.onFoldersReady(result);
        }
    }

    @Override
    protected void showCreateDialog(final CreateJobFactory job, final boolean isDirectory) {
        // Sends an analytics event for the menu action with this location's key before the dialog
        // opens.
        Analytics.AnalyticsEvent event = Analytics.getInstance().createEvent("menu_folder", isDirectory ? "new_folder" : "new_file");
        event.addParam("loc", getFileLocation().getKey());
        event.send();
        final NewFileDialog dialog = new NewFileDialog();
        Bundle args = new Bundle();
        args.putBoolean("isDirectory", isDirectory);
        dialog.setArguments(args);
        dialog.setValidator(new NewFileDialog.NameValidator() {
            @Override
            public boolean validate(String name) {
                // The validator requires a non-empty name; Preconditions.check enforces this.
                Preconditions.check(!TextUtils.isEmpty(name));
                String fullPath = PathUtils.resolveChildPath(job.getDirPath(), name);
                // A name whose full path the adapter already lists is rejected, which keeps the
                // dialog open; this check runs only when a title is set.
                if (getTitle() != null && fileAdapter.containsPath(fullPath)) {
                    return false;
                }

                FileObject item = null;
                try {
                    item = getOperator().getFile(fullPath);
                } catch (FileSystemException ignored) {}
                // A name that already exists on disk but is not listed is added to the library
                // listing instead of being created; otherwise the name goes into the job and
                // onFileChosen starts it. Both branches accept the name.
                if (item != null && item.exists()) {
                    addToLibrary(item);
                    refreshList();
                } else {
                    job.setFileName(name);
                    onFileChosen(job, false);
                }
                return true;
            }
        });
        onDialogButton(dialog, "createFileName", true);
    }

    /**
     * Appends the item to the cached listing of the library root only when a cached list exists
     * and holds no entry with the same path, and returns true only in that case. The cached list
     * is copied before the append and the copy is stored in its place.
     */
    private boolean addToLibrary(FileObject item) {
        FileObject currentDir = getLibraryRoot();
        List<FileObject> items = FileListCache.getInstance().getFiles(currentDir);
        if (items != null) {
            boolean exists = false;
            for (FileObject i : items) {
                if (i.getPath().equals(item.getPath())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                items = new ArrayList<>(items);
                items.add(item);
                FileListCache.getInstance().putFiles(currentDir, items);
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the location to its public directory. Documents fall back to a "Documents" folder under
     * primary storage when AppSettings reports no documents directory, and any other location uses
     * the primary storage root and sends a crash report. The directory is created if missing; the
     * mkdirs result is not checked.
     */
    private String getLibraryPath() {
        File dir;
        if (getFileLocation() == StorageLocation.AUDIO) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        } else if (getFileLocation() == StorageLocation.VIDEO) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        }else if (getFileLocation() == StorageLocation.IMAGE) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        } else if (getFileLocation() == StorageLocation.DOCUMENT) {
            if (AppSettings.hasDocumentsDirectory()) {
                dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            } else {
                File storageDir = StorageVolumes.getPrimaryStorageDir();
                dir = new File(storageDir, "Documents");
            }
        } else {
            dir = Environment.getExternalStorageDirectory(); //primary storage
            ErrorReport reporter = CrashReporter.newReport();
            reporter.setMessage("UNKNOWN LIBRARY LOCATION!!!!!!");
            reporter.setDetail(getFileLocation().getKey());
            reporter.send();
        }

        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    private FileObject getLibraryRoot() {
        // The current folder counts as the library root when PathUtils reports it as a root file;
        // otherwise the source root path is looked up, and a lookup failure is reported and yields
        // null.
        if (getCurrentFolder() != null && PathUtils.isRootFile(getCurrentFolder())) {
            return getCurrentFolder();
        }
        try {
            FileObject root = getOperator().getFile(getFileSource().getRootPath());
            return root;
        } catch (FileSystemException e) {
            ErrorReport reporter = CrashReporter.newReport();
            reporter.setMessage("GET LIBRARY ROOT FAILED");
            reporter.send();
            return null;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuNew = menu.findItem(R.id.menu_new_folder);
        if (menuNew != null) {
            // The new-folder item is shown only at the library root, where createItem's folder is
            // added to the cached root listing.
            if (getCurrentFolder() != null && PathUtils.isRootFile(getCurrentFolder())) {
                menuNew.setVisible(true);
            } else {
                menuNew.setVisible(false);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Library mode is switched on after the base view setup has finished.
        setLibraryMode(true);
    }
}
