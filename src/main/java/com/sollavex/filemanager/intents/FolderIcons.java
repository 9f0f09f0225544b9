/*
 * Maps well-known folders on local storage to a folder icon: either a drawable resource or the
 * package names of apps linked to the folder. Three static tables, filled once when the class
 * loads, are keyed by lowercase paths that begin with a slash. iconFor matches the folder's own
 * path, iconForParent walks up its leading segments to find packages for the nearest listed
 * ancestor, and isSpecialFolder tells whether a top-level name appears in any table. Every lookup
 * lowercases its input first, so matching ignores case.
 */
package com.sollavex.filemanager.intents;

import android.text.TextUtils;

import com.sollavex.filemanager.R;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FolderIcons {

	/**
	 * Display path to the package names of the apps linked to that folder. An entry may list
	 * several packages, for example two editions of one app.
	 */
	private static final Map<String, String[]> folderPackages = new HashMap<String, String[]>();

	/**
	 * Display path to a drawable resource id. When iconFor finds a path here, this entry wins over
	 * any folderPackages entry.
	 */
	private static final Map<String, Integer> folderIcons = new HashMap<String, Integer>();

	/**
	 * Folders that count as special in isSpecialFolder even though they have no icon. In the shown
	 * code, nothing else reads this set.
	 */
	private static final Set<String> hiddenFolders = new HashSet<String>();

	static {
		// This runs once when the class loads, so the tables are full before any static method
		// reads them.
		initFolderMaps();
	}

	private static void initFolderMaps() {
		// Each key is lowercased as it is stored because every lookup lowercases the path first;
		// "/Android" is stored as "/android". A key stored with capitals could never be matched.
		hiddenFolders.add("/Android".toLowerCase());
		hiddenFolders.add("/backups".toLowerCase());
		hiddenFolders.add("/backup".toLowerCase());
		hiddenFolders.add("/Ringtones".toLowerCase());
		hiddenFolders.add("/Podcasts".toLowerCase());
		hiddenFolders.add("/Alarms".toLowerCase());
		hiddenFolders.add("/Notifications".toLowerCase());
		hiddenFolders.add("/dianxin".toLowerCase());
		hiddenFolders.add("/LOST.DIR".toLowerCase());
		hiddenFolders.add("/com.facebook.katana".toLowerCase());
		hiddenFolders.add("/com.facebook.orca".toLowerCase());
		hiddenFolders.add("/MIUI".toLowerCase());


		folderIcons.put("/Download".toLowerCase(), R.drawable.v_shape_download);
		folderIcons.put("/Downloads".toLowerCase(), R.drawable.v_shape_download);
		
		folderIcons.put("/DCIM".toLowerCase(), R.drawable.v_shape_camera);
		
		folderIcons.put("/DCIM/Camera".toLowerCase(), R.drawable.v_shape_camera);
		folderIcons.put("/DCIM/100ANDRO".toLowerCase(), R.drawable.v_shape_camera);
		folderIcons.put("/DCIM/100MEDIA".toLowerCase(), R.drawable.v_shape_camera);

		folderIcons.put("/DCIM/Screenshots".toLowerCase(), R.drawable.v_shape_screenshot);
		
		folderIcons.put("/Pictures/Screenshots".toLowerCase(), R.drawable.v_shape_screenshot);
		
		
		folderIcons.put("/backups/apps".toLowerCase(), R.drawable.v_shape_app);
		folderIcons.put("/Photos".toLowerCase(), R.drawable.v_shape_image);
		folderIcons.put("/Pictures".toLowerCase(), R.drawable.v_shape_image);
		
		
		folderIcons.put("/Images".toLowerCase(), R.drawable.v_shape_image);
		
		
		folderIcons.put("/My music".toLowerCase(), R.drawable.v_shape_music);
		folderIcons.put("/Music".toLowerCase(), R.drawable.v_shape_music);
		folderIcons.put("/Musik".toLowerCase(), R.drawable.v_shape_music);
		folderIcons.put("/Musica".toLowerCase(), R.drawable.v_shape_music);
		folderIcons.put("/Musicas".toLowerCase(), R.drawable.v_shape_music);
		folderIcons.put("/M\u00fasica".toLowerCase(), R.drawable.v_shape_music);
		folderIcons.put("/bluetooth", R.drawable.v_shape_bluetooth);


		folderIcons.put("/Movie".toLowerCase(), R.drawable.v_shape_video);
		folderIcons.put("/Movies".toLowerCase(), R.drawable.v_shape_video);
		folderIcons.put("/Video".toLowerCase(), R.drawable.v_shape_video);
		folderIcons.put("/Videos".toLowerCase(), R.drawable.v_shape_video);
		
		folderIcons.put("/My Documents".toLowerCase(), R.drawable.v_shape_document);
		folderIcons.put("/Document".toLowerCase(), R.drawable.v_shape_document);
		folderIcons.put("/Documents".toLowerCase(), R.drawable.v_shape_document);
		folderIcons.put("/Documentos".toLowerCase(), R.drawable.v_shape_document);

		folderIcons.put("/mp3".toLowerCase(), R.drawable.v_shape_music);
		folderIcons.put("/audio".toLowerCase(), R.drawable.v_shape_music);

		folderIcons.put("/Voice Recorder".toLowerCase(), R.drawable.v_shape_sound);
		folderIcons.put("/VoiceRecorder".toLowerCase(), R.drawable.v_shape_sound);

		// Paths from here on lead to package names rather than to a drawable. Callers receive them
		// with an iconRes of 0.
		folderPackages.put("/WhatsApp".toLowerCase(), new String[] { "com.whatsapp" });
		folderPackages.put("/WhatsApp Business".toLowerCase(), new String[] { "com.whatsapp.w4b" });
		folderPackages.put("/UCDownloads".toLowerCase(), new String[] { "com.UCMobile.intl", "com.uc.browser.en" });
		folderPackages.put("/SHAREit".toLowerCase(), new String[] { "com.lenovo.anyshare.gps" });
		folderPackages.put("/VidMate".toLowerCase(), new String[] { "com.nemo.vidmate" });
		folderPackages.put("/snaptube".toLowerCase(), new String[] { "com.snaptube.premium" });
		folderPackages.put("/Telegram".toLowerCase(), new String[] { "org.telegram.messenger" });
		folderPackages.put("/Xender".toLowerCase(), new String[] { "cn.xender" });
		folderPackages.put("/MEGA".toLowerCase(), new String[] { "mega.privacy.android.app" });
		folderPackages.put("/Videoder".toLowerCase(), new String[] { "com.rahul.videoderbeta" });
		folderPackages.put("/viber".toLowerCase(), new String[] { "com.viber.voip" });
		folderPackages.put("/Tumblr".toLowerCase(), new String[] { "com.tumblr" });
		folderPackages.put("/VK".toLowerCase(), new String[] { "com.vkontakte.android" });
		folderPackages.put("/Clipbox".toLowerCase(), new String[] { "jp.co.granks.clipbox" });
		folderPackages.put("/Clipboxes".toLowerCase(), new String[] { "jp.co.granks.clipboxes" });
		folderPackages.put("/zapya".toLowerCase(), new String[] { "com.dewmobile.kuaiya.play" });
		
		folderPackages.put("/4SHARED.COM".toLowerCase(), new String[] { "com.forshared" });
		folderPackages.put("/PicsArt".toLowerCase(), new String[] { "com.picsart.studio" });
		folderPackages.put("/CamScanner".toLowerCase(), new String[] { "com.intsig.camscanner", "com.intsig.camscannerhd" });
		folderPackages.put("/Snapchat".toLowerCase(), new String[] { "com.snapchat.android" });
		
		
		folderPackages.put("/KakaoTalkDownload".toLowerCase(), new String[] { "com.kakao.talk" });
		folderPackages.put("/KineMaster".toLowerCase(), new String[] { "com.nexstreaming.app.kinemasterfree" });
		folderPackages.put("/Snapseed".toLowerCase(), new String[] { "com.niksoftware.snapseed" });
		folderPackages.put("/NaverMusic".toLowerCase(), new String[] { "com.nhn.android.music" });
		folderPackages.put("/Naver".toLowerCase(), new String[] { "com.nhn.android.search" });
		folderPackages.put("/DSaudio".toLowerCase(), new String[] { "com.synology.DSaudio" });
		folderPackages.put("/DSvideo".toLowerCase(), new String[] { "com.synology.dsvideo" });
		folderPackages.put("/BUSSID".toLowerCase(), new String[] { "com.maleo.bussimulatorid" });

		folderPackages.put("/ADM".toLowerCase(), new String[] { "com.dv.adm", "com.dv.adm.pay", "com.dv.adm.old" });

		// iconForParent can match these two-level keys for any folder inside them, because it also
		// tries the leading segments of a path.
		folderPackages.put("/DCIM/Video Editor".toLowerCase(), new String[] { "com.sec.android.app.vepreload" });
		folderPackages.put("/DCIM/Facebook".toLowerCase(), new String[] { "com.facebook.katana" });
		folderPackages.put("/DCIM/100PINT".toLowerCase(), new String[] { "com.pinterest" });

		
		folderPackages.put("/Pictures/Twitter".toLowerCase(), new String[] { "com.twitter.android" });
		folderPackages.put("/Pictures/LINE".toLowerCase(), new String[] { "jp.naver.line.android",
				"com.linecorp.linelite" });
		folderPackages.put("/Pictures/LINE_MOVIE".toLowerCase(), new String[] { "jp.naver.line.android",
				"com.linecorp.linelite" });
		folderPackages.put("/Pictures/KakaoTalk".toLowerCase(), new String[] { "com.kakao.talk" });
		folderPackages.put("/Pictures/Messenger".toLowerCase(), new String[] { "com.facebook.orca" });
		folderPackages.put("/Pictures/Hangouts".toLowerCase(), new String[] { "com.google.android.talk" });
		folderPackages.put("/Pictures/Instagram".toLowerCase(), new String[] { "com.instagram.android" });
		folderPackages.put("/Pictures/Office Lens".toLowerCase(), new String[] { "com.microsoft.office.officelens" });
		folderPackages.put("/Pictures/PicsArt".toLowerCase(), new String[] { "com.picsart.studio" });

		folderPackages.put("/Movies/Messenger".toLowerCase(), new String[] { "com.facebook.orca" });
	}

	/**
	 * Result of a lookup. In the shown code, either iconRes holds a drawable and packageNames is
	 * null, or iconRes is 0 and packageNames lists candidate apps.
	 */
	public static class FolderIcon {
		public int iconRes;
		public String[] packageNames;

		FolderIcon(int iconRes, String[] packageNames) {
			this.iconRes = iconRes;
			this.packageNames = packageNames;
		}
	}

	/**
	 * Returns null for non-local files, for paths that toDisplayPath cannot express, and for
	 * folders with no matching entry.
	 */
	public static FolderIcon iconFor(FileObject file) {

		if (!(file instanceof LocalFileInfo)) {
			return null;
		}

		LocalFileInfo localFile = (LocalFileInfo) file;
		// Builds the display path from the storage root and the file path. The table keys are
		// written in this form.
		String path = PathUtils.toDisplayPath(localFile.getStorageRoot(), file.getPath(), file.isDirectory());
		if (path == null) {
			return null;
		}

		// Slashes are counted before the path is lowercased. The count decides which lookup
		// applies.
		int slashCount = FileUtils.slashCount(path);
		path = path.toLowerCase();
		// Shallow paths use the tables. For example, "/Download" becomes "/download" and gets the
		// download drawable. A drawable match is checked before a package match.
		if (slashCount == 0 || slashCount == 1) {
			Integer icon = folderIcons.get(path);
			if (icon != null) {
				return new FolderIcon(icon, null);
			}
			String[] packages = folderPackages.get(path);
			if (packages != null) {
				return new FolderIcon(0, packages);
			}
		} else if (slashCount == 2) {
			// At this depth, a folder under /android/data, /android/media, /android/obb or
			// /android/sandbox is taken to be named after its app, so the folder's own name is
			// returned as the package.
			if (isAndroidDataPath(path)) {
				String packageName = file.getName();
				if (packageName != null) {
					return new FolderIcon(0, new String[] { packageName });
				}
			}
		}
		return null;
	}

	/**
	 * Looks for package names for the nearest ancestor listed in folderPackages, including the
	 * folder itself. Drawables are not consulted. Returns null when nothing matches or when an
	 * exception occurs.
	 */
	public static FolderIcon iconForParent(FileObject file) {
		if (!(file instanceof LocalFileInfo)) {
			return null;
		}
		try {
			LocalFileInfo localFile = (LocalFileInfo) file;
			String path = PathUtils.toDisplayPath(localFile.getStorageRoot(), file.getPath(), file.isDirectory());
			if (path == null) {
				return null;
			}

			int slashCount = FileUtils.slashCount(path);
			// Depth is capped at 2, the deepest level this method looks up. The loop then tries
			// shorter prefixes down to depth 0, so the deepest matching ancestor wins.
			if (slashCount > 2) {
				slashCount = 2;
			}
			for (int i = slashCount; i >= 0; i--) {
				String pathSeg = PathUtils.getLeadingSegments(path, i);
				// Only the lookup uses the lowercase copy; pathSeg keeps its original case for the
				// package name below.
				String pathLower = pathSeg.toLowerCase();
				String[] packages = folderPackages.get(pathLower);
				if (packages != null) {
					return new FolderIcon(0, packages);
				} else if (i == 2 && isAndroidDataPath(pathLower)) {
					// The last segment is used with its case kept, as in a package such as
					// com.UCMobile.intl. An empty name is skipped and the loop goes on to shorter
					// prefixes.
					String packageName = PathUtils.getFileName(pathSeg);
					if (!TextUtils.isEmpty(packageName)) {
						return new FolderIcon(0, new String[] { packageName });
					}
				}
			}
		} catch (Exception e) {
			// Failures are reported silently under their own category, and the method then falls
			// through to return null, so a bad path only loses its icon.
			ErrorReport report = CrashReporter.newReport();
			report.setSilent();
			report.setCategory("folder map icon");
			report.setException(e);
			report.send();
		}
		return null;
	}

	/**
	 * Expects a lowercase path. The first test rejects any path outside /android/ at once. Within
	 * it, only the four listed subfolders count: "/android/obb/x" matches but "/android/files/x"
	 * does not.
	 */
	private static boolean isAndroidDataPath(String path) {
		if (!path.startsWith("/android/")) {
			return false;
		}
		return path.startsWith("/android/data/") || path.startsWith("/android/media/")
				|| path.startsWith("/android/obb/") || path.startsWith("/android/sandbox/");
	}

	/**
	 * Returns whether the given top-level folder name is one of the known folders.
	 */
	public static boolean isSpecialFolder(String name) {
		if (name == null) {
			return false;
		}
		// The name comes without a slash and in any case. For example, "Music" becomes "/music",
		// which is found in folderIcons. Only top-level keys can match this way.
		name = "/" + name.toLowerCase();
		if (folderIcons.containsKey(name)) {
			return true;
		}
		if (folderPackages.containsKey(name)) {
			return true;
		}
		if (hiddenFolders.contains(name)) {
			return true;
		}
		return false;
	}
}
