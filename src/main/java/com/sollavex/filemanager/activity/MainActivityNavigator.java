package com.sollavex.filemanager.activity;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.StorageRoot;

/**
 * Navigation requests the pages make on their host. The only implementation is
 * {@link MainActivity}; it is used as an Activity too (setResult, finish).
 */
public abstract class MainActivityNavigator extends BaseActivity implements StorageNavigator {

    public abstract void setActionBarColor(int color);

    /** The folder shown by the current page changed; null when the page shows no folder. */
    public abstract void setCurrentPath(String path);

    /**
     * Shows the guide that leads the user to grant access to the document tree of the storage.
     * errorCause is one of DocumentTreeGuideDialog's causes (0 = none).
     */
    public abstract void showDocumentTreeGuide(int errorCause, StorageRoot root,
                                               boolean showCancel, boolean fromOperation);

    @Override
    public abstract void navigate(StorageLocation location, int key, String from);
}
