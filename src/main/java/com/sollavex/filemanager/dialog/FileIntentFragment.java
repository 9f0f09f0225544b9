/*
 * Chooses which app opens a file, content or http URI and hands the resulting VIEW intent to a
 * target fragment that implements IntentResolveListener. The static resolve entry point first
 * tries a saved default rule (queryRules, findRule, resolveIntent) and delivers that intent
 * straight away; otherwise it shows this fragment as an "open with" dialog. In the dialog,
 * onAttach copies the arguments into fields, readArguments builds candidate intents and queries
 * matching entries, and createDialog lists them with the last used app pre-checked. Row taps and
 * the two buttons go through buildIntent, which picks and adapts one of the entry's intents and
 * stores rules, last choice and frequency. deliverIntent then grants URI permissions and calls the
 * listener.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.DefaultsSettingsActivity;
import com.sollavex.filemanager.cache.IntentResolver;
import com.sollavex.filemanager.cache.ShortcutItem;
import com.sollavex.filemanager.intents.FileIntent;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.FolderItem;
import com.sollavex.filemanager.intents.LocalFileInfo;
import com.sollavex.filemanager.intents.MediaStoreUtils;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.service.HttpServerService;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.listener.ClickListener;
import com.sollavex.filemanager.listener.ItemClickListener;
import com.sollavex.filemanager.user.ResolverPrefs;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.Logger2;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.sollavex.filemanager.util.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class FileIntentFragment extends BaseDialogFragment implements ConfirmDialog.ConfirmDialogListener {

    /**
     * Only fine and severe messages about resolve outcomes are written to this logger.
     */
    private static final Logger logger = Logger.getLogger("FileManager.FileIntent");

    ResolverAdapter adapter;
    IntentResolver resolver;
    /**
     * Set in createDialog when the last selected component is among the entries; a plain tap then
     * opens the app at once and both buttons start enabled.
     */
    boolean hasDefault;
    /**
     * False when the MIME type is unknown and the URI has no extension; queryRules can build no
     * rule key then, so the positive button stays disabled.
     */
    boolean hasMimeOrExtension;
    /**
     * Copied from the content-URI-preferred setting in onAttach; it switches on content and plugin
     * conversion of file URIs.
     */
    boolean useFileUri;
    Uri uri;
    /**
     * Holds the lower-cased extension of the URI path (see onAttach), not a full name; it is
     * passed wherever an extension is expected.
     */
    private String fileName;
    boolean showChooser;
    boolean newTask;

    String mimeType;
    /**
     * Scheme class of the original argument URI; buildIntent compares it with the class of the
     * chosen intent's data.
     */
    UriType uriType;
    String openMimeType;
    private ShortcutItem.ShortcutType condition;
    private ListView listView;
    private List<IntentResolver.ResolveEntry> resolveItems;
    /**
     * Index of the previous row choice, or -1 before any; a second tap on the same row launches
     * it.
     */
    private int lastClickedPosition = -1;


    enum ClickType {
        NORMAL,
        LONG,
        CHOICE,
        ICON
    }

    public enum UriType {
        FILE, CONTENT, HTTP
    }


    /**
     * Example: unknown MIME with extension "pdf" gives true; unknown MIME with an empty extension
     * gives false.
     */
    private static boolean hasMimeOrExtension(@Nullable String mimeType, @Nullable String fileName) {
        return !FileUtils.isUnknownMime(mimeType) || !TextUtils.isEmpty(fileName);
    }

    /**
     * The bundle keys written here must match the ones onAttach reads; the target and request code
     * carry the result back through getTargetFragment.
     */
    private static FileIntentFragment newInstance(Fragment target, int requestCode, ShortcutItem.ShortcutType condition,
                                                  Uri uri, String mimeType, String openMimeType,
                                                  boolean showAlways, boolean newTask) {
        FileIntentFragment dialog = new FileIntentFragment();
        Bundle argument = new Bundle();
        argument.putParcelable("URI", uri);
        argument.putString("MIME_TYPE", mimeType);
        argument.putString("OPEN_MIME_TYPE", openMimeType);
        argument.putBoolean("SHOW_CHOOSER", showAlways);
        argument.putBoolean("NEW_TASK", newTask);
        argument.putSerializable("CONDITION", condition);
        dialog.setArguments(argument);
        dialog.setTargetFragment(target, requestCode);
        return dialog;
    }

    /**
     * The negative button simply follows enabled, while the positive one is forced off whenever
     * there is neither a known MIME type nor an extension.
     */
    private void setButtonsEnabled(AlertDialog dialog, boolean enabled) {
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            if (!hasMimeOrExtension) {
                positive.setEnabled(false);
            } else {
                positive.setEnabled(enabled);
            }
        }
        Button use_always = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (use_always != null) {
            use_always.setEnabled(enabled);
        }
    }


    /**
     * Returns the first rule in list order whose key equals the scheme and whose type equals the
     * condition. A PLAY_VIDEO_IN_IMAGE_VIEWER miss retries once with GENERAL, and that retry
     * cannot recurse further because GENERAL takes the null branch.
     */
    private static ShortcutItem findRule(List<ShortcutItem> rules, ShortcutItem.ShortcutType condition, String scheme) {
        for (ShortcutItem r : rules) {
            if (r.key.equals(scheme) && condition == r.type) {
                return r;
            }
        }
        if (condition == ShortcutItem.ShortcutType.PLAY_VIDEO_IN_IMAGE_VIEWER) {
            return findRule(rules, ShortcutItem.ShortcutType.GENERAL, scheme);
        }
        return null;
    }

    /**
     * Returns an intent with a resolved component.
     * This will return the intent starting with fileuri plugin when there is a rule for file scheme.
     * Otherwise, the intent will start with content scheme if source is local file uri.
     *
     * @return null if resolved application can't be found
     */
    @Nullable
    public static Intent resolveIntent(Context context, ShortcutItem.ShortcutType condition, Uri uri, String mimeType, boolean showAlways) {
        // Null or empty when no rules are stored for this MIME and extension label, or when
        // neither is known; no intent can be built then.
        List<ShortcutItem> rules = queryRules(context, uri, mimeType);
        if (rules == null || rules.size() == 0) {
            return null;
        }
        Uri fileTypeUri = null;
        Uri httpTypeUri = null;
        ShortcutItem appRule = null;
        boolean isFileUriPlugin = false;
        boolean isUseContentPreferred = AppSettings.isContentUriPreferred();
        // File URIs are only rewritten when content URIs are preferred. If the file-URI plugin is
        // installed and an enabled "file" rule exists, the raw file URI is kept and later wrapped
        // as a plugin intent.
        if (FileIntent.isFileUri(uri) && isUseContentPreferred) {
            ShortcutItem fileRule;
            isFileUriPlugin = FileIntent.isFileUriPluginInstalled(context) && (fileRule = findRule(rules, condition, "file")) != null && fileRule.enabled;
            if (!isFileUriPlugin) {
                // HTML files also get an http URI, so a rule saved for the http scheme wins over
                // the content rule. Example: /x/a.html with a stored "http" rule opens the http
                // URI; without one the content provider URI is looked up under "content".
                if (FileIntent.isHtml(PathUtils.getLowerCaseExtensionQuiet(uri.getPath()))) {
                    httpTypeUri = FileIntent.getHttpUri(context, new File(uri.getPath()));
                }
                fileTypeUri = toContentUri(context, uri);
            }
        }
        // Falls back to the original URI when no provider URI was made, either because no
        // conversion applies or because getProviderFileUri gave none.
        Uri prefferedUri = fileTypeUri != null ? fileTypeUri : uri;
        if (httpTypeUri != null) {
            appRule = findRule(rules, condition, httpTypeUri.getScheme());
            if (appRule != null) {
                prefferedUri = httpTypeUri;
            }
        }
        if (appRule == null) {
            appRule = findRule(rules, condition, prefferedUri.getScheme());
        }
        if (appRule == null) {
            return null;
        }
        Intent intent = FileIntent.createViewIntent(prefferedUri, appRule.title, showAlways);
        intent.setComponent(appRule.component);

        // Drops the rule when its component no longer resolves on the device, for example after
        // the saved app was removed.
        if (intent.resolveActivityInfo(context.getPackageManager(), 0) == null) {
            return null;
        }
        if (isFileUriPlugin) {
            intent = FileIntent.toFileUriPluginIntent(intent);
        } else if (isUseContentPreferred) {
            // Convert intent uri to content provider if needed.
            UriType srcType = getUriType(uri);
            // Compares the source scheme with the chosen one. Only a file source opened through a
            // content URI is switched to the MediaStore URI, and only when MediaStore has one for
            // the path.
            UriType actType = getUriType(prefferedUri);
            if (srcType == UriType.FILE && actType == UriType.CONTENT) {
                Uri mediaUri = MediaStoreUtils.getContentUri(context, uri.getPath());
                if (mediaUri != null) {
                    intent.setData(mediaUri);
                }
            }
        }
        logResolved(mimeType, appRule.component.getPackageName());
        return intent;
    }

    /**
     * Maps the file path of the URI to the app's provider URI; may give null, which resolveIntent
     * treats as no conversion.
     */
    private static Uri toContentUri(Context context, Uri uri) {
        return FileIntent.getProviderFileUri(context, new File(uri.getPath()));
    }


    /**
     * Only a target that implements IntentResolveListener hears about the missing app; any other
     * target gets no callback.
     */
    private void notifyNotResolved() {
        logger.fine("onIntentNotResolved");
        Fragment target = getTargetFragment();
        if (target instanceof IntentResolveListener) {
            ((IntentResolveListener) target).onNotResolved();
        }
    }


    /**
     * Returns null for FileObject types other than LocalFileInfo and FolderItem, after reporting the
     * class name.
     */
    public static Uri toUri(FileObject info) {
        // Local files map to a raw file URI and folder items to a provider URI.
        if (info instanceof LocalFileInfo) {
            return FileIntent.getRawFileUri(((LocalFileInfo) info).getFileObject());
        }
        if (info instanceof FolderItem) {
            return FileIntent.getProviderUri((FolderItem) info);
        }
        Logger2.reportError("Not allowed fileinfo : " + info.getClass().getName());
        return null;
    }

    @Nullable
    private static List<ShortcutItem> queryRules(Context context, Uri uri, String mimeType) {
        // Queries nothing when both the MIME type and the extension are unknown, because then
        // there is no label to look rules up under.
        String extension = PathUtils.getLowerCaseExtensionQuiet(uri.getPath());
        if (FileUtils.isUnknownMime(mimeType) && TextUtils.isEmpty(extension)) {
            return null;
        }
        return ResolverPrefs.getDefaultTargets(context, ResolverPrefs.resolveLabel(mimeType, extension));
    }

    /**
     * Returns the intent to launch, or null when a file URI needs the file-URI plugin and it is
     * not installed; callers show the install dialog for null. With saveRule the choice is stored
     * as last selected. useAlways true adds 1 to the component's frequency only, while false also
     * saves scheme rules and adds 5.
     */
    private Intent buildIntent(IntentResolver.ResolveEntry resolveEntry, boolean saveRule, boolean useAlways, boolean isCompatMode) {
        Context context = getContext();
        Intent intent = new Intent(resolveEntry.getIntent(0));
        ResolveInfo resolveInfo = resolveEntry.getResolveInfo(0);
        // For an http candidate with a fallback, the second intent is used for packages matched by
        // isAcodePackage, or when the entry is not both web capable and marked to use the http
        // link (its row checkbox).
        if (intent.getData() != null && "http".equals(intent.getData().getScheme())) {
            if (resolveEntry.getIntentCount() > 1) {
                if (IntentResolver.isAcodePackage(context, resolveEntry.component)) {
                    intent = new Intent(resolveEntry.getIntent(1));
                    resolveInfo = resolveEntry.getResolveInfo(1);
                } else if (!resolveEntry.isWebCapable() || !resolveEntry.isHttpLink()) {
                    intent = new Intent(resolveEntry.getIntent(1));
                    resolveInfo = resolveEntry.getResolveInfo(1);
                }
            }
        }
        // Selected entries return their first intent as stored. The copy built above, the
        // component and the rule saving below are all skipped for them.
        if (resolveEntry.isSelected()) {
            return resolveEntry.getIntent(0);
        }
        intent.setComponent(resolveEntry.component);
        UriType intentUriType = getUriType(intent.getData());

        boolean isFileUriPlugin = false;
        Intent fileUriIntent = null;
        // A raw file URI can only be opened through the file-URI plugin when content URIs are
        // preferred; without the plugin the method returns null.
        if (useFileUri && intentUriType == UriType.FILE && getContext() != null) {
            if (!FileIntent.isFileUriPluginInstalled(getContext())) {
                return null;
            }
            fileUriIntent = FileIntent.toFileUriPluginIntent(intent);
            isFileUriPlugin = true;
        }
        // In compatibility mode a non document viewer reached through a content URI is switched to
        // the entry's second intent when that one is a file URI and the plugin is installed.
        // Example: entry intents [content, file] become a plugin intent built from the file one.
        if (isCompatMode && useFileUri && uriType == UriType.FILE && intentUriType == UriType.CONTENT) {
            boolean documentViewer = IntentResolver.isDocumentViewer(context, resolveEntry.component);
            if (!documentViewer && resolveEntry.getIntentCount() > 1) {
                Intent nextIntent = resolveEntry.getIntent(1);
                if (getUriType(nextIntent.getData()) == UriType.FILE && FileIntent.isFileUriPluginInstalled(context)) {
                    nextIntent.setComponent(resolveEntry.component);
                    fileUriIntent = FileIntent.toFileUriPluginIntent(nextIntent);
                    isFileUriPlugin = true;
                    intent = nextIntent;
                    resolveInfo = resolveEntry.getResolveInfo(1);
                }
            }
        }
        // When no plugin intent was made, a file source opened through content is pointed at the
        // MediaStore URI if one exists.
        if (useFileUri && !isFileUriPlugin && (uriType == UriType.FILE) && (intentUriType == UriType.CONTENT)) {
            Uri contentUri = MediaStoreUtils.getContentUri(getContext(), uri.getPath());
            if (contentUri != null) {
                intent.setData(contentUri);
            }
        }
        // Returns the plugin wrapper when one was built, otherwise the prepared intent itself.
        if (fileUriIntent == null) {
            fileUriIntent = intent;
        }
        logResolved(openMimeType, resolveEntry.component.getPackageName());

        if (saveRule) {
            // The last selected choice is keyed by MIME/extension label, open MIME type and source
            // scheme, the same key createDialog reads back.
            String label = ResolverPrefs.resolveLabel(mimeType, fileName);
            ResolverPrefs.setLastSelected(context, label, openMimeType, uri.getScheme(), resolveEntry.component);
            if (useAlways) {
                ResolverPrefs.incrementFrequency(context, resolveEntry.component, 1);
            } else {
                saveSchemeRules(intent, resolveInfo, isFileUriPlugin);
                ResolverPrefs.incrementFrequency(context, resolveEntry.component, 5);
            }
        }
        return fileUriIntent;
    }


    /**
     * Checks in the order file, then http, then content. Any other scheme is reported and gives
     * null, so callers comparing against a UriType value see no match.
     */
    private static UriType getUriType(Uri uri) {
        if (FileIntent.isFileUri(uri)) {
            return UriType.FILE;
        }
        if (FileIntent.isHtmlUri(uri)) {
            return UriType.HTTP;
        }
        if (FileIntent.isContentUri(uri)) {
            return UriType.CONTENT;
        }
        Logger2.reportUnexpected();
        return null;
    }


    /**
     * Probes only the saved default rules with GENERAL and a forced chooser flag; a false result
     * means no rule, not that no app could open the item.
     */
    public static boolean canResolve(final Context context, final FileObject info, final boolean isUsePluginPrefer) {
        final Uri uri;
        if (isUsePluginPrefer) {
            uri = HttpServerService.getHttpUri(0, info);
        } else {
            uri = FileIntent.getUri(info);
        }
        Intent intent = resolveIntent(context, ShortcutItem.ShortcutType.GENERAL, uri, info.getMimeType(), true);
        return intent != null;
    }

    /**
     * Returns false for unknown or directory MIME types and for a null path; otherwise true when
     * the path contains the matching StorageLocation key. saveRule uses this to accept
     * extensionless URIs from that location.
     */
    private boolean isGoogleDriveUri(String mimeType, Uri uri) {
        if (FileUtils.isUnknownMime(mimeType)
                || FileUtils.isDirectoryMime(mimeType)
                || uri == null
                || uri.getPath() == null) {
            return false;
        }

        return uri.getPath().contains(StorageLocation.GOOGLEDRIVE.getKey()) ? true : false;
    }

    /**
     * These three schemes are the ones resolve accepts and the ones saveSchemeRules stores extra
     * rules for.
     */
    private static boolean isSupportedScheme(String scheme) {
        return "file".equals(scheme) || "content".equals(scheme) || "http".equals(scheme);
    }

    private void onIntentResolved(@Nullable Intent intent) {
        logger.fine("onIntentResolved : " + intent);
        Fragment target = getTargetFragment();
        deliverIntent(target, getTargetRequestCode(), intent);
    }

    /**
     * Before the listener is called, read and write permission on the data URI is granted to the
     * chosen package. A SecurityException, for example for a URI this app cannot grant, is
     * swallowed so the intent is still delivered.
     */
    private static void deliverIntent(Fragment target, int requestCode, Intent intent) {
        if (target != null && target.getContext() != null && intent.getComponent() != null && intent.getData() != null) {
            try {
                target.getContext().grantUriPermission(intent.getComponent().getPackageName(), intent.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                // Ignore
            }
        }
        if (target instanceof IntentResolveListener) {
            ((IntentResolveListener) target).onResolved(requestCode, intent);
        }

    }

    /**
     * Either the listener gets exactly one callback here (resolved by default, or cancelled) or
     * the dialog is shown and later reports through its own callbacks. A target that does not
     * implement the listener is reported and gets nothing.
     */
    public static void resolve(final Fragment target, ShortcutItem.ShortcutType condition, final Uri uri,
                               final String mimeType, final String openMimeType,
                               final boolean showAlways, final boolean newTask) {
        Preconditions.verify(isSupportedScheme(uri.getScheme()));
        if (!(target instanceof IntentResolveListener)) {
            Logger2.reportUnexpected();
            return;
        }
        if (target.getContext() == null) {
            logger.severe("onIntentResolveCancelled : no context");
            ((IntentResolveListener) target).onCancelled();
            return;
        }

        // A default rule is only tried when the chooser is not forced and DisplayUtils allows a
        // default app for these MIME types; the result goes out with request code 0.
        if (!showAlways) {
            if (DisplayUtils.canUseDefaultApp(mimeType, openMimeType)) {
                Intent intent = resolveIntent(target.getContext(), condition, uri, mimeType, newTask);
                if (intent == null && condition == ShortcutItem.ShortcutType.PLAY_VIDEO_IN_IMAGE_VIEWER) {
                    intent = resolveIntent(target.getContext(), ShortcutItem.ShortcutType.GENERAL, uri, mimeType, newTask);
                }
                if (intent != null) {
                    logger.fine("onIntentResolved by default : " + intent);
                    deliverIntent(target, 0, intent);
                    return;
                }
            }
        }
        // Showing a dialog needs a usable fragment; otherwise the caller is told the request was
        // cancelled.
        if (!DisplayUtils.isFragmentUsable(target, false)) {
            logger.severe("onIntentResolveCancelled: not active state");
            ((IntentResolveListener) target).onCancelled();
            return;
        }
        FileIntentFragment dialog = FileIntentFragment.newInstance(target, 0, condition, uri, mimeType, openMimeType, showAlways, newTask);
        DisplayUtils.showDialog(target.getFragmentManager(), dialog, "resolver", true);
    }

    /**
     * Decides between launching the entry and just selecting it. LONG clicks never launch. NORMAL
     * and ICON clicks launch on a repeat tap of the same row or on a selected entry, and NORMAL
     * also launches when a default exists or no rule key is possible. Example: no default, tap row
     * 2 enables the buttons; a second tap on row 2 opens it.
     */
    private void onItemChosen(int index, ClickType clickType) {
        Context context = getContext();
        if (context == null || getDialog() == null) {
            return;
        }
        AlertDialog dialog = (AlertDialog) getDialog();
        ResolverAdapter adapter = this.adapter;
        IntentResolver.ResolveEntry item = adapter.getItem(index);
        if (clickType != ClickType.LONG && clickType != ClickType.CHOICE
                && (clickType == ClickType.NORMAL && (hasDefault || !hasMimeOrExtension)
                || lastClickedPosition == index || item.isSelected())) {
            boolean compatibilityMode = ResolverPrefs.isCompatibilityMode(context);
            // Immediate launches pass useAlways true, which records the last selection and adds 1
            // to frequency without saving scheme rules.
            Intent intent = buildIntent(item, true, true, compatibilityMode);
            if (intent != null) {
                onIntentResolved(intent);
                dismissAllowingStateLoss();
            } else {
                showInstallPluginDialog();
            }
        } else {
            setButtonsEnabled(dialog, true);
        }
        // Long presses and icon taps mark the row checked here, so the buttons later read it
        // through getCheckedItemPosition.
        if (clickType != ClickType.NORMAL) {
            listView.setItemChecked(index, true);
        }

        lastClickedPosition = index;
    }

    private void saveRule(Context context, @NonNull String mimeType,
                          ShortcutItem.ShortcutType condition, String scheme, @NonNull String openMimeType,
                          @Nullable String extension, @NonNull ComponentName componentName, boolean isFileExtensionPlugin, boolean isWebCapable) {
        // A rule needs an extension or a URI from the matched storage location; any other case
        // files an error report and stores nothing.
        if ((!TextUtils.isEmpty(extension)) || isGoogleDriveUri(mimeType, uri)) {
            String label = ResolverPrefs.resolveLabel(mimeType, extension);
            ResolverPrefs.addDefaultTarget(context, label,
                    ShortcutItem.create(condition, scheme, openMimeType, extension, componentName, isFileExtensionPlugin), isWebCapable);
        } else {
            ErrorReport report = CrashReporter.createReport();
            report.begin();
            report.setTitle("RESOLVER INVALID EXTENSION");
            report.setMessage("mimetype:" + mimeType + ",uri:" + uri);
            report.submit();
        }
    }

    /**
     * Always saves a rule for the intent's own scheme. For non HTML extensions it also copies the
     * rule to the other schemes the app's filter declares: none declared means file and content,
     * otherwise only file, content or http. Example: filter schemes content and http on a content
     * intent add an http rule.
     */
    private void saveSchemeRules(Intent intent, ResolveInfo resolveInfo, boolean isFileExtensionPlugin) {
        Context context = getContext();
        boolean isWebCapable = FileIntent.isHtml(fileName);
        // Save as rule for all schemes
        saveRule(context, mimeType, condition, intent.getScheme(), openMimeType, fileName, intent.getComponent(), isFileExtensionPlugin, isWebCapable);
        // Duplicates of the intent's scheme are skipped in the loop below; these extra rules are
        // saved without the plugin and web flags.
        List<String> uris = new ArrayList<>();
        if (!isWebCapable) {
            IntentFilter filter = resolveInfo.filter;
            if (filter != null) {
                if (filter.countDataSchemes() == 0) {
                    uris.add("file");
                    uris.add("content");
                } else {
                    for (int i = 0; i < resolveInfo.filter.countDataSchemes(); i++) {
                        String filterScheme = resolveInfo.filter.getDataScheme(i);
                        if (isSupportedScheme(filterScheme)) {
                            uris.add(filterScheme);
                        }
                    }
                }

                for (String scheme : uris) {
                    if (scheme != null && !scheme.equals(intent.getScheme())) {
                        saveRule(context, mimeType, condition, scheme, openMimeType, fileName, intent.getComponent(), false, false);
                    }
                }
            }
        }

    }


    /**
     * Sends one analytics event with the MIME type and the chosen package per resolution.
     */
    private static void logResolved(String mimeType, String resolvedPackageName) {
        Analytics analytics = Analytics.getInstance();
        Analytics.AnalyticsEvent event = analytics.newEvent("general", "app_resolved");
        event.put("type", mimeType);
        event.put("result", resolvedPackageName);
        event.send();
    }

    private void openSettings() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, DefaultsSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Targets this fragment, so the confirm buttons arrive in onPositiveClick and onNegativeClick;
     * the dialog is shown with the "fileuri" tag.
     */
    private void showInstallPluginDialog() {
        ConfirmDialog dialog = ConfirmDialog.create(0,
                R.string.msg_need_file_uri_plugin,
                R.string.menu_install, android.R.string.cancel,
                true);
        dialog.setTargetFragment(this, 0);
        DisplayUtils.showDialog(getFragmentManager(), dialog, "fileuri", true);
    }

    private void notifyCancelled() {
        logger.fine("onIntentResolveCancelled");
        Fragment target = getTargetFragment();
        if (target instanceof IntentResolveListener) {
            ((IntentResolveListener) target).onCancelled();
        }
    }

    /**
     * Cancelling the install prompt leaves the resolver dialog open with no action.
     */
    @Override
    public void onNegativeClick(ConfirmDialog dialog) {

    }

    @Override
    public void onPositiveClick(ConfirmDialog dialog) {
        // Opens the store details page of the file-URI plugin; without an app for the market
        // scheme a toast is shown.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alphainventor.plugin.fileuri"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Depends on the fields onAttach fills (uri, uriType, resolver, flags). Candidate intents are
     * built in the order http (HTML only, when an http URI exists), provider content, raw file;
     * buildIntent treats index 0 and 1 of an entry by this preference.
     */
    @Override
    public void readArguments() {
        super.readArguments();
        Context context = getActivity();

        List<Intent> targetIntents = new ArrayList<>();
        if (uriType == UriType.FILE) {
            if (useFileUri) {
                File file = new File(uri.getPath());
                if (FileIntent.isHtml(PathUtils.getLowerCaseExtensionQuiet(uri.getPath()))) {
                    Uri httpUri = FileIntent.getHttpUri(context, file);
                    if (httpUri != null) {
                        targetIntents.add(FileIntent.createViewIntent(httpUri, openMimeType, newTask));
                    }
                }
                Uri contentUri = FileIntent.getProviderFileUri(context, file);
                targetIntents.add(FileIntent.createViewIntent(contentUri, openMimeType, newTask));
                targetIntents.add(FileIntent.createViewIntent(uri, openMimeType, newTask));
            } else {
                targetIntents.add(FileIntent.createViewIntent(uri, openMimeType, newTask));
            }
        } else {
            targetIntents.add(FileIntent.createViewIntent(uri, openMimeType, newTask));
        }
        resolveItems = resolver.queryEntries(true, false, targetIntents);
        // With no matching app the target is told so and the dialog is not shown at all.
        if (resolveItems == null || resolveItems.size() == 0) {
            notifyNotResolved();
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return;
        }
        // A single app without a forced chooser is opened at once without saving any rule. If
        // buildIntent returns null, the dialog is shown instead.
        if (resolveItems.size() == 1 && !showChooser) {
            boolean isCompatMode = ResolverPrefs.isCompatibilityMode(context);
            Intent intent = buildIntent(resolveItems.get(0), false, true, isCompatMode);
            if (intent != null) {
                onIntentResolved(intent);
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Sorts the entries before the adapter wraps the same list, so row positions match
     * resolveItems indices used for preselection.
     */
    @Override
    public Dialog createDialog() {
        final Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String label = ResolverPrefs.resolveLabel(mimeType, fileName);
        resolver.sortEntries(context, uri, label, openMimeType, resolveItems);

        adapter = new ResolverAdapter(context, resolver, resolveItems);
        LayoutInflater inflater = LayoutInflater.from(context);

        View mainView = inflater.inflate(R.layout.dialog_resolver, null, false);
        listView = mainView.findViewById(R.id.list);
        boolean isCompatMode = ResolverPrefs.isCompatibilityMode(context);
        adapter.setCompatibilityMode(isCompatMode);

        listView.setAdapter(adapter);
        hasDefault = false;
        // Pre-checks the component last chosen for this label, open MIME type and scheme; a forced
        // chooser never pre-checks.
        if (!showChooser) {
            ComponentName cn = ResolverPrefs.getLastSelected(context, label, openMimeType, uri.getScheme());
            if (cn != null) { // last used
                for (int i = 0; i < resolveItems.size(); i++) {
                    IntentResolver.ResolveEntry ei = resolveItems.get(i);
                    if (cn.equals(ei.component)) {
                        hasDefault = true;
                        listView.setItemChecked(i, true);
                        lastClickedPosition = i;
                    }
                }
            }
        }

        // The builder gets null listeners; the real handlers are attached in onShow so the dialog
        // is not closed automatically on a click and can stay open, for example while the install
        // prompt shows.
        builder.setNegativeButton(R.string.activity_resolver_use_once, null);
        builder.setPositiveButton(R.string.activity_resolver_use_always, null);
        builder.setTitle(R.string.menu_open_with);
        builder.setCancelable(true);
        builder.setView(mainView);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Dialog buttons only exist after the dialog is shown, so their listeners and
                // enabled state are set here.
                Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positive.setOnClickListener(new ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        if (getContext() == null) {
                            return;
                        }
                        int pos = listView.getCheckedItemPosition();
                        // An out-of-range checked position files an error report and keeps the
                        // dialog open.
                        if (pos >= 0 && pos < adapter.getCount()) {
                            boolean isCompatMode = ResolverPrefs.isCompatibilityMode(context);
                            // useAlways false here, so scheme rules are saved and frequency grows
                            // by 5.
                            Intent intent = buildIntent(adapter.getItem(pos), true, false, isCompatMode);
                            if (intent != null) {
                                onIntentResolved(intent);
                                dismissAllowingStateLoss();
                            } else {
                                showInstallPluginDialog();
                            }
                        } else {
                            ErrorReport report = CrashReporter.createReport();
                            report.begin();
                            report.setTitle("RESOLVE DIALOG INEXT OUT OF BOUND");
                            report.setMessage("pos:" + pos);
                            report.submit();
                        }
                    }
                });
                Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negative.setOnClickListener(new ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        if (getContext() == null) {
                            return;
                        }
                        int pos = listView.getCheckedItemPosition();
                        boolean isCompatMode = ResolverPrefs.isCompatibilityMode(context);
                        // useAlways true: last selection and frequency +1 are recorded, but no
                        // scheme rules.
                        Intent intent = buildIntent(adapter.getItem(pos), true, true, isCompatMode);
                        if (intent != null) {
                            onIntentResolved(intent);
                            dismissAllowingStateLoss();
                        } else {
                            showInstallPluginDialog();
                        }
                    }
                });

                if (!hasDefault) {
                    setButtonsEnabled(dialog, false);
                } else {
                    setButtonsEnabled(dialog, true);
                }
            }
        });

        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
                onItemChosen(position, ClickType.NORMAL);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // A long press checks the row and opens the platform app details screen for that
                // package.
                Context activity = getActivity();
                if (activity == null) {
                    return false;
                }
                onItemChosen(position, ClickType.LONG);
                Intent intent = FileIntent.createAppDetailsIntent(adapter.getItem(position).component.getPackageName());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.no_application, Toast.LENGTH_LONG).show();
                }
                return true;
            }

        });
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Reads each argument written by newInstance; fileName gets only the lower-cased extension
        // of the path.
        useFileUri = AppSettings.isContentUriPreferred();
        resolver = new IntentResolver(context);
        Bundle arg = getArguments();
        mimeType = arg.getString("MIME_TYPE");
        condition = (ShortcutItem.ShortcutType) arg.getSerializable("CONDITION");
        openMimeType = arg.getString("OPEN_MIME_TYPE");
        uri = arg.getParcelable("URI");
        showChooser = arg.getBoolean("SHOW_CHOOSER");
        newTask = arg.getBoolean("NEW_TASK");
        uriType = getUriType(uri);
        fileName = PathUtils.getLowerCaseExtensionQuiet(uri.getPath());
        hasMimeOrExtension = hasMimeOrExtension(mimeType, fileName);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyCancelled();
    }

    /**
     * Re-reads compatibility mode each time the fragment starts, for example after returning from
     * the settings screen, and redraws the rows.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (adapter != null) {
            adapter.setCompatibilityMode(ResolverPrefs.isCompatibilityMode(getContext()));
        }
    }

    /**
     * Lists the shared resolveItems list as given, without copying, so positions match the list
     * the fragment indexes.
     */
    class ResolverAdapter extends BaseAdapter {
        private Context context;
        private PackageManager packageManager;
        private List<IntentResolver.ResolveEntry> items;
        private IntentResolver resolver;
        private boolean compatibilityMode;

        ResolverAdapter(Context context, IntentResolver resolver, List<IntentResolver.ResolveEntry> items) {
            super();
            this.context = context;
            this.packageManager = context.getPackageManager();
            this.items = items;
            this.resolver = resolver;
        }

        @Override
        public IntentResolver.ResolveEntry getItem(int position) {
            return items.get(position);
        }

        public void setCompatibilityMode(boolean isCompatMode) {
            this.compatibilityMode = isCompatMode;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v;
            final ResolverViewHolder viewHolder;
            if (convertView != null) {
                v = convertView;
                viewHolder = (ResolverViewHolder) v.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.item_resolver_list, parent, false);
                viewHolder = new ResolverViewHolder(v);
                v.setTag(viewHolder);
            }

            final IntentResolver.ResolveEntry entry = getItem(position);
            // Selected entries take their label and icon from int extras on their first intent
            // instead of from package data.
            if (entry.isSelected()) {
                Intent intent = entry.getIntent(0);
                viewHolder.label.setText(intent.getIntExtra("title_resource", 0));
                viewHolder.icon.setImageResource(intent.getIntExtra("icon_resource", 0));
                viewHolder.compatibilityView.setVisibility(View.GONE);
            } else {
                ResolveInfo info = entry.getResolveInfo(0);
                Intent intent = entry.getIntent(0);
                viewHolder.label.setText(entry.getLabel(packageManager));

                Drawable icon = resolver.loadIcon(info);
                if (icon != null) {
                    // Icons are bounded to 32dp square before display.
                    int size = DisplayUtils.dpToPx(context, 32);
                    icon.setBounds(0, 0, size, size);
                }
                viewHolder.icon.setImageDrawable(icon);
                // Shows the compatibility badge for file sources when content URIs are preferred
                // and compatibility mode is off, and the first intent still carries a file URI or
                // the package is ignored by IntentResolver.
                boolean needCompat = useFileUri
                        && (uriType == UriType.FILE)
                        && compatibilityMode == false
                        && (FileIntent.isFileUri(intent.getData()) || IntentResolver.isIgnoredPackage(context, entry.component));

                if (needCompat) {
                    viewHolder.compatibilityView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.compatibilityView.setVisibility(View.GONE);
                }
                // The http checkbox appears only for web-capable entries that have a fallback
                // intent. Its listener is cleared before setChecked so a recycled row does not
                // write into the previous entry.
                if (entry.isWebCapable() && entry.getIntentCount() > 1) {
                    viewHolder.httpCheckBox.setVisibility(View.VISIBLE);
                    viewHolder.httpCheckBox.setOnCheckedChangeListener(null);
                    viewHolder.httpCheckBox.setChecked(entry.isHttpLink());
                    viewHolder.httpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            entry.setHttpLink(isChecked);
                        }
                    });
                } else {
                    viewHolder.httpCheckBox.setVisibility(View.GONE);
                    viewHolder.httpCheckBox.setOnCheckedChangeListener(null);
                }
            }
            // Icon taps are handled as ICON clicks of this row rather than as normal item clicks.
            viewHolder.icon.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View v) {
                    onItemChosen(position, ClickType.ICON);
                }
            });
            return v;
        }
    }

    class ResolverViewHolder {
        ImageView icon;
        TextView label;
        View compatibilityView;
        CheckBox httpCheckBox;

        ResolverViewHolder(View v) {
            icon = (ImageView) v.findViewById(R.id.icon);
            label = (TextView) v.findViewById(android.R.id.text1);
            compatibilityView = v.findViewById(R.id.need_compatibility_mode);
            v.findViewById(R.id.choice_indicator);
            httpCheckBox = (CheckBox) v.findViewById(R.id.use_http_scheme);
            httpCheckBox.setButtonDrawable(R.drawable.checkbox_http);
            // Tapping the compatibility badge opens the defaults settings when the plugin is
            // installed, otherwise the install prompt.
            compatibilityView.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View v) {
                    if (getContext() == null) {
                        return;
                    }
                    if (FileIntent.isFileUriPluginInstalled(getContext())) {
                        openSettings();
                    } else {
                        showInstallPluginDialog();
                    }
                }
            });
        }
    }

    /**
     * Callbacks the target fragment must implement: onResolved gets the request code and intent to
     * start, onNotResolved means no app matched, and onCancelled means the request ended without a
     * choice.
     */
    public interface IntentResolveListener {

        void onResolved(int requestCode, @Nullable Intent intent);

        void onNotResolved();

        void onCancelled();
    }


}
