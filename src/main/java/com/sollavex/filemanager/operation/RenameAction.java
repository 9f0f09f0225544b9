/*
 * Collects the storage, entries, mode, callback and new names for a rename, and turns them into a
 * RenameOperation when createJob is called; init marks the action FILLED.
 */
package com.sollavex.filemanager.operation;

import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;

import java.util.List;

public class RenameAction extends Operation {

    public enum RenameMode { SINGLE, BATCH }

    private FileStorage storage;
    private List<FileObject> entries;

    private RenameMode mode;

    private List<String> names;

    public static RenameAction create() {
        return new RenameAction();
    }

    @Override
    public Command createJob() {
        return new RenameOperation(
                getCallback(),
                storage,
                names,
                entries,
                        mode);
    }

    public void init(FileStorage storage, List<FileObject> entries, RenameMode mode, Callback callback) {
        this.storage = storage;
        this.entries = entries;
        this.mode = mode;
        setCallback(callback);
        setState(State.FILLED);
    }

    /**
     * Names pair with entries by index, and the operation reads names.get(i) for each entry i, so
     * the list needs at least as many items as there are entries.
     */
    public void setNames(List<String> names) {
        this.names = names;
    }

}
