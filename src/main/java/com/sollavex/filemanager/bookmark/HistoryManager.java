/*
 * Keeps one back-navigation stack per StorageRoot, created lazily and cached in a static map by
 * getInstance. push records a folder with its scroll position, pop returns the most recent entry,
 * and findEntry searches from the top down for a path so the latest visit wins. updateSearch
 * attaches search state to the top entry, seeding the stack first when it is empty. The stack
 * holds at most 16 entries and skips a push that equals the current top.
 */
package com.sollavex.filemanager.bookmark;

import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.util.Logger2;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

public class HistoryManager {
    /**
     * Keyed by StorageRoot equality; an instance is created on first request and reused
     * afterwards.
     */
    private static Map<StorageRoot, HistoryManager> instances = new HashMap<StorageRoot, HistoryManager>();

    public static HistoryManager getInstance(StorageRoot root) {
        if(!instances.containsKey(root)) {
            instances.put(root, new HistoryManager(root));
        }
        return instances.get(root);
    }

    protected HistoryManager(StorageRoot root) {
    }

    private Stack<HistoryEntry> history;

    {
        history = new Stack<HistoryEntry>();
    };

    public static class HistoryEntry {
        /**
         * The search and first-visible fields stay null or 0 until setSearch is called.
         */
        FileObject file;
        int scrollPosition;
        int scrollOffset;
        String searchPath;
        String searchName;
        int firstVisible;
        int firstVisibleOffset;

        HistoryEntry(FileObject file, int pos, int off) {
            this.file = file;
            this.scrollPosition = pos;
            this.scrollOffset = off;
        }

        public FileObject getFile() {
            return file;
        }

        public int getScrollPosition() {
            return scrollPosition;
        }

        public int getFirstVisible() {
            return firstVisible;
        }

        public String getSearchName() {
            return searchName;
        }

        public String getSearchPath() {
            return searchPath;
        }

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof HistoryEntry)) { return false; }
            HistoryEntry other = (HistoryEntry) o;
            // Entries are equal when their files compare as the same; an entry without a file is
            // equal only to itself.
            if(file!=null) { return file.compareTo(other.file)==0; }
            else { return super.equals(o); }
        }

        public int getFirstVisibleOffset() {
            return firstVisibleOffset;
        }

        public int getScrollOffset() {
            return scrollOffset;
        }

        public boolean hasSearch() {
            // Both the search path and the search name must be set.
            return searchName!=null && searchPath!=null;
        }

        public void setSearch(String searchPath, String searchName, int firstVisible, int firstVisibleOffset) {
            this.searchPath = searchPath;
            this.searchName = searchName;
            this.firstVisible = firstVisible;
            this.firstVisibleOffset  = firstVisibleOffset;
        }
    }

    public void clear() {
        history.clear();
    }

    public FileObject findFile(String path) {
        HistoryEntry entry = findEntry(path);
        if(entry==null) { return null; }
        return entry.file;
    }

    public HistoryEntry findEntry(String path) {
        // A path that is not normalised is reported and yields null without searching.
        if(!PathUtils.isNormalizedPath(path)) {
            ErrorReport report = CrashReporter.getInstance();
            report.setMessage("INVALID PATH FIND HISTORY");
            report.markInvalid();
            report.setDetail(path);
            report.send();
            return null;
        }
        // Starts past the last element and walks backwards, so the most recently pushed match is
        // returned; entries with no file are skipped.
        ListIterator<HistoryEntry> it = history.listIterator(history.size());
        while(it.hasPrevious()) {
            HistoryEntry entry = it.previous();
            FileObject file = entry.file;
            if(file==null) { continue; }
            if(PathUtils.isSamePath(path, file.getPath())) {
                return entry;
            }
        }
        return null;
    }

    public HistoryEntry pop() {
        if(!history.empty()) {
            return history.pop();
        }
        return null;
    }

    public void push(FileObject file, int pos, int offset) {
        HistoryEntry entry = new HistoryEntry(file, pos, offset);
        // A null file is ignored, and a file equal to the current top is not pushed again, so
        // revisiting the same folder does not stack duplicates.
        if(file!=null && !(!history.empty() && history.peek().equals(entry))) {
            history.push(entry);

            // The oldest entry at the bottom is dropped, so a 17th push leaves 16.
            if(history.size()>16) {
                history.remove(0);
            }
        }
    }

    public void updateSearch(String currentPath, FileObject file, String path, String name, int firstVisible, int firstVisibleOffset) {
        // With an empty stack, state is attached only when currentPath is known, path is null or
        // equal to it, and file is non-null. That file is then pushed at scroll 0, so the peek
        // below has an entry.
        if(history.empty()) {
            if(currentPath == null) {
                Logger2.d("searchPath 1:" + path + ","+currentPath);
                return;
            }
            if (path!=null && !path.equals(currentPath)) {
                return;
            }
            if (file==null) {
                ErrorReport report = CrashReporter.getInstance();
                report.start();
                report.setTitle("HistoryManager SearchPath 2");
                report.setDetail("path:"+path+","+currentPath);
                report.send();
                return;
            }
            push(file, 0, 0);
        }

        HistoryEntry entry = history.peek();
        entry.setSearch(path, name, firstVisible, firstVisibleOffset);
    }
}
