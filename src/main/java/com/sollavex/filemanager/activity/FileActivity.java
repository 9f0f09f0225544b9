package com.sollavex.filemanager.activity;

/**
 * What the document-tree pages ask of their host activity while they retry storage access.
 */
public interface FileActivity {
    /** True while the activity is in the middle of something (a pending request or a page change). */
    boolean isBusy();

    /** Tells the user that the storage could not be accessed. */
    void showAccessError();
}
