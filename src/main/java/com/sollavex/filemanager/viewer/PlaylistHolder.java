/*
 * Process-wide holder that passes one playlist of Uri pairs from the code that sets it to the code
 * that takes it. take hands the list over once and empties the holder.
 */
package com.sollavex.filemanager.viewer;

import android.net.Uri;

import java.util.ArrayList;

public class PlaylistHolder {
    public static class Item {
        public Uri first;
        public Uri second;

        public Item(Uri f, Uri s) {
            first = f;
            second = s;
        }
    }

    private static PlaylistHolder instance;
    ArrayList<Item> items;

    /**
     * Created lazily on the first call, without synchronization.
     */
    public static PlaylistHolder getInstance() {
        if (instance == null) {
            instance = new PlaylistHolder();
        }
        return instance;
    }

    public void clear() {
        items = null;
    }

    /**
     * Returns null if nothing was set or the list was already taken or cleared; a second take
     * always gets null.
     */
    public ArrayList<Item> take() {
        ArrayList<Item> result = items;
        items = null;
        return result;
    }

    public void set(ArrayList<Item> items) {
        this.items = items;
    }
}
