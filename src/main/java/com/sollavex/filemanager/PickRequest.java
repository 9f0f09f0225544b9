/*
 * Holds the state of one incoming pick request: the requested MIME type, whether several items may
 * be chosen, whether a request is in progress, and the intent action that started it; reset
 * returns every field to its default.
 */
package com.sollavex.filemanager;

import android.content.Intent;

public class PickRequest {

    private String mimeType;
    private boolean allowMultiple;
    private boolean active;
    private String intentAction;

    /** Clears the request state */
    public void reset() {
        mimeType = null;
        intentAction = null;
        active = false;
        allowMultiple = false;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isAllowMultiple() {
        return allowMultiple;
    }

    /**
     * Calls equals on the constant, so a null action, as after reset, gives false rather than
     * throwing.
     */
    public boolean isOpenDocumentAction() {
        return Intent.ACTION_OPEN_DOCUMENT.equals(intentAction);
    }

    public boolean isActive() {
        return active;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setAllowMultiple(boolean allowMultiple) {
        this.allowMultiple = allowMultiple;
    }

    public void setIntentAction(String intentAction) {
        this.intentAction = intentAction;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    // The value is ignored.
    public void setPlaceholder(String placeholder) {
    }
}
