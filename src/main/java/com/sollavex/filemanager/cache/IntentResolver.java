/*
 * Finds the activities that can handle a set of intents, groups the matches per component into
 * ResolveEntry objects, loads their icons and sorts them for a chooser list. queryEntries asks
 * PackageManager about each intent and drops matches that are unexported or disabled or, under
 * match-all, that lack the default category, then passes the rest to addResolveInfos. That method
 * merges matches for a component it has already seen and skips this app's launcher activity.
 * sortEntries then orders the list with ResolveComparator, which reads the last selected component
 * and usage counts from ResolverPrefs. The static package sets are built on first use by any is*
 * check and are shared by all instances.
 */
package com.sollavex.filemanager.cache;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.sollavex.filemanager.intents.FileIntent;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.user.ResolverPrefs;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class IntentResolver {
	private static final Logger logger = Logger.getLogger("FileManager.IntentResolver");

	/**
	 * One candidate component plus every intent and ResolveInfo that resolved to it; addInfo grows
	 * both lists together, so index i in one pairs with index i in the other.
	 */
	public static final class ResolveEntry {
		private final List<Intent> intents = new ArrayList<Intent>();
		private final List<ResolveInfo> resolveInfos = new ArrayList<ResolveInfo>();

		public final ComponentName component;
		private CharSequence label;
		private boolean webCapable;
		private boolean selected;
		private boolean httpLink;

		public ResolveEntry(ComponentName component, Intent intent, ResolveInfo resolveInfo) {
			this.component = component;
			this.addInfo(intent, resolveInfo);
			// At construction only an http data URI sets the web flags; other schemes leave both
			// false until setHttpLink is called.
			if ((intent.getData() != null) && "http".equals(intent.getData().getScheme())) {
				httpLink = true;
				webCapable = true;
			}
		}

		public void addInfo(Intent intent, ResolveInfo resolveInfo) {
			intents.add(intent);
			resolveInfos.add(resolveInfo);
		}

		public int getIntentCount() {
			return intents.size();
		}

		public Intent getIntent(int i) {
			// Negative indexes return null instead of throwing; an index past the end still
			// throws.
			if (i >= 0)
				return intents.get(i);
			return null;
		}

		public CharSequence getLabel(PackageManager pm) {
			// The label is loaded from the first ResolveInfo and cached once non-null, so later
			// calls ignore the PackageManager argument.
			if (label == null && resolveInfos.size() > 0) {
				label = resolveInfos.get(0).loadLabel(pm);
			}
			return label;
		}

		public ResolveInfo getResolveInfo(int i) {
			if (i >= 0)
				return resolveInfos.get(i);
			return null;
		}

		public boolean isWebCapable() {
			return webCapable;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setHttpLink(boolean httpLink) {
			this.httpLink = httpLink;
		}

		public boolean isHttpLink() {
			return httpLink;
		}
	}

	// Static package and component sets
	private static HashSet<String> ignoredPackages;
	private static HashSet<String> documentViewers;
	private static HashSet<ComponentName> launcherComponents;
	private static HashSet<String> acodePackages; // ACODE 包名集合

	/**
	 * Density passed to getDrawableForDensity, taken from the launcher's large-icon density in the
	 * constructor.
	 */
	int iconDensity;

	Context appContext;
	PackageManager packageManager;

	/**
	 * Builds all four sets at once; each is* check calls this when its own set is still null.
	 * ignoredPackages is left empty, so isIgnoredPackage returns false for every component.
	 */
	private static void initSets(Context context) {
		ignoredPackages = new HashSet<>();

		documentViewers = new HashSet<>();
		documentViewers.add("com.google.android.apps.pdfviewer");
		documentViewers.add("com.google.android.apps.docs");

		// ACODE 包名
		acodePackages = new HashSet<>();
		acodePackages.add("com.foxdebug.acodefree");
		acodePackages.add("com.foxdebug.acode");

		// All the possible Components of us that could show up in the list.
		launcherComponents = new HashSet<>();
		// Keyed by this app's own package name, so addResolveInfos leaves the launcher activity
		// out of the results.
		launcherComponents.add(new ComponentName(context.getPackageName(), "com.sollavex.filemanager.activity.LaunchActivity"));
	}

	public static boolean isLauncherComponent(Context context, ComponentName cn) {
		if (launcherComponents == null) {
			initSets(context);
		}
		return launcherComponents.contains(cn);
	}

	public static boolean isIgnoredPackage(Context context, ComponentName cn) {
		if (ignoredPackages == null) {
			initSets(context);
		}
		return ignoredPackages.contains(cn.getPackageName());
	}

	public static boolean isDocumentViewer(Context context, ComponentName cn) {
		if (documentViewers == null) {
			initSets(context);
		}
		return documentViewers.contains(cn.getPackageName());
	}

	// 判断是否为 ACODE 的方法
	public static boolean isAcodePackage(Context context, ComponentName cn) {
		if (acodePackages == null) {
			initSets(context);
		}
		return acodePackages.contains(cn.getPackageName());
	}

	/**
	 * Compares the package and class name of the ResolveInfo's activity with the entry's
	 * component.
	 */
	private static boolean matchesEntry(ResolveInfo resolveInfo, ResolveEntry info) {
		ActivityInfo activityInfo = resolveInfo.activityInfo;

		return (activityInfo.packageName.equals(info.component.getPackageName())
				&& activityInfo.name.equals(info.component.getClassName()));
	}

	public IntentResolver(Context context) {
		// Keeps the application context, which lives as long as the process, rather than the
		// caller's context.
		appContext = context.getApplicationContext();
		packageManager = context.getPackageManager();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		iconDensity = am.getLauncherLargeIconDensity();
	}

	/**
	 * m is fixed before the loop, so only entries present at the start of this call are searched
	 * for a match; unmatched infos get a new entry appended at the end.
	 */
	public void addResolveInfos(List<ResolveEntry> shelf, Intent intent, List<ResolveInfo> list) {
		int n = list.size();
		int m = shelf.size();
		for (int i = 0; i < n; i++) {
			ResolveInfo info = list.get(i);
			boolean found = false;
			for (int k = 0; k < m; k++) {
				ResolveEntry entry = shelf.get(k);
				if (matchesEntry(info, entry)) {
					entry.addInfo(intent, info);
					found = true;
					break;
				}
			}
			if (!found) {
				ActivityInfo ai = info.activityInfo;
				ComponentName cn = new ComponentName(ai.packageName, ai.name);
				// skip our own launcher component
				if (isLauncherComponent(appContext, cn)) {
					continue;
				}
				shelf.add(new ResolveEntry(cn, intent, info));
			}
		}
	}

	/**
	 * Returns null when res is null or the drawable cannot be loaded, and loadIcon then falls back
	 * to its next source.
	 */
	Drawable loadDensityDrawable(Resources res, int id) {
		Drawable result = null;
		if (res == null) {
			return null;
		}
		try {
			result = res.getDrawableForDensity(id, iconDensity);
		} catch (Resources.NotFoundException e) {
			// ignore
		}
		// A malformed drawable may throw IndexOutOfBoundsException; report it.
		catch (IndexOutOfBoundsException e) {
			ErrorReport report = CrashReporter.newReport();
			report.markFatal();
			report.setMessage("App Launcher Icon Load Error");
			report.setException(e);
			report.send();
		}
		return result;
	}

	/**
	 * Entries keep first-seen order across all target intents; the result is null, not an empty
	 * list, when targetIntents is empty.
	 */
	public List<ResolveEntry> queryEntries(boolean showActivity, boolean showWebEntries, List<Intent> targetIntents) {
		List<ResolveEntry> entries = null;
		for (int i = 0; i < targetIntents.size(); i++) {
			Intent intent = targetIntents.get(i);
			// GET_RESOLVED_FILTER fills info.filter, which the category check below and
			// hasMatchingMime read; MATCH_ALL widens the query past default-category activities,
			// so the loop filters those back out by category.
			int flags = (showActivity ? PackageManager.GET_RESOLVED_FILTER : 0)
					| (showWebEntries ? PackageManager.GET_META_DATA : 0)
					| (AppSettings.isMatchAllSupported() ? PackageManager.MATCH_ALL : PackageManager.MATCH_DEFAULT_ONLY);
			List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, flags);
			// Walks backwards so remove(k) does not shift the indexes still to be visited.
			for (int k = infos.size() - 1; k >= 0; k--) {
				ResolveInfo info = infos.get(k);
				if (AppSettings.isMatchAllSupported()) {
					IntentFilter filter = info.filter;
					if (filter != null) {
						Iterator<String> categories = filter.categoriesIterator();
						// A null iterator means the filter lists no categories, and such matches
						// are kept; only filters that list categories without DEFAULT are dropped.
						if (categories != null) {
							boolean hasDefault = false;
							while (categories.hasNext()) {
								String category = categories.next();
								if (Intent.CATEGORY_DEFAULT.equals(category)) {
									hasDefault = true;
								}
							}
							if (!hasDefault) {
								infos.remove(k);
								// continue stops the exported check below from removing index k a
								// second time, which would delete a different element.
								continue;
							}
						}
					}
				}
				ActivityInfo activityInfo = info.activityInfo;
				if (activityInfo != null) {
					// do not accept unexported or disabled activities
					if (!activityInfo.exported || !activityInfo.isEnabled()) {
						infos.remove(k);
					}
				}
			}
			if (infos != null) {
				if (entries == null) {
					entries = new ArrayList<ResolveEntry>();
				}
				addResolveInfos(entries, intent, infos);
			}
		}
		return entries;
	}

	/**
	 * Tries three sources in order: resolvePackageName's resources with resolveInfo.icon, then the
	 * activity package's resources with getIconResource, then the application's default icon. A
	 * NameNotFoundException in the first step skips the second and goes straight to the
	 * application icon; null results only when there is no application info.
	 */
	public Drawable loadIcon(ResolveInfo resolveInfo) {
		Resources res = null;
		try {
			// try get icon from resolvePackage
			if (resolveInfo.resolvePackageName != null && resolveInfo.icon != 0) {
				res = packageManager.getResourcesForApplication(resolveInfo.resolvePackageName);
				Drawable d = loadDensityDrawable(res, resolveInfo.icon);
				if (d != null)
					return d;
			}
			int iconResource = resolveInfo.getIconResource();
			if (iconResource != 0 && resolveInfo.activityInfo != null) {
				res = packageManager.getResourcesForApplication(resolveInfo.activityInfo.packageName);
				Drawable d = loadDensityDrawable(res, iconResource);
				if (d != null)
					return d;
			}
		} catch (PackageManager.NameNotFoundException e) {
			logger.severe("Couldn't find resources for package");
		}
		if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.applicationInfo != null) {
			return resolveInfo.activityInfo.applicationInfo.loadIcon(packageManager);
		}
		return null;
	}

	/**
	 * Sorts in place. Collections.sort may throw IllegalArgumentException for an inconsistent
	 * comparator; that is reported instead of propagated, and the list may be left partly sorted.
	 */
	public void sortEntries(Context context, Uri uri, String action, String mimeType, List<ResolveEntry> entries) {
		Comparator<ResolveEntry> comp = new ResolveComparator(context, uri, action, mimeType);
		try {
			Collections.sort(entries, comp);
		} catch (IllegalArgumentException e) {
			ErrorReport report = CrashReporter.newReport();
			report.setMessage("IntentResolver Comparator");
			report.setException(e);
			report.send();
		}
	}

	/**
	 * Orders entries by a chain of tie-breakers, each deciding only when the two sides differ: the
	 * last selected component first, then (when FileIntent.isHtmlUri holds) host-to-path filter
	 * matches, then this app's own components, then filters naming the exact MIME type, then the
	 * higher usage count.
	 */
	class ResolveComparator implements Comparator<ResolveEntry> {
		Map<String, ?> usageCounts;
		ComponentName preferredComponent;
		boolean localFile;
		String mimeType;

		ResolveComparator(Context context, Uri uri, String action, String mimeType) {
			this.localFile = FileIntent.isHtmlUri(uri);
			this.usageCounts = ResolverPrefs.getAllRawFrequencies(context);
			this.mimeType = mimeType;
			// uri is dereferenced here, so it must be non-null; the remembered choice is keyed by
			// action, MIME type and URI scheme.
			this.preferredComponent = ResolverPrefs.getLastSelected(context, action, mimeType, uri.getScheme());
		}

		@Override
		public int compare(ResolveEntry o1, ResolveEntry o2) {
			// Only the first ResolveInfo of each entry feeds the match and MIME checks.
			ResolveInfo r1 = o1.getResolveInfo(0);
			ResolveInfo r2 = o2.getResolveInfo(0);

			if (preferredComponent != null) {
				boolean p1 = preferredComponent.equals(o1.component);
				boolean p2 = preferredComponent.equals(o2.component);
				if (p1 != p2) {
					return p1 ? -1 : 1;
				}
			}

			if (localFile) {
				boolean b1 = inSizeRange(r1.match);
				boolean b2 = inSizeRange(r2.match);
				if (b1 != b2) {
					return b1 ? -1 : 1;
				}
			}

			boolean b1 = isOwnPackage(o1.component);
			boolean b2 = isOwnPackage(o2.component);
			if (b1 != b2) {
				return b1 ? -1 : 1;
			}

			b1 = hasMatchingMime(r1);
			b2 = hasMatchingMime(r2);
			if (b1 != b2) {
				return b1 ? -1 : 1;
			}

			// Counts are looked up by flattened component name; missing or non-numeric values
			// count as 0.
			Object pus1 = usageCounts.get(o1.component.flattenToString());
			Object pus2 = usageCounts.get(o2.component.flattenToString());
			int u1 = 0;
			if (pus1 instanceof Number) {
				u1 = ((Number)pus1).intValue();
			}
			int u2 = 0;
			if (pus2 instanceof Number) {
				u2 = ((Number)pus2).intValue();
			}
			// Descending by usage: u1=5 and u2=2 give -3, which puts o1 first.
			int u = u2 - u1;
			if (u != 0) {
				return u;
			}

			return 0;
		}

		final boolean isOwnPackage(ComponentName cn) {
			return "com.sollavex.filemanager".equals(cn.getPackageName());
		}

		final boolean hasMatchingMime(ResolveInfo ri) {
			if (ri.filter == null) return false;
			for (int i = 0; i < ri.filter.countDataTypes(); i++) {
				String dataType = ri.filter.getDataType(i);
				if (dataType != null && dataType.equals(mimeType)) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Masks off the adjustment bits and accepts the host, port and path match levels, which
		 * lie between MATCH_CATEGORY_HOST and MATCH_CATEGORY_PATH; scheme-only or type matches
		 * return false.
		 */
		final boolean inSizeRange(int match) {
			match &= IntentFilter.MATCH_CATEGORY_MASK;
			return (match >= IntentFilter.MATCH_CATEGORY_HOST)
					&& (match <= IntentFilter.MATCH_CATEGORY_PATH);
		}
	}
}
