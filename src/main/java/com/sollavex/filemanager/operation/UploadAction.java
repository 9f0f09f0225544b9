/*
 * Holds a local file, its storage, the destination storage and the destination entry, and builds
 * an UploadOperation from them in createJob; init stores these and the callback and marks the
 * action FILLED.
 */
package com.sollavex.filemanager.operation;

import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;

import java.io.File;

public class UploadAction extends Operation {

    private FileStorage storage;
    private FileStorage destination;
    private FileObject entry;
    private File file;


    public static UploadAction create() {
        return new UploadAction();
    }

    @Override
    public Command createJob() {
        return new UploadOperation(
                getCallback(),
                storage,
                file,
                destination,
                entry);
    }

    public void init(FileStorage storage, File file, FileStorage destination, FileObject newEntry, Callback callback) {
        this.storage = storage;
        this.file = file;
        this.destination = destination;
        this.entry = newEntry;

        setCallback(callback);

        setState(State.FILLED);
    }

}
