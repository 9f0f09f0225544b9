/*
 * Keeps an ordered list of bookmarks beside a parallel list of navigation targets, and calls every
 * listener in its listener list after each change. A bookmark is identified by the pair of its
 * StorageLocation, compared by reference, and its integer location key; adding, lookup, removal
 * and renaming all search by that pair. A newly added bookmark and its target are appended
 * together, so a bookmark's position also indexes its target through getEntry. The list holds at
 * most 15 bookmarks; when it is full, the last one is dropped to make room.
 */
package com.sollavex.filemanager.cache;

import android.content.Context;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.bookmark.Bookmark;

import java.util.ArrayList;
import java.util.List;

public class BookmarkList {

	public interface OnChangeListener {
		void onChanged();
	}

	/**
	 * Kept parallel to entries: a bookmark and the target added with it share an index, and
	 * removeBookmark deletes both at that same index.
	 */
	private List<Bookmark> bookmarks;
	private List<NavigationTarget> entries;
	private List<OnChangeListener> listeners;
	private Context context;

	public BookmarkList(Context context) {
		this.context = context;
		bookmarks = new ArrayList<>();
		entries = new ArrayList<>();
		listeners = new ArrayList<>();
	}

	private void notifyListeners() {
		for (OnChangeListener listener : listeners) {
			listener.onChanged();
		}
	}

	/**
	 * An empty title falls back to the target's display name. A replace leaves entries untouched.
	 */
	public int addOrReplace(Bookmark item, NavigationTarget target) {
		if (item.getDisplayName() == null || item.getDisplayName().length() == 0) {
			item.setDisplayName(item.getRoot().getLabel(context));
		}
		// A match needs the same StorageLocation instance (==) and the same key, so an existing
		// bookmark for that root is overwritten at its current index.
		int index = indexOfBookmark(item.getLocation(), item.getLocationKey());
		if (index >= 0) {
			// replace
			bookmarks.set(index, item);
			notifyListeners();
			return index;
		}
		// Cap of 15: when full, the last bookmark and last entry are dropped before appending,
		// e.g. with 15 items the size falls to 14 and the new item lands at index 14.
		if (bookmarks.size() >= 15) {
			bookmarks.remove(bookmarks.size() - 1);
			entries.remove(entries.size() - 1);
		}
		bookmarks.add(item);
		entries.add(target);
		notifyListeners();
		// indexOf compares with equals and reports the first equal element.
		return bookmarks.indexOf(item);
	}

	public int indexOfBookmark(StorageLocation resolver, int volume) {
		for (int k = 0; k < bookmarks.size(); k++) {
			Bookmark item = bookmarks.get(k);
			if ((item.getLocation() == resolver) && (item.getLocationKey() == volume)) {
				return k;
			}
		}
		return -1;
	}

	public Bookmark getBookmark(int position) {
		return bookmarks.get(position);
	}

	/**
	 * The cast holds because the field is only assigned ArrayList instances, in the constructor or
	 * in setBookmarks; the live list is returned, so changes made through it skip notifyListeners.
	 */
	public ArrayList<Bookmark> getBookmarks() {
		return (ArrayList<Bookmark>) bookmarks;
	}

	public NavigationTarget getEntry(int position) {
		return entries.get(position);
	}

	public ArrayList<NavigationTarget> getEntries() {
		return (ArrayList<NavigationTarget>) entries;
	}

	public void removeBookmark(StorageLocation bookmarkResolver, int bookmarkIndex) {
		int location_index = -1;
		for (int k = 0; k < bookmarks.size(); k++) {
			Bookmark item = bookmarks.get(k);
			if ((bookmarkResolver == item.getLocation()) && (bookmarkIndex == item.getLocationKey())) {
				location_index = k;
				break;
			}
		}
		if (location_index >= 0) {
			bookmarks.remove(location_index);
			entries.remove(location_index);
			notifyListeners();
		}
	}

	/**
	 * Swaps the list reference as a whole and leaves entries alone, so a caller keeping the two
	 * aligned also calls setEntries.
	 */
	public void setBookmarks(ArrayList<Bookmark> bookmarks) {
		this.bookmarks = bookmarks;
		notifyListeners();
	}

	public void setEntries(ArrayList<NavigationTarget> entries) {
		this.entries = entries;
		notifyListeners();
	}

	public void renameBookmark(StorageLocation bookmarkResolver, int bookmarkIndex, String newName) {
		for (int k = 0; k < bookmarks.size(); k++) {
			Bookmark item = bookmarks.get(k);
			if ((bookmarkResolver == item.getLocation()) && (bookmarkIndex == item.getLocationKey())) {
				item.setDisplayName(newName);
				break;
			}
		}
		// Listeners are notified even when no bookmark matched.
		notifyListeners();
	}

	/**
	 * Both arguments are ignored; this only fires the listeners.
	 */
	public void refresh(StorageLocation resolver, int volumeIndex) {
		notifyListeners();
	}
}
