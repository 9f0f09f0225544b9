package com.sollavex.filemanager.storage;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.RadioButton;

import androidx.core.widget.CompoundButtonCompat;

import com.sollavex.filemanager.util.Preconditions;

import java.io.File;

/**
 * What the running platform offers, as the rest of the app asks it: each answer follows the
 * Android version (the API level where the feature or the restriction came in) or the state of
 * the device. Nothing here is a user setting.
 */
public final class AppSettings {
    private static final String TAG = "AppSettings";

    private AppSettings() {
    }

    private static boolean atLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    // ---- API-level assertions

    /** The code after this call needs at least this API level (reported when it runs lower). */
    public static void requireApiLevel(int level) {
        Preconditions.checkState(atLeast(level), "needs API level " + level);
    }

    /** Like requireApiLevel, for code written for `target` that also runs from `minimum`. */
    public static void checkMinVersion(int target, int minimum) {
        Preconditions.checkState(atLeast(Math.min(target, minimum)),
                "needs API level " + Math.min(target, minimum));
    }

    /** Logs that the primary storage is not reachable on this device from that API level. */
    public static void markUnsupported(int level) {
        Log.w(TAG, "primary storage not reachable, unsupported since API " + level);
    }

    // ---- storage volumes

    /** StorageManager.getStorageVolumes (API 24). */
    public static boolean supportsVolumeList() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** Storage volume state callbacks (API 30). */
    public static boolean supportsStorageVolumes() {
        return atLeast(Build.VERSION_CODES.R);
    }

    /** USB storage shows up as a volume (API 23). */
    public static boolean supportsUsbVolume() {
        return atLeast(Build.VERSION_CODES.M);
    }

    /** Adoptable ("expand") storage (API 23). */
    public static boolean supportsSecondaryDetect() {
        return atLeast(Build.VERSION_CODES.M);
    }

    /** Public StorageVolume with uuid and description (API 24). */
    public static boolean hasStorageInfo() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** Volume descriptions are used as labels of SD card volumes (API 24). */
    public static boolean isExtendedStorageEnabled() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** Several SD cards can be listed from the volume list (API 24). */
    public static boolean isMultiSdCardEnabled() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** With several SD cards listed, the default SD card entry is dropped when unavailable. */
    public static boolean hideDefaultSdCard() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** Before KitKat apps could write to a removable SD card through files. */
    public static boolean allowsSdcardWrite() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    /** KitKat blocks file writes to the SD card and has no document trees yet. */
    public static boolean isKitkatSdcardRestricted() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH;
    }

    /** Before volumes were listed (API 23), USB drives were mounted under /mnt. */
    public static boolean hasMntStorage() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /** From API 30 mount points of other volumes cannot be read: volumes come from the system. */
    public static boolean isStorageUnreachable() {
        return atLeast(Build.VERSION_CODES.R);
    }

    /** From API 30 /proc/mounts no longer shows where USB drives are mounted. */
    public static boolean skipUsbMountScan() {
        return atLeast(Build.VERSION_CODES.R);
    }

    /**
     * Under scoped storage (API 29+) the primary storage exists but the app cannot read it (the
     * work-around keeps it off the list).
     */
    public static boolean isRestrictedStorage() {
        if (!atLeast(Build.VERSION_CODES.Q)) {
            return false;
        }
        File primary = Environment.getExternalStorageDirectory();
        return primary != null && primary.exists() && !primary.canRead();
    }

    /** android.system.Os (API 21). */
    public static boolean canUseOsStat() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** Os.lseek (API 21). */
    public static boolean isSeekSupported() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** Environment.DIRECTORY_DOCUMENTS (API 19). */
    public static boolean hasDocumentsDirectory() {
        return atLeast(Build.VERSION_CODES.KITKAT);
    }

    /** The external cache dir needs no permission (API 19). */
    public static boolean useExternalCache() {
        return atLeast(Build.VERSION_CODES.KITKAT);
    }

    /** Devices from API 26 get the larger file list cache. */
    public static boolean isLargeCacheAllowed() {
        return atLeast(Build.VERSION_CODES.O);
    }

    // ---- scoped storage and document trees

    /** Scoped storage (API 29). */
    public static boolean isScopedStorage() {
        return atLeast(Build.VERSION_CODES.Q);
    }

    /** Document trees (ACTION_OPEN_DOCUMENT_TREE, API 21): SD card and USB access through SAF. */
    public static boolean isDocumentTreeSupported() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** DocumentsContract.moveDocument (API 24): documents can be edited and moved in place. */
    public static boolean isWriteAllowed() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** DocumentsContract.moveDocument (API 24) moves a document to another parent. */
    public static boolean isMoveCrossParentEnabled() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** java.nio.file.Files.move (API 26). */
    public static boolean isRenameByMove() {
        return atLeast(Build.VERSION_CODES.O);
    }

    /** From API 30 /Android/obb refuses renames; a copy then delete still works. */
    public static boolean isRetryOnPermission() {
        return atLeast(Build.VERSION_CODES.R);
    }

    /**
     * Before API 30 the media store does not see changes made through documents or to other files
     * by itself: the app scans them.
     */
    public static boolean isSyncOnWrite() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    /** Before API 30 every changed file is scanned, not only media files. */
    public static boolean isAutoScan() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    /** From API 30 the media store drops deleted documents by itself. */
    public static boolean isSkipScanOnDelete() {
        return atLeast(Build.VERSION_CODES.R);
    }

    // ---- intents and URIs

    /** file: URIs may not leave the app (API 24). */
    public static boolean restrictsFileUris() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** The file-URI plugin is offered where file: URIs are restricted (API 24). */
    public static boolean allowsFileUriPlugin() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** The compatibility (file-URI plugin) mode exists where file: URIs are restricted. */
    public static boolean isCompatibilitySupported() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** Content URIs are used for local files where file: URIs are restricted. */
    public static boolean isContentUriPreferred() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** Several files are sent as provider URIs where file: URIs are restricted. */
    public static boolean prefersProviderForMultiple() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** Files outside main storage are sent as provider URIs where file: URIs are restricted. */
    public static boolean usesProviderForSecondaryStorage() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** Intents carry several URIs with their grants in ClipData (API 16). */
    public static boolean supportsClipDataUris() {
        return atLeast(Build.VERSION_CODES.JELLY_BEAN);
    }

    /** FLAG_GRANT_PERSISTABLE_URI_PERMISSION (API 19). */
    public static boolean supportsPersistableUriPermission() {
        return atLeast(Build.VERSION_CODES.KITKAT);
    }

    /** PackageManager.MATCH_ALL (API 23). */
    public static boolean isMatchAllSupported() {
        return atLeast(Build.VERSION_CODES.M);
    }

    /** Runtime permissions (API 23). */
    public static boolean isRuntimePermissionRequired() {
        return atLeast(Build.VERSION_CODES.M);
    }

    /** The document tree picker of API 29 and later looks different: the guide shows its steps. */
    public static boolean useAndroid10Guide() {
        return atLeast(Build.VERSION_CODES.Q);
    }

    // ---- media and formats

    /** HEIF/HEIC decoding (API 28). */
    public static boolean isHeifSupported() {
        return atLeast(Build.VERSION_CODES.P);
    }

    /** DNG decoding (API 24). */
    public static boolean isDngSupported() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** The platform decodes Opus (API 21). */
    public static boolean supportsOpus() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** MediaExtractor (API 16). */
    public static boolean supportsMediaExtractor() {
        return atLeast(Build.VERSION_CODES.JELLY_BEAN);
    }

    /** SimpleDateFormat's "X" zone pattern (API 24). */
    public static boolean supportsIsoZonePattern() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** MediaMetadataRetriever over a MediaDataSource (API 23). */
    public static boolean isVideoThumbnailEnabled() {
        return atLeast(Build.VERSION_CODES.M);
    }

    /** The internal video player (ExoPlayer, API 16). */
    public static boolean isVideoPlayerSupported() {
        return atLeast(Build.VERSION_CODES.JELLY_BEAN);
    }

    /** The internal audio player (ExoPlayer, API 16). */
    public static boolean useInternalPlayer() {
        return atLeast(Build.VERSION_CODES.JELLY_BEAN);
    }

    // ---- size units

    /** Android shows sizes in SI units (1 kB = 1000 B) from API 26. */
    public static boolean useSiUnits() {
        return atLeast(Build.VERSION_CODES.O);
    }

    /** With SI units in the system (API 26), binary sizes are labelled KiB, MiB ... */
    public static boolean useIecUnits() {
        return atLeast(Build.VERSION_CODES.O);
    }

    /** The size unit setting exists where the system uses SI units (API 26). */
    public static boolean isFileSizeUnitSupported() {
        return atLeast(Build.VERSION_CODES.O);
    }

    // ---- look

    /** The system dark theme that the app can follow (API 29). */
    public static boolean isNightModeSupported() {
        return atLeast(Build.VERSION_CODES.Q);
    }

    /** Window.setStatusBarColor (API 21). */
    public static boolean isStatusBarColorSupported() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** SYSTEM_UI_FLAG_LIGHT_STATUS_BAR (API 23). */
    public static boolean isLightStatusBarSupported() {
        return atLeast(Build.VERSION_CODES.M);
    }

    /** Progress bars are tinted through colour lists (API 21). */
    public static boolean isModernTheme() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** Before API 21 radio buttons do not follow the theme's accent colour: it is set here. */
    public static void setupRadioButton(RadioButton button) {
        if (button == null || atLeast(Build.VERSION_CODES.LOLLIPOP)) {
            return;
        }
        TypedArray a = button.getContext().obtainStyledAttributes(
                new int[]{androidx.appcompat.R.attr.colorAccent});
        try {
            if (a.hasValue(0)) {
                CompoundButtonCompat.setButtonTintList(button,
                        ColorStateList.valueOf(a.getColor(0, 0)));
            }
        } finally {
            a.recycle();
        }
    }

    // ---- network

    /** SMB2/3 through smbj (API 21). */
    public static boolean isSmb2Enabled() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** The Box client (API 21). */
    public static boolean isBoxEnabled() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** From API 24 the system trusts the CAs the cloud servers use: no extra certificates. */
    public static boolean skipCustomCertificates() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** From API 26 the hotspot address varies: it is looked up on the interfaces. */
    public static boolean canScanHotspotIp() {
        return atLeast(Build.VERSION_CODES.O);
    }

    /** From API 28 the hidden hotspot state is not readable: the hotspot address tells it. */
    public static boolean useIpForApState() {
        return atLeast(Build.VERSION_CODES.P);
    }

    /** Before API 27 the connected Wi-Fi name is readable without the location permission. */
    public static boolean isWifiOn() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1;
    }
}
