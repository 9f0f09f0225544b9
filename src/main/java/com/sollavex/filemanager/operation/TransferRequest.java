/*
 * Operation that collects a destination storage and selected items and turns them into a
 * CompressJob. prepare copies the selection, takes the first item's parent folder path as the
 * destination name and picks a display name from either that item or its parent. createJob passes
 * these values, plus the callback set in prepare, to the job, so prepare must run first. The state
 * is set to FILLED even when the lookup fails or the selection is empty.
 */
package com.sollavex.filemanager.operation;

import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.PathUtils;

import java.util.ArrayList;
import java.util.List;

public class TransferRequest extends Operation {
    private String displayName;
    private String destName;
    private FileStorage folder;
    private List<FileObject> items;

    public static TransferRequest create() {
        return new TransferRequest();
    }

    @Override
    public Command createJob() {
        return new CompressJob(getCallback(), folder, items, destName, getDisplayName());
    }

    /**
     * The parent is looked up in the destination storage, so the first item's parent path must
     * exist there for destName to be set.
     */
    public void prepare(FileStorage destSR, List<FileObject> selectedItems, Callback callback) {
        super.setCallback(callback);
        this.folder = destSR;
        // Copied so later changes to the caller's list do not affect the job.
        this.items = new ArrayList<FileObject>(selectedItems);
        if (items.size() > 0) {
            try {
                FileObject item = items.get(0);
                FileObject parent = folder.getFile(item.getParentPath());
                if (parent != null) {
                    destName = parent.getPath();
                }
                // With several items, a parent that is the storage root names the result after the
                // first item, otherwise after the parent folder; with items a.txt and b.txt
                // directly in the root, the display name comes from a.txt.
                if (items.size() > 1) {
                    if (parent != null) {
                        if(destName.equals(destSR.getRootPath())) {
                            displayName = nameFor(item);
                        } else {
                            displayName = nameFor(parent);
                        }
                    }
                } else if (items.size() == 1) {
                    displayName = nameFor(item);
                }
            } catch (FileSystemException e) {
                e.printStackTrace();
            }
        }
        setState(State.FILLED);
    }

    public String getDisplayName() {
        return displayName;
    }


    /**
     * Directories keep their full name; file names go through PathUtils.removeExtension.
     */
    public String nameFor(FileObject item) {
        if(item.isDirectory()) {
            return item.getName();
        } else {
            return PathUtils.removeExtension(item.getName());
        }
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
