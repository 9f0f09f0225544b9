/*
 * Static helpers shared by the file browser: they filter and sort listings of FileObject entries,
 * compare entries by location and volume, and build the string URIs that key entries by scheme,
 * index, path and a version fragment. They also format byte counts for display, map extensions to
 * MIME types and back, and walk local folders to total their sizes and file counts. State lives in
 * static fields: a per-path cache of write probes, the locale-dependent number formats used by
 * formatMediumFileSize, and two extension/MIME tables filled once at class load. Problems such as
 * failed sorts or odd locations are sent to the crash reporter, after which the call goes on with
 * a fallback result.
 */
package com.sollavex.filemanager.intents;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.PatternMatcher;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.Analysis;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.appinfo.AppCache;
import com.sollavex.filemanager.appinfo.AppItem;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.user.SettingsStore;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sollavex.filemanager.util.Preconditions;

public class FileUtils {
	static {
		Logger.getLogger("FileManager.FileUtils");
	}
	
	/**
	 * The locale the three formats below were built for; formatMediumFileSize is the only reader
	 * and writer of all four, and its synchronized modifier serialises their rebuild and use.
	 */
	private static Locale cachedLocale;
	private static NumberFormat numberFormat;
	private static DecimalFormat decimalFormat;
	private static char decimalSeparator;
	
	/**
	 * Results of isWritable keyed by the path string; entries stay until clearWritableCache is
	 * called, so a directory whose permissions change keeps its old answer until then.
	 */
	private static final HashMap<String,Boolean> writableCache = new HashMap<String, Boolean>();
	public static void clearWritableCache() { writableCache.clear(); }
	/**
	 * Tests writability by creating and then deleting a probe file inside the directory path: the
	 * result is true only when the delete succeeds, and any exception counts as not writable. The
	 * answer is cached only when java.io reports the directory as both readable and writable, so
	 * directories failing that check are probed again on every call. A null path gives false.
	 */
	public static boolean isWritable(final String path) {
		if(path == null) return false;
		if(writableCache.containsKey(path))
			return writableCache.get(path);
		File f = new File (path);
		File tmp = new File(f, ".filemanger_wite_test");
		boolean b = false;
		try {
			tmp.createNewFile();
			if(tmp.exists())
				b = tmp.delete();
		} catch(Exception e) {
			/* ignore */
		}
		if(f.canRead() && f.canWrite()) {
			writableCache.put(path, b);
		}
		return b;
	}
	
	/**
	 * Keeps entries whose name contains keyword, both lower-cased with the default locale (hence
	 * the lint suppression), so "Doc" keeps "mydocs.txt"; a null or empty keyword matches every
	 * entry. Entries that aren't hidden are kept, hidden ones only when showHidden is set, and
	 * then, if showSystem is true, recycle-bin entries and ".android_secure" are still dropped.
	 * Null items gives null; otherwise the result is a new list.
	 */
	@SuppressLint("DefaultLocale")
	public static List<FileObject> filterItems(List<FileObject> items, String keyword, boolean showHidden, boolean showSystem) {
		if (items == null) return null;
		
		List<FileObject> result = new ArrayList<FileObject>();
		for(FileObject item: items) {
			if (!TextUtils.isEmpty(keyword)) {
				if (!item.getName().toLowerCase().contains(keyword.toLowerCase())) {
					continue;
				}
			}
			if (!item.isHidden()) {
				result.add(item);
			} else {
				if (!showHidden) continue;
				
				if (!showSystem) {
					result.add(item);
				} else {
					if (!RecycleBinFileSystem.isRecycleBinEntry(item) && 
							!".android_secure".equals(item.getName())) {
						result.add(item);
					}
				}
			}
		}
		return result;		
	}
	
	/**
	 * Sort the entries with the given sort order,
	 * folders before files if the sort order asks for it
	 */
	public static final List<FileObject> sortItems(List<FileObject> items, Strings fileSort) {
		if (items == null) {
			return null;
		}
		// A null sort order returns the very list passed in, unsorted, while every other path
		// returns a new list.
		if (fileSort == null) {
			return items;
		}

		final Comparator<FileObject> c = fileSort.getComparator();
		
		// Folders and files are sorted separately and then joined, so every directory precedes
		// every file whatever the comparator says.
		if (fileSort.isFoldersFirst()) {
			List<FileObject> dirs = new ArrayList<FileObject>();
			List<FileObject> files = new ArrayList<FileObject>();

			for (FileObject entry : items) {
				if (entry.isDirectory()) {
					dirs.add(entry);
				} else {
					files.add(entry);
				}
			}

			// sort entries with the given sort order
			List<FileObject> result = new ArrayList<FileObject>();
			
			if (c != null) {
				try {
					// Collections.sort throws IllegalArgumentException when a comparator breaks
					// its contract, for example by giving inconsistent answers for the same pair
					// of entries.
					Collections.sort(dirs, c);
				} catch (IllegalArgumentException e) {
					// Only the plain ascending and descending name comparators get a retry, with
					// the comparators of the "CollatorNameUp" and "CollatorNameDown" sort orders;
					// a failing retry is ignored.
					if (c instanceof Strings.AscendingNameComparator) {
						try {
							Collections.sort(dirs, Strings.toSortOrder("CollatorNameUp").getComparator());
						} catch (IllegalArgumentException e2) { /* ignore */ }
					} else if (c instanceof Strings.DescendingNameComparator) { 
						try { 
							Collections.sort(dirs, Strings.toSortOrder("CollatorNameDown").getComparator());
						} catch (IllegalArgumentException e2) { /* ignore */ }
					}
					
					// The failure is reported even when the retry succeeded; with an empty dirs
					// list there is no entry to take a location key from, so only the comparator
					// class is sent.
					if (dirs.size() > 0) {
						FileObject dir = dirs.get(0);
						StorageLocation loc = dir.getLocation();
						
						ErrorReport report = CrashReporter.getInstance();
						report.setMessage("FUSORT1!!!:");
						report.begin();
						report.addException(e);
						report.addDetail(loc.getKey() + ":" + c.getClass().getName());
						report.send();
					} else {
						ErrorReport report = CrashReporter.getInstance();
						report.setMessage("FUSORT2!!!:");
						report.addDetail(c.getClass().getName());
						report.send();
					}
				}
			}
			if (c != null) {
				try {
					// Files are handled like folders above, reported as FUSORT3 or FUSORT4.
					Collections.sort(files, c);
				} catch (IllegalArgumentException e) {
					if(c instanceof Strings.AscendingNameComparator) {
						try { 
							Collections.sort(files, Strings.toSortOrder("CollatorNameUp").getComparator());
						} catch (IllegalArgumentException e2) { /* ignore */ }
					} else if (c instanceof Strings.DescendingNameComparator) {
						try {
							Collections.sort(files, Strings.toSortOrder("CollatorNameDown").getComparator());
						} catch (IllegalArgumentException e2) { /* ignore */ }
					}
					if (files.size() > 0) {
						FileObject dir = files.get(0);
						StorageLocation loc = dir.getLocation();
						
						// For fewer than 30 files under ascending name order, the names are also
						// sent joined by commas, e.g. "a.txt,B.txt," for two files, in the order
						// the list holds after the retry.
						if (c instanceof Strings.AscendingNameComparator && files.size() < 30) {
							String a = "";
							for (FileObject f : files) {
								a += f.getName() + ",";
							}
							ErrorReport sortReport = CrashReporter.getInstance();
							sortReport.begin();
							sortReport.setTag("ALPHANUM SORT");
							sortReport.addDetail(a);
							sortReport.send();
						}
						
						ErrorReport report = CrashReporter.getInstance();
						report.setMessage("FUSORT3!!!:");
						report.begin();
						report.addException(e);
						report.addDetail(loc.getKey() + ":" + c.getClass().getName());
						report.send();
					} else {
						ErrorReport report = CrashReporter.getInstance();
						report.setMessage("FUSORT4!!!:");
						report.addDetail(c.getClass().getName());
						report.send();
					}
				}
			}
			// Each group is in comparator order when its sort succeeded.
			result.addAll(dirs);
			result.addAll(files);
			
			return result;
		} else {
			// Without folders-first, a copy of items is sorted as a whole; a comparator failure
			// only sends a report, with no retry, and the copy is returned.
			ArrayList<FileObject> list = new ArrayList<FileObject>(items);
			if (c != null) {
				try {
					Collections.sort(list, c);
				} catch (IllegalArgumentException e) {
					ErrorReport report = CrashReporter.getInstance();
					report.begin();
					report.setMessage("FUSORT5!!!:");
					report.addDetail(c.getClass().getName() + ":" + e.getMessage());
					report.send();
				}
			}
			return list;
		}
	}
	
	

	/**
	 * Check if the file object represent a symlink
	 */
	public static boolean isSymlink(File file) throws IOException {	    
	    // Resolves the parent first so only the last path segment can make the canonical and
	    // absolute forms differ: for a/b where a is a link but b is a plain file, both forms
	    // become the resolved a followed by "b" and the result is false, while a b that is itself
	    // a link resolves elsewhere and gives true. getCanonicalFile may throw IOException.
	    File parentFile = file.getParentFile();
	    if (parentFile != null) {
	      File parentPath = parentFile.getCanonicalFile();
	      file = new File(parentPath, file.getName());
	    }
	    return !file.getCanonicalFile().equals(file.getAbsoluteFile());
	}
	
	/**
	 * Whether any of the items cannot be shared as a file (folders cannot).
	 */
	public static boolean hasUnshareable(List<FileObject> items) {
		// Same test as containsDirectory: true at the first folder, false for an empty list.
		for (FileObject item : items) {
			if (item.isDirectory()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isAllLocal(List<FileObject> items) {
		// True for an empty list; false as soon as one entry isn't a LocalFileInfo.
		for(FileObject item: items) {
			if (!(item instanceof LocalFileInfo)) return false;
		}
		
		return true;
	}

	public static boolean containsDirectory(List<FileObject> items) {
		for (FileObject item: items) {
			if (item.isDirectory()) return true;
		}
		
		return false;
	}
	
	public static void touchFile(File file) {
		// Only moves the timestamp forward to now; a file whose time is already at or past the
		// current clock is left alone.
		if (file.lastModified() < System.currentTimeMillis()) {
			file.setLastModified(System.currentTimeMillis());
		}
	}
	
	public static boolean isSameOrBothLocal(FileObject entry1, FileObject entry2) {
		// Two local entries count as one place even on different storage roots, which
		// isSameLocation alone wouldn't give.
		return isSameLocation(entry1, entry2) || ( isLocalFileInfo(entry1) && isLocalFileInfo(entry2) );
	}
	
	public static boolean isSameLocation(FileObject item1, FileObject item2) {

		// Compares the location by identity and the storage index, not the path, so two entries
		// under the same root match even in different folders.
		return (item1.getLocation() == item2.getLocation() &&
				item1.getIndex() == item2.getIndex());
	}
	
    public static boolean isSameFile(FileObject item1, FileObject item2) {
        // Local pairs are decided by path through isSameEntry whatever their location; otherwise a
        // differing location or index gives false, SMB entries must also share a server, and any
        // other pair at one location and index counts as the same file without its paths being
        // compared.
        if (isLocalFileInfo(item1) && isLocalFileInfo(item2)) {
            return LocalFileHelper.isSameEntry(item1, item2);
        }
        if (!isSameLocation(item1, item2)) return false;
        
        if (isLocalFileInfo(item1)) {
            return LocalFileHelper.isSameEntry(item1, item2);
        }
        StorageLocation location = item1.getLocation();
        if (location == StorageLocation.SMB) {
            return SmbFileHelper.isSameServer(item1, item2);
        }
        return true;
    }
	public static boolean isLocalOrFolder(FileObject item) {
		return isLocalFileInfo(item) || isFolderItem(item);
	}
	
	public static boolean isLocalFileInfo(FileObject entry) {
		return entry instanceof LocalFileInfo;
	}
	
	public static boolean isFolderItem(FileObject entry) {
		return entry instanceof FolderItem;
	}

	/**
	 * A local entry whose storage root is reached through the document provider (see
	 * LocalFileHelper.isSafBacked); false for every other entry.
	 */
	public static boolean isSafBacked(FileObject entry) {
		return isLocalFileInfo(entry) && LocalFileHelper.isSafBacked(entry);
	}

	/**
	 * Both on one volume: local entries on the same storage root, others at the same location.
	 */
	public static boolean isSameVolume(FileObject entry1, FileObject entry2) {
		if (isLocalFileInfo(entry1) && isLocalFileInfo(entry2)) {
			return LocalFileHelper.isSameLocation(entry1, entry2);
		}
		return isSameLocation(entry1, entry2);
	}

	/**
	 * Whether file, the java.io form of item (see FileObject.toFile), can be read as it is: a
	 * local entry's own file when readable, a remote entry's cached copy when still valid.
	 */
	public static boolean isDirectlyAccessible(File file, FileObject item) {
		if (isLocalFileInfo(item)) {
			return file.canRead();
		}
		return isCacheValid(file, item);
	}

	/**
	 * Whether a player or metadata reader can open the entry: a local file, a document-tree entry
	 * (content uri), or a remote entry whose cached copy is valid.
	 */
	public static boolean isStreamable(FileObject item) {
		// Short-circuits: toFile is called only for entries that are neither local nor
		// document-tree items.
		return isLocalFileInfo(item) || isFolderItem(item) || isDirectlyAccessible(item.toFile(), item);
	}

	/**
	 * A local entry the app reads directly (not through the document provider), so its file can
	 * be handed out as it is.
	 */
	public static boolean isProviderBacked(FileObject item) {
		return isLocalFileInfo(item) && !LocalFileHelper.isSafBacked(item)
				&& ((LocalFileInfo) item).getFileObject().canRead();
	}

	/**
	 * An entry reached through a document tree: a document-tree entry, or a local entry listed
	 * through the provider.
	 */
	public static boolean isSafAccessible(FileObject item) {
		return isFolderItem(item) || (isLocalFileInfo(item) && LocalFileHelper.canListWithDocuments(item));
	}

	/**
	 * Whether listing dir leaves out the hidden system entries (recycle bin, .android_secure):
	 * the 4th argument of filterItems. They are shown only while "show system files" is on.
	 */
	public static boolean showHidden(FileObject dir) {
		return !SettingsStore.isShowSystem(dir.getContext());
	}

	/**
	 * The size text of a folder of the app-cache page, from the storage analysis of root.
	 */
	public static String getCachedSummary(StorageRoot root, FileObject folder) {
		return formatFileSize(folder.getContext(), Analysis.getInstance(root).sizeOf(folder));
	}

	/**
	 * The entry's path keyed by the storage root (volume) it lives on, so that the same file seen
	 * through different locations gets one key.
	 */
	public static String toStoragePath(FileObject entry) {
		return toLocationUri(entry.getStorageRoot(), entry.getPath());
	}

	/**
	 * What a thumbnail of the entry is made from: its path, or for a folder "dir_" and its path
	 * (the folder's first media file is then used; see isDirKey).
	 */
	public static String getThumbnailKey(FileObject entry) {
		// A folder "/a/pics" gives "dir_/a/pics", a file just its path.
		if (entry.isDirectory()) {
			return "dir_" + entry.getPath();
		}
		return entry.getPath();
	}

	/**
	 * The MIME type of a recycled item, from the name it had before it was recycled.
	 */
	public static String getRecycledMimeType(FileObject entry) {
		if (entry.isDirectory()) {
			return "application/x-directory";
		}
		// A non-directory entry that isn't a LinkItem fails this cast with ClassCastException; a
		// missing or unknown extension gives application/octet-stream.
		String extension = PathUtils.getLowerCaseExtensionQuiet(((LinkItem) entry).getOriginalPath());
		if (extension == null) {
			return "application/octet-stream";
		}
		return mimeOrDefault(extension, "application/octet-stream");
	}
	
	public static boolean isUnknownMime(String mime) {
		// Null, empty and the generic binary type all count as unknown.
		return TextUtils.isEmpty(mime) || "application/octet-stream".equals(mime);
	}
	public static boolean isHttpScheme(String scheme) {
		return "http".equals(scheme) || "https".equals(scheme);
	}

	public static boolean isDirKey(String key) {
		return key.startsWith("dir_");
	}
	public static boolean isDirectoryMime(String mime) {
		return "application/x-directory".equals(mime);
	}
	public static boolean isCacheValid(File f, FileObject result) {
		// Valid when the cached copy exists, has the entry's exact size and is at least as new,
		// compared in whole seconds: times 12345678900 and 12345678999 both become 12345678, so
		// the copy passes even though its millisecond time is lower.
		return f.exists() && f.length() == result.getSize() &&
				(f.lastModified() / 1000) >= (result.getLastModified() / 1000);
	}
	
	public static String toAppUri(StorageRoot root, FileObject entry) {
		// Turns the display path into an AppCache alias key and builds "<APP dir
		// name>://app/<alias>#<last modified>", so a newer modification time yields a different
		// string for the same file.
		String key = PathUtils.toDisplayPath(root, entry.getPath(), true);
		String aliasKey = AppCache.encodeKey(key);
		
	    Uri.Builder builder = new Uri.Builder();
	    
	    builder.scheme(StorageLocation.APP.getDirName());
	    builder.authority("app");
	    builder.path("/" + aliasKey);
	    builder.fragment(String.valueOf(entry.getLastModified()));
	    
	    Uri uri = builder.build();
	    
	    return uri.toString();
	}
	public static String toMediaUri(FileObject entry) {
		
		StorageLocation location = entry.getLocation();
		// A non-media location is reported but the URI is still built; a null location gives a URI
		// with no scheme.
		if (!StorageLocation.isMediaFile(location)) {
			if (entry.getLocation() != null) {
				ErrorReport report = CrashReporter.getInstance();
				report.begin();
				report.setMessage("NO MEDIA FILE INFO?");
				report.startDetails();
				report.addDetail(entry.getLocation().getKey());
				report.send();
			} else {
				ErrorReport report = CrashReporter.getInstance();
				report.begin();
				report.setMessage("NO MEDIA FILE INFO?");
				report.startDetails();
				report.addDetail("null");
				report.send();
			}
		}
		String uri = buildUri(entry.getPath(), location == null ? null : location.getDirKey(),
			entry.getIndex(), entry.getLastModified());
		
		return uri;
		
	}
	
	public static String toLocationUriWithQuery(StorageRoot root, String relPath, String query) {
		// relPath must be a clean path
		if (!PathUtils.isNormalizedPath(relPath)) {
			ErrorReport report = CrashReporter.getInstance();
			report.setTag("MAKE LOCATION URI INVALID PATH");
			report.begin();
			report.startDetails();
			report.addDetail("location:" + root.getLocation().getKey() + ",path:" + relPath);
			report.send();
		}

		Uri.Builder builder = new Uri.Builder();
		builder.scheme(root.getLocation().getKey());
		builder.authority(String.valueOf(root.getIndex()));
		builder.path(relPath);
		if (query != null) {
			builder.query(query);
		}
		Uri workingUri = builder.build();
		String location = workingUri.toString();		
		return location;
	}

	public static String toLocationUri(StorageRoot root, String relPath) {
		return toLocationUriWithQuery(root, relPath, null);
	}

	public static String toLocalUri(FileObject entry) {
		// Fails the precondition for a non-local entry; local URIs use scheme "local" and
		// authority 0 whatever the entry's own index.
		Preconditions.checkState(isLocalFileInfo(entry));
		return buildUri(entry.getPath(), "local", 0, entry.getLastModified());
	}
	
	public static String toLinkUri(FileObject entry) {
		// Keyed by the recycled path rather than the entry's own path, with the link's location
		// and index.
		LinkItem linkItem = (LinkItem) entry;
		return buildUri(linkItem.getRecycledPath(), linkItem.getLocation().getDirName(),
				linkItem.getIndex(), entry.getLastModified());
	}
	
	public static String toUri(FileObject entry) {
		// Unlike toMediaUri, a null location fails here with NullPointerException.
		return buildUri(entry.getPath(),
			entry.getLocation().getDirName(), 
			entry.getIndex(),
			entry.getLastModified());	    
	}

	public static String buildUri(String path, String scheme, int index, long version) {
		Uri.Builder builder = new Uri.Builder();
		builder.path(path);
		builder.scheme(scheme);
		builder.authority(String.valueOf(index));
		builder.fragment(String.valueOf(version));
		return builder.build().toString();
	}
	
	public static String formatFileSize(Context context, long size) {
		// Setting value 1 selects SizeFormatter without SI units; otherwise the platform Formatter
		// is used, and if it throws, the failure is reported with the locale and SizeFormatter
		// runs with the app's SI setting.
		if (SettingsStore.getFileSizeUnit(context) == 1) {
			return SizeFormatter.formatSizeLong(size, false);
		}
		try {
			return Formatter.formatFileSize(context, size);
		} catch (RuntimeException e) {
			ErrorReport report = CrashReporter.getInstance();
			report.setMessage("FORMAT FILE SIZE RUNTIME");
			report.begin();
			report.addException(e);
			report.addDetail("country:" + Locale.getDefault().getCountry() + ":" + Locale.getDefault().getLanguage());
			report.send();
			return SizeFormatter.formatSizeLong(size, AppSettings.useSiUnits());
		}
	}
	
	/**
	 * Takes the platform's text and, when it starts with a number having two or more decimals,
	 * reformats that number to at most one: "12.34 MB" becomes "12.3 MB" and "1.00 GB" becomes "1
	 * GB". Any other text is replaced by formatShortFileSize.
	 */
	public static synchronized String formatMediumFileSize(Context context, long size) {
		if (SettingsStore.getFileSizeUnit(context) == 1) {
			return SizeFormatter.formatSizeMedium(size, false);
		}
		String formatted;
		Matcher matcher;
		try {
			formatted = Formatter.formatFileSize(context, size);
			// Rebuilt only when the default locale has changed since the previous call, so the
			// separator and parser match the text Formatter has just produced.
			if (cachedLocale == null || !cachedLocale.equals(Locale.getDefault())) {
				cachedLocale = Locale.getDefault();
				numberFormat = NumberFormat.getInstance();
				decimalFormat = new DecimalFormat("#.#");
				decimalSeparator = decimalFormat.getDecimalFormatSymbols().getDecimalSeparator();
			}
			// sizes shown with two or more decimals are reduced to one decimal
			Pattern pattern = decimalSeparator == ',' ? Pattern.compile("^\\d*[,]\\d{2,}") : Pattern.compile("^\\d*[\\.]\\d{2,}");
			matcher = pattern.matcher(formatted);
			if (!matcher.find()) {
				return formatShortFileSize(context, size);
			}
		} catch (RuntimeException e) {
			return SizeFormatter.formatSizeMedium(size, AppSettings.useSiUnits());
		}
		try {
			int start = matcher.start();
			int end = matcher.end();
			String number = formatted.substring(start, end);
			String unit = formatted.substring(end);
			// Parsed with the locale's NumberFormat so a comma separator reads correctly, e.g.
			// "2,56" as 2.56, which "#.#" then prints as "2,6".
			float value = numberFormat.parse(number).floatValue();
			return String.format("%s%s", decimalFormat.format(value), unit);
		} catch (Exception e) {
			// If parsing fails the short format is tried, and if that throws too, SizeFormatter's
			// medium form is the last fallback.
			try {
				return formatShortFileSize(context, size);
			} catch (RuntimeException e2) { /* ignore */ }
		}
		return SizeFormatter.formatSizeMedium(size, AppSettings.useSiUnits());
	}
	
	public static String formatShortFileSize(Context context, long size) {
		if (SettingsStore.getFileSizeUnit(context) == 1) {
			return SizeFormatter.formatSizeShort(size, false);
		}
		try {
			// A RuntimeException from the platform formatter falls back to SizeFormatter with the
			// app's SI setting, without a report.
			return Formatter.formatShortFileSize(context, size);
		} catch (RuntimeException e) {
			return SizeFormatter.formatSizeShort(size, AppSettings.useSiUnits());
		}
	}
	
	public static String formatFreeSize(Context context, long size, SizeStyle style) {
		// Any style other than SHORT or MEDIUM, null included, uses the full format inside the
		// free_size string resource.
		return context.getString(R.string.free_size,
				style == SizeStyle.SHORT ? formatShortFileSize(context, size)
						: style == SizeStyle.MEDIUM ? formatMediumFileSize(context, size)
						: formatFileSize(context, size));
	}
	
	public static String formatUsage(Context context, long totalSize, long usedSize, SizeStyle style) {
		// Both sizes use the same style, in the form "used / total".
		if (style == SizeStyle.SHORT) {
			return String.format("%s / %s", formatShortFileSize(context, usedSize), formatShortFileSize(context, totalSize));
		}
		if (style == SizeStyle.MEDIUM) {
			return String.format("%s / %s", formatMediumFileSize(context, usedSize), formatMediumFileSize(context, totalSize));
		}
		return String.format("%s / %s", formatFileSize(context, usedSize), formatFileSize(context, totalSize));
	}
	
	public static String extensionKey(String extension) {
		// The pseudo MIME type that extensionFromMime turns back into the bare extension: "xyz"
		// becomes "extension/xyz" and back.
		return "extension/" + extension;
	}
	
	public static enum SizeStyle {
		NORMAL, MEDIUM, SHORT
	}

	/**
	 * A non-directory gives its own length, and an exception there is reported and counts as 0.
	 * Folders are walked with an explicit stack instead of recursion; names starting with "." are
	 * skipped at every level below f together with their contents, folders whose listing is null
	 * add nothing, and the filter applies to every listing, so a folder it rejects isn't entered.
	 */
	public static long directorySize(File f, FilenameFilter filter) {
		if (!f.isDirectory()) {
			try {
				return f.length();
			} catch (Exception e) {
				ErrorReport report = CrashReporter.getInstance();
				report.begin();
				report.setTag("GET DIR SIZE");
				report.addException(e);
				report.send();
				return 0;
			}
		}
		long size = 0;
		Stack<File> stack = new Stack<File>();
		stack.push(f);
		while(stack.size() > 0) {
			f = stack.pop();
			File[] files = f.listFiles(filter);
			if (files != null) {
				for (File file : files) {
					if (file.getName().startsWith("."))
						continue; // skip hidden entries

					if (file.isDirectory())
						stack.push(file);
					else
						size += file.length();
				}
			}
		}
		return size;
	}
	public static int pathDepth(final FileObject item) {
		StorageRoot root = item.getStorageRoot();
		// The depth is the display path's slash count minus one, as slashCount computes it.
		String path = PathUtils.toDisplayPath(root, item.getPath(), item.isDirectory());
		return slashCount(path);
	}
	
	/**
	 * Counts '/' characters minus one: "/a/b" gives 1, "/" gives 0, and a string without slashes
	 * gives -1, as does null.
	 */
	public static int slashCount(String s) {
		if(s == null)
			return -1;
		int slashCount = -1;
		for(int i = 0; i < s.length(); ++i) {
			if (s.charAt(i) == '/') {
				slashCount++;
			}
		}
		return slashCount;
	}

	public static boolean hasViewer(Context context, FileObject fileObject) {
		PackageManager pm = context.getPackageManager();
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);

		String extension = fileObject.getExtension();

		// An entry without an extension gives false before the package manager is asked.
		if (TextUtils.isEmpty(extension)) {
			return false;
		}

		viewIntent.setDataAndType(FileIntent.getProviderFileUri(context, fileObject.toFile()), fileObject.getMimeType());

		// GET_RESOLVED_FILTER fills info.filter; the result is true only when some filter's path
		// pattern contains the extension as a substring, e.g. ".*\\.epub" for "epub", so apps
		// matched only by MIME type don't count.
		List<ResolveInfo> infos = pm.queryIntentActivities(viewIntent,
				PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);

		if (infos == null || infos.size() <= 0) return false;

		for(ResolveInfo info: infos) {
			if (info.filter == null) continue;

			Iterator<PatternMatcher> itPm = info.filter.pathsIterator();
			if (itPm == null) continue;

			while (itPm.hasNext()) {
				PatternMatcher pm1 = itPm.next();
				String filter = pm1.getPath();
				if (filter != null && filter.contains(extension)) {
					return true;
				}
			}
		}

		return false;
	}

	
	/**
	 * Extensions missing from MimeTypeMap and their reverse; both are filled by the static block
	 * below and only read afterwards.
	 */
	private static final HashMap<String, String> extensionToMime = new HashMap<String, String>();
	private static final HashMap<String, String> mimeToExtension = new HashMap<String, String>();
	
	static {
		// some extension not impelented in Android MimeTypeMap
		extensionToMime.put("mkv", "video/x-matroska");
		extensionToMime.put("flv", "video/x-flv");
		extensionToMime.put("m2ts", "video/MP2P");
		extensionToMime.put("mts", "video/MP2P");
		extensionToMime.put("md", "text/markdown");
		extensionToMime.put("fountain", "text/fountain");
		extensionToMime.put("ini", "text/ini");
		extensionToMime.put("opus", "audio/opus");
		extensionToMime.put("json", "text/x-json");
		extensionToMime.put("heic", "image/heic");
		extensionToMime.put("heif", "image/heif");
		extensionToMime.put("srt", "text/srt");
		extensionToMime.put("webm", "video/webm");
		extensionToMime.put("gz", "application/x-gzip");
		extensionToMime.put("xz", "application/x-xz");
		extensionToMime.put("rmvb", "application/vnd.rn-realmedia-vbr");

		buildReverseMimeMap();
	}

	/**
	 * Inverts extensionToMime; "m2ts" and "mts" share one MIME type, so only one of them survives
	 * in mimeToExtension, and which one depends on HashMap iteration order.
	 */
	private static void buildReverseMimeMap() {
		for (String ext : extensionToMime.keySet()) {
			mimeToExtension.put(extensionToMime.get(ext), ext);
		}
	}

	/**
	 * Folders get the directory type; a type found from the extension replaces the mime passed in,
	 * which is returned unchanged only when the entry has no extension or the extension is
	 * unknown.
	 */
	public static String resolveMime(FileObject entry, String mime) {
		if (entry.isDirectory()) {
			return "application/x-directory";
		}

		String extension = entry.getExtension();
		
		if (extension != null) {
			String extensionMime = mimeFromName(extension);
			if (extensionMime != null) {
				mime = extensionMime;
			}
		}

		return mime;
	}

	public static String commonMimeType(List<FileObject> items) {
		String mime = null;
		for (FileObject entry : items) {
			String itemMime = entry.getMimeType();
			if (TextUtils.isEmpty(itemMime)) {
				return "application/octet-stream";
			}
			if (mime == null) {
				mime = itemMime;
			} else if (!mime.equals(itemMime)) {
				// not the same
				String mime1Major = mimeMajorType(mime);
				String mime2Major = mimeMajorType(itemMime);

				if (mime1Major.equals(mime2Major)) {
					mime = mime1Major + "/*";
				} else {
					return "application/octet-stream";
				}
			} // else same mime
		}
		if (mime == null) return "application/octet-stream";

		return mime;
	}

	/**
	 * Text before the first '/': "image/png" gives "image", and a type without '/' is returned
	 * whole.
	 */
	private static String mimeMajorType(String type) {
		if (!type.contains("/")) {
			return type;
		}
		int index = type.indexOf('/');
		return type.substring(0, index);
	}

	public static String mimeFromName(String extension) {
		// Locale.ROOT keeps the lowercasing independent of the user's language; the app's table is
		// checked before MimeTypeMap, so its entries win, and "MKV" gives "video/x-matroska".
		extension = extension.toLowerCase(Locale.ROOT);

		String mime = extensionToMime.get(extension);
		if (mime == null) {
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		
		return mime;
	}

	/**
	 * MimeTypeMap is consulted first, then the "extension/" pseudo type made by extensionKey, then
	 * the app's reverse table; a null mime or no match gives null.
	 */
	public static String extensionFromMime(String mime) {
		if (mime == null) return null;
		
		String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
		if (ext != null) return ext;

		if (mime.startsWith("extension/")) {
			return mime.substring("extension/".length());
		}
		ext = mimeToExtension.get(mime);

		return ext;
	}
	
	public static String mimeFromPath(String path) {
		String extension = PathUtils.getLowerCaseExtensionQuiet(path);
		return FileUtils.mimeFromName(extension);
	}
	
	public static String mimeOrDefault(String extension, String defaultMime) {
		String mime = mimeFromName(extension);
		return mime == null ? defaultMime : mime;
	}
	
	/**
	 * Counts plain files with the same walk as directorySize: a non-directory counts as 1, folders
	 * aren't counted, dot-named entries and their contents are skipped, and an empty or unreadable
	 * folder gives 0.
	 */
	public static int countFiles(File f, FilenameFilter filter) {
		if (!f.isDirectory()) return 1;
		
		int count = 0;
		Stack<File> stack = new Stack<File>();
		stack.push(f);
		
		while(stack.size() > 0) {
			f = stack.pop();
			File[] files = f.listFiles(filter);
			if (files != null) {
				for(File file: files) {
					if (file.getName().startsWith(".")) {
						continue; // skip hidden entries
					} else if (file.isDirectory()) {
						stack.push(file);
					} else {
						count++;
					}
				}
			}
		}
		
		return count;
	}
	
	public static NamedSize queryFileInfo(Context context, Uri uri) {
		return queryFileInfoWithName(context, uri, null);
	}

	/**
	 * The name argument is used as an extension for a display name without a dot; when null it
	 * comes from the resolver's MIME type through extensionFromMime, so "report" with a type
	 * mapped to "pdf" becomes "report.pdf". A name containing '/' is cut to its last segment. Size
	 * stays -1 without a row or with a null size. When the query fails or gives no name, the last
	 * segment of the uri path is used, with the same extension handling.
	 */
	public static NamedSize queryFileInfoWithName(Context context, Uri uri, String name) {
		final String[] sColumns = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		
		long size = -1;
		String displayName = null;
		
    	ContentResolver resolver = context.getContentResolver();
    	
		try {
			Cursor returnCursor = resolver.query(uri, sColumns, null, null, null);
			if (returnCursor != null) {
				try {
					if (returnCursor.moveToFirst()) {
						displayName = returnCursor.getString(0);
						// append an extension taken from the MIME type when the name has none
						if (!TextUtils.isEmpty(displayName) && !displayName.contains(".")) {
							if (name == null) {
								String mimeType = resolver.getType(uri);
								name = FileUtils.extensionFromMime(mimeType);
							}
							if (name != null) {
								displayName += "."  + name;
							}
						}
						if (displayName != null && displayName.contains("/")) {
							displayName = PathUtils.getLastSegment(displayName);
						}
						if (!returnCursor.isNull(1)) {
							size = returnCursor.getLong(1);
						}
					}
				} finally {
					returnCursor.close();
				}
			}
		} catch (RuntimeException e) {
			/* ignore */
		}
		if (TextUtils.isEmpty(displayName)) {
			displayName = PathUtils.getFileName(uri.getPath());
		    if (TextUtils.isEmpty(PathUtils.getExtension(displayName))) {
		    	if (name == null) {
		    		String mimeType = resolver.getType(uri);
		    		name = FileUtils.extensionFromMime(mimeType);
	    		}
				if (name != null) {
					displayName += "."  + name;
				}
		    }
		}
	    
	    return new NamedSize(displayName, size);
	}

	/**
	 * Tries the entry path plus "." + n + ".tmp" for n from 0 upward, e.g. "/a/b.txt.0.tmp" then
	 * "/a/b.txt.1.tmp", and returns the first entry that doesn't exist; nothing is created, and a
	 * FileSystemException from getFile propagates.
	 */
	public static FileObject findFreeTempFile(FileStorage fileApi, FileObject entry) throws FileSystemException {
		int tryCount = 0;
		String tempName;
		while(true) {
			tempName = entry.getPath() + "." + tryCount + ".tmp";
			FileObject tempEntry = fileApi.getFile(tempName);
			if (!tempEntry.exists()) {
				return tempEntry;
			}
			tryCount += 1;
		}
	}
	
	/**
	 * A checked app yields authority "apk" with its file's absolute path, any other app authority
	 * "app" with "/" and its package name; both carry the last update time as fragment, so an
	 * update changes the string.
	 */
	public static String toEntryUri(AppItem app) {
		Uri.Builder builder = new Uri.Builder();

		builder.scheme(StorageLocation.APP.getDirName());
		
		if (app.isChecked()) {
		    builder.authority("apk");
		    builder.path(app.getFile().getAbsolutePath());
		} else {
		    builder.authority("app");
		    builder.path("/" + app.getPackageName());
		}
		builder.fragment(String.valueOf(app.getLastUpdateTime()));
		
		return builder.build().toString();
	}

}
