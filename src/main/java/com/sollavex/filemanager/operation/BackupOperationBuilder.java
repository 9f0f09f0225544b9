/*
 * Builds a BackupOperation. prepare stores the app list and callback and marks the builder FILLED;
 * createJob hands both to a new operation and then drops its own reference to the list.
 */
package com.sollavex.filemanager.operation;

import com.sollavex.filemanager.appinfo.AppItem;

import java.util.List;

public class BackupOperationBuilder extends Operation {
    private List<AppItem> items;

    public static BackupOperationBuilder create() {
        return new BackupOperationBuilder();
    }

    @Override
    public Command createJob() {
        final Callback callback = getCallback();
        BackupOperation op = new BackupOperation(callback, items);
        clearItems();
        return op;
    }

    public void clearItems() {
        items = null;
    }

    public void prepare(final List<AppItem> pItems, Callback callback) {
        items = pItems;

        setCallback(callback);
        setState(State.FILLED);
    }
}
