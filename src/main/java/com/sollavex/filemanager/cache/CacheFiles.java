package com.sollavex.filemanager.cache;

import android.content.Context;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.VolumeManager;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.util.BackgroundTask;

import java.io.File;

/**
 * Helpers that lay out and prune the cache folders. Temp folders always live under the internal
 * cache dir; the category and task folders follow the external-cache setting.
 */
public class CacheFiles {
	
	public static class ClearCacheTask extends BackgroundTask<Void, Void, Void> {
		
		Context appContext;
		
		/**
		 * Keeps only the application context, so a queued low-priority task does not hold on to an
		 * Activity.
		 */
		public ClearCacheTask(Context context) {
			super(TaskPriority.LOW);
			appContext = context.getApplicationContext();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			clearOldCache(appContext);
			LocalManager.getInstance().purgeOldRecycleItems();
			
			return null;
		}
	}
	
	
	/**
	 * Clear temp files older than 3 hours, and remove other cache files 
	 * that are last modified 14 days ago
	 */
	private static void clearOldCache(Context context) {
		// delete files in the temp folder older than 3 hours
		File tempDir = getTempDir(context);
		if (tempDir != null) {
			// 3 hours = 3 * 3,600,000 = 10,800,000 ms before now.
			deleteOlderThan(tempDir, System.currentTimeMillis() - 3 * 3600000);
		}
		
		// remove files in the other dirs
		long timeThreshold = System.currentTimeMillis() - 14 * 24 * 3600000;
		File internalCacheDir = getInternalCacheDir(context);
		if (internalCacheDir != null && internalCacheDir.exists()) {
			deleteOlderThan(internalCacheDir, timeThreshold);
		}

		// the external cache dir is only cleaned when it is in use
		if (AppSettings.useExternalCache()) {
			File externalCacheDir = getExternalCacheDir(context);
			if (externalCacheDir != null && externalCacheDir.exists()) {
				deleteOlderThan(externalCacheDir, timeThreshold);
			}
		}
	}
	
	/**
	 * Delete files start from folder located at 'currDir' and are last modified before 'timeThreshold'.
	 * The folders will be deleted if they are empty after cache clearing
	 * 
	 * @param timeThreshold - unix-time in milliseconds
	 */
	public static void deleteOlderThan(File currDir, long timeThreshold) {
		// listFiles() returns null when currDir is not a directory or cannot be read, so nothing
		// is deleted.
		File[] children = currDir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					// Children are cleaned first, so a folder that becomes empty is removed in the
					// same pass. Folder ages are never checked. An empty folder is removed even if
					// it is new.
					deleteOlderThan(child, timeThreshold);
					
					String[] names = child.list();
					if (names != null && names.length == 0) {
						child.delete();
					}
				} else {
					long lastModified = child.lastModified();
					// A lastModified of 0 (unknown) is older than any threshold, so such files are
					// deleted.
					if (lastModified < timeThreshold) {
						child.delete();
					}
				}
			}
		}
	}	

	public static File getInternalCacheDir(Context context) {
		return VolumeManager.getCacheDir(context);
	}
	
	public static File getExternalCacheDir(Context context) {
		return VolumeManager.getLocalCacheDir(context);
	}
	
	public static File getTempSubDir(Context context, String folderName) {
		// Creating this sub folder with mkdirs() also creates "temp" itself, which getTempDir()
		// never does.
		File parentDir = getTempDir(context);
		File dir = new File(parentDir, folderName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
	
	/**
	 * The temporary folder for a task is in the following structure
	 * Internal Cache Dir / temp / [category name] / [page] / [hash of task base key]
	 */
	public static File getTempTaskDir(Context context, FileObject taskFile) {
		String parentPath = getTempDir(context).getAbsolutePath();
		String categoryFolderName = taskFile.getLocation().getKey();
		String path = PathUtils.resolveChildPath(parentPath, categoryFolderName);
		// The page and hash become two folder levels. For example, page 2 and hash -481 give
		// ".../temp/<category>/2/-481". Base keys with equal hashCodes share one folder.
		path = PathUtils.resolveChildPath(path, "" + taskFile.getIndex() + "/" + taskFile.getKey().hashCode());
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
	
	/**
	 * The root of all temporary folders.
	 */
	public static File getTempDir(Context context) {
		File parentDir = getInternalCacheDir(context);
		File dir = new File(parentDir, "temp");
		return dir;
	}
	
	/**
	 * Depend on the current preference setting (use internal/external), return the category folder
	 */
	public static File getCategoryDir(Context context, StorageLocation category, int page) {
		// The folder follows the setting at the time of the call. If the setting changes, later
		// calls resolve under the other cache dir.
		File parentDir = null;
		if (AppSettings.useExternalCache()) {
			parentDir = getExternalCacheDir(context);
		} else {
			parentDir = getInternalCacheDir(context);
		}
		String path = PathUtils.resolveChildPath(parentDir.getAbsolutePath(), category.getKey());
		path = PathUtils.resolveChildPath(path, String.valueOf(page));
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
	
	public static File getTaskDir(Context context, FileObject taskFile) {
		File rootDir = getCategoryDir(context, taskFile.getLocation(), taskFile.getIndex());
		// Uses the same page / hash-of-base-key levels as getTempTaskDir, but under the category
		// dir.
		File dir = new File(rootDir, String.valueOf(taskFile.getKey().hashCode()));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
