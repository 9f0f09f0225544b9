/*
 * Builds delete requests from user actions and turns a confirmed request into a job. The static
 * entry points choose flags, create an instance and register it with CommandManager as pending
 * under its serial. They then show a DeleteDialog that refers to the instance by that serial, and
 * a confirmation hands the instance to the SelectionCallback. createJob returns a RecycleTask or a
 * DeleteCommand, depending on the recycle flag, passing on the items, index files, counts and
 * stats set before. resolveLinks can rewrite the item list into recycled entries with matching
 * index files before the job is made.
 */
package com.sollavex.filemanager.operation;

import android.content.Context;
import android.os.Bundle;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.dialog.DeleteDialog;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.fragment.SelectionCallback;
import com.sollavex.filemanager.intents.ByteRange;
import com.sollavex.filemanager.intents.DeleteScanTask;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.LinkItem;
import com.sollavex.filemanager.intents.RecycleBinFileSystem;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.user.SettingsStore;

import com.sollavex.filemanager.util.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Holds the parameters of a delete request and creates either a recycle task
// or a delete command when it is run.
public class DeleteOperation extends Operation  {
    private List<FileObject> items;
    // index files deleted together with the items at the same position
    private List<FileObject> originals;
    private FileStorage storage;

    private boolean removeRecycleRoot;

    private boolean recycle;
    /**
     * count and size start at 0 in init and are filled through setCount and setSize.
     */
    private int count;
    private long size;
    /**
     * Scan statistics passed only to RecycleTask; init clears them.
     */
    private Map<String, DeleteScanTask.Stats> stats;

    // flags: 2 moves to the recycle bin, 2 or 3 shows the recycle checkbox,
    // 4 removes the recycle root after deleting
    public static void startDelete(SelectionCallback cb, FileStorage storage,
            List<FileObject> items, int flags, boolean scanFinished, int title, int succ,
                                   Operation.Callback callback){
        Context ctx = storage.getContext();

        final DeleteOperation command = DeleteOperation.create();
        // removeRecycleRoot is set only for flags 4, which also means no recycling and no
        // checkbox.
        command.init(storage, items, (flags == 4), callback);

        final boolean recycle = (flags == 2);
        final boolean showRecycleCheckbox = (flags == 2 || flags == 3);

        command.setRecycle(recycle);

        // The dialog is skipped only when moving to the recycle bin with confirmation turned off;
        // in that case the command goes straight to the callback.
        if (!recycle || SettingsStore.isRecycleBinConfirmation(ctx)) {
            // Registered as pending before the dialog is built so the dialog can find it through
            // the serial in command_id.
            CommandManager.addPending(command);

            DeleteDialog fg = new DeleteDialog();
            Bundle args = new Bundle();
            args.putLong("command_id", command.getSerial());
            args.putSerializable("location", storage.getLocation());
            args.putInt("location_key", storage.getIndex());
            // A zero resource id means no custom title or message is passed.
            if (title != 0) {
                args.putInt("custom_title", title);
            }
            if (succ != 0) {
                args.putInt("custom_message", succ);
            }
            args.putBoolean("default_move_to_recycle_bin", recycle);
            args.putBoolean("show_recycle_checkbox", showRecycleCheckbox);
            fg.setArguments(args);

            fg.setConfirmListener(new DeleteDialog.DeleteConfirmListener() {
                    @Override
                    public void onConfirmed(boolean toRecycle) {
                        // Only a true answer from the dialog hands the command on; otherwise
                        // nothing is started here.
                        if (toRecycle) {
                            cb.onFileChosen(command, scanFinished);
                        }
                    }
                });

            // When the callback does not show the dialog, the pending entry is taken back so it
            // does not stay registered.
            if (!cb.onDialogButton(fg, "delete", true)) {
                CommandManager.takePending(command.getSerial());
            }
        } else {
            cb.onFileChosen(command, scanFinished);
        }
    }

    public static void deleteItems(FileStorage stroage, List<FileObject> items, int mode,
            boolean done, SelectionCallback cb, boolean emptyBin, Operation.Callback callback) {
        // Example: mode 0 with a finished scan, the recycle bin enabled, storage that is not small
        // and no document files gives flags 2. The same case with the recycle bin disabled gives
        // 3, which shows the checkbox with recycling off by default.
        int flags;
        if (mode == 1) {
            flags = 1;
        } else if (mode == 2) {
            // Mode 2 requires a finished scan; the state check fails otherwise.
            Preconditions.checkState(done);
            flags = 2;
        } else if (!done) {
            flags = 1;
        } else if (!SettingsStore.isUseRecycleBin(stroage.getContext()) ||
                isSmallLocalFile(stroage) ||
                containsDocumentFile(items)) {
            flags = 3;
        } else {
            flags = 2;
        }
        // emptyBin is passed as the scanFinished value that later reaches onFileChosen.
        startDelete(cb, stroage, items, flags, emptyBin, 0, 0,  callback);
    }

    public static void emptyRecycleBin(SelectionCallback cb, StorageRoot storage, Operation.Callback callback) {
        // Only the callback and removeRecycleRoot are set here, without calling init.
        final DeleteOperation command = DeleteOperation.create();

        CommandManager.addPending(command);
        command.setCallback(callback);
        command.setRemoveRecycleRoot(true);

        DeleteDialog fg = new DeleteDialog();
        Bundle args = new Bundle();
        args.putLong("command_id", command.getSerial());

        // Without a storage root, the dialog gets no location arguments.
        if (storage != null) {
            args.putSerializable("location", storage.getLocation());
            args.putInt("location_key", storage.getIndex());
        }

        args.putInt("custom_title", R.string.menu_empty_recycle_bin);
        args.putInt("custom_message", R.string.empty_recycle_bin_message);
        fg.setArguments(args);

        fg.setConfirmListener(new DeleteDialog.DeleteConfirmListener() {
                @Override
                public void onConfirmed(boolean accepted) {
                    if (accepted) {
                        cb.onFileChosen(command, true);
                    }
                }
            });

        if (!cb.onDialogButton(fg, "delete", true)) {
            CommandManager.takePending(command.getSerial());
        }
    }

    private static boolean containsDocumentFile(List<FileObject> items) {
        if (items == null) {
            return false;
        }
        for(FileObject item : items) {
            // One item that needs document-file access is enough to return true.
            if (RecycleBinFileSystem.isDocumentFileRequired(item)) {
                return true;
            }
        }
        return false;
    }


    // true for a local folder whose range lies below 5 MB
    private static boolean isSmallLocalFile(FileStorage storage) {
        if (StorageLocation.isLocalFolder(storage.getLocation())) {
            try {
                ByteRange range = storage.getStorageSpace();
                // Requires a nonzero start and a length from 1 up to 5*1024*1024 - 1 bytes. A
                // length of 3145728 gives true and 5242880 gives false. A thrown exception or a
                // non-local location also gives false.
                return (range != null && range.start != 0 && range.length > 0 &&
                        range.length < (5*1024*1024));
            } catch (FileSystemException e) {
                // ignored
            }
        }
        return false;
    }

    public static DeleteOperation create(){
        return new DeleteOperation();
    }

    @Override
    public Command createJob() {
        if (recycle) {
            return new RecycleTask(getCallback(), storage, items, count, size, stats);
        } else {
            // skipRecycleEntries is true exactly when the storage is the recycle bin, so recycle
            // bin entries are left out of folder walks there.
            return new DeleteCommand(getCallback(), storage, items, originals,  count, size, isRecycleBin(), removeRecycleRoot);
        }
    }

    // replaces the link items by their recycled entries and keeps the link files
    // as index files; links without a recycled entry are removed
    public void resolveLinks() {
        List<FileObject> items = new ArrayList<FileObject>();
        List<FileObject> indexes = new ArrayList<FileObject>();

        // Each item is cast to LinkItem. It is kept only when the file at its index path exists
        // and the file at its recycled path exists with ".$recycle_bin$" in its path. The recycled
        // file then becomes the item, and the index file goes into the second list at the same
        // position, which DeleteCommand relies on.
        for(FileObject it: this.items){
            try {
                LinkItem link = (LinkItem) it;
                FileObject item = storage.getFile(link.getIndexPath());
                if(!item.exists()) continue;

                FileObject index = storage.getFile(link.getRecycledPath());
                if(index.exists() && index.getPath().contains(".$recycle_bin$")) {
                    items.add(index);
                    indexes.add(item);
                } else {
                    // An index file whose recycled entry is missing is deleted right away and
                    // dropped from both lists.
                    storage.delete(item);
                }
            } catch (FileSystemException e) {
                // silently ignore
            }
        }

        // Both lists are replaced together so their positions stay aligned.
        this.items = items;
        this.originals = indexes;
    }

    public void init(FileStorage storage, List<FileObject> items,
            boolean removeRecycleRoot, Operation.Callback callback) {
        setCallback(callback);

        this.storage = storage;

        // Every per-request value is reset here. originals starts empty, so no index files are
        // deleted unless resolveLinks fills it.
        this.recycle = false;
        this.count = 0;
        this.size = 0;
        this.items = items;
        this.originals = new ArrayList<FileObject>();
        this.stats = null;
        this.removeRecycleRoot = removeRecycleRoot;
        setState(State.FILLED);
    }

    public boolean isRecycle() {
        return recycle;
    }

    public List<FileObject> getItems() {
        return items;
    }

    public boolean isRemoveRecycleRoot() {
        return removeRecycleRoot;
    }

    public boolean isRecycleBin() {
        // Returns false when no storage is set, as for an instance set up only by emptyRecycleBin.
        if (storage == null) return false;
        return (storage.getLocation() == StorageLocation.RECYCLE_BIN);
    }

    public void setStats(Map<String, DeleteScanTask.Stats> stats) {
        this.stats = stats;
    }

    public void setRemoveRecycleRoot(boolean removeRecycleRoot) {
        this.removeRecycleRoot = removeRecycleRoot;
    }

    public void setRecycle(boolean recycle) {
        this.recycle = recycle;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
