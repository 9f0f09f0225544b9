/*
 * Builds the Android intents and Uris this app uses to open, share, edit, set-as and make
 * shortcuts for files, and to route requests into MainActivity or ShortcutActivity. The share,
 * set-as and edit flows build a base intent and pass it through createChooser. When AppSettings
 * restricts file: Uris and the intent carries one, createChooser either wraps the chooser for the
 * plugin package or rewrites every file: Uri into a MyFileProvider Uri. The Uri helpers choose
 * between raw file: Uris, provider Uris and document Uris by item type and AppSettings flags. The
 * only mutable state is the cached plugin-installed flag.
 */
package com.sollavex.filemanager.intents;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.activity.ShortcutActivity;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.provider.MyFileProvider;
import com.sollavex.filemanager.service.HttpServerService;
import com.sollavex.filemanager.service.HttpServerSettings;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.user.ResolverPrefs;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.Logger2;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class FileIntent {
    /**
     * Used only for fine-level traces of which chooser path was taken and which Uris were
     * rewritten.
     */
    private static final Logger logger = Logger.getLogger("FileManager.FileIntent");

    /**
     * The storage root travels as two extras, the name of its location enum constant and its
     * index, instead of as an object.
     */
    public static Intent createAnalysisIntent(Context context, StorageRoot root) {
        Intent i = createMainIntent(context, "com.sollavex.filemanager.OPEN_ANALYSIS", null);
        i.putExtra("LOCATION_NAME", root.getLocation().name());
        i.putExtra("LOCATION_KEY", root.getIndex());
        return i;
    }

    /**
     * Same result as getItemUri: getUriFor without forcing the file scheme.
     */
    public static Uri getUri(FileObject item) {
        return getUriFor(item, false);
    }

    /**
     * Inspects the same three places that convertFileUris rewrites: the data Uri, the "output"
     * extra and the stream extra, which may be one Uri or an ArrayList of Uris. It returns true at
     * the first file: Uri found, and ignores all other extras.
     */
    private static boolean hasFileUri(Intent intent) {
        Uri uri = intent.getData();
        Bundle extras = intent.getExtras();
        if (uri != null && "file".equals(uri.getScheme())) {
            return true;
        }
        if (extras != null) {
            Object output = extras.get("output");
            if (output instanceof Uri && "file".equals(((Uri) output).getScheme())) {
                return true;
            }

            Object stream = extras.get("android.intent.extra.STREAM");
            if (stream instanceof Uri) {
                if ("file".equals(((Uri) stream).getScheme())) {
                    return true;
                }
            } else if (stream instanceof ArrayList) {
                for (Uri su : (ArrayList<Uri>)stream) {
                    if ("file".equals(su.getScheme())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isContentUri(Uri uri) {
        return uri != null && "content".equals(uri.getScheme());
    }

    public static boolean isFileUri(Uri uri) {
        return uri != null && "file".equals(uri.getScheme());
    }

    /**
     * Tri-state cache: null means the package has not been checked yet, so the package lookup runs
     * at most once until resetPluginCache sets it back to null.
     */
    private static Boolean pluginAvailable = null;

    public static boolean isFileUriPluginInstalled(Context context) {
        if (pluginAvailable == null) {
            pluginAvailable = DisplayUtils.isPackageInstalled(context, "com.alphainventor.plugin.fileuri");
        }
        return pluginAvailable;
    }

    /**
     * Exact, case-sensitive match, so "html" is true while "HTML" and "htm" are false.
     */
    public static boolean isHtml(final String extension) {
        return "html".equals(extension);
    }

    public static boolean isLocalHttpIntent(Intent intent) {
        return intent != null && intent.getData() != null && "127.0.0.1".equals(intent.getData().getHost()) && "http".equals(intent.getData().getScheme());
    }

    /**
     * Only explicit intents can match; an intent without a component returns false even if its
     * package is one of the two names.
     */
    public static boolean isMxPlayerIntent(Intent intent) {
        ComponentName componentName = intent.getComponent();
        if (componentName == null) return false;

        return "com.mxtech.videoplayer.ad".equals(intent.getComponent().getPackageName()) ||
                "com.mxtech.videoplayer.pro".equals(intent.getComponent().getPackageName());
    }

    /**
     * A null Uri is false; otherwise the scheme test is left to FileUtils.isHttpScheme.
     */
    public static boolean isHtmlUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        return FileUtils.isHttpScheme(uri.getScheme());
    }

    /**
     * Copies the action, the type and the extras of the incoming intent, but not its data Uri. The
     * calling package is added as an extra when it is given.
     */
    public static void startMainWithIntent(Context context, Intent intent, String originalPackageName) {
        Intent mainIntent = new Intent(context, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses a MainActivity already in the task instead of stacking
        // a new one. FORWARD_RESULT passes the original caller's result request on to
        // MainActivity.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        mainIntent.setAction(intent.getAction());
        if (intent.getType() != null) {
            mainIntent.setType(intent.getType());
        }
        if (intent.getExtras() != null) {
            mainIntent.putExtras(intent.getExtras());
        }
        if (originalPackageName != null) {
            mainIntent.putExtra("com.filemanager.plugin.extra.CALLING_PACKAGE", originalPackageName);
        }
        context.startActivity(mainIntent);
    }

    public static void startSaveFile(Context context) {
        Intent i = createMainIntent(context, "com.sollavex.filemanager.SAVE_FILE", null);
        context.startActivity(i);
    }

    public static void startOpenFile(Context context, Uri uri) {
        Intent i = createMainIntent(context, "com.sollavex.filemanager.OPEN_FILE", uri);
        context.startActivity(i);
    }

    public static void startMainActivity(Context context) {
        Intent i = createMainIntent(context, null, null);
        context.startActivity(i);
    }

    /**
     * The provider variant uses the folder item's MyFileProvider Uri. setAsFile and setAsEntry
     * pass a raw file: Uri, which createChooser may still rewrite.
     */
    public static void setAsProviderEntry(Context context, FolderItem ei) {
        startSetAs(context, ei.getMimeType(), getProviderUri(ei));
    }

    public static void setAsFile(Context context, String mime, File f) {
        startSetAs(context, mime, getLegacyFileUri(f));
    }
    
    public static void setAsEntry(Context context, FileObject ei) {
        setAsFile(context, ei.getMimeType(), ei.toFile());
    }

    /**
     * A null or blank mime type becomes application/octet-stream and is also put in the "mimeType"
     * extra. When no activity can handle the chooser, the user gets a toast and nothing is thrown.
     */
    private static void startSetAs(Context context, String mimeType, Uri uri) {
        if (mimeType == null || mimeType.trim().length() == 0) {
            mimeType = "application/octet-stream";
        }
        Intent i = new Intent(Intent.ACTION_ATTACH_DATA);
        i.setDataAndType(uri, mimeType);
        i.putExtra("mimeType", mimeType);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i = createChooser(context, i, context.getString(R.string.set_as));
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }

    public static void shareProviderEntry(Context context, FolderItem ei) {
        shareUri(context, ei.getMimeType(), getProviderUri(ei));
    }
    
    public static void shareEntry(Context context, FileObject ei) {
        shareFile(context, ei.getMimeType(), ei.toFile());
    }

    /**
     * shareWithText without a subject or text.
     */
    public static void shareUri(Context context, String mimeType, Uri uri) {
        shareWithText(context, mimeType, uri, null, null);
    }

    /**
     * Lollipop and later get NEW_DOCUMENT, older releases get CLEAR_WHEN_TASK_RESET. Subject and
     * text are added only when non-null, and read permission is granted on the stream Uri.
     */
    public static void shareWithText(Context context, String mimeType, Uri uri, String subject, String text) {
        Intent i = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        if (subject != null) {
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            i.putExtra(android.content.Intent.EXTRA_TEXT, text);
        }
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The type is set after the extras and before createChooser wraps the intent, so the
        // chooser sees the final type.
        if (mimeType == null || mimeType.trim().length() == 0) {
            mimeType =  "application/octet-stream";
        }
        i.setType(mimeType);

        i = createChooser(context, i, context.getString(R.string.dialog_title_share));

        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }

    public static void shareFile(Context context, String mimeType, File f) {
        shareUri(context, mimeType, getLegacyFileUri(f));
    }

    /**
     * Every item must be a LocalFileInfo, or the cast throws. The MIME type for the whole batch
     * comes from FileUtils.commonMimeType.
     */
    public static void shareFiles(Context context, List<FileObject> eis) {
        Intent i = new Intent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        i.setAction(Intent.ACTION_SEND_MULTIPLE);

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (FileObject fi : eis) {
            Uri u = getLegacyFileUri(((LocalFileInfo) fi).toFile());
            uris.add(u);
        }
        i.putExtra(Intent.EXTRA_STREAM, uris);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        i.setType(FileUtils.commonMimeType(eis));

        i = createChooser(context, i, context.getString(R.string.dialog_title_share));

        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_application, Toast.LENGTH_LONG).show();
        } catch (RuntimeException e) {
            // android.os.TransactionTooLargeException
            Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
            ErrorReport er = CrashReporter.newReport();
            er.setSummary("MultipleShare TransactionTooLarge?");
            er.setThrowable(e);
            er.addDetail("FILE NUMBER:" + uris.size());
            er.send();

        }
    }

    /**
     * The next isFileUriPluginInstalled call queries the package manager again.
     */
    public static void resetPluginCache() {
        pluginAvailable = null;
    }

    /**
     * Flattens the given intent into plugin extras on a new intent aimed at the plugin package.
     * The data goes as a string, and a component takes priority over a bare package. Flags of 0
     * and null fields are left out. From createChooser this receives a chooser intent, so the real
     * target intent is nested inside the EXTRAS bundle.
     */
    public static Intent toFileUriPluginIntent(Intent intent) {
        Intent pi = new Intent();
        pi.setPackage("com.alphainventor.plugin.fileuri");
        pi.setAction("com.filemanager.plugin.action.LAUNCH_FILE_URI");

        if (intent.getData() != null) {
            pi.putExtra("com.filemanager.plugin.extra.DATA", intent.getDataString());
        }
        if (intent.getType() != null) {
            pi.putExtra("com.filemanager.plugin.extra.TYPE", intent.getType());
        }
        if (intent.getAction() != null) {
            pi.putExtra("com.filemanager.plugin.extra.ACTION", intent.getAction());
        }
        if (intent.getComponent() != null) {
            pi.putExtra("com.filemanager.plugin.extra.PACKAGE_NAME", intent.getComponent().getPackageName());
            pi.putExtra("com.filemanager.plugin.extra.CLASS_NAME", intent.getComponent().getClassName());
        } else if (intent.getPackage() != null) {
            pi.putExtra("com.filemanager.plugin.extra.PACKAGE_NAME", intent.getPackage());
        }
        if (intent.getFlags() != 0) {
            pi.putExtra("com.filemanager.plugin.extra.FLAGS", intent.getFlags());
        }
        if (intent.getExtras() != null) {
            pi.putExtra("com.filemanager.plugin.extra.EXTRAS", intent.getExtras());
        }
        return pi;
    }

    /**
     * Works on a copy, so the caller's intent keeps its file: Uris. Only file: entries are
     * replaced by MyFileProvider Uris, and content: or other Uris stay as they are.
     */
    private static Intent convertFileUris(Context context, Intent intent) {
        Intent si = new Intent(intent);

        Uri data = intent.getData();
        Bundle extras = intent.getExtras();

        if (isFileUri(data)) {
            Uri u = getProviderFileUri(context, new File(data.getPath()));
            // setDataAndType is used because setData alone would clear the type taken from the
            // original intent.
            si.setDataAndType(u, intent.getType());
            logger.fine("convert intent data :" + u);
        }

        if (extras != null) {
            Object output = extras.get("output");
            if (output instanceof Uri) {
                Uri u = (Uri)output;
                if ("file".equals(u.getScheme())) {
                    Uri newUri = getProviderFileUri(context, new File(u.getPath()));
                    si.putExtra("output", newUri);
                    logger.fine("convert extra output :" + newUri);
                }
            }

            Object stream = extras.get("android.intent.extra.STREAM");

            if (stream instanceof Uri) {
                Uri u = (Uri)stream;
                if ("file".equals(u.getScheme())) {
                    Uri newUri = getProviderFileUri(context, new File(u.getPath()));
                    si.putExtra("android.intent.extra.STREAM", newUri);
                    logger.fine("convert extra stream :" + newUri);
                }
            } else if (stream instanceof ArrayList) {
                ArrayList<Uri> list = (ArrayList<Uri>)stream;
                // A new list is built, with order preserved, instead of editing the list held by
                // the original intent's extras.
                ArrayList<Uri> newList  = new ArrayList<Uri>();

                for (Uri u : list) {
                    if ("file".equals(u.getScheme())) {
                        Uri newUri = getProviderFileUri(context, new File(u.getPath()));
                        newList.add(newUri);
                    } else {
                        newList.add(u);
                    }
                }
                logger.fine("convert extra stream : list uri");
                si.putExtra("android.intent.extra.STREAM", newList);
            }
        }

        return si;
    }

    /**
     * Opens the system app-details screen, identified by a package: Uri built from the package
     * name.
     */
    public static Intent createAppDetailsIntent(String package_name) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", package_name, null));
        return i;
    }

    /**
     * Starts from a raw file: Uri with NEW_TASK. createChooser then decides whether that Uri
     * survives or is converted.
     */
    public static Intent createEditIntent(Context context, LocalFileInfo ei) {
        Intent i = buildEditIntent(getLegacyFileUri(ei.toFile()), ei.getMimeType(), true);
        i = createChooser(context, i, context.getString(R.string.menu_edit));
        return i;
    }

    /**
     * The same Uri is also put in EXTRA_OUTPUT ("output"). Both hasFileUri and convertFileUris
     * read that key, so the data and the output are checked and rewritten together.
     */
    public static Intent buildEditIntent(Uri uri, String mime, boolean cleartask) {
        Intent i = new Intent(android.content.Intent.ACTION_EDIT);
        i.setDataAndType(uri, mime);
        if (cleartask) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        return i;
    }

    /**
     * Example trace: with the restriction off, or with no file: Uri present, the result is a plain
     * chooser. With the restriction on and a file: Uri present, compatibility mode plus an allowed
     * plugin gives the plugin intent around the chooser; any other case gives a chooser of the
     * converted intent.
     */
    private static Intent createChooser(Context context, Intent intent, CharSequence title) {
        Intent s;

        if (!AppSettings.restrictsFileUris() || !hasFileUri(intent)) {
            logger.fine("Safe Intent : File Uri");
            s = Intent.createChooser(intent, title);
        } else {
            if (ResolverPrefs.isCompatibilityMode(context) && AppSettings.allowsFileUriPlugin()) {
                s = toFileUriPluginIntent(Intent.createChooser(intent, title));
                logger.fine("Safe Intent : File Uri Plugin");
            } else {
                s = Intent.createChooser(convertFileUris(context, intent), title);
                logger.fine("Safe Intent : File Provider Uri");
            }
        }
        return s;
    }

    /**
     * Returns an intent with grant flags and data only, with no action or target. For example,
     * three files with cleartask false and the provider preference on use provider Uris, while one
     * file with cleartask false goes through getShareUri.
     */
    public static Intent createMultiUriIntent(Context context, boolean cleartask, String targetPackageName, List<FileObject> eis) {
        List<Uri> uris = new ArrayList<Uri>();


        // provider uris for a new task or, where enabled, for more than one file
        boolean useProvider = cleartask || (AppSettings.prefersProviderForMultiple() && eis.size() > 1);

        for (FileObject ei : eis) {
            Uri uri;

            if (useProvider) {
                uri = getProviderFileUri(context, ei.toFile());
            } else {
                uri = getShareUri(context, ei.toFile());
            }
            uris.add(uri);

            // Each Uri is granted to the named package directly, in addition to the grant flags
            // set on the intent below. A failing grant does not stop the loop.
            if (!TextUtils.isEmpty(targetPackageName)) {
                try {
                    context.grantUriPermission(targetPackageName, uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception e) {
                    // granting is best effort; failures are ignored
                }
            }
        }


        Intent i = new Intent();
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Persistable grants are requested only for new-task launches, and only when AppSettings
        // reports support.
        if (AppSettings.supportsPersistableUriPermission() && cleartask) {
            i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }

        // An empty list leaves the intent without data, and one Uri becomes the data. With several
        // Uris, ClipData carries them all in order, first Uri first. Without ClipData support,
        // only the first Uri is sent.
        if (uris.size() == 1) {
            Uri u  = uris.get(0);
            i.setData(u);
        } else if (uris.size() > 1) {
            if (AppSettings.supportsClipDataUris()) {
                // ClipData.newUri uses the content resolver to read the MIME types of the first
                // Uri.
                ClipData cd = ClipData.newUri(context.getContentResolver(), "", uris.get(0));
                if (uris.size() > 1) {
                    for (int k = 1; k < uris.size(); k++) {
                        cd.addItem(new ClipData.Item(uris.get(k)));
                    }
                }
                i.setClipData(cd);
            } else {
                i.setData(uris.get(0));
            }
        }
        return i;
    }

    /**
     * Targets ShortcutActivity with the item's location Uri and an IS_DIRECTORY flag. NEW_TASK
     * lets it start from a context that is not an activity.
     */
    public static Intent createShortcutIntent(Context context, FileObject item) {
        Intent shortcutIntent = new Intent(context, ShortcutActivity.class);
        shortcutIntent.setAction("com.sollavex.filemanager.OPEN_SHORTCUT");
        shortcutIntent.setData(Uri.parse(item.getLocationUri()));
        shortcutIntent.putExtra("IS_DIRECTORY", item.isDirectory());
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return shortcutIntent;
    }

    /**
     * A null or empty itemName points the shortcut at the root path of the storage root.
     */
    public static Intent createDirectoryShortcutIntent(Context context, StorageRoot root, String itemName) {
        Intent shortcutIntent = new Intent(context, ShortcutActivity.class);
        shortcutIntent.setAction("com.sollavex.filemanager.OPEN_SHORTCUT");
        shortcutIntent.setData(Uri.parse(FileUtils.toLocationUri(root,
                TextUtils.isEmpty(itemName)? root.getRootPath() : itemName)));
        shortcutIntent.putExtra("IS_DIRECTORY", true);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return shortcutIntent;
    }

    /**
     * The string is turned into a Uri by DisplayUtils.toUri.
     */
    public static Intent createViewUrlIntent(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(DisplayUtils.toUri(url));
        return i;
    }

    /**
     * A null mime sets only the data, leaving the type to be resolved from the Uri. Read and write
     * grants are always added.
     */
    public static Intent createViewIntent(Uri uri, String mime, boolean cleartask) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        if (mime != null) {
            i.setDataAndType(uri, mime);
        } else {
            i.setData(uri);
        }
        if (cleartask) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return i;
    }

    public static Uri getProviderUri(FolderItem ei) {
        return MyFileProvider.getUri(ei);
    }

    /**
     * Returns a raw file: Uri when the restriction is off, or when it is on and compatibility mode
     * is set. A provider Uri is returned only when the restriction is on and compatibility mode is
     * off.
     */
    public static Uri getSafeUri(Context context, File f) {
        if (AppSettings.restrictsFileUris() && ResolverPrefs.isCompatibilityMode(context)) {
            return getRawFileUri(f);
        } else if (!AppSettings.restrictsFileUris()) {
            return getRawFileUri(f);

        } else {
            return getProviderFileUri(context, f);
        }
    }

    /**
     * A folder item yields one provider Uri. Any other item yields two Uris for the same file: the
     * raw file: Uri first, then the provider Uri.
     */
    public static ArrayList<Uri> getUriList(Context context, FileObject ei) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (ei instanceof FolderItem) {
            uris.add(getProviderUri((FolderItem) ei));
        } else {
            uris.add(FileIntent.getLegacyFileUri(ei.toFile()));
            uris.add(FileIntent.getProviderFileUri(context, ei.toFile()));
        }
        return uris;
    }
    
    public static Uri getItemUri(FileObject fi) {
        return getUriFor(fi, false);
    }
    
    /**
     * Returns null for items that are neither http nor local, and for http items whose document
     * Uri fails. A local item falls back to a file: Uri when the document lookup fails. The
     * document path is taken for a local file reached through the document provider.
     */
    public static Uri getUriFor(FileObject fi, boolean forceFileScheme) {
        Uri uri;

        // Folder items are checked before local files, so an item that matches both takes the
        // first branch.
        if (FileUtils.isFolderItem(fi)) {
            try {
                uri = SafUtils.getDocumentUri(fi);
            } catch (FileSystemException e) {
                Logger2.logStackTrace();
                return null;
            }
        } else if (FileUtils.isLocalFileInfo(fi)) {
            if (LocalFileHelper.isSafBacked(fi)) {
                try {
                    uri = SafUtils.getDocumentUri(fi);
                } catch (FileSystemException e) {
                    uri = Uri.fromFile(fi.toFile());
                }
            } else {
                uri = Uri.fromFile(fi.toFile());
            }
        } else {
            Logger2.logStackTrace();
            return null;
        }
        return uri;
    }

    /**
     * The context argument is not used; MyFileProvider builds the Uri from the file alone.
     */
    public static Uri getProviderFileUri(Context context, File f) {
        return MyFileProvider.getFileUri(f);
    }

    public static Uri getRawFileUri(File f) {
        return Uri.fromFile(f);
    }

    /**
     * getDirectFileUri and getLegacyFileUri both return exactly getRawFileUri.
     */
    public static Uri getDirectFileUri(File f) {
        return getRawFileUri(f);
    }

    public static Uri getLegacyFileUri(File f) {
        return getRawFileUri(f);
    }

    /**
     * Like getSafeUri, but compatibility mode is not consulted: the restriction alone decides
     * between a raw Uri and a provider Uri.
     */
    public static Uri getShareUri(Context context, File f) {
        if (!AppSettings.restrictsFileUris()) {
            return getRawFileUri(f);
        } else {
            return getProviderFileUri(context, f);
        }
    }

    /**
     * The port comes from HttpServerSettings, and the file is resolved through the storage chosen
     * by ViewerRegistry. A lookup failure returns null.
     */
    public static Uri getHttpUri(Context context, File file) {
        HttpServerSettings s = HttpServerSettings.getInstance(context);
        int port = s.getPort();
        FileStorage fs = ViewerRegistry.forFile(file);
        try {
            return HttpServerService.buildUri(port, fs.getFile(file.getPath()));
        } catch (FileSystemException e) {
            return null;
        }
    }

    /**
     * A standard launcher entry into MainActivity in a new task.
     */
    public static Intent createLauncherIntent(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * An existing MainActivity is brought forward, with the activities above it cleared, instead
     * of a new one being created. A null action or uri is left unset.
     */
    public static Intent createMainIntent(Context context, String action, Uri uri) {
        Intent i = new Intent(context, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (action != null) {
            i.setAction(action);
        }
        if (uri != null) {
            i.setData(uri);
        }
        return i;
    }

    /**
     * Main storage, or the provider preference being off, falls back to getUriFor. Otherwise
     * folder items and local files get provider Uris, and any other type logs a stack trace and
     * returns null.
     */
    public static Uri getStorageUri(FileObject item) {
        if (!AppSettings.usesProviderForSecondaryStorage() || item.getLocation() == StorageLocation.MAINSTORAGE) {
            return getUriFor(item, false);
        }
        if (FileUtils.isFolderItem(item)) {
            return getProviderUri((FolderItem) item);
        } else if (FileUtils.isLocalFileInfo(item)) {
            return getProviderFileUri(item.getContext(), ((LocalFileInfo) item).toFile());
        } else {
            Logger2.logStackTrace();
            return null;
        }
    }
}
