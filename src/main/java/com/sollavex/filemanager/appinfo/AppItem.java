/*
 * Wraps an installed package's PackageInfo so it can be listed and sorted. The label, APK file,
 * size and update time are read lazily and kept in the instance, so repeated reads during a sort
 * cost nothing extra. loadLabel can pre-fill labels from an AppCache map, trusting an entry only
 * when its stored update time matches the package's. getComparator maps a sort key to one of six
 * comparators over label, size or update time.
 */
package com.sollavex.filemanager.appinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.intents.FileUtils;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;

public class AppItem {
	/**
	 * Matching is case sensitive, and any key other than the six listed yields null, so callers
	 * must check the result; a null sortType throws NullPointerException from equals.
	 */
	public static Comparator<AppItem> getComparator(String sortType) {
		if (sortType.equals("NameUp")) {
			return new AppItem.NameUpComparator();
		} else if (sortType.equals("NameDown")) {
			return new AppItem.NameDownComparator();
		} else if (sortType.equals("SizeUp")) {
			return new AppItem.SizeUpComparator();
		} else if (sortType.equals("SizeDown")) {
			return new AppItem.SizeDownComparator();
		} else if (sortType.equals("DateUp")) {
			return new AppItem.DateUpComparator();
		} else if (sortType.equals("DateDown")) {
			return new AppItem.DateDownComparator();
		}

		return null;
	}

	/**
	 * The label, file, size and update time start null and are filled on first access.
	 */
	public AppItem(PackageManager packageManager, PackageInfo packageInfo) {
		this.packageManager = packageManager;
		this.packageInfo = packageInfo;
		checked = false;
	}

	public File getFile() {
		if (file == null) {
			// Built once from the package's source path and reused by getSize.
			file = new File(packageInfo.applicationInfo.sourceDir);
		}
		return file;
	}

	public String getFormattedDate(Context context) {
		return DisplayUtils.formatDate(context, getLastUpdateTime());
	}

	public String getFormattedSize(Context context) {
		return FileUtils
				.formatFileSize(context, getSize());
	}

	public Drawable getIcon() {
		return packageInfo.applicationInfo.loadIcon(packageManager);
	}

	public long getLastUpdateTime() {
		// The boxed field being null marks a value not yet read.
		if (lastUpdate == null) {
			lastUpdate = packageInfo.lastUpdateTime;
		}
		return lastUpdate;
	}

	public String getLabel() {
		if (label == null) {
			// Passing null skips any cache, so the label comes straight from the package manager.
			loadLabel(null);
		}
		return label;
	}

	/**
	 * Loads the label, taking it from the given cache if possible.
	 * @param labelMap cached entries by package name, may be null
	 * @return true if the label was loaded from the package manager,
	 *         false if it was already set or taken from labelMap
	 */
	public boolean loadLabel(HashMap<String, AppCache.CacheEntry> labelMap) {
		if (label == null) {
			if (labelMap != null) {
				AppCache.CacheEntry entry = labelMap.get(getPackageName());
				// A cached label is only used if the package was not
				// updated since it was cached.
				if (entry != null && entry.getLastUpdate() == getLastUpdateTime()){
					label = entry.getLabel();
				}
			}
			
			// Reached on a cache miss or a stale entry: cached update time 1000 against package
			// time 2000 falls through here and returns true.
			if (label == null) {
				label = packageInfo.applicationInfo.loadLabel(packageManager)
						.toString();
				return true;
			}
		}
		return false;
	}

	public String getPackageName() {
		return packageInfo.packageName;
	}

	public long getSize() {
		if (size == null) {
			// File.length returns 0 for a missing file, and that 0 is stored and reused.
			size = getFile().length();
		}
		return size;
	}

	public String getVersionName() {
		return packageInfo.versionName;
	}

	public long getVersionCode() {
		return AppCache.getVersionCode(packageInfo);
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isSystemApp() {
		// Tests only bit 1 of the flags.
		return (packageInfo.applicationInfo.flags & 1) == 1;
	}

	public boolean isUninstallable() {
		int flag = packageInfo.applicationInfo.flags;
		// True when bit 128 is set or bit 1 is clear: flags 1 gives false, while flags 0 or 129
		// give true.
		if ((flag & 128) != 0 || (flag & 1) == 0)
			return true;
		else
			return false;
	}

	private PackageManager packageManager;
	private PackageInfo packageInfo;
	private String label;
	private File file;
	/**
	 * Boxed so that null can mean not yet computed.
	 */
	private Long size;
	private Long lastUpdate;
	private boolean checked;

	public static class NameUpComparator implements Comparator<AppItem> {
		public NameUpComparator() {
			collator = Collator.getInstance();
			collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
			// At IDENTICAL strength, labels that differ only in case or accents still compare
			// unequal.
			collator.setStrength(Collator.IDENTICAL);
		}

		public int compare(AppItem app1, AppItem app2) {
			// Each call may load a label from the package manager for items whose label was not
			// loaded beforehand.
			return collator.compare(app1.getLabel(), app2.getLabel());
		}

		Collator collator;
	}

	public static class NameDownComparator implements Comparator<AppItem> {
		public NameDownComparator() {
			collator = Collator.getInstance();
			collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
			collator.setStrength(Collator.IDENTICAL);
		}

		public int compare(AppItem app1, AppItem app2) {
			// The arguments are swapped to reverse the ascending order.
			return collator.compare(app2.getLabel(), app1.getLabel());
		}

		Collator collator;
	}

	public static class SizeUpComparator implements
			Comparator<AppItem> {
		public SizeUpComparator() {
		}

		public int compare(AppItem app1, AppItem app2) {
			long size1 = app1.getSize();
			long size2 = app2.getSize();
			// Long.compare avoids the overflow that subtracting two sizes could cause.
			return Long.compare(size1, size2);
		}
	}

	public static class SizeDownComparator implements
			Comparator<AppItem> {
		public SizeDownComparator() {
		}

		public int compare(AppItem app1, AppItem app2) {
			return Long.compare(app2.getSize(), app1.getSize());
		}
	}

	public static class DateUpComparator implements Comparator<AppItem> {
		public int compare(AppItem app1, AppItem app2) {

			long file1LastModified = app1.getLastUpdateTime();
			long file2LastModified = app2.getLastUpdateTime();

			// Gives the same result as Long.compare on the two times, so the oldest comes first.
			if (file1LastModified < file2LastModified)
				return -1;
			else if (file1LastModified == file2LastModified)
				return 0;
			else
				return 1;
		}
	}

	public static class DateDownComparator implements Comparator<AppItem> {
		public int compare(AppItem app1, AppItem app2) {

			long file1LastModified = app1.getLastUpdateTime();
			long file2LastModified = app2.getLastUpdateTime();

			// The signs are reversed, so the most recently updated comes first.
			if (file1LastModified < file2LastModified)
				return 1;
			else if (file1LastModified == file2LastModified)
				return 0;
			else
				return -1;
		}
	}

}
