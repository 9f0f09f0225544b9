/*
 * Builds static lookup tables once, in the class initialiser, that classify files by lower-case
 * extension into Category values. The tables hold extension lists per category, a reverse
 * extension-to-category map, icon resource maps, media and document groupings, and a two-way
 * mapping to library StorageLocation values. The query methods read these tables to pick icons,
 * resolve groups, decide playability and match MIME strings by prefix or exact value.
 * getIconDrawable combines category icons, the icon of an installed app that views the extension
 * (cached per MIME type) and a generic unknown icon. Whether HEIF and DNG count as IMAGE depends
 * on settings read at class load.
 */
package com.sollavex.filemanager.intents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.appcompat.content.res.AppCompatResources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.util.CodecSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FileTypes {

    /**
     * getSubtitleExtensions returns this array itself, so every caller shares one instance.
     */
    private static final String[] SUBTITLE_EXTENSIONS = new String[]{
            "ssa", "ass", "srt", "vtt"
    };
    /**
     * Lists are lower case. GROUP_DOCUMENT is added last and holds the concatenated lists of every
     * document category.
     */
    private static final Map<Category, List<String>>
            TYPE_EXTENSIONS = new HashMap<>();
    /**
     * Filled by registerExtensions. If one extension appeared in two registered lists, the later
     * call would win.
     */
    private static final Map<String, Category> EXTENSION_TYPES =
            new HashMap<>();
    private static final Map<Category, Integer> SMALL_ICONS = new HashMap<Category, Integer>();
    private static final Map<Category, Integer> ICONS = new HashMap<Category, Integer>();
    private static final ArrayList<Category> MEDIA_TYPES =
            new ArrayList<>();
    private static final ArrayList<Category> DOCUMENT_TYPES =
            new ArrayList<>();
    private static final ArrayList<String> EMPTY_LIST = new ArrayList<>();
    // Tie library categories with MediaTypes.
    private static final Map<Category, StorageLocation> TYPE_TO_CATEGORY =
            new HashMap<>();
    private static final Map<StorageLocation, Category> CATEGORY_TO_TYPE =
            new HashMap<>();
    /**
     * Keyed by MIME type. A null icon is cached as well, so a MIME type that no app handles is
     * queried only once.
     */
    private static final Map<String, Drawable> APP_ICON_CACHE = new HashMap<>();

    /**
     * Keyed by exact Google Drive MIME strings, which getMimeDrawable looks up.
     */
    private static final Map<String, Integer> GDRIVE_SMALL_ICONS = new HashMap<>();
    private static final Map<String, Integer> GDRIVE_ICONS = new HashMap<>();
    /**
     * Holds the final IMAGE list after the HEIF and DNG choices. isSupportedMedia reads it.
     */
    private static final Set<String> NATIVE_IMAGE_EXTENSIONS = new HashSet<>();
    /**
     * Narrower than the ARCHIVE category: rar, 7z, bz2 and tar are classified as ARCHIVE, but
     * isArchive returns false for them.
     */
    private static final Set<String> ARCHIVE_EXTENSIONS = new HashSet<>();

    static {
        TYPE_EXTENSIONS.put(Category.AUDIO,
                Arrays.asList("aac", "flac", "m4a", "mp3", "mpga", "ogg", "oga",
                        "wav", "m4p", "mka", "wma", "opus", "amr", "awb",
                        "mp4a", "mid", "midi", "xmf", "rtttl", "mxmf",
                        "imy", "ota"));

        TYPE_EXTENSIONS.put(Category.VIDEO,
                Arrays.asList("3gp", "3gpp", "3g2", "3gpp2", "mp4", "m4v", "mkv", "mk3d",
                        "ts", "avi", "asf", "wmv", "ogv", "mov", "flv",
                        "divx", "mpg", "mpeg", "vob", "mpeg4", "webm", "mts", "m2ts",
                        "rm", "rmvb"));

        List<String> images = new ArrayList<>(Arrays.asList("bmp", "wbmp", "ico", "gif", "jpeg", "jpg", "png", "webp"));
        List<String> extraImages = new ArrayList<>(Arrays.asList("tiff", "tif", "cr2", "nef", "nrw", "arw", "rw2",
                "orf", "raf", "pef", "srw"));
        // HEIF/HEIC and DNG go to IMAGE when the settings report support, and to IMAGE_EXTRA
        // otherwise. This choice is fixed for the life of the class.
        if (AppSettings.isHeifSupported()) {
            images.add("heif");
            images.add("heic");
        } else {
            extraImages.add("heif");
            extraImages.add("heic");
        }
        if (AppSettings.isDngSupported()) {
            images.add("dng");
        } else {
            extraImages.add("dng");
        }

        TYPE_EXTENSIONS.put(Category.IMAGE, images);
        TYPE_EXTENSIONS.put(Category.IMAGE_EXTRA, extraImages);
        // Copied only after both choices above, so the set matches the IMAGE list exactly.
        NATIVE_IMAGE_EXTENSIONS.addAll(images);

        TYPE_EXTENSIONS.put(Category.PRESENTATION,
                Arrays.asList("gslides", "odp", "show"));

        TYPE_EXTENSIONS.put(Category.SPREADSHEET,
                Arrays.asList("gsheet", "ods"));

        TYPE_EXTENSIONS.put(Category.TEXT,
                Arrays.asList("htm", "html", "rtf", "rtx", "txt", "gdoc", "odt",
                        "hwp", "hwpx", "epub", "fb2", "djview", "djvu", "md", "fountain"));

        // The subtitle extensions srt, vtt, ssa and ass are classified here as plain text, not as
        // a category of their own.
        TYPE_EXTENSIONS.put(Category.PLAIN_TEXT,
                Arrays.asList("log", "conf", "cfg", "ini", "csv", "yaml", "xml",
                        "prop", "css", "java", "c", "cs", "php", "py", "json", "lua", "js",
                        "srt", "vtt", "ssa", "ass", "tja", "ovpn"));

        TYPE_EXTENSIONS.put(Category.WORD,
                Arrays.asList("dot", "doc", "docx", "dotx"));

        TYPE_EXTENSIONS.put(Category.EXCEL,
                Arrays.asList("xls", "xlt", "xlm", "xlsx", "xlsm", "xltx",
                        "xltm", "xla", "xlc", "xlw"));

        TYPE_EXTENSIONS.put(Category.PPT,
                Arrays.asList("ppt", "pot", "pps", "pptx", "pptm", "potx",
                        "potm", "ppsx", "ppsm", "sldx", "sldm"));

        TYPE_EXTENSIONS.put(Category.PDF, Arrays.asList("pdf"));
        TYPE_EXTENSIONS.put(Category.APK, Arrays.asList("apk"));
        TYPE_EXTENSIONS.put(Category.ARCHIVE, Arrays.asList(
                "zip", "rar", "7z", "gz", "tgz", "bz2", "tar", "xz", "txz"));

        // GROUP_DOCUMENT is never registered, so getFileType never returns it. Document extensions
        // resolve to their specific category, for example "docx" to WORD.
        registerExtensions(Category.AUDIO);
        registerExtensions(Category.VIDEO);
        registerExtensions(Category.IMAGE);
        registerExtensions(Category.IMAGE_EXTRA);
        registerExtensions(Category.PRESENTATION);
        registerExtensions(Category.SPREADSHEET);
        registerExtensions(Category.TEXT);
        registerExtensions(Category.PLAIN_TEXT);
        registerExtensions(Category.PDF);
        registerExtensions(Category.WORD);
        registerExtensions(Category.EXCEL);
        registerExtensions(Category.PPT);
        registerExtensions(Category.APK);
        registerExtensions(Category.ARCHIVE);

        // Register Media Types.
        MEDIA_TYPES.add(Category.IMAGE);
        MEDIA_TYPES.add(Category.AUDIO);
        MEDIA_TYPES.add(Category.VIDEO);

        // Register Document Types.
        DOCUMENT_TYPES.add(Category.TEXT);
        DOCUMENT_TYPES.add(Category.PDF);
        DOCUMENT_TYPES.add(Category.WORD);
        DOCUMENT_TYPES.add(Category.EXCEL);
        DOCUMENT_TYPES.add(Category.PPT);
        DOCUMENT_TYPES.add(Category.PRESENTATION);
        DOCUMENT_TYPES.add(Category.SPREADSHEET);

        // The order follows DOCUMENT_TYPES: TEXT's htm, html and so on come first, then pdf, then
        // WORD's extensions, ending with SPREADSHEET's gsheet and ods.
        ArrayList<String> allDocTypes = new ArrayList<>();
        for (Category type : DOCUMENT_TYPES) {
            allDocTypes.addAll(TYPE_EXTENSIONS.get(type));
        }
        TYPE_EXTENSIONS.put(Category.GROUP_DOCUMENT, allDocTypes);

        // APK has no entry in either icon map, so its icon comes from an installed app or the
        // unknown fallback.
        SMALL_ICONS.put(Category.AUDIO, R.drawable.icon_file_music_s);
        ICONS.put(Category.AUDIO, R.drawable.icon_file_music);
        SMALL_ICONS.put(Category.VIDEO, R.drawable.icon_file_video_s);
        ICONS.put(Category.VIDEO, R.drawable.icon_file_video);
        SMALL_ICONS.put(Category.IMAGE, R.drawable.icon_file_image_s);
        ICONS.put(Category.IMAGE, R.drawable.icon_file_image);
        SMALL_ICONS.put(Category.IMAGE_EXTRA, R.drawable.icon_file_image_extra_s);
        ICONS.put(Category.IMAGE_EXTRA, R.drawable.icon_file_image_extra);
        SMALL_ICONS.put(Category.PRESENTATION, R.drawable.icon_file_presentation_s);
        ICONS.put(Category.PRESENTATION, R.drawable.icon_file_presentation);
        SMALL_ICONS.put(Category.SPREADSHEET, R.drawable.icon_file_sheet_s);
        ICONS.put(Category.SPREADSHEET, R.drawable.icon_file_sheet);
        SMALL_ICONS.put(Category.TEXT, R.drawable.icon_file_document_s);
        ICONS.put(Category.TEXT, R.drawable.icon_file_document);
        SMALL_ICONS.put(Category.PLAIN_TEXT, R.drawable.icon_file_plaintext_s);
        ICONS.put(Category.PLAIN_TEXT, R.drawable.icon_file_plaintext);
        SMALL_ICONS.put(Category.WORD, R.drawable.icon_file_word_s);
        ICONS.put(Category.WORD, R.drawable.icon_file_word);
        SMALL_ICONS.put(Category.EXCEL, R.drawable.icon_file_excel_s);
        ICONS.put(Category.EXCEL, R.drawable.icon_file_excel);
        SMALL_ICONS.put(Category.PPT, R.drawable.icon_file_powerpoint_s);
        ICONS.put(Category.PPT, R.drawable.icon_file_powerpoint);
        SMALL_ICONS.put(Category.PDF, R.drawable.icon_file_pdf_s);
        ICONS.put(Category.PDF, R.drawable.icon_file_pdf);
        SMALL_ICONS.put(Category.ARCHIVE, R.drawable.icon_file_archive_s);
        ICONS.put(Category.ARCHIVE, R.drawable.icon_file_archive);

        // Unknown extensions give a null type rather than OTHERS. These entries are read as the
        // fallback icons in getIconDrawable.
        SMALL_ICONS.put(Category.OTHERS, R.drawable.icon_unknown_s);
        ICONS.put(Category.OTHERS, R.drawable.icon_unknown);


        // Create mappings between Media Types and Library Categories.
        TYPE_TO_CATEGORY.put(Category.AUDIO, StorageLocation.AUDIO);
        TYPE_TO_CATEGORY.put(Category.VIDEO, StorageLocation.VIDEO);
        TYPE_TO_CATEGORY.put(Category.IMAGE, StorageLocation.IMAGE);
        TYPE_TO_CATEGORY.put(Category.GROUP_DOCUMENT, StorageLocation.DOCUMENT);
        TYPE_TO_CATEGORY.put(Category.ARCHIVE, StorageLocation.ARCHIVE);
        // Inverting the five pairs maps StorageLocation.DOCUMENT back to GROUP_DOCUMENT, not to
        // any single document category.
        for (Category type : TYPE_TO_CATEGORY.keySet()) {
            CATEGORY_TO_TYPE.put(TYPE_TO_CATEGORY.get(type), type);
        }
        // getTypeForCategory returns null for any library category without an entry here. Each
        // category's presence is checked with Preconditions.assertTrue.
        for (StorageLocation category : StorageLocation.getLibraryCategories()) {
            com.sollavex.filemanager.util.Preconditions.assertTrue(CATEGORY_TO_TYPE.containsKey(category));
        }

        GDRIVE_SMALL_ICONS.put("application/vnd.google-apps.document", R.drawable.icon_file_gdoc_s);
        GDRIVE_ICONS.put("application/vnd.google-apps.document", R.drawable.icon_file_gdoc);
        GDRIVE_SMALL_ICONS.put("application/vnd.google-apps.presentation", R.drawable.icon_file_gslides_s);
        GDRIVE_ICONS.put("application/vnd.google-apps.presentation", R.drawable.icon_file_gslides);
        GDRIVE_SMALL_ICONS.put("application/vnd.google-apps.spreadsheet", R.drawable.icon_file_gsheet_s);
        GDRIVE_ICONS.put("application/vnd.google-apps.spreadsheet", R.drawable.icon_file_gsheet);
        GDRIVE_SMALL_ICONS.put("application/vnd.google-apps.form", R.drawable.icon_file_gform_s);
        GDRIVE_ICONS.put("application/vnd.google-apps.form", R.drawable.icon_file_gform);
        GDRIVE_SMALL_ICONS.put("application/vnd.google-apps.drawing", R.drawable.icon_file_gdraw_s);
        GDRIVE_ICONS.put("application/vnd.google-apps.drawing", R.drawable.icon_file_gdraw);
        GDRIVE_SMALL_ICONS.put("application/vnd.google-apps.map", R.drawable.icon_file_mymap_s);
        GDRIVE_ICONS.put("application/vnd.google-apps.map", R.drawable.icon_file_mymap);

        ARCHIVE_EXTENSIONS.addAll(Arrays.asList("zip", "xz", "gz", "tgz", "txz"));
    }

    public static boolean isGroupDocument(Category type) {
        return Category.GROUP_DOCUMENT == type;
    }

    /**
     * mime must be non-null, and the prefix test is case-sensitive.
     */
    public static boolean isImageMime(String mime) {
        return mime.startsWith("image/");
    }

    /**
     * An unknown extension gives a null type, which MEDIA_TYPES does not contain, so the result is
     * false.
     */
    public static boolean isMediaExtension(String extension) {
        Category type = getFileType(extension);
        return MEDIA_TYPES.contains(type);
    }

    /**
     * Classifies by the extension of a file name. Document means the seven DOCUMENT_TYPES
     * categories, so PLAIN_TEXT names such as "a.log" return false.
     */
    public static boolean isMediaOrDocumentMime(String name) {
        String extension = PathUtils.getExtension(name);
        Category type = getFileType(extension);
        return MEDIA_TYPES.contains(type) || DOCUMENT_TYPES.contains(type);
    }

    public static boolean isWebVideoMime(String mime) {
        // Matches exact strings only, so a MIME string that carries parameters does not match.
        return "video/mp4".equals(mime) || "video/3gpp".equals(mime)
                || "video/webm".equals(mime);
    }

    public static boolean isPlaylistMime(String mime) {
        // A switch on a null String throws NullPointerException, so mime must be non-null.
        switch (mime) {
            case "audio/x-scpls":
            case "audio/mpegurl":
            case "audio/x-mpegurl":
            case "application/x-mpegurl":
            case "application/vnd.apple.mpegurl":
            case "application/vnd.ms-wpl":
                return true;
        }
        return false;
    }

    /*
    Returns true for audio, video, images, DRM files, playlists.
     */
    public static boolean isMediaMime(String mime) {
        // Null is rejected here because the helpers below call methods on mime directly.
        if (mime == null) return false;
        return isAudioMime(mime) || isVideoMime(mime) || isImageMime(mime) || isDrmMime(mime) || isPlaylistMime(mime);
    }

    public static boolean isVideoMime(String mime) {
        return mime.startsWith("video/");
    }

    /**
     * Must run after the type's list has been put in TYPE_EXTENSIONS. A missing list would make
     * the loop throw NullPointerException.
     */
    private static void registerExtensions(Category type) {
        for (String ext : TYPE_EXTENSIONS.get(type)) {
            EXTENSION_TYPES.put(ext, type);
        }
    }

    /**
     * Keeps the input order. Playability is judged by extension alone, through isPlayable.
     */
    public static ArrayList<FileObject> filterPlayable(List<FileObject> files) {
        ArrayList<FileObject> filtered = new ArrayList<>();
        for (FileObject file : files) {
            if (isPlayableFile(file)) {
                filtered.add(file);
            }
        }
        return filtered;
    }

    /**
     * For GROUP_DOCUMENT this is the combined document list. Null or unregistered categories get
     * the shared empty list.
     */
    public static List<String> getExtensions(Category type) {
        if (TYPE_EXTENSIONS.containsKey(type)) {
            return TYPE_EXTENSIONS.get(type);
        } else {
            return EMPTY_LIST;
        }
    }

    /**
     * Only the Google Drive MIME types in the maps have icons. Any other MIME type returns null,
     * so the caller can fall back.
     */
    public static Drawable getMimeDrawable(Context context, String mime, boolean bigIcon) {
        Map<String, Integer> map = bigIcon ? GDRIVE_ICONS : GDRIVE_SMALL_ICONS;
        if (map.containsKey(mime)) {
            return AppCompatResources.getDrawable(context, map.get(mime));
        }
        return null;
    }

    /**
     * An unrecognised extension gives a null type, which is missing from the icon maps, so it
     * takes the last branch. For example, "setup.apk" gives APK, which also has no icon entry: the
     * icon of the first app that views its MIME type is used if one exists, and the unknown icon
     * otherwise.
     */
    public static Drawable getIconDrawable(Context context, String name, boolean bigIcon) {
        String extension = PathUtils.getExtension(name);
        Category type = getFileType(extension);
        Map<Category, Integer> iconMap = bigIcon ? ICONS : SMALL_ICONS;
        int resId;
        if (Category.OTHERS == type) {
            Drawable appIcon = getAppIcon(context, extension);
            if (appIcon != null) return appIcon;
            resId = iconMap.get(type);
        } else if (iconMap.containsKey(type)) {
            resId = iconMap.get(type);
        } else {
            Drawable appIcon = getAppIcon(context, extension);
            if (appIcon != null) return appIcon;
            resId = iconMap.get(Category.OTHERS);
        }
        return AppCompatResources.getDrawable(context, resId);
    }

    /**
     * Lower-cases with Locale.ROOT so the device locale cannot change the result. A null extension
     * stays null; null is never stored as a key, so it returns null.
     */
    @SuppressLint("DefaultLocale")
    public static Category getFileType(String extension) {
        if (extension != null) {
            extension = extension.toLowerCase(Locale.ROOT);
        }
        return EXTENSION_TYPES.containsKey(extension)
                ? EXTENSION_TYPES.get(extension) : null;
    }

    public static Category getTypeForCategory(StorageLocation category) {
        return CATEGORY_TO_TYPE.get(category);
    }

    /**
     * Only the seven document categories belong to a group. PLAIN_TEXT, the media categories and
     * all others return null.
     */
    public static Category getGroupOf(Category type) {
        if (DOCUMENT_TYPES.contains(type)) {
            return Category.GROUP_DOCUMENT;
        } else {
            return null;
        }
    }

    /**
     * Returns the DOCUMENT_TYPES list itself, in registration order.
     */
    public static List<Category> getGroupTypes(Category type) {
        if (Category.GROUP_DOCUMENT == type) {
            return DOCUMENT_TYPES;
        } else {
            return null;
        }
    }

    /**
     * Never queries installed apps. Anything without a category icon, including APK and unknown
     * extensions, gets the unknown icon of the requested size.
     */
    public static int getIconResource(String name, boolean bigIcon) {
        String extension = PathUtils.getExtension(name);
        Category type = getFileType(extension);
        Map<Category, Integer> iconMap = bigIcon ? ICONS : SMALL_ICONS;
        int resId;
        if (iconMap.containsKey(type)) {
            resId = iconMap.get(type);
        } else {
            resId = bigIcon ? R.drawable.icon_unknown : R.drawable.icon_unknown_s;
        }
        return resId;
    }

    /**
     * Document categories are first lifted to GROUP_DOCUMENT, so WORD maps to
     * StorageLocation.DOCUMENT. Categories with no library, such as PLAIN_TEXT or IMAGE_EXTRA,
     * give null.
     */
    public static StorageLocation getCategory(Category type) {
        Category group = getGroupOf(type);
        if (group != null) {
            type = group;
        }
        return TYPE_TO_CATEGORY.get(type);
    }

    /**
     * Returns the cached icon for the MIME type before doing any package query. On a miss it
     * builds a view intent for an invented "nofile" name with this extension under the main
     * storage root, carrying both the URI and the MIME type. It then takes the icon of the first
     * resolved activity.
     */
    public static Drawable getAppIcon(Context context, String extension) {
        if (TextUtils.isEmpty(extension)) return null;
        String mimeType = FileUtils.mimeFromName(extension);
        if (mimeType == null) return null;
        if (APP_ICON_CACHE.containsKey(mimeType)) {
            return APP_ICON_CACHE.get(mimeType);
        }

        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileIntent.getSafeUri(context,
                new File(StorageRoot.mainStorage.getRootPath() + "/nofile." + extension));
        intent.setDataAndType(uri, mimeType);
        Drawable icon = null;
        List<ResolveInfo> resolveInfos =
                pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfos != null && resolveInfos.size() > 0) {
            icon = resolveInfos.get(0).loadIcon(pm);
        }
        APP_ICON_CACHE.put(mimeType, icon);
        return icon;
    }

    /**
     * Case-insensitive. Any other extension gives an empty string, not null.
     */
    public static String getSubtitleMime(String ext) {
        String mime;
        switch (ext.toLowerCase(Locale.ROOT)) {
            case "ssa":
            case "ass":
                mime = "text/x-ssa";
                break;
            case "vtt":
                mime = "text/vtt";
                break;
            case "srt":
                mime = "application/x-subrip";
                break;
            default:
                mime = "";
                break;
        }
        return mime;
    }

    public static String[] getSubtitleExtensions() {
        return SUBTITLE_EXTENSIONS;
    }

    /**
     * Checks the extension alone, so a plain .gz or .xz file counts the same as a .tar.gz. tgz and
     * txz return false here.
     */
    public static boolean isCompressedTar(FileObject file) {
        String extension = file.getExtension();
        return "xz".equals(extension) || "gz".equals(extension);
    }

    public static boolean isAudio(FileObject file) {
        return Category.AUDIO == file.getCategory();
    }

    public static boolean isAudioMime(String mime) {
        return mime.startsWith("audio/");
    }

    public static boolean isArchiveFile(FileObject file) {
        return isArchive(file);
    }

    /**
     * Exact, case-sensitive match. mime must be non-null.
     */
    public static boolean isDrmMime(String mime) {
        return mime.equals("application/x-android-drm-fl");
    }

    /**
     * Only ext is lower-cased, since the stored lists are already lower case. ext must be
     * non-null.
     */
    public static boolean hasExtension(String ext, Category type) {
        return getExtensions(type).contains(ext.toLowerCase(Locale.ROOT));
    }

    /**
     * Decides in order: non-audio extensions are never playable, and with an external player every
     * audio extension is. With the internal player, opus needs a decoder or the settings flag, wma
     * needs a decoder, and all others pass. For example, "WMA" becomes "wma", is AUDIO, and then
     * depends on CodecSupport for audio/x-ms-wma.
     */
    public static boolean isPlayable(String ext) {
        ext = ext.toLowerCase(Locale.ROOT);
        if (Category.AUDIO != FileTypes.getFileType(ext)) return false;
        if (!AppSettings.useInternalPlayer()) return true;
        if ("opus".equals(ext)) {
            return CodecSupport.isSupported("audio/opus") || AppSettings.supportsOpus();
        }
        if ("wma".equals(ext)) {
            return CodecSupport.isSupported("audio/x-ms-wma");
        }
        return true;
    }

    public static boolean isArchive(FileObject item) {
        // Exact match against the narrower archive set, so "RAR" and "tar" both return false.
        return ARCHIVE_EXTENSIONS.contains(item.getExtension());
    }

    /**
     * Directories are always rejected. Native images pass whatever loadRealMedia is. Videos pass
     * only when loadRealMedia is set and isLocalFileInfo accepts the item, and rm and rmvb also
     * need the internal player and a decoder. Audio and everything else return false.
     */
    public static boolean isSupportedMedia(FileObject item, boolean loadRealMedia) {
        if (item.isDirectory()) return false;
        String extension = item.getExtension();
        if (NATIVE_IMAGE_EXTENSIONS.contains(extension)) return true;
        if (loadRealMedia && Category.VIDEO == item.getCategory()) {
            if (FileUtils.isLocalFileInfo(item)) {
                if ("rm".equals(extension)) {
                    return AppSettings.useInternalPlayer() && CodecSupport.isSupported("video/rm");
                } else if ("rmvb".equals(extension)) {
                    return AppSettings.useInternalPlayer() && CodecSupport.isSupported("video/rmvb");
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isPlayableFile(FileObject file) {
        return isPlayable(file.getExtension());
    }

    public static boolean isPlainText(FileObject file) {
        // "txt" is listed under TEXT, not PLAIN_TEXT, so it is accepted here explicitly.
        return Category.PLAIN_TEXT == file.getCategory() || "txt".equals(file.getExtension());
    }

    public static boolean isWebVideo(FileObject file) {
        // A null MIME type gives false, because isWebVideoMime calls equals on its constants.
        return isWebVideoMime(file.getMimeType());
    }

    public static boolean isMediaFile(FileObject file) {
        // Images are excluded here, unlike isMediaExtension, which counts IMAGE.
        Category type = file.getCategory();
        return Category.VIDEO == type || Category.AUDIO == type;
    }
}
