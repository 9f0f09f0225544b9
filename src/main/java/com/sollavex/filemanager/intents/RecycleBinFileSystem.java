/*
 * Implements a recycle bin on local storage. Moving an item in writes a small text index file into
 * a hidden bin folder under its storage root, then renames the data to a prefixed placeholder.
 * Listing the root of this file system reads those index files back as LinkItem entries, and
 * restoring moves the data back and deletes the index. All index naming, writing, reading and
 * deleting is serialized on indexLock. Emptying a bin deletes its contents directly and may start
 * one background CleanupTask per location, tracked in cleaningLocations under cleanupLock, to
 * remove placeholders that sit outside the bin.
 */
package com.sollavex.filemanager.intents;

import android.net.Uri;
import android.os.Build;

import com.sollavex.filemanager.Analysis;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.error.EmptyException;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.FlaggedException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.operation.Command;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.io.Streams;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.CancelSignal;
import com.sollavex.filemanager.listener.ProgressListener;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.sollavex.filemanager.util.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class RecycleBinFileSystem extends LocalFileHelper {
	public static Uri rootUri;

	/**
	 * Held while picking unique placeholder and index names, writing, rewriting or deleting index
	 * files, and building LinkItems from them, so two concurrent moves with the same timestamp
	 * cannot claim the same name.
	 */
	private static final Object indexLock = new Object();

	/**
	 * Locations that have a CleanupTask in flight, guarded by cleanupLock; a task removes its own
	 * location when it finishes, so a location gets at most one queued walk at a time.
	 */
	private static HashSet<StorageRoot> cleaningLocations = new HashSet<>();
	private static final Object cleanupLock = new Object();

	/**
	 * Background walk that deletes recycle-bin-named entries under path whose last-modified time
	 * is earlier than time, at LOW task priority.
	 */
	private static class CleanupTask extends BackgroundTask<Void, Void, Void> {
		long time;
		StorageRoot location;
		String path;

		private CleanupTask(long time, StorageRoot location, String path) {
			super(BackgroundTask.TaskPriority.LOW);
			this.time = time;
			this.location = location;
			this.path = path;
		}

		/**
		 * Iterative depth-first walk using an explicit stack instead of recursion. An entry whose
		 * name has the bin prefix is never descended into: it is skipped or deleted as a whole
		 * tree. Other directories are pushed to be walked in turn.
		 */
		private void deleteOldEntries(FileStorage fs, String except, FileObject root) throws FileSystemException {
			Stack<FileObject> pending = new Stack<FileObject>();
			pending.push(root);

			while (pending.size() > 0) {
				FileObject item = pending.pop();
				// A pushed directory can disappear before it is popped, for example when an
				// earlier deleteTree removed it, so missing items are skipped instead of listed.
				if (!item.exists()) {
					continue;
				}

				List<FileObject> contents = fs.listFiles(item);
				for (FileObject e: contents) {
					if (RecycleBinFileSystem.isRecycleBinName(e.getName())) {
						// Only purge entries older than the cleanup start time
						if (e.getPath().equals(except)) {
							continue;
						}
						if (e.getLastModified() >= time) {
							continue;
						}
						fs.deleteTree(e);
					} else if (e.isDirectory()) {
						pending.push(e);
					}
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				FileStorage fs = ViewerRegistry.getOrCreate(location);
				FileObject root = fs.getFile(path);

				// The bin folder itself is named with the bin prefix, so it is passed as except;
				// otherwise a walk starting at the storage root would delete the whole bin.
				deleteOldEntries(fs, RecycleBinFileSystem.getRecycleBinPath(location), root);
			} catch (FileSystemException e) {
				e.printStackTrace();
			}

			// Reached after a FileSystemException too, so a failed walk does not block later
			// cleanups of the same location.
			synchronized (cleanupLock) {
				cleaningLocations.remove(location);
			}

			return null;
		}
	}

	/**
	 * Index 0 is the combined view: it cleans main storage, plus the SD card when it is available.
	 * Any other index cleans only the root that Analysis maps it to. listFiles uses the same
	 * split.
	 */
	public static void cleanRecycleBins(StorageRoot location) {
		if (location.getIndex() == 0) {
			cleanLocation(StorageRoot.mainStorage);
			if (LocalManager.getInstance().isSdCardAvailable()) {
				cleanLocation(StorageRoot.sdCard);
			}
		} else {
			cleanLocation(Analysis.getStorageRoot(location.getIndex()));
		}
	}

	private static void cleanLocation(StorageRoot location) {
		try {
			// Taken before anything is deleted, so a CleanupTask started below only removes
			// entries older than this empty request.
			long now = System.currentTimeMillis();

			FileStorage fs = ViewerRegistry.getOrCreate(location);
			FileObject rb = fs.getFile(getRecycleBinPath(location));
			if (!rb.exists()) {
				return;
			}

			// Empty the bin, keeping .nomedia and the dirs/files folders themselves.
			List<FileObject> entries = fs.listFiles(rb);
			for (FileObject e: entries) {
				String name = e.getName();
				// Names other than dirs and files are deleted, except .nomedia. A dirs or files
				// entry that is not a directory is deleted. The dirs and files directories
				// themselves are kept and only their children are removed.
				if (!("dirs".equals(name) || "files".equals(name))) {
					if (!".nomedia".equals(name)) {
						fs.deleteTree(e);
					}
					continue;
				}

				if (!e.isDirectory()) {
					fs.deleteTree(e);
					continue;
				}

				List<FileObject> ventries = fs.listFiles(e);
				for (FileObject ve: ventries) {
					fs.deleteTree(ve);
				}
			}

			// Invalidate the cached listings
			Analysis.getInstance(location).invalidate();
			Analysis.getDefault().invalidate();

			// moveToRecycleBin keeps an item beside its original, not in dirs or files, when it
			// cannot edit the file directly or scoped storage requires document-file access. For
			// an unwritable SD card bin, or main storage under scoped storage, a walk is scheduled
			// for such placeholders; on main storage it starts at Android/obb.
			if (location.getLocation() == StorageLocation.SDCARD && !fs.canEditFile(rb)) {
				synchronized(cleanupLock) {
					// The membership check and the add happen under one lock, so two quick empty
					// requests start one walk, not two.
					if (!cleaningLocations.contains(location)) {
						(new CleanupTask(now, location, location.getRootPath())).execute();
						cleaningLocations.add(location);
					}
				}
			} else if (location.getLocation() == StorageLocation.MAINSTORAGE && AppSettings.isScopedStorage()) {
				synchronized(cleanupLock) {
					if (!cleaningLocations.contains(location)) {
						String path = PathUtils.joinPath(location.getRootPath(), "/Android/obb");
						(new CleanupTask(now, location, path)).execute();
						cleaningLocations.add(location);
					}
				}
			}
		} catch (FileSystemException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the bin folder, throwing only if that fails, and optionally sends a report whether
	 * or not the folder existed. Then it adds .nomedia, dirs and files when missing. Failures on
	 * those three are not checked here.
	 */
	public static void ensureRecycleBin(FileStorage fs, StorageRoot location, boolean report) throws FileSystemException {
		String rbPath = getRecycleBinPath(location);
		LocalFileInfo rb = (LocalFileInfo) fs.getFile(rbPath);
		if (!rb.exists()) {
			if (!fs.createDirectory(rb, false)) {
				throw new FileSystemException("Could not create Recycle Bin folder!");
			}
			if (report) {
				ErrorReport r = CrashReporter.getInstance();
				r.reset();
				r.setEvent("CREATE RECYCLE BIN FOLDER");
				r.setDetails(rbPath
						+ ",writable:" + LocalManager.getInstance().isLocationWritable(location)
						+ ",useDocumentFile:" + LocalFileHelper.isSafBacked(rb)
						+ ",loc:" + rb.getLocation().getKey()
						+ ",location:" + location.toString() + ",baseloc:" + rb.getStorageRoot().toString());
				r.send();
			}
		} else {
			if (report) {
				ErrorReport r = CrashReporter.getInstance();
				r.reset();
				r.setEvent("CREATE RECYCLE BIN REPORT DIR EXIST");
				r.setDetails(rbPath);
				r.send();
			}
		}

		FileObject nomedia = fs.getFile(PathUtils.resolveChildPath(rbPath,
				".nomedia"));
		if (!nomedia.exists()) {
			fs.createFile(nomedia);
		}

		FileObject dirs = fs.getFile(PathUtils.resolveChildPath(rbPath,
				"dirs"));
		if (!dirs.exists()) {
			fs.createDirectory(dirs, false);
		}

		FileObject files = fs.getFile(PathUtils.resolveChildPath(rbPath,
				"files"));
		if (!files.exists()) {
			fs.createDirectory(files, false);
		}
	}

	/**
	 * Only MAINSTORAGE and SDCARD roots have bins. Any other root is reported and rejected, so
	 * moveToRecycleBin fails before any name is chosen or any index is written.
	 */
	private static StorageRoot getBaseLocation(LocalFileInfo source) throws FileSystemException {
		StorageRoot loc = source.getStorageRoot();

		switch (loc.getLocation()) {
		case MAINSTORAGE:
		case SDCARD:
			break;
		default:
			ErrorReport r = CrashReporter.getInstance();
			r.reset();
			r.setError("Invalid Recycle Bin Base location");
			r.markHandled();
			r.setDetails("loc:" + source.getFileSystem().getRoot().toString()
					+ ",base:" + loc.toString());
			r.send();
			throw new FileSystemException("Invalid base location");
		}
		return loc;
	}

	/**
	 * Sums the sizes of all files reachable from f, using an explicit stack. A directory that
	 * cannot be listed adds 0 and is logged instead of failing the move. An empty directory yields
	 * 0.
	 */
	private static long computeSize(FileStorage fs, FileObject f) {
		long len = 0;
		Stack<FileObject> stack = new Stack<FileObject>();
		stack.push(f);
		while (!stack.isEmpty()) {
			FileObject a = stack.pop();
			if (a.isDirectory()) {
				try {
					for (FileObject ea: fs.listFiles(a)) {
						stack.push(ea);
					}
				} catch (FileSystemException e) {
					e.printStackTrace();
				}
			} else {
				len += a.getSize();
			}
		}
		return len;
	}

	/**
	 * The bin is the ".$recycle_bin$" child of the storage root. A root that is not normalized is
	 * only reported, and the joined path is still returned.
	 */
	public static String getRecycleBinPath(StorageRoot location) {
		if (!PathUtils.isNormalizedPath(location.getRootPath())) {
			ErrorReport r = CrashReporter.getInstance();
			r.reset();
			r.setError("Not normalized root path in recycle bin :" + location.getRootPath());
			r.send();
		}
		return PathUtils.resolveChildPath(location.getRootPath(), ".$recycle_bin$");
	}

	/**
	 * One parsed index file. version is its first line, name its second (the original path as
	 * writeIndex stores it) and path its third (where the data was moved).
	 */
	public static class IndexEntry {
		String version;
		String name;
		String path;

		public IndexEntry(String version, String name, String path) {
			this.version = version;
			this.name = name;
			this.path = path;
		}

		/**
		 * Valid only when all three fields are present and both name and path are normalized
		 * paths.
		 */
		boolean isValid() {
			if (path == null || version == null) {
				return false;
			}
			if (name == null) {
				return false;
			}
			if (!PathUtils.isNormalizedPath(name)) {
				return false;
			}
			if (!PathUtils.isNormalizedPath(path)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Matches index file names of the form prefix_time_size_n, for example
	 * "F_1700000000000_2048_0": four or more parts, a one-character first part, and numeric second
	 * and third parts. A placeholder such as ".$recycle_bin$_1700000000000_0" splits into
	 * ".$recycle", "bin$", … and fails the one-character test.
	 */
	private static boolean isRecycledName(FileObject e) {
		if (e.isDirectory()) {
			return false;
		}
		String[] components = e.getName().split("_");
		if (components.length < 4) {
			return false;
		}
		if (components[0].length() != 1) {
			return false;
		}

		try {
			Long.valueOf(components[1]);
		} catch (NumberFormatException ex) {
			return false;
		}
		try {
			Long.valueOf(components[2]);
		} catch (NumberFormatException ex) {
			return false;
		}

		return true;
	}

	public static boolean isRecycledItem(FileObject fileInfo) {
		// Only LinkItems carry the recycled flag; any other file object is never treated as
		// recycled.
		if (fileInfo instanceof LinkItem) {
			return ((LinkItem)fileInfo).isRecycledLink();
		}

		return false;
	}

	public static boolean isDocumentFileRequired(FileObject e) {
		// handle scoped storage
		return AppSettings.isScopedStorage() && LocalFileHelper.isSafBacked(e);
	}

	public static boolean isRecycleBinEntry(FileObject f) {
		if (!FileUtils.isLocalFileInfo(f))
			return false;

		return isRecycleBinName(f.getName());
	}

	public static boolean isRecycleBinFile(File f) {
		return isRecycleBinName(f.getName());
	}

	/**
	 * Both the bin folder and every placeholder start with this prefix, so both match.
	 */
	public static boolean isRecycleBinName(String fileName) {
		return fileName.startsWith(".$recycle_bin$");
	}

	/**
	 * Accepts a target that is itself prefixed or any path containing the prefix, such as a file
	 * under the bin's dirs folder.
	 */
	private boolean isInRecycleBin(FileObject e) {
		if (isRecycleBinEntry(e))
			return true;
		if (e.getPath().contains(".$recycle_bin$"))
			return true;
		return false;
	}

	/**
	 * Reads every index-named file directly in one bin. Each one becomes a LinkItem, added only if
	 * its recycled target lies in a bin path and still exists. Indexes with no usable target are
	 * deleted once older than an hour, 60*60*1000 = 3,600,000 ms. Younger ones are skipped,
	 * because moveToRecycleBin writes the index before it moves the data.
	 */
	private void collectRecycledItems(List<FileObject> items, StorageRoot location) {
		FileObject rb = newLocalFile(getRecycleBinPath(location), location);
		if (!rb.exists()) {
			return;
		}

		List<FileObject> indexes = null;
		try {
			// A listing failure leaves indexes null and is treated as an empty bin.
			indexes = super.listFiles(rb);
		} catch (FileSystemException e) {
		}
		if (indexes == null) {
			return;
		}

		LinkItem index;
		FileObject indexed_file;
		long now = System.currentTimeMillis();
		for (FileObject e: indexes) {
			if (e.isDirectory()) {
				continue;
			}

			if (!isRecycledName(e)) {
				continue;
			}

			synchronized(indexLock) {
				try {
					index = new LinkItem(this, (LocalFileInfo)e, location, true);
					if (index.getRecycledPath() != null) {
						indexed_file = newLocalFile(index.getRecycledPath(), index.getStorageRoot());
						// An index pointing outside any bin is reported and skipped, never
						// deleted, so a target outside a bin is not listed as restorable.
						if (!isInRecycleBin(indexed_file)) {
							ErrorReport r = CrashReporter.getInstance();
							r.reset();
							r.setError("INVALID RECYCLED FILE");
							r.setDetails("location:" + location.toString()
									+ "," + indexed_file.getPath());
							r.send();
							continue;
						}
						if (!indexed_file.exists()) {
							if (index.getLastModified() < now - 60*60*1000) {
								ErrorReport r = CrashReporter.getInstance();
								r.reset();
								r.setEvent("RECYCLED FILE DELETED");
								r.setDetails("location:" + location.toString());
								r.send();
								// If this delete throws, the catch below ignores it unless its
								// message starts with the invalid-index text.
								deleteFile(e);
							} else {
								ErrorReport r = CrashReporter.getInstance();
								r.reset();
								r.setEvent("RECYCLED FILE SKIPPED");
								r.setDetails("location:" + location.toString());
								r.send();
							}
							continue;
						}

						items.add(index);
					} else {
						// No index. Invalid item.
						if (e.getLastModified() < now - 60*60*1000) {
							ErrorReport r = CrashReporter.getInstance();
							r.reset();
							r.setEvent("RECYCLED FILE PATH == null 1-1");
							r.setDetails("location:" + location.toString()
									+ ",size:" + e.getSize() + ",exists:" + e.exists()
									+ "," + (now - e.getLastModified()));
							r.send();
							try {
								deleteFile(e);
							} catch (FileSystemException ex2) {
							}
						} else {
							ErrorReport r = CrashReporter.getInstance();
							r.reset();
							r.setEvent("RECYCLED FILE PATH == null 1-2");
							r.setDetails("location:" + location.toString()
									+ ",size:" + e.getSize() + ",exists:" + e.exists()
									+ "," + (now - e.getLastModified()));
							r.send();
						}
					}
				} catch (FileSystemException ex) {
					// Only failures carrying this message get the same one-hour cleanup of the
					// index file. Other failures just leave the entry out of the listing.
					if (ex.getMessage() != null && ex.getMessage().startsWith("Invalid RecycleBin Index")) {
						if (e.getLastModified() < now - 60*60*1000) {
							ErrorReport r = CrashReporter.getInstance();
							r.reset();
							r.setEvent("RECYCLED FILE PATH == null 2-1");
							r.setDetails("location:" + location.toString()
									+ ",size:" + e.getSize() + ",exists:" + e.exists()
									+ "," + (now - e.getLastModified()));
							r.send();
							try {
								deleteFile(e);
							} catch (FileSystemException ex2) {
							}
						} else {
							ErrorReport r = CrashReporter.getInstance();
							r.reset();
							r.setEvent("RECYCLED FILE PATH == null 2-2");
							r.setDetails("location:" + location.toString()
									+ ",size:" + e.getSize() + ",exists:" + e.exists()
									+ "," + (now - e.getLastModified()));
							r.send();
						}
					}
				}
			}
		}
	}

	/**
	 * Reads three lines: version, original path and recycled path. If version or path is missing,
	 * the file is read once more from the start. If still incomplete, it sends a report in which
	 * justMod is true when the file changed within the last 5000 ms. The incomplete entry is
	 * returned anyway, so callers must check for nulls.
	 */
	public static IndexEntry readIndex(FileObject index, StorageRoot baseLocation) throws FileSystemException {
		FileStorage storage = ViewerRegistry.getOrCreate(baseLocation);
		BufferedReader br = null;

		try {
			br = new BufferedReader(new InputStreamReader(storage.openInputStream(index, 0)));

			String name = null;
			String path = null;
			String version = null;


			version = br.readLine();
			name = br.readLine();
			path = br.readLine();

			if (version == null || path == null) {
				// Read the index once more.
				br.close();
				br = new BufferedReader(new InputStreamReader(storage.openInputStream(index, 0)));
				version = br.readLine();
				name = br.readLine();
				path = br.readLine();
			}

			if (path == null || version == null) {
				long now = System.currentTimeMillis();
				long age = now - index.getLastModified();
				boolean justMod = age < 5000 && age >= 0;
				ErrorReport r = CrashReporter.getInstance();
				r.reset();
				r.setTitle("LOAD RECYCLE INDEX");
				r.markHandled();
				if (baseLocation != null) {
					r.setDetails("exists:" + index.exists() + "just mod :" + justMod
							+ ",1:" + version + ",2:" + name + ",3:" + path
							+ ",base:" + baseLocation.toString());
				} else {
					r.setDetails("exists:" + index.exists() + "just mod :" + justMod
							+ ",1:" + version + ",2:" + name + ",3:" + path);
				}
				r.send();
			}
			return new IndexEntry(version, name, path);
		} catch (IOException e) {
			throw new FileSystemException(e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e2) { }
			}
		}
	}

	/**
	 * Merges directory from into to. If to is missing and from can be edited directly or shares
	 * to's parent, one moveFile does it. Otherwise to is created with parents and each child is
	 * moved one by one, recursing into subdirectories. An existing non-directory target raises
	 * EmptyException.
	 */
	private static void moveDirectory(FileStorage fs, FileObject from, FileObject to,
			CancelSignal cancel, ProgressListener listener) throws FileSystemException, PlainException {
		Preconditions.checkArgument(from.isDirectory());

		if (!to.exists()) {
			if (fs.canEditFile(from) || from.getParentPath().equals(to.getParentPath())) {
				fs.moveFile(from, to, cancel, listener);
				return;
			}
			if (!fs.createDirectory(to, true)) {
				throw new FileSystemException("Create folder failed in move directory");
			}
			// Refetched so the object reflects the directory just created; the one obtained
			// earlier described a missing path.
			to = fs.getFile(to.getPath());
		}

		if (!to.isDirectory()) {
			throw new EmptyException();
		}

		for (FileObject e: fs.listFiles(from)) {
			FileObject t = fs.getFile(PathUtils.resolveChildPath(to.getPath(),
					e.getName()));
			if (e.isDirectory()) {
				moveDirectory(fs, e, t, cancel, listener);
			} else {
				fs.transfer(e, fs, t, true, cancel, listener);
			}
		}
	}

	// Returns the path of the written index file
	public static String moveToRecycleBin(FileStorage fs, FileObject file, Map<String, DeleteScanTask.Stats> stats)
			throws FileSystemException, PlainException {
		// The same time value goes into both the placeholder name and the index name. The flow is:
		// size the item, choose a placement, reserve names and write the index under indexLock,
		// move the data, then remap nested indexes when a directory was moved beside its original.
		long time = System.currentTimeMillis();

		String dataPrefix;
		long fileSize;
		boolean isDir = file.isDirectory();

		if (isDir) {
			dataPrefix = "D";
			// A size already gathered by the delete scan, keyed by the file's key, avoids a second
			// walk of a large directory.
			if (stats != null && stats.containsKey(file.getKey())) {
				fileSize = stats.get(file.getKey()).byteCount;
			} else {
				fileSize = computeSize(fs, file);
			}
		} else {
			dataPrefix = "F";
			fileSize = file.getSize();
		}

		FileObject index, placeholder;
		String recycleBinPathNew = getRecycleBinPath(getBaseLocation((LocalFileInfo)file));
		String originalPath = file.getPath();

		boolean canEditFile = fs.canEditFile(file);
		boolean useDocumentFile = AppSettings.isScopedStorage() && LocalFileHelper.isSafBacked(file);

		String recycledFileParentPath;
		// Editable files that do not need document-file access go into the bin's dirs or files
		// folder. Otherwise the placeholder is created beside the original, where only a rename in
		// the same parent is needed.
		if (canEditFile && !useDocumentFile) {
			if (isDir) {
				recycledFileParentPath = PathUtils.resolveChildPath(recycleBinPathNew, "dirs");
			} else {
				recycledFileParentPath = PathUtils.resolveChildPath(recycleBinPathNew, "files");
			}

			FileObject recycledFileParent = fs.getFile(recycledFileParentPath);
			if (!recycledFileParent.exists()
					&& !fs.createDirectory(recycledFileParent, false)) {
				throw new FileSystemException("Could not create recycle bin taret parent!");
			}
		} else {
			// Keep the recycled item next to the original
			recycledFileParentPath = file.getParentPath();
		}

		String recycleBinPath, path;

		synchronized (indexLock) {
			// Pick an unused placeholder name.
			for (int i = 0; ; i++) {
				recycleBinPath = PathUtils.resolveChildPath(recycledFileParentPath,
						".$recycle_bin$_" + time + "_" + i);
				placeholder = fs.getFile(recycleBinPath);
				if (!placeholder.exists()) {
					break;
				}
			}

			// Generate a unique index name based on duplication count
			for (int i=0; ;i++) {
				// For a 4096-byte directory this gives "D_1700000000000_4096_0" in the bin folder,
				// a name isRecycledName accepts.
				path = PathUtils.resolveChildPath(recycleBinPathNew,
						dataPrefix + "_" + time + "_" + fileSize + "_" + i);
				index = fs.getFile(path);
				if (!index.exists()) {
					break;
				}
			}

			// Write the index first
			try {
				// The index exists before the data moves. If the move never happens, the orphan
				// index has no target and collectRecycledItems deletes it after an hour.
				writeIndex(fs, index, originalPath, recycleBinPath);
			} catch (FileSystemException e) {
				FileObject binDir = fs.getFile(recycleBinPathNew);
				ErrorReport r = CrashReporter.getInstance();
				r.reset();
				r.setTitle("FAILED TO WRITE RECYCLEBIN INDEX");
				r.attachException(e);
				r.setDetails(recycleBinPathNew + ", exists=" + binDir.exists());
				r.send();
				throw e;
			}

			try {
				fs.moveFile(file, placeholder, null, null);
			} catch (FileSystemException e) {
				String base = "";
				Boolean exist1 = null;
				Boolean exist2 = null;
				Boolean exist3 = null;
				Boolean exist4 = null;
				Boolean limited = null;

				// Gathered only for the report; any error while probing is ignored, so the
				// original move failure is what gets rethrown.
				try {
					if (FileUtils.isLocalFileInfo(file)) {
						base = ((LocalFileInfo)file).getStorageRoot().toString();
					}
					index = fs.getFile(path);
					FileObject source = fs.getFile(file.getPath());
					FileObject target = fs.getFile(placeholder.getPath());
					FileObject parent = fs.getFile(PathUtils.getParentPath(placeholder.getPath()));
					exist1 = source.exists();
					exist2 = target.exists();
					exist3 = parent.exists();
					exist4 = index.exists();
					limited = isDocumentFileRequired(file);
				} catch (Exception exc) {
				}

				ErrorReport r = CrashReporter.getInstance();
				r.reset();
				r.setTitle("FAILED MOVE TO RECYCLE BIN AFTER WRITING INDEX FILE");
				r.attachException(e);
				r.setDetails("from:" + file.getLocation().getKey()
						+ "," + ((LocalFileInfo)file).getStorageRoot().toString()
						+ ",to:" + placeholder.getLocation().getKey()
						+ "," + ((LocalFileInfo)placeholder).getStorageRoot().toString()
						+ ",base:" + base
						+ ",src:" + exist1 + ",dst:" + exist2
						+ ",index:" + exist4 + ",parent:" + exist3 + ",sdk:" + Build.VERSION.SDK_INT
						+ ",ext:" + file.getExtension()
						+ ",limited:" + limited);
				r.send();

				if (exist2 != null && !exist2) { // file was not moved; drop its index
					fs.delete(index);
				}
				throw new FileSystemException("Failed to move to recyclebin", e);
			}
		}

		// A directory moved beside its original may hold earlier placeholders whose indexes still
		// name paths inside its old location; those are remapped to the new placeholder path.
		if (isDir && !canEditFile) {
			restoreIndexEntries(fs, recycleBinPathNew, originalPath, recycleBinPath);
		}

		return index.getPath();
	}

	// Rewrites index entries that point inside a moved directory so they point to its new location.
	static void restoreIndexEntries(FileStorage fs, String recycleBinPath, String toBeDeletedDirectory, String indexFileName) {
		// Here indexFileName is the directory's new path as both callers pass it, and
		// toBeDeletedDirectory is its old path.
		List<FileObject> children = null;
		try {
			children = fs.listFiles(fs.getFile(recycleBinPath));
		} catch (FileSystemException e) {
			ErrorReport r = CrashReporter.getInstance();
			r.setTitle("CANT GET RECYCLE BIN INDEX DIR");
			r.setDetails(e.getMessage());
			r.send();

			e.printStackTrace();
			return;
		}

		if (children == null) {
			return;
		}

		// Entries are cast to LocalFileInfo unchecked, so this assumes the bin lists only local
		// files.
		for (FileObject f: children) {
			LocalFileInfo indexFile = (LocalFileInfo) f;
			if (indexFile.isDirectory()) {
				continue;
			}

			if (!RecycleBinFileSystem.isRecycledName(indexFile)) {
				// invalid index file
				continue;
			}

			try {
				synchronized(indexLock) {
					IndexEntry indexEntry = RecycleBinFileSystem.readIndex(indexFile, indexFile.getStorageRoot());
					if (indexEntry.path != null) {
						if (!PathUtils.isNormalizedPath(indexEntry.path)) {
							ErrorReport r = CrashReporter.getInstance();
							r.reset();
							r.setError("!! INVALID RECYCLED FILE PATH !!");
							r.setDetails("path : " + indexEntry.path);
							r.send();
							continue;
						}

						// Only indexes whose recycled path lies under the old directory are
						// touched; all others are left as written.
						if (!PathUtils.isSubdirectory(toBeDeletedDirectory, indexEntry.path)) {
							continue;
						}

						// re-write index file
						String newPath = PathUtils.joinPath(indexFileName,
								PathUtils.getRelativePath(toBeDeletedDirectory, indexEntry.path));
						// For example, old "/sd/a" moved to "/sd/.$recycle_bin$_9_0" turns a
						// recorded "/sd/a/.$recycle_bin$_5_0" into
						// "/sd/.$recycle_bin$_9_0/.$recycle_bin$_5_0". The file keeps its name and
						// original path and is deleted then rewritten under indexLock, so listing
						// never reads it half written.
						fs.delete(indexFile);
						writeIndex(fs, indexFile, indexEntry.name, newPath);
					}
				}
			} catch (FileSystemException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Puts a recycled item back at its original path. A missing recycled target deletes the index
	 * and fails. On a name clash, RENAME picks a unique name and OVERWRITE proceeds; any other
	 * policy throws FlaggedException, flagged true when one side is a directory and the other is
	 * not. The index is deleted only after the data has moved.
	 */
	public static void restoreItem(FileStorage fs, LinkItem index, Command.ConflictPolicy conflict,
			CancelSignal cancel) throws FileSystemException, PlainException {
		FileObject recycled = fs.getFile(index.getRecycledPath());
		FileObject original = fs.getFile(index.getOriginalPath());
		FileObject indexFile = fs.getFile(index.getIndexPath());

		if (!recycled.exists()) {
			fs.delete(indexFile);
			throw new FileSystemException("Recycled file does not exist");
		}

		if (original.exists()) {
			if (conflict == Command.ConflictPolicy.RENAME) {
				original = fs.resolveUnique(original, false);
			} else if (conflict != Command.ConflictPolicy.OVERWRITE) {
				throw new FlaggedException(original.isDirectory() != recycled.isDirectory());
			}
		}

		FileObject target_parent = fs.getFile(original.getParentPath());
		if (!target_parent.exists()) {
			if (!fs.createDirectory(target_parent, true)) {
				throw new FileSystemException("Create parent failed");
			}
		}

		boolean isDir = index.isDirectory();
		if (isDir) {
			moveDirectory(fs, recycled, original, cancel, null);
		} else {
			fs.transfer(recycled, fs, original, true, cancel, null);
		}

		synchronized(indexLock) {
			fs.delete(indexFile);
		}
		// The reverse of the remap in moveToRecycleBin: indexes pointing inside the restored
		// directory's recycled path are rewritten to point under its original path.
		if (isDir && !fs.canEditFile(index)) {
			restoreIndexEntries(fs, getRecycleBinPath(getBaseLocation(index)),
					index.getRecycledPath(), index.getOriginalPath());
		}
	}

	private static void writeIndex(FileStorage fs, FileObject index, String original, String backup) throws FileSystemException {
		// Three lines with no trailing newline: format version "1", original path, recycled path.
		// readIndex reads them back as version, name and path.
		String data = "1" + "\n" + original + "\n" + backup;

		byte[] bytes = data.getBytes(Charset.forName("UTF-8"));
		StreamSource input = StreamUtils.fromBytes(bytes);
		LocalFileHelper helper = (LocalFileHelper) fs.getFileSystem();
		try {
			// The length passed is the UTF-8 byte count, not the character count, so multi-byte
			// characters in paths are sized correctly.
			helper.writeFile(index, input, "text/plain", bytes.length, null, true, null, null);
		} catch (PlainException e) {
			throw new FileSystemException(e);
		}
	}

	public LinkItem openRecycledItem(FileObject storeinfo) throws FileSystemException {
		// Anything not named like an index is rejected before the file is read.
		if (!isRecycledName(storeinfo))
			throw new FileSystemException("invalid recycle bin index path");

		synchronized(indexLock) {
			return new LinkItem(this, (LocalFileInfo)storeinfo, null, true);
		}
	}

	public LinkItem openRecycledPath(String storePath) throws FileSystemException {
		FileObject storeinfo = getFile(storePath);
		return openRecycledItem(storeinfo);
	}

	@Override
	public int getOrientation(String baseUri, String path) {
		// Index files report the orientation of the recycled data, with the type inferred from the
		// original path's extension. Any other file goes to the base implementation.
		FileObject fileInfo = getFile(path);
		if (!isRecycledName(fileInfo))
			return super.getOrientation(baseUri, path);

		try {
			LinkItem index = openRecycledItem(fileInfo);
			String recycled_path = index.getRecycledPath();
			String ext = PathUtils.getExtension(index.getOriginalPath());
			String type = FileUtils.mimeFromName(ext);
			if (type == null)
				type = "application/octet-stream";

			return readExifOrientation(baseUri, recycled_path, type);
		} catch (FileSystemException e) {
			// An unreadable index gives -1 instead of an exception.
			return -1;
		}
	}

	@Override
	public List<FileObject> listFiles(FileObject directory) throws FileSystemException {
		// Only the root is virtual: its children are the recycled items gathered from the bins,
		// with the same index-0 split as cleanRecycleBins. Any other directory is listed normally.
		if (PathUtils.isRootFile(directory)) {
			List<FileObject> entries = new ArrayList<FileObject>();
			if (getIndex() == 0) {
				collectRecycledItems(entries, StorageRoot.mainStorage);
				if (LocalManager.getInstance().isSdCardAvailable()) {
					collectRecycledItems(entries, StorageRoot.sdCard);
				}
			} else {
				StorageRoot location = Analysis.getStorageRoot(getIndex());
				collectRecycledItems(entries, location);
			}
			return entries;
		}

		return super.listFiles(directory);
	}

	@Override
	public InputStream openStream(String baseUri, String path) {
		FileObject fileInfo = getFile(path);
		// Opening an index file streams the recycled data it points to, typed by the original
		// extension with octet-stream as the fallback. A failure yields an empty stream instead of
		// an exception.
		if (!isRecycledName(fileInfo))
			return super.openStream(baseUri, path);

		try {
			LinkItem index = openRecycledItem(fileInfo);
			String recycled_path = index.getRecycledPath();

			String ext = PathUtils.getExtension(index.getOriginalPath());
			String type = FileUtils.mimeFromName(ext);
			if (type == null)
				type = "application/octet-stream";

			return openStreamByType(recycled_path, ext, type);
		} catch (FileSystemException e) {
			return Streams.emptyStream();
		}
	}

	@Override
	public String getMimeType(FileObject file) {
		if (file == null) {
			return null;
		}
		// Recycled LinkItems take their MIME type from FileUtils; any other file reports its own
		// type.
		if (isRecycledItem(file)) {
			return FileUtils.getRecycledMimeType(file);
		}
		return file.getMimeType();
	}
}
