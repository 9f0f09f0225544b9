package com.sollavex.filemanager.search;

import android.content.Context;

import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.listener.ListActionListener;
import com.sollavex.filemanager.user.FolderSettings;
import com.sollavex.filemanager.util.CancelSignal;

/**
 * Searches a folder of one storage and everything below it for entries whose name contains the
 * query. It runs on the calling thread (the search task's background thread). The storage's own
 * search walks the folders and hands the matches to the listener in batches through onChildren;
 * hidden entries are searched only where the location shows hidden files.
 */
public class FileSearcher implements CancelSignal {

    /**
     * The page showing the results. showErrorSnackbar is called when the start folder cannot be
     * read.
     */
    public interface SearchListener extends ListActionListener {
        void showErrorSnackbar();
    }

    private final Context context;
    private final StorageRoot location;
    private final SearchListener listener;
    private volatile boolean cancelled;

    public FileSearcher(Context context, StorageRoot location, SearchListener listener) {
        this.context = context;
        this.location = location;
        this.listener = listener;
    }

    /**
     * Stops the search before the next folder is listed.
     */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void search(String rootPath, String query) {
        FileStorage storage = ViewerRegistry.getOrCreate(location);
        boolean showHidden = FolderSettings.getShowHidden(context, location.getLocation(),
                location.getIndex(), null, false);
        try {
            FileObject dir = storage.getFile(rootPath);
            storage.search(dir, query, showHidden, listener, this);
        } catch (FileSystemException e) {
            listener.showErrorSnackbar();
        }
    }
}
