/*
 * Keeps one shared, lazily created map from string keys to a file list plus its start index;
 * removeFiles returns the entry and drops it, so each stored list can be taken once, and null
 * comes back for an unknown key.
 */
package com.sollavex.filemanager.viewer;

import com.sollavex.filemanager.intents.FileObject;

import java.util.HashMap;
import java.util.List;

public class FileListCache {

    static FileListCache instance;

    public static FileListCache getInstance() {
        if (instance == null) {
            instance = new FileListCache();
        }
        return instance;
    }

    HashMap<String, CachedFileList> entries = new HashMap<String, CachedFileList>();

    public static class CachedFileList {
        List<FileObject> files;

        int startIndex;

        CachedFileList(List<FileObject> files, int startIndex) {
            this.files = files;
            this.startIndex = startIndex;
        }
    }

    public CachedFileList removeFiles(String key) {
        return entries.remove(key);
    }

    public void cacheFiles(String key, List<FileObject> files, int startIndex) {
        // A second call with the same key replaces the earlier entry.
        entries.put(key, new CachedFileList(files, startIndex));
    }

}
