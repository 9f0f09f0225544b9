package com.sollavex.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * The list of a file page. A row's icon can toggle the row's selection by itself; before it does,
 * the list drops the press and long-press it was tracking, so the same touch does not also open
 * the row or start a second selection.
 */
public class FileListView extends ListView {

    public FileListView(Context context) {
        super(context);
    }

    public FileListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Forgets the touch in progress: no click or long click follows it. */
    public void clearPendingState() {
        cancelLongPress();
        cancelPendingInputEvents();
        setPressed(false);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            child.setPressed(false);
            child.cancelLongPress();
        }
    }
}
