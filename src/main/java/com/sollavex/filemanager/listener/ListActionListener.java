package com.sollavex.filemanager.listener;

import com.sollavex.filemanager.intents.FileObject;

import java.util.List;

/**
 * Receives the entries of a listing or search in batches; last is true for the final batch.
 */
public interface ListActionListener {
    default void onStart() {
    }

    void onChildren(List<FileObject> items, boolean last);

    default void onFinish() {
    }
}
