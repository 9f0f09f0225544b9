/*
 * Local file-system helper for a media library view limited to one file category, which is derived
 * from the storage location. Listings, child objects and name checks go through one shared
 * TypeFilter per category, so only matching names appear. Stream and orientation requests for a
 * folder key are redirected to a representative first file inside that folder. Writes, moves and
 * deletes run through the parent implementation, then patch the shared FileListCache listing of
 * the root. They either replace an entry or mark a folder's child count -3 so it is counted again.
 */
package com.sollavex.filemanager.intents;

import android.annotation.SuppressLint;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.FileListCache;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.io.Streams;
import com.sollavex.filemanager.listener.ListActionListener;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.util.CancelSignal;
import com.sollavex.filemanager.util.Logger2;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

public class LibraryFileHelper extends LocalFileHelper {

	private static final Logger LOG = Logger.getLogger("FileManager.LibraryFileHelper");

	/**
	 * Built once in the static block and shared by every helper; a category not added here yields
	 * a null filter.
	 */
	private static final Map<Category, TypeFilter> TYPE_FILTERS = new HashMap<Category, TypeFilter>();


	/**
	 * Copies the cached root listing and removes the entry, matched by path through
	 * LibraryFile.equals. The copy is stored only when something was removed. Without a cached
	 * listing nothing happens.
	 */
	public static void removeFromCache(AbstractFileSystem fileSource, FileObject albumFileObject) throws FileSystemException {

		FileObject root = fileSource.getFile(fileSource.getRootPath());

		List<FileObject> files = FileListCache.getInstance().getFiles(root);

		if (files == null) {
			return;
		}

		List<FileObject> newFiles = new ArrayList<FileObject>(files);

		if (newFiles.remove(albumFileObject)) {
			FileListCache.getInstance().putFiles(root, newFiles);
			return;
		}

	}

	static {
		new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
		TYPE_FILTERS.put(Category.IMAGE, new TypeFilter(Category.IMAGE));
		TYPE_FILTERS.put(Category.VIDEO, new TypeFilter(Category.VIDEO));
		TYPE_FILTERS.put(Category.AUDIO, new TypeFilter(Category.AUDIO));
		TYPE_FILTERS.put(Category.TEXT, new TypeFilter(Category.TEXT));
		TYPE_FILTERS.put(Category.PRESENTATION, new TypeFilter(Category.PRESENTATION));
		TYPE_FILTERS.put(Category.SPREADSHEET, new TypeFilter(Category.SPREADSHEET));
		TYPE_FILTERS.put(Category.ARCHIVE, new TypeFilter(Category.ARCHIVE));
		TYPE_FILTERS.put(Category.GROUP_DOCUMENT, new TypeFilter(Category.GROUP_DOCUMENT));
	}

	/**
	 * Filled lazily by getMediaType.
	 */
	private Category mediaType;

	/**
	 * Prefers the child named by the folder's display name when it exists. Otherwise it lists the
	 * matching files, sorts them by the "DateDown" order and returns the first. It returns null
	 * when the folder cannot be listed or has no match.
	 */
	private FileObject findFirstFile(FileObject libraryDir) {
		TypeFilter filter = TYPE_FILTERS.get(getMediaType());
		LibraryFile f = (LibraryFile) libraryDir;
		String displayName = f.getDisplayName();
		StorageRoot root = f.getStorageRoot();

		if (displayName != null) {
			File first = new File(f.getFileObject(), displayName);
			if (first.exists()) {
				return new LibraryFile(this, first, filter, root);
			}
		}

		LOG.fine("WARN : GetFirstFileInfoFromDirectory ListFiles");
		File[] files = f.getFileObject().listFiles(filter);
		if (files == null)
			return null;
		List<FileObject> infos = new ArrayList<FileObject>();

		for (File file : files) {
			infos.add(new LibraryFile(this, file, filter, root));
		}

		infos = FileUtils.sortItems(infos, Strings.toSortOrder("DateDown"));
		if (infos != null && infos.size() > 0)
			return infos.get(0);
		else
			return null;

	}

	/**
	 * Scans the cached root listing for an exact path match. It returns null when no listing is
	 * cached or no entry matches.
	 */
	private LibraryFile findCachedFile(String path) {
		LibraryFile t = (LibraryFile) getFile(getRootPath());

		List<FileObject> files = FileListCache.getInstance().getFiles(t);

		if (files == null)
			return null;

		for (FileObject async : files) {
			if (async.getPath().equals(path))
				return (LibraryFile) async;
		}
		return null;
	}

	/**
	 * Takes the first matching image in listing order, without sorting.
	 */
	private FileObject findFirstImage(FileObject libraryDir) {
		TypeFilter filter = TYPE_FILTERS.get(Category.IMAGE);
		LibraryFile f = (LibraryFile) libraryDir;

		File[] files = f.getFileObject().listFiles(filter);
		if (files != null && files.length > 0)
			return new LibraryFile(this, files[0], filter, f.getStorageRoot());
		else
			return null;
	}

	/**
	 * loadChildCount treats -3 as a count that must be recomputed on its next call.
	 */
	private void invalidateCachedFile(String path) {
		FileObject cached = findCachedFile(path);

		// -3 marks the child count as needing a reload
		if (cached != null)
			cached.setChildCount(-3);
	}

	/**
	 * In the audio location, a first file whose embedded art cannot be opened is swapped for the
	 * folder's first image. The probe stream is closed only to release it, and a failure to close
	 * is ignored.
	 */
	public FileObject resolveFirstFile(FileObject libraryDir) {
		FileObject firstFile = findFirstFile(libraryDir);

		if (getLocation() == StorageLocation.AUDIO && firstFile != null) {
			InputStream is = openAudioArt(firstFile.getPath());
			if (is == null) {
				return findFirstImage(libraryDir);
			}
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return firstFile;
	}

	// 中文註解：建立檔案資訊物件，並帶入對應媒體分類過濾器與儲存根路徑。
	public FileObject createFileInfo(File file, StorageRoot root) {
		return new LibraryFile(this, file, TYPE_FILTERS.get(getMediaType()), root);
	}

	public Category getMediaType() {
		if (mediaType == null) {
			mediaType = FileTypes.getTypeForCategory(getLocation());
		}
		return mediaType;
	}

	@Override
	protected void deliverChildren(FileObject parent, List<FileObject> children, boolean balekSearch, String query,
			boolean smartSearch, ListActionListener listener) {
		// The search filter runs first, then the parent's category filter on names; children of a
		// non-library parent pass unfiltered after a warning.
		List<FileObject> items = FileUtils.filterItems(children, query, smartSearch, true);
		if (items == null)
			return;

		if (parent instanceof LibraryFile) {
			TypeFilter filter = ((LibraryFile) parent).getMediaFilter();
			if (filter != null) {
				Iterator<FileObject> it = items.iterator();
				while (it.hasNext()) {
					FileObject info = it.next();
					if (!filter.matchesName(info.getName())) {
						it.remove();
					}
				}
			}
		} else {
			Logger2.logWarning();
		}

		listener.onChildren(items, balekSearch);
	}

	@Override
	public void moveFile(FileObject srcFileObject, FileObject newFileObject, CancelSignal cancel,
			ProgressListener listener) throws FileSystemException, PlainException {
		super.moveFile(srcFileObject, newFileObject, cancel, listener);

		// On a rename within one folder, the cached root entry is replaced by a fresh object for
		// the new path, appended at the end. On a move between folders, both folders' counts are
		// marked stale instead.
		if (srcFileObject.getParentPath().equals(newFileObject.getParentPath())) {
			FileObject root = getFile(getRootPath());
			List<FileObject> files = FileListCache.getInstance().getFiles(root);
			if (files != null && files.contains(srcFileObject)) {
				List<FileObject> newFiles = new ArrayList<FileObject>(files);
				newFiles.remove(srcFileObject);
				newFiles.add(getFile(newFileObject.getPath()));
				FileListCache.getInstance().putFiles(root, newFiles);
			}
		} else {
			invalidateCachedFile(srcFileObject.getParentPath());
			invalidateCachedFile(newFileObject.getParentPath());
		}

	}

	// 中文註解：依檔案路徑取得圖片方向，若目標為目錄則解析其首個媒體檔後再判斷方向。
	@Override
	public int getOrientation(String packageName, String path) {
		if (packageName == null || !FileUtils.isDirKey(packageName)) {
			return super.getOrientation(packageName, path);
		}

		// The cached instance is preferred, so a display name set on it guides findFirstFile;
		// getFile creates one without a display name.
		LibraryFile f = findCachedFile(path);
		if (f == null) {
			f = (LibraryFile) getFile(path);
		}

		FileObject firstItem = resolveFirstFile(f);

		if (firstItem != null) {
			return super.getOrientation(packageName, firstItem.getPath());
		} else {
			// 0 when the folder has no matching file.
			return 0;
		}
	}

	@Override
	public List<FileObject> listFiles(FileObject libraryDir) throws FileSystemException {
		// The root refreshes the app data registry and returns the cached listing; on interruption
		// or a failed refresh it returns an empty list. Other folders get the parent listing,
		// filtered by the folder's filter and rewrapped so each child carries that same filter.
		LibraryFile f = (LibraryFile) libraryDir;
		List<FileObject> result = new ArrayList<FileObject>();

		if (PathUtils.isRootFile(libraryDir)) {
			try {
				AppDataRegistry.forContext(getContext(), null).refresh();
				return FileListCache.getInstance().getFiles(libraryDir);

			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			return result;
		}

		List<FileObject> items = super.listFiles(f);

		if (items == null) {
			return result;
		}

		TypeFilter filter = f.getMediaFilter();

		for (FileObject info : items) {

			if (filter == null || filter.matchesName(info.getName())) {
				result.add(new LibraryFile(this, (LocalFileInfo) info, filter));
			}

		}
		return result;
	}

	// 中文註解：開啟指定檔案串流；當目標為目錄時改為讀取其首個媒體檔案。
	@Override
	public InputStream openStream(String packageName, String path) {
		if (packageName == null || !FileUtils.isDirKey(packageName)) {
			return super.openStream(packageName, path);
		}
		LibraryFile f = findCachedFile(path);
		if (f == null) {
			f = (LibraryFile) getFile(path);
		}
		FileObject firstItem = resolveFirstFile(f);
		if (firstItem != null) {
			return super.openStream(packageName, firstItem.getPath());
		} else {
			// An empty stream rather than null when the folder has no matching file.
			return Streams.emptyStream();
		}
	}

	@Override
	public String getThumbnail(FileObject item) {
		// No thumbnail key outside media locations.
		if (!StorageLocation.isMediaFile(getLocation())) {
			return null;
		}

		if (item.isDirectory()) {
			return FileUtils.getThumbnailKey(item);
		}

		return FileUtils.getThumbnailKey(item);
	}

	@Override
	public void writeFile(FileObject destParent, StreamSource data, String displayName, long size, Long lastModified,
			boolean overwrite, CancelSignal cancel, ProgressListener listener) throws FileSystemException,
			PlainException {
		super.writeFile(destParent, data, displayName, size, lastModified, overwrite, cancel, listener);
		invalidateCachedFile(destParent.getParentPath());
	}

	@Override
	public FileObject getFile(String path) {

		// Each call builds a new object with no storage root and no display name.
		return new LibraryFile(this, new File(path), TYPE_FILTERS.get(getMediaType()), null);

	}

	@Override
	public void deleteFile(FileObject fileObject) throws FileSystemException {

		// A folder whose filtered listing is empty is dropped from the cached root listing. The
		// storage root itself returns before deletion. For a plain file, only the parent folder's
		// count is marked stale.
		if (fileObject.isDirectory()) {

			if (listFiles(fileObject).size() == 0) {
				removeFromCache(this, fileObject);
			}

			if (fileObject instanceof LocalFileInfo) {
				LocalFileInfo info = (LocalFileInfo) fileObject;
				if (fileObject.getPath().equals(info.getStorageRoot().getRootPath())) {
					return;
				}
			}

		} else {
			invalidateCachedFile(fileObject.getParentPath());
		}

		super.deleteFile(fileObject);
	}

	/**
	 * Matches a name when PathUtils.isSingleSegment accepts it and its lower-cased extension
	 * belongs to the category.
	 */
	static class TypeFilter implements FilenameFilter {

		Category type;

		public TypeFilter(Category type) {
			this.type = type;
		}

		public boolean matchesName(String filename) {

			if (!PathUtils.isSingleSegment(filename))
				return false;

			String lowerExtension = PathUtils.getLowerCaseExtension(filename);

			return FileTypes.hasExtension(lowerExtension, type);
		}

		@Override
		@SuppressLint("DefaultLocale")
		public boolean accept(File arg0, String name) {

			return matchesName(name);
		}

	}

}
