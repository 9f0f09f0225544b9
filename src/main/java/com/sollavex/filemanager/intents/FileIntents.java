/*
 * Builds Android intents that open files in the app's own image viewer, text editor and video
 * player, or in any app that handles a file's MIME type, and launches them. Large data such as
 * file lists and playlists is not put in the intent. It goes into the process-wide singletons
 * FileListCache and PlaylistHolder, and the intent carries only a cache key or nothing, so the
 * receiving activity reads the data from the singleton. startActivityWith and startFragmentWith
 * both pass to startIntent, which can wrap the intent in a chooser and turns launch failures into
 * toasts.
 */
package com.sollavex.filemanager.intents;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.texteditor.TextEditorActivity;
import com.sollavex.filemanager.util.Logger2;
import com.sollavex.filemanager.viewer.FileListCache;
import com.sollavex.filemanager.viewer.ImageViewerActivity;
import com.sollavex.filemanager.viewer.PlaylistHolder;
import com.sollavex.filemanager.viewer.VideoPlayerActivity;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.ArrayList;
import java.util.List;

public class FileIntents {

	public FileIntents() {
		
	}
	
	/**
	 * Reports whether any installed activity accepts ACTION_VIEW for the file. It tries each URI
	 * that FileIntent offers for the file in turn and stops at the first one that resolves. A null
	 * mime falls back to the file's own MIME type, and an empty URI list gives false.
	 */
	public static boolean hasHandler(Context context, FileObject fileObject, String mime) {
		if (mime == null) {
			mime = fileObject.getMimeType();
		}
		
		List<Uri> uriList = FileIntent.getUriList(context, fileObject);
		for (Uri uri : uriList) {
			Intent intent = FileIntent.createViewIntent(uri, mime, true);
			if (FileIntents.canResolve(context, intent)) {
				return true;
			}
		}
		
		return false;
	}

    /**
     * Stores the file list and selected index in FileListCache, then passes the viewer only the
     * location, the root index and the combined key, never the list itself.
     */
    public static Intent imageViewerIntent(Context context,
                                           StorageRoot location,
                                           String cacheKey,
                                           List<FileObject> fileList,
                                           int currentItemIndex) {
        StorageLocation l = location.getLocation();
        int k = location.getIndex();

        // Prefixing the caller's key with the location key and root index keeps equal keys on
        // different roots apart, e.g. location key "a", index 2 and key "x" give "a2x".
        cacheKey = l.getKey() + k + cacheKey;

        FileListCache fc = FileListCache.getInstance();
        fc.cacheFiles(cacheKey, fileList, currentItemIndex);

        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("location", l);
        intent.putExtra("location_key", k);
        intent.putExtra(ImageViewerActivity.EXTRA_CACHE_KEY, cacheKey);

        return intent;
    }

    /**
     * Always opens the item as text/plain, whatever its real MIME type, using its location URI
     * string parsed into a Uri.
     */
    public static Intent textEditorIntent(Context context, FolderItem item) {
        Intent i = new Intent(context, TextEditorActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(item.getLocationUri()), "text/plain");

        return i;
    }

    /**
     * Same as textEditorIntent, but the data URI is built directly from the local java.io.File.
     */
    public static Intent textEditorIntentForItem(Context context, LocalFileInfo fileInfo)  {
        Intent i = new Intent(context, TextEditorActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        i.setDataAndType(FileIntent.getDirectFileUri(fileInfo.toFile()), "text/plain");

        return i;
    }

	/**
	 * Returns null for anything not in the VIDEO category, so callers must check the result. A
	 * video opens on its own with subtitle detection on, and any held playlist is cleared.
	 */
	public static Intent videoPlayerIntent(Context context, FileObject fileObject) {
		if (fileObject.getCategory() == Category.VIDEO) {
            Uri uri = FileIntent.getUri(fileObject);
			return videoIntentForUri(context, uri, true);
		}

        Logger2.log();
		return null;
	}
	
	/**
	 * The playlist is used only when some non-null item URI equals the URI to play. Null item URIs
	 * are skipped, so a null uri never matches.
	 */
	public static Intent videoPlaylistIntent(Context context, 
                                             Uri uri,
                                             ArrayList<PlaylistHolder.Item> list,
                                             boolean detectSubtitle) {
		Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        boolean hasUri = false;
        for (int i = 0; i < list.size(); i++) {
        	Uri cu = list.get(i).first;
        	if (cu == null)
        		continue;

            if (cu.equals(uri)) {
                hasUri = true;
            }
        }
        // When no item matches, an error report gives the list size and whether uri is null. The
        // intent then falls back to a single video, which also clears any earlier playlist.
        if (!hasUri) {
            ErrorReport report = CrashReporter.getReport();
            report.begin();
            report.addMessage("List does not contain URI");
            report.addDetail("listsize:" + list.size() + "," + (uri == null));
            report.send();
            return videoIntentForUri(context, uri, detectSubtitle);
        } else {
            intent.putExtra("detect_subtitle", detectSubtitle);
            PlaylistHolder cache = PlaylistHolder.getInstance();
            // The player reads the list from this holder, not from the intent, so the list must be
            // set before the activity starts.
            cache.set(list);
            return intent;
        }
	}

    /**
     * Clearing first keeps the player from picking up a playlist left by an earlier call.
     */
    private static Intent videoIntentForUri(Context context, Uri uri,
                                            boolean detectSubtitle) {
        PlaylistHolder cache = PlaylistHolder.getInstance();
        cache.clear();
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.putExtra("detect_subtitle", detectSubtitle);

        return intent;
    }

    /**
     * A NullPointerException while resolving is reported and treated as having no handler, instead
     * of crashing.
     */
    private static boolean canResolve(Context context, Intent intent) {
        try {
            return intent.resolveActivity(context.getPackageManager()) != null;
        } catch (NullPointerException e) {
            ErrorReport report = CrashReporter.getReport();
            report.begin();
            report.addMessage("RESOLVE ACTIVITY NULL");
            report.addException(e);
            report.send();
            return false;
        }
    }

    /**
     * Start activity
     * If requestCode is not 0, the activity is started for a result
     * @param activity Current activity
     * @param intent Intent for a activity
     * @param requestCode request code
     * @param selectApplication ask user to select an application to open
     * @return true if activity is successfully launched
     */
    public static boolean startActivityWith(Activity activity,
                                            Intent intent,
                                            int requestCode,
                                            boolean selectApplication) {
        return startIntent(activity, null, intent,
                requestCode, selectApplication);
    }

    /**
     * Start activity
     * If requestCode is not 0, the activity is started for a result
     * @param fragment Fragment
     * @param intent Intent for a activity
     * @param requestCode request code
     * @param selectApplication ask user to select an application to open
     * @return true if activity is successfully launched
     */
    public static boolean startFragmentWith(Fragment fragment,
                                            Intent intent,
                                            int requestCode,
                                            boolean selectApplication) {
        return startIntent(fragment.getActivity(), fragment, intent,
                requestCode, selectApplication);
    }

    /**
     * A null intent launches nothing and returns false with no toast. When a fragment is given it
     * starts the activity, so results return to that fragment rather than to its activity.
     */
    private static boolean startIntent(Activity activity,
                                       Fragment fragment,
                                       Intent intent,
                                       int requestCode,
                                       boolean selectApplication) {
        try {
            if (intent != null) {
                if (selectApplication) {
                    // The chooser title is read from the activity, so a null activity ends in the
                    // NullPointerException branch.
                    intent = Intent.createChooser(intent, activity.getString(R.string.menu_open_with));
                }

                // A requestCode of 0 means a plain start with no result expected. Any non-zero
                // value starts the activity for a result.
                if (requestCode != 0) {
                    if (fragment != null) {
                        fragment.startActivityForResult(intent, requestCode);
                    } else {
                        activity.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (fragment != null) {
                        fragment.startActivity(intent);
                    } else {
                        activity.startActivity(intent);
                    }
                }
                return true;
            }
        } catch (ActivityNotFoundException e) {
            // No app can handle the intent: shows the no_application toast and returns false.
            int res = R.string.no_application;
            Toast.makeText(activity, res, Toast.LENGTH_LONG).show();
            return false;
        } catch (SecurityException | NullPointerException e) {
            // Security and null failures show a generic error toast and then fall through to
            // return false.
            int res = R.string.error;
            Toast.makeText(activity, res, Toast.LENGTH_LONG).show();
        }
        return false;
    }
}
