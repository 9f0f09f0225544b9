package com.sollavex.filemanager.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a click coming less than the interval after the last one it
 * passed on (a double tap runs the action once). Subclasses implement {@link #onClicked}.
 */
public abstract class ClickListener implements View.OnClickListener {
    public static final long DEFAULT_INTERVAL = 500L;

    private final long interval;
    private long lastClickTime;

    public ClickListener() {
        this(DEFAULT_INTERVAL);
    }

    public ClickListener(long intervalMillis) {
        this.interval = intervalMillis;
    }

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < interval) {
            return;
        }
        lastClickTime = now;
        onClicked(v);
    }

    public abstract void onClicked(View v);
}
