package com.sollavex.filemanager.listener;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * A list item click listener that ignores a click coming less than the interval after the last
 * one it passed on (a double tap opens the item once). Subclasses implement {@link #onItemClicked}.
 */
public abstract class ItemClickListener implements AdapterView.OnItemClickListener {
    private final long interval;
    private long lastClickTime;

    public ItemClickListener() {
        this(ClickListener.DEFAULT_INTERVAL);
    }

    public ItemClickListener(long intervalMillis) {
        this.interval = intervalMillis;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < interval) {
            return;
        }
        lastClickTime = now;
        onItemClicked(parent, view, position, id);
    }

    public abstract void onItemClicked(AdapterView<?> parent, View view, int position, long id);
}
