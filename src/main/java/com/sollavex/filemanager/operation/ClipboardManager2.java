/*
 * Holds one shared clipboard that is filled in two steps and then turned into a job.
 * prepareCopyOrMove or prepareSave records what to paste, and prepareDestination records where and
 * marks the state FILLED. createJob then builds either a SaveOperation or a FileTransferTask from
 * those fields and clears them. Each FileStorage is acquired when stored and released by reset,
 * which both prepare methods call first, so new content drops the old content's storage.
 */
package com.sollavex.filemanager.operation;

import android.content.Intent;

import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileTypes;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.Category;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.operation.SaveOperation.SaveItem;

import java.util.List;

public class ClipboardManager2 extends Operation {
    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static ClipboardManager2 instance;

    private ClipboardMode mode;
    private List<SaveItem> saveItems;
    private List<FileObject> clipboardItems;
    private FileStorage copySource;
    private Intent saveIntent;
    private FileStorage destinationSource;
    private FileObject anchorFile;
    private FileObject destination;
    /**
     * Set once a destination has been chosen, which keeps canPaste false until reset.
     */
    private boolean pasteStarted;
    private boolean started;

    public static ClipboardManager2 getInstance() {
        if (instance == null) {
            instance = new ClipboardManager2();
        }
        return instance;
    }

    @Override
    public Command createJob() {
        Command operation;

        if (mode == ClipboardMode.SAVE) {
            operation = new SaveOperation(getCallback(), saveIntent, saveItems, destinationSource, destination);
        } else {
            operation = new FileTransferTask(getCallback(), clipboardItems, copySource, destinationSource, destination, isMove());
        }

        // the created job now owns the save items, so reset() must not close them
        started = true;
        reset();
        return operation;
    }

    public boolean isPasteAllowed(final FileObject destination) {
        // Refuses only a move whose destination has the same location and path as the anchor:
        // moving items anchored at /a back into /a is refused, while copying there is allowed. A
        // null anchor or destination allows the paste.
        return anchorFile == null || destination == null
                || !isMove()
                || !FileUtils.isSameLocation(anchorFile, destination)
                || !PathUtils.isSamePath(anchorFile.getAbsolutePath(), destination.getAbsolutePath());
    }

    public void reset() {
        saveIntent = null;

        // When the clipboard is dropped before any job is created, its save items' descriptors are
        // closed here.
        if (saveItems != null && !started) {
            for (SaveItem item : saveItems) {
                item.closeDescriptor();
            }
        }
        // started is cleared for the next fill, but mode is kept, so isMove and isSave still
        // answer for the last prepared content.
        started = false;
        saveItems = null;
        clipboardItems = null;
        anchorFile = null;
        destination = null;
        pasteStarted = false;
        // These releases balance the acquires in prepareCopyOrMove and prepareDestination. Nulling
        // the fields keeps a second reset from releasing twice.
        if (copySource != null) {
            copySource.release();
            copySource = null;
        }
        if (destinationSource != null) {
            destinationSource.release();
            destinationSource = null;
        }
    }

    public void prepareCopyOrMove(FileStorage source, final FileObject anchor, List<FileObject> pasteData, boolean move) {
        reset();

        copySource = source;
        // Held until reset, which createJob calls after handing the source to the new job.
        copySource.acquire();
        anchorFile = anchor;
        clipboardItems = pasteData;
        if (move) {
            mode = ClipboardMode.MOVE;
        } else {
            mode = ClipboardMode.COPY;
        }
        started = false;
    }

    public void prepareSave(final Intent pThisState, List<SaveItem> items) {
        reset();

        saveIntent = pThisState;
        saveItems = items;
        mode = ClipboardMode.SAVE;
        started = false;
    }

    public void prepareDestination(FileStorage destinationSource, final FileObject pDestination, Callback callback) {
        // The destination must be writable; this is asserted rather than reported back to the
        // caller.
        com.sollavex.filemanager.util.Preconditions.assertFalse(pDestination.isReadOnly());

        this.destinationSource = destinationSource;
        destinationSource.acquire();
        destination = pDestination;

        setCallback(callback);
        pasteStarted = true;
        setState(State.FILLED);
    }

    /**
     * A null list refuses, but an empty list leaves allowed true. Copy and move items are checked
     * by extension and refused if read-only.
     */
    public boolean isAllowedIn(Category mediaType) {
        boolean allowed = true;
        if (isSave()) {
            if (saveItems == null) {
                return false;
            }

            // Save items are checked by extension only. One name without a matching extension
            // refuses the whole set.
            for (SaveItem item : saveItems) {
                String ext = PathUtils.getLowerCaseExtension(item.getName());
                if (!FileTypes.hasExtension(ext, mediaType)) {
                    allowed = false;
                    break;
                }
            }
        } else {
            if (clipboardItems == null) {
                return false;
            }

            for (FileObject item : clipboardItems) {
                if (item.isReadOnly()
                        || !FileTypes.hasExtension(PathUtils.getLowerCaseExtension(item.getName()), mediaType)) {
                    allowed = false;
                    break;
                }
            }
        }
        return allowed;
    }

    public boolean hasItems() {
        // A pending save counts as having items even if its list is empty, because only the intent
        // is checked.
        return saveIntent != null || (clipboardItems != null && clipboardItems.size() > 0);
    }

    public boolean isMove() {
        return mode == ClipboardMode.MOVE;
    }

    public boolean isSave() {
        return mode == ClipboardMode.SAVE;
    }

    public boolean canPaste() {
        return hasItems() && !pasteStarted;
    }

    public enum ClipboardMode {
        COPY, MOVE, SAVE
    }

}
