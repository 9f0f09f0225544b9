/*
 * Keeps an in-memory, process-wide cache of folder listings keyed by each folder's location URI,
 * plus a separate map of shortcut lists keyed by string. Listings live in an LruCache whose size
 * is counted in files rather than entries. Each listing expires 30 minutes after it was stored,
 * and expired entries are dropped only when they are read. All public methods synchronize on the
 * single instance from getInstance, so reads, writes and the recursive invalidation never
 * interleave.
 */
package com.sollavex.filemanager.cache;

import android.os.SystemClock;
import android.util.LruCache;

import com.sollavex.filemanager.appinfo.AppItem;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.storage.AppSettings;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FileListCache {
	
	private LruCache<String, CacheEntry> entries;
	private ConcurrentHashMap<String, List<AppItem>> shortcutLists;
	
	private static FileListCache instance;
	
	private FileListCache() {
		// The budget is counted in files, not folders: 256 * 80 = 20480 listed files across all
		// cached folders before the least recently used listings are evicted.
		int maxEntries = 256 * 80;
		
		entries = new LruCache<String, CacheEntry>(maxEntries) {
			@Override
			protected int sizeOf(String key, CacheEntry value) {
				// An empty folder still costs 1, so empty listings count toward the budget and
				// cannot pile up without limit.
				return Math.max(1, value.files.size());
			}
		};
		shortcutLists = new ConcurrentHashMap<String, List<AppItem>>();
	}
	
	public static synchronized FileListCache getInstance() {
		if (instance == null) {
			instance = new FileListCache();
		}
		return instance;
	}
	
	public synchronized void clearShortcuts() {
		if (shortcutLists != null) {
			shortcutLists.clear();
		}
	}
	
	public synchronized void clearEntries() {
		if (entries != null) {
			entries.evictAll();
		}
	}
	
	public synchronized boolean isCached(FileObject folder) {
		// Because this reads through getFiles, an expired entry is evicted here as a side effect
		// and reported as not cached.
		List<FileObject> files = getFiles(folder);
		return files != null;
	}
	
	/**
	 * Get a list of cached files for this folder.
	 */
	public synchronized List<FileObject> getFiles(FileObject folder) {
		String key = folder.getLocationUri();
		if (key == null) {
			return null;
		}
		return getFilesByKey(key);
	}
	
	public synchronized List<FileObject> getFilesByKey(String key) {
		CacheEntry entry = entries.get(key);
		if (entry == null) {
			return null;
		}
		// Expiry is checked only on read, so an expired listing keeps taking budget until it is
		// read or evicted.
		if (entry.isExpired()) {
			entries.remove(key);
			return null;
		}
		return entry.files;
	}
	
	public synchronized List<AppItem> getShortcuts(String key) {
		return shortcutLists.get(key);
	}
	
	/**
	 * Store a list of files in the cache, and update the file's
	 * children count 
	 */
	public synchronized void putFiles(FileObject folder, List<FileObject> files) {
		String key = folder.getLocationUri();
		if (key == null) {
			return;
		}
		if (files == null) {
			return;
		}
		
		// The list is stored by reference, so changes the caller later makes to it are visible to
		// cache readers.
		entries.put(key, new CacheEntry(files));
		
		int numOfChildren = files.size();
		// The child count mirrors the list size: a folder with 7 listed files gets
		// setChildCount(7).
		folder.setChildCount(numOfChildren);
	}
	
	public synchronized void putShortcuts(String key, List<AppItem> shortcuts) {
		shortcutLists.put(key, shortcuts);
	}
	
	public synchronized List<FileObject> removeFiles(FileObject folder) {
		if (folder == null) {
			return null;
		}
		return removeFilesByKey(folder.getLocationUri());
	}
	
	public synchronized List<FileObject> removeFilesInDir(StorageRoot category, String dir) {
		String key = FileUtils.toLocationUri(category, dir);
		return removeFilesByKey(key);
	}
	
	public synchronized List<FileObject> removeFilesByKey(String key) {
		if (key == null) {
			return null;
		}
		CacheEntry entry = entries.remove(key);
		if (entry == null) {
			return null;
		}
		return entry.files;
	}
	
	public synchronized void invalidate(FileObject folder) {
		invalidateKey(folder.getLocationUri());
	}
	
	public synchronized void invalidateDir(StorageRoot category, String dir) {
		String key = FileUtils.toLocationUri(category, dir);
		invalidateKey(key);
	}
	
	/**
	 * Remove this folder from cache, this operation would also look up the folder
	 * inside that folder, and remove them too
	 */
	public synchronized void invalidateKey(String key) {
		if (key == null) {
			return;
		}
		// The entry is removed before recursing, so a child that points back at an already-removed
		// key finds nothing and stops, and the walk ends even on cyclic listings.
		List<FileObject> files = removeFilesByKey(key);
		if (files == null) {
			return;
		}
		for (FileObject file : files) {
			// Only children with their own cached listing go deeper; plain files return null from
			// removeFilesByKey and end that branch.
			invalidateKey(file.getLocationUri());
		}
	}
	
	/**
	 * Removes the list of children of this item from the cache. If those
	 * children have children too, they are removed also!
	 */
	public synchronized void removeFilesRecursive(FileObject folder) {
		if (folder == null) {
			return;
		}
		List<FileObject> files = removeFiles(folder);
		if (files == null) {
			return;
		}
		for (FileObject file : files) {
			removeFiles(file);
		}
	}
	
	public synchronized void resizeCache(int bytesChange) {
		if (AppSettings.isLargeCacheAllowed()) {
			// Changes below 256 are ignored, and growth happens only when settings allow large
			// caches.
			if (bytesChange < 256) {
				return;
			}

			// Grows the budget once, from 20480 to 256 * 160 = 40960 files; later calls see the
			// larger max size and do nothing, and nothing here ever shrinks it.
			if (entries.maxSize() < 256 * 160) { // prevent multiple resize
				entries.resize(256 * 160);
			}
		}
	}
	
	static class CacheEntry {
		List<FileObject> files;
		long timestamp;

		CacheEntry(List<FileObject> files) {
			this.files = files;
			this.timestamp = SystemClock.uptimeMillis();
		}

		/** 30 minutes */
		boolean isExpired() {
			// uptimeMillis does not advance during deep sleep, so the 30 minutes (1,800,000 ms)
			// are awake time, not wall-clock time.
			return SystemClock.uptimeMillis() - timestamp > 30 * 60 * 1000;
		}
	}
}
