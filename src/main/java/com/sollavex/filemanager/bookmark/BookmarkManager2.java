/*
 * Keeps an in-memory list of recently visited locations and a short action history. Both are
 * persisted as JSON in the last_visited SharedPreferences, and registered ChangeListeners are
 * notified whenever either changes. load() fills the lists: on first use it migrates type-4 rows
 * out of the bookmark provider, otherwise it reads the saved JSON, and then it drops unmounted,
 * expired or unavailable cloud entries. A timestamp of -5 marks an entry as pinned;
 * orderComparator keeps pinned entries first and the rest newest first, and addBookmark, pin and
 * markVisited re-sort after each change. save() writes both lists back.
 */
package com.sollavex.filemanager.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.widget.Toast;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.LocationItem;
import com.sollavex.filemanager.intents.StorageProviders;
import com.sollavex.filemanager.user.AppSession;
import com.sollavex.filemanager.user.SettingsStore;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BookmarkManager2 {
    /**
     * Locations in this set are never added; it is filled from
     * StorageLocation.getCleanupCategories in initStorageSets.
     */
    private Set<StorageLocation> hiddenStorages;
    /**
     * homeStorages and drawerStorages decide, depending on the drawer mode, which storage roots
     * addBookmark drops instead of storing.
     */
    private Set<StorageLocation> homeStorages;
    private Set<StorageLocation> drawerStorages;

    public interface ChangeListener {
        void onChanged();
    }
    private final List<ChangeListener> listeners;
    /**
     * Synchronized wrappers; compound operations such as iteration or find-then-remove also lock
     * the list object itself.
     */
    private final List<Bookmark> bookmarks;

    private final List<Bookmark> history;
    private Context context;

    public BookmarkManager2(Context context) {
        this.context = context;
        bookmarks = Collections.synchronizedList(new ArrayList<Bookmark>());
        history = Collections.synchronizedList(new LinkedList<Bookmark>());
        listeners = Collections.synchronizedList(new ArrayList<ChangeListener>());

        initStorageSets();
    }

    private void notifyListeners() {
        synchronized (listeners) {
            for (ChangeListener listener : listeners) {
                listener.onChanged();
            }
        }
    }

    /**
     * Remote locations are checked against server accounts and all others against cloud accounts;
     * the entry is available only when some account volume equals its root.
     */
    private boolean isPathAvailable(Bookmark bookmark) {
        List<LocationItem> cloudAccounts = null;
        if (bookmark.getLocation().getParent() == StorageLocation.REMOTE) {
            cloudAccounts = StorageProviders.listServerAccounts(context);
        } else {
            cloudAccounts = StorageProviders.listCloudAccounts(context);
        }
        for(LocationItem account : cloudAccounts) {
            if(account.getVolume().equals(bookmark.getRoot())) { return true; }
        }
        return false;
    }

    /**
     * Returns the index of the first entry matching the storage and key, or -1.
     */
    private int indexOfStorage(StorageLocation location, int locationKey) {
        synchronized (bookmarks) {
            for (int i = 0; i < bookmarks.size(); i++) {
                Bookmark bookmark = bookmarks.get(i);
                if (bookmark.matchesStorage(location, locationKey)) {
                    return i;
                }
            }
            return -1;
        }
    }

    private int indexOfBookmark(Bookmark bookmark) {
        synchronized (bookmarks) {
            for (int i = 0; i < bookmarks.size(); i++) {
                if (bookmarks.get(i).matchesBookmark(bookmark)) {
                    return i;
                }
            }
            return -1;
        }
    }

    // entries older than one hour are expired
    private static boolean isExpired(Bookmark entry) {
        // Non-positive timestamps never expire, so pinned entries (-5) survive load regardless of
        // age.
        if(entry.getTimestamp() <=0) { return false; }
        return  entry.getTimestamp() < System.currentTimeMillis()- 3600000L;
    }

    private static boolean isSameLocation(Bookmark one, Bookmark two) {
        // Both entries must share the location and a non-null, equal identifier; an entry with a
        // null identifier never matches anything.
        if(one.getLocation()==two.getLocation()
                && one.getIdentifier()!=null
                && one.getIdentifier().equals(two.getIdentifier())) {
            return true;
        }
        return false;
    }

    private boolean isPathMounted(Bookmark entry) {
        return StorageLocation.isMounted(entry.getRoot(), false);
    }

    private void sortBookmarks() {
        synchronized (bookmarks) {
            Collections.sort(bookmarks, orderComparator);
        }
    }

    /**
     * Moves the entry to the front and drops earlier entries for the same location. After the add,
     * a size of 10 is trimmed back to 9: nine entries plus a new one leave nine, so the history
     * never holds more than nine.
     */
    public synchronized void addToHistory(Bookmark entry) {
        synchronized (history) {
            Iterator<Bookmark> it = history.iterator();
            while(it.hasNext()) {
                Bookmark entry2 = it.next();
                if(isSameLocation(entry2, entry)) {
                    it.remove();
                }
            }

            history.add(0, entry);
            if(history.size() >= 10) {
                history.remove(history.size()-1);
            }
        }

        notifyListeners();
    }

    public void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public synchronized void addBookmark(Bookmark bookmark) {
        if(bookmark==null) { return; }
        // Hidden storages are rejected before any lookup, so they never enter the list.
        if(hiddenStorages.contains(bookmark.getLocation())) { return; }
        int index = indexOfBookmark(bookmark);
        Bookmark current = null;
        if(index>=0) { current = bookmarks.get(index); }

        AppSession.NavigationDrawerMode navStyle = SettingsStore.getDrawerMode(context);
        // In the two drawer modes the home storages are suppressed. Otherwise drawerStorages
        // applies, which initStorageSets leaves empty, so nothing is suppressed.
        boolean hideDrawer = ( navStyle == AppSession.NavigationDrawerMode.DRAWER_ALWAYS
                || navStyle == AppSession.NavigationDrawerMode.DRAWER_ONLY_HOME ) ?
                homeStorages.contains(bookmark.getLocation()) :
                        drawerStorages.contains(bookmark.getLocation());
        // A pinned existing entry is exempt. Otherwise a bookmark that points at the storage root
        // itself, or has both root path and path null, is removed rather than stored.
        if (hideDrawer &&
                (current==null || current.getTimestamp() != -5L)) {
            // remove old bookmark if exists
            String bookmarkPath = bookmark.getRoot().getRootPath();
            if (bookmarkPath != null && bookmarkPath.equals(bookmark.getPath())) {
                // root
                removeBookmark(bookmark);
                return;
            } else if (bookmarkPath == null && bookmark.getPath() == null) {
                removeBookmark(bookmark);
                return;
            }
        }
        // A copy is stored, so later changes to the caller's object do not reach the list.
        bookmark = Bookmark.copy(bookmark);
        if(index >= 0) {
            // Replacing an entry keeps its pinned state: the new copy inherits -5 if the old entry
            // was pinned.
            if(current!=null && current.getTimestamp() == -5L) {
                bookmark.setTimestamp(-5L);
            }
            bookmarks.set(index, bookmark);
        } else {
            bookmarks.add(bookmark);
        }
        sortBookmarks();
        notifyListeners();
    }

    /**
     * Returns the live synchronized list, not a snapshot; callers iterating it must lock on it, as
     * save() does.
     */
    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public boolean isPinned(Bookmark bookmark) {
        return bookmark.getTimestamp() == -5L;
    }

    public synchronized void load() {
        boolean initialized;
        List<Bookmark> lastVisitList = null;
        SharedPreferences prefs = context.getSharedPreferences("last_visited", Context.MODE_PRIVATE);
        initialized = prefs.getBoolean("INITIALIZED", false);
        // One-time migration: type-4 provider rows are read in _id order and then deleted. The
        // INITIALIZED flag is set even if the query failed, so the migration is attempted only
        // once.
        if (!initialized) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver()
                        .query(BookmarkProvider.CONTENT_URI,
                                BookmarkProvider.PROJECTION, "type = 4", null, "_id");
            } catch (SQLiteException e) {
                if (e instanceof SQLiteFullException || e.getCause() instanceof SQLiteFullException) {
                    Toast.makeText(context, R.string.noti_storage_full, Toast.LENGTH_LONG).show();
                }
                ErrorReport report = CrashReporter.getInstance();
                report.start();
                report.setMessage("LastVisited Load Error");
                report.setDetail(e.getMessage());
                report.send();
            }
            if (cursor != null) {
                lastVisitList = new ArrayList<Bookmark>();
                while (cursor.moveToNext()) {
                    Bookmark entry = Bookmark.fromCursor(cursor);
                    lastVisitList.add(entry);
                }
                cursor.close();
                BookmarkDb.clearLastVisited(context);
            }
            prefs.edit().putBoolean("INITIALIZED", true).apply();
        }
        // Without migrated rows the saved JSON is used; missing or unparsable JSON returns early,
        // leaving the lists untouched and listeners unnotified.
        if (lastVisitList == null) {
            String lastVisited = prefs.getString("LAST_VISITED_BOOKMARKS", null);
            if (lastVisited == null) {
                return;
            }
            lastVisitList = Bookmark.fromJson(lastVisited);
            if (lastVisitList == null) {
                return;
            }
        }
        // An entry is kept only when its root is mounted, it has not expired and, for cloud
        // providers, its account still exists.
        bookmarks.clear();
        for (Bookmark entry : lastVisitList) {
            if (!isPathMounted(entry)) { continue; }
            if (isExpired(entry)) { continue; }
            if (StorageLocation.isCloudProvider(entry.getLocation()) && !isPathAvailable(entry)) { continue; }
            bookmarks.add(entry);
        }
        sortBookmarks();
        // Saved history is restored only into an empty history, so repeated loads do not duplicate
        // it.
        if (history.size() == 0) {
            String actionHistory = prefs.getString("ACTION_HISTORY_BOOKMARKS", null);
            List<Bookmark> histList = actionHistory == null ? null : Bookmark.fromJson(actionHistory);
            if (histList != null) { history.addAll(histList); }
        }
        notifyListeners();
    }

    public void pin(Bookmark entry) {
        // Mutates the given object in place. The list is only reordered if this exact object is
        // one of its entries; for entries added through addBookmark, that means the stored copy
        // obtained from getBookmarks.
        entry.setTimestamp(-5L);
        sortBookmarks();
        notifyListeners();
    }

    /**
     * Drops unmounted entries from both lists and notifies once, only if something was removed.
     */
    public boolean removeUnavailableEntries() {
        boolean removed = false;
        synchronized (bookmarks) {
            Iterator<Bookmark> it = bookmarks.iterator();
            while (it.hasNext()) {
                Bookmark entry = it.next();
                if (!isPathMounted(entry)) { it.remove(); removed = true; }
            }
        }
        synchronized (history) {
            Iterator<Bookmark> ith = history.iterator();
            while (ith.hasNext()) {
                Bookmark entry = ith.next();
                if (!isPathMounted(entry)) { ith.remove(); removed = true; }
            }
        }

        if (removed) { notifyListeners(); }
        return removed;
    }

    public boolean removeBookmark(Bookmark bookmark) {
        int index;
        // Lookup and removal happen under one lock so the index cannot shift in between; listeners
        // are notified outside the lock.
        synchronized (bookmarks) {
            index = indexOfBookmark(bookmark);
            if(index >= 0) {
                bookmarks.remove(index);
            }
        }
        if(index >= 0) {
            notifyListeners();
            return true;
        }
        return false;
    }

    public boolean removeStorageBookmark(StorageLocation location, int locationKey) {
        int index = indexOfStorage(location, locationKey);
        if(index >= 0 ) {
            bookmarks.remove(index);
            notifyListeners();
            return true;
        }
        return false;
    }

    /**
     * Called from the constructor; the three sets drive the filtering in addBookmark.
     */
    void initStorageSets() {
        hiddenStorages = new HashSet<StorageLocation>(StorageLocation.getCleanupCategories());

        homeStorages = new HashSet<StorageLocation>();
        homeStorages.add(StorageLocation.MAINSTORAGE);
        homeStorages.add(StorageLocation.SDCARD);
        homeStorages.add(StorageLocation.SYSTEM);

        drawerStorages = new HashSet<StorageLocation>();
    }

    public void save() {
        try {
            SharedPreferences prefs = context.getSharedPreferences("last_visited", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Each list is serialised under its own lock so concurrent edits cannot change it
            // mid-conversion; apply() writes the preferences asynchronously.
            synchronized (bookmarks) {
                String json = Bookmark.toJson(getBookmarks());
                editor.putString("LAST_VISITED_BOOKMARKS", json);
            }
            synchronized (history) {
                String json= Bookmark.toJson(history);
                editor.putString("ACTION_HISTORY_BOOKMARKS", json);
            }
            editor.apply();
        } catch(NoSuchFieldError e) {
            ErrorReport report = CrashReporter.getInstance();
            report.start();
            report.setMessage("Bookmark gson error");
            report.setThrowable(e);
            report.send();
        }
    }

    // pinned entries (timestamp -5) first, then newest first
    static Comparator<Bookmark> orderComparator = new Comparator<Bookmark>() {
        @Override
        public int compare(Bookmark o1, Bookmark o2) {
            // Worked example: timestamps 100, -5 and 300 sort to -5, 300, 100. Two pinned entries
            // compare equal and keep their relative order, since Collections.sort is stable.
            if(o1.getTimestamp() == -5L
                    && o2.getTimestamp() != -5L) {
                return -1;
            }
            if(o1.getTimestamp() == -5L
                    && o2.getTimestamp() == -5L) {
                return 0;
            }
            if(o1.getTimestamp() != -5L
                    && o2.getTimestamp() == -5L) {
                return 1;
            }

            if(o1.getTimestamp() > o2.getTimestamp()) { return -1; }
            else if(o1.getTimestamp() < o2.getTimestamp()) { return 1; }
            else { return 0; }
        }
    };

    public void markVisited(Bookmark bookmark) {
        // The current time places the entry ahead of all unpinned entries but still behind pinned
        // ones.
        bookmark.setTimestamp(System.currentTimeMillis());
        sortBookmarks();
        notifyListeners();
    }
}
