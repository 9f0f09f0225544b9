/*
 * Represents a local file or folder in a media library view. It carries a category filter that
 * decides which children are counted, plus an optional display name and a cached size. The static
 * helpers decide whether a path is hidden from media listings. checkHiddenMedia maps the path
 * against the storage root or the built-in storage prefixes and special-cases app data folders.
 * computeHiddenState then checks each folder below the root for the OS hidden flag, a .nomedia
 * marker or a .hidden list entry, recording each verdict in the caller's map so later calls for
 * the same or nested paths return early.
 */
package com.sollavex.filemanager.intents;

import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Scanner;

public class LibraryFile extends LocalFileInfo {

	/**
	 * Used by loadChildCount to count only matching children, and read back by the helper to
	 * filter listings of this folder.
	 */
	private LibraryFileHelper.TypeFilter mediaFilter;

	/**
	 * Name of a child that the helper's first-file lookup tries before listing the folder.
	 */
	private String displayName;

	/**
	 * Set through setSize; while null, getSize falls back to the file's own size.
	 */
	private Long cachedSize;

	public LibraryFile(LibraryFileHelper helper, File file, LibraryFileHelper.TypeFilter filter, StorageRoot root) {
		super(helper, file, root);
		mediaFilter = filter;
	}

	/**
	 * Works on the folder itself, or on the parent folder for a plain file. It checks that folder
	 * first, then walks the ancestors from "/" downward, skipping every prefix no longer than
	 * rootPath. Example: root /storage/x and path /storage/x/A/B build /storage and /storage/x
	 * (both skipped), then check /storage/x/A and /storage/x/A/B. Each visible ancestor is cached
	 * as VISIBLE. The first hidden ancestor is cached with its own reason, and the path is cached
	 * as HIDDEN_PARENT.
	 */
	private static Visibility computeHiddenState(File file, String rootPath, HashMap<String, Visibility> cachedVisibility) {
		String path = null;
		File f = null;
		boolean isRootPath = false;
		if (file.isDirectory()) {
			path = file.getAbsolutePath();
		} else {
			path = file.getParent();

		}
		File dir;
		// A cached verdict for the folder returns without touching the disk.
		if (cachedVisibility != null && cachedVisibility.containsKey(path)) {
			return cachedVisibility.get(path);
		} else {
			dir = new File(path);
			// The storage root itself ignores a .nomedia marker, so one placed there does not hide
			// the whole volume.
			isRootPath = rootPath.equals(path);
			f = new File(path, ".nomedia");
		}

		if (dir.isHidden()) {
			cachedVisibility.put(path, Visibility.HIDDEN_OS);
			return Visibility.HIDDEN_OS;
		} else if (!isRootPath && f.exists()) {
			cachedVisibility.put(path, Visibility.HIDDEN_NOMEDIA);
			return Visibility.HIDDEN_NOMEDIA;
		} else if (hasDotHiddenEntry(dir)) {
			cachedVisibility.put(path, Visibility.HIDDEN_DOTHIDDEN);
			return Visibility.HIDDEN_DOTHIDDEN;
		}

		String actual = path;

		// "/" has no segments to walk and is treated as visible.
		if (actual.equals(File.separator)) {
			cachedVisibility.put(path, Visibility.VISIBLE);
			return Visibility.VISIBLE;
		}

		String segments[] = PathUtils.splitPathSegments(actual);
		String parentPath = File.separator;

		for (String seg : segments) {
			parentPath = PathUtils.resolveChildPath(parentPath, seg);
			// Prefixes at or above the storage root never hide anything, so they are neither
			// checked nor cached.
			if (parentPath.length() <= rootPath.length()) {
				continue;
			}
			// A cached VISIBLE ancestor is skipped; any other cached verdict hides the path
			// without further disk checks.
			if (cachedVisibility != null && cachedVisibility.containsKey(parentPath)) {
				final Visibility v = cachedVisibility.get(parentPath);
				if (v == Visibility.VISIBLE) {
					continue;
				} else {
					cachedVisibility.put(path, Visibility.HIDDEN_PARENT);
					return Visibility.HIDDEN_PARENT;
				}
			}

			File d = new File(parentPath);
			File g = new File(parentPath, ".nomedia");

			if (d.isHidden()) {
				cachedVisibility.put(parentPath, Visibility.HIDDEN_OS);
				cachedVisibility.put(path, Visibility.HIDDEN_PARENT);
				return Visibility.HIDDEN_PARENT;
			} else if (g.exists()) {
				cachedVisibility.put(parentPath, Visibility.HIDDEN_NOMEDIA);
				cachedVisibility.put(path, Visibility.HIDDEN_PARENT);
				return Visibility.HIDDEN_PARENT;
			} else if (hasDotHiddenEntry(d)) {
				cachedVisibility.put(parentPath, Visibility.HIDDEN_DOTHIDDEN);
				cachedVisibility.put(path, Visibility.HIDDEN_PARENT);
				return Visibility.HIDDEN_PARENT;
			} else {
				cachedVisibility.put(parentPath, Visibility.VISIBLE);
			}

		}
		return Visibility.VISIBLE;
	}

	/**
	 * Reduces the absolute path to a part relative to a base, tried in this order: the storage
	 * root, /sdcard, then /storage/emulated/0. Example: root /storage/emulated/0 and file
	 * /storage/emulated/0/Android/data/pkg give /Android/data/pkg. That path is VISIBLE only if
	 * AppDataRegistry lists it, otherwise HIDDEN_DATA. A path under none of the bases is reported
	 * and used whole, with the root as base. A StringIndexOutOfBoundsException falls through to a
	 * report and VISIBLE.
	 */
	static public Visibility checkHiddenMedia(StorageRoot root, File in, HashMap<String, Visibility> cachedVisibility) {
		String origin = in.getAbsolutePath();
		String path = root.getRootPath();
		String builtinRoot = "/sdcard";
		String parent = "/storage/emulated/0";

		try {
			// The file's own hidden flag wins before any path work.
			if (in.isHidden())
				return Visibility.HIDDEN_OS;

			if (origin.startsWith(path)) {
				String relative = origin.substring(path.length());
				// The root becomes the base handed to computeHiddenState, and path now holds only
				// the relative part.
				parent = path;
				path = relative;
			} else if (origin.startsWith(builtinRoot)) {
				path = origin.substring(builtinRoot.length());
				parent = builtinRoot;
			} else if (origin.startsWith(parent)) {
				path = origin.substring(parent.length());
			} else {
				ErrorReport report = CrashReporter.getInstance();
				report.start();
				report.addMessage("Invalid Hidden Media Path problem!");
				report.addDetail(origin + ":" + path);
				report.send();
				parent = path;
				path = origin;
			}

			try {
				// Compared on the relative part, so the check works for whichever base matched.
				if (path.startsWith("/Android/data")) {
					if (AppDataRegistry.getDataPaths().contains(path)) {
						return Visibility.VISIBLE;
					}
					return Visibility.HIDDEN_DATA;
				}

				return computeHiddenState(in, parent, cachedVisibility);
			} catch (StringIndexOutOfBoundsException e) {
				path = parent;
			}

		} catch (StringIndexOutOfBoundsException e) {
			// reported below
		}

		// Reached only after a StringIndexOutOfBoundsException; returning VISIBLE lets the listing
		// continue.
		ErrorReport report = CrashReporter.getInstance();

		report.addMessage("IsHidenMedia Path problem!");
		report.addDetail(origin + ":" + path);
		report.send();

		return Visibility.VISIBLE;

	}

	/**
	 * Looks for a .hidden file in the parent folder of in and compares each line whole, without
	 * trimming, to the name of in. A missing or unreadable .hidden file counts as not hidden. The
	 * finally block closes the Scanner even on the early true return.
	 */
	public static boolean hasDotHiddenEntry(File in) {
		Scanner s = null;

		File f = in.getParentFile();
		f = new File(f, ".hidden");
		if (!f.exists()) {
			return false;
		}

		try {
			s = new Scanner(f);

			while (s.hasNext()) {
				String line = s.nextLine();
				if (in.getName().equals(line)) {
					return true;
				}
			}
		} catch (FileNotFoundException e) {
			return false;
		} finally {
			if (s != null) {
				s.close();
			}
		}

		return false;
	}

	@Override
	public boolean equals(Object b) {

		if (b == null)
			return false;

		if (!(b instanceof LibraryFile))
			return false;

		// Equality is by absolute path only, so two instances with different filters or display
		// names for the same path are equal.
		String path = getFileObject().getAbsolutePath();
		String path2 = ((LibraryFile) b).getFileObject().getAbsolutePath();
		return (path.equals(path2));
	}

	@Override
	public void loadChildCount(boolean innerCall) {
		// -1: count unknown, -3: count needs a reload
		if (getChildCount() == -1 || getChildCount() == -3) {
			// An inner call counts every filter match, dot-files included; the outer path below
			// leaves dot-files out.
			if (innerCall) {
				String files[] = file.list(mediaFilter);

				// A null listing, when the path is not a readable directory, keeps the count at -1
				// (unknown).
				setChildCount(files != null ? files.length : -1);
				return;
			}

			// dot-files are left out of this count
			String files[] = file.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name != null && name.startsWith(".")) {
						return false;
					}
					return mediaFilter.accept(dir, name);
				}

			});

			setChildCount(files != null ? files.length : -1);

		}

	}

	public LibraryFileHelper.TypeFilter getMediaFilter() {
		return mediaFilter;
	}

	// 中文註解：若已設定快取值（cachedSize 欄位）則優先使用。
	@Override
	public long getSize() {
		if (cachedSize != null)
			return cachedSize;
		else
			return super.getSize();
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Stores a size that getSize returns in place of the file's own size.
	 */
	public void setSize(long l) {
		cachedSize = l;
	}

	public void setDisplayName(String bn) {
		displayName = bn;
	}

	/**
	 * Rewraps an existing LocalFileInfo so a listed child carries the folder's category filter.
	 */
	public LibraryFile(LocalFileHelper helper, LocalFileInfo info, LibraryFileHelper.TypeFilter filter) {
		super(helper, info);
		mediaFilter = filter;
	}

}
