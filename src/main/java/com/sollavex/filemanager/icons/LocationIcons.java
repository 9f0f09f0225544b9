/*
 * Holds a fixed table that maps each StorageLocation to an IconSpec (label string, color, large
 * and small drawable, and how the large one is drawn), and resolves resource ids and drawables
 * from it. The table is filled once by the static initializer through register, before any public
 * method can read it. getIconRes and getSmallIconRes read the table but pick their own ids for
 * MAINSTORAGE, SDCARD and RECYCLE_BIN_CARD from the volume kind, LocalManager's sd-card
 * availability or a Boolean state. getLocationIcon, getTileBackground, getFileIcon and
 * getLocationDrawable build on those two methods. Callers are expected to pass registered
 * locations, since several paths dereference the looked-up spec without a null check.
 */
package com.sollavex.filemanager.icons;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.LocalFileInfo;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.UiUtils;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.HashMap;

public class LocationIcons {

    enum ShapeType {
        SHAPE,
        IMAGE,
        CX_SHAPE, /* stored as IMAGE once an IconSpec is built */
        NONE
    }

    /**
     * One row of the table; an iconRes of 0 makes getLocationIcon and getTileBackground return
     * null, and a smallIconRes of 0 makes getSmallIconRes return 0.
     */
    static class IconSpec {
        int labelRes;
        int iconRes;
        int smallIconRes;
        int colorRes;
        ShapeType shape;
        ShapeType smallShape;
        /**
         * The parameter order (label, color, icon, shape, small icon, small shape) differs from
         * the field order, so check the color and icon positions when adding a row. For HOME, the
         * CX_SHAPE arguments leave both shape and smallShape as IMAGE, so getLocationIcon loads
         * icon_home directly instead of layering it.
         */
        IconSpec(int labelRes, int colorRes, int iconRes, ShapeType shape, int smallIconRes, ShapeType smallShape) {
            this.labelRes = labelRes;
            this.colorRes = colorRes;
            this.iconRes = iconRes;
            this.smallIconRes = smallIconRes;
            this.shape = shape;
            this.smallShape = smallShape;
            if (shape == ShapeType.CX_SHAPE) {
                this.shape = ShapeType.IMAGE;
            }
            if (smallShape == ShapeType.CX_SHAPE) {
                this.smallShape = ShapeType.IMAGE;
            }
        }
    }

    /**
     * Keyed by StorageLocation and written only during class initialization; the JVM finishes the
     * static initializer before any other thread can call these static methods, so later reads see
     * the full map.
     */
    static HashMap<StorageLocation, IconSpec> specs;
    static {
        initLocations();
    }

    private static void initLocations() {
        // A fresh map each call; because register uses put, a location registered twice would keep
        // only its last spec.
        specs = new HashMap<StorageLocation, IconSpec>();

        register(StorageLocation.HOME, new IconSpec(R.string.location_home, R.color.shape_home, R.drawable.icon_home, ShapeType.CX_SHAPE, R.drawable.icon_home, ShapeType.CX_SHAPE));

        // LOCAL and LIBRARY are SHAPE with colorRes 0, so getLocationIcon passes 0 as the color
        // argument to createLayeredIcon.
        register(StorageLocation.LOCAL, new IconSpec(R.string.location_local, 0, R.drawable.v_home_shape_none, ShapeType.SHAPE, R.drawable.v_shape_none, ShapeType.SHAPE));

        register(StorageLocation.MAINSTORAGE, new IconSpec(R.string.location_mainstorage, R.color.shape_main_storage, R.drawable.icon_main_storage, ShapeType.CX_SHAPE, R.drawable.icon_main_storage_s, ShapeType.CX_SHAPE));
        register(StorageLocation.SDCARD, new IconSpec(R.string.location_sdcard, R.color.shape_sdcard, R.drawable.icon_sd, ShapeType.CX_SHAPE, R.drawable.icon_sd_s, ShapeType.CX_SHAPE));

        register(StorageLocation.SYSTEM, new IconSpec(R.string.location_system, R.color.shape_system, R.drawable.icon_folder_system, ShapeType.CX_SHAPE, R.drawable.v_shape_system, ShapeType.CX_SHAPE));
        register(StorageLocation.DOWNLOAD, new IconSpec(R.string.location_download, R.color.shape_download, R.drawable.icon_folder_download, ShapeType.CX_SHAPE, R.drawable.icon_folder_download_s, ShapeType.CX_SHAPE));
        register(StorageLocation.CAMERA, new IconSpec(R.string.folder_camera, R.color.shape_camera, R.drawable.icon_folder_camera, ShapeType.CX_SHAPE, R.drawable.icon_folder_camera_s, ShapeType.CX_SHAPE));

        register(StorageLocation.USBMOUNT, new IconSpec(R.string.location_usbstorage, R.color.shape_usb, R.drawable.icon_usb_storage, ShapeType.CX_SHAPE, R.drawable.icon_usb_storage_s, ShapeType.CX_SHAPE));
        register(StorageLocation.USBVOLUME, new IconSpec(R.string.location_usbstorage, R.color.shape_usb, R.drawable.icon_usb_storage, ShapeType.CX_SHAPE, R.drawable.icon_usb_storage_s, ShapeType.CX_SHAPE));
        register(StorageLocation.SDCARD_VOLUME, new IconSpec(R.string.location_sdcard, R.color.shape_sdcard, R.drawable.icon_sd, ShapeType.CX_SHAPE, R.drawable.icon_sd_s, ShapeType.CX_SHAPE));

        register(StorageLocation.USBSTORAGE, new IconSpec(R.string.location_usbstorage, R.color.shape_usb, R.drawable.icon_usb_storage_raw, ShapeType.CX_SHAPE, R.drawable.icon_usb_storage_raw_s, ShapeType.CX_SHAPE));
        register(StorageLocation.USBDOCUMENT, new IconSpec(R.string.location_usbstorage, R.color.shape_usb, R.drawable.icon_usb_storage, ShapeType.CX_SHAPE, R.drawable.icon_usb_storage_s, ShapeType.CX_SHAPE));
        register(StorageLocation.SDCARD_DOCUMENT, new IconSpec(R.string.location_sdcard, R.color.shape_sdcard, R.drawable.icon_sd, ShapeType.CX_SHAPE, R.drawable.icon_sd_s, ShapeType.CX_SHAPE));
        register(StorageLocation.ODD_DOCUMENT, new IconSpec(R.string.location_optical, R.color.shape_optical, R.drawable.icon_optical_storage, ShapeType.CX_SHAPE, R.drawable.icon_optical_storage_s, ShapeType.CX_SHAPE));
        register(StorageLocation.CHROME_DOCUMENT, new IconSpec(R.string.location_chrome, R.color.shape_chromeos, R.drawable.icon_chromeos_storage, ShapeType.CX_SHAPE, R.drawable.icon_chromeos_storage_s, ShapeType.CX_SHAPE));
        register(StorageLocation.UNKNOWN_DOCUMENT, new IconSpec(R.string.location_unclassified_storage, R.color.shape_unknown_storage, R.drawable.icon_unknown_storage, ShapeType.CX_SHAPE, R.drawable.icon_unknown_storage_s, ShapeType.CX_SHAPE));

        register(StorageLocation.LIBRARY, new IconSpec(R.string.location_library, 0, R.drawable.v_home_shape_none, ShapeType.SHAPE, R.drawable.v_shape_none, ShapeType.SHAPE));

        register(StorageLocation.IMAGE, new IconSpec(R.string.location_images, R.color.shape_image, R.drawable.v_home_shape_image, ShapeType.SHAPE, R.drawable.v_shape_image, ShapeType.SHAPE));
        register(StorageLocation.VIDEO, new IconSpec(R.string.location_video, R.color.shape_video, R.drawable.v_home_shape_video, ShapeType.SHAPE, R.drawable.v_shape_video, ShapeType.SHAPE));
        register(StorageLocation.AUDIO, new IconSpec(R.string.location_audio, R.color.shape_music, R.drawable.v_home_shape_music, ShapeType.SHAPE, R.drawable.v_shape_music, ShapeType.SHAPE));
        register(StorageLocation.DOCUMENT, new IconSpec(R.string.location_document, R.color.shape_document, R.drawable.v_home_shape_document, ShapeType.SHAPE, R.drawable.v_shape_document, ShapeType.SHAPE));
        register(StorageLocation.ARCHIVE, new IconSpec(R.string.location_archive, R.color.shape_archive, R.drawable.v_home_shape_archive, ShapeType.SHAPE, R.drawable.v_shape_archive, ShapeType.SHAPE));
        register(StorageLocation.FAVORITE, new IconSpec(R.string.location_favorite, R.color.shape_favorite, R.drawable.v_home_shape_favorite, ShapeType.SHAPE, R.drawable.v_shape_favorite, ShapeType.SHAPE));
        register(StorageLocation.NEW_FILES, new IconSpec(R.string.location_new_files, R.color.shape_new_files, R.drawable.v_home_shape_new_files, ShapeType.SHAPE, R.drawable.v_shape_new_files, ShapeType.SHAPE));

        register(StorageLocation.REMOTE, new IconSpec(R.string.location_remote, R.color.shape_remote, R.drawable.v_home_shape_remote, ShapeType.SHAPE, R.drawable.v_shape_remote, ShapeType.SHAPE));
        register(StorageLocation.FTP, new IconSpec(R.string.location_ftp, R.color.shape_network, R.drawable.icon_folder_ftp, ShapeType.CX_SHAPE, R.drawable.icon_folder_ftp_s, ShapeType.CX_SHAPE));
        register(StorageLocation.SFTP, new IconSpec(R.string.location_sftp, R.color.shape_network, R.drawable.icon_folder_sftp, ShapeType.CX_SHAPE, R.drawable.icon_folder_sftp_s, ShapeType.CX_SHAPE));
        register(StorageLocation.SMB, new IconSpec(R.string.location_smb, R.color.shape_network, R.drawable.icon_folder_lan, ShapeType.CX_SHAPE, R.drawable.icon_folder_lan_s, ShapeType.CX_SHAPE));
        register(StorageLocation.WEBDAV, new IconSpec(R.string.location_webdav, R.color.shape_network, R.drawable.icon_folder_webdav, ShapeType.CX_SHAPE, R.drawable.icon_folder_webdav_s, ShapeType.CX_SHAPE));
        register(StorageLocation.LOCAL_NETWORK, new IconSpec(R.string.location_lan, R.color.shape_network, R.drawable.icon_folder_lan, ShapeType.CX_SHAPE, R.drawable.icon_folder_lan_s, ShapeType.CX_SHAPE));

        register(StorageLocation.CLOUD, new IconSpec(R.string.location_cloud, R.color.shape_cloud, R.drawable.v_home_shape_cloud, ShapeType.SHAPE, R.drawable.v_shape_cloud, ShapeType.SHAPE));

        // Cloud providers carry no color and a large icon of type IMAGE, so getLocationIcon loads
        // the large drawable as it is; only the small icon is marked SHAPE.
        register(StorageLocation.DROPBOX, new IconSpec(R.string.location_dropbox, 0, R.drawable.cloud_icon_dropbox_l, ShapeType.IMAGE, R.drawable.cloud_icon_dropbox, ShapeType.SHAPE));
        register(StorageLocation.GOOGLEDRIVE, new IconSpec(R.string.location_googledrive, 0, R.drawable.cloud_icon_googledrive_l, ShapeType.IMAGE, R.drawable.cloud_icon_googledrive, ShapeType.SHAPE));
        register(StorageLocation.ONEDRIVE, new IconSpec(R.string.location_onedrive, 0, R.drawable.cloud_icon_onedrive_l, ShapeType.IMAGE, R.drawable.cloud_icon_onedrive, ShapeType.SHAPE));
        register(StorageLocation.YANDEX, new IconSpec(R.string.location_yandex, 0, R.drawable.cloud_icon_yandex_l, ShapeType.IMAGE, R.drawable.cloud_icon_yandex, ShapeType.SHAPE));
        register(StorageLocation.BOX, new IconSpec(R.string.location_box, 0, R.drawable.cloud_icon_box_l, ShapeType.IMAGE, R.drawable.cloud_icon_box, ShapeType.SHAPE));

        register(StorageLocation.APP, new IconSpec(R.string.location_app, R.color.shape_app, R.drawable.v_home_shape_app, ShapeType.SHAPE, R.drawable.v_shape_app, ShapeType.SHAPE));

        register(StorageLocation.SERVER, new IconSpec(R.string.location_server, R.color.shape_server, R.drawable.v_home_shape_server, ShapeType.SHAPE, R.drawable.v_shape_server, ShapeType.SHAPE));

        register(StorageLocation.ARCHIVE_VIEWER, new IconSpec(R.string.location_archive_viewer, R.color.shape_archive, R.drawable.icon_file_archive, ShapeType.CX_SHAPE, R.drawable.icon_file_archive_s, ShapeType.IMAGE));

        register(StorageLocation.ADD_NETWORK, new IconSpec(R.string.location_network, R.color.shape_add, R.drawable.v_home_shape_add, ShapeType.SHAPE, R.drawable.ic_add, ShapeType.SHAPE));
        register(StorageLocation.PREMIUM, new IconSpec(R.string.upgrade_to_premium, R.color.shape_none, R.drawable.ic_colored_crown, ShapeType.SHAPE, R.drawable.ic_colored_crown, ShapeType.SHAPE));
        register(StorageLocation.DEBUG, new IconSpec(R.string.debug, 0, R.drawable.icon_debug, ShapeType.IMAGE, R.drawable.icon_debug, ShapeType.IMAGE));

        register(StorageLocation.STORAGE_ANALYSIS, new IconSpec(R.string.location_analysis, R.color.shape_analysis, R.drawable.icon_analysis, ShapeType.CX_SHAPE, R.drawable.icon_analysis_s, ShapeType.CX_SHAPE));
        // These rows have no small icon, so getSmallIconRes returns 0 for them and
        // getLocationDrawable reports the failure and falls back to icon_folder_full_s.
        register(StorageLocation.LARGE_FILES, new IconSpec(R.string.large_files, R.color.shape_analysis, R.drawable.icon_analysis, ShapeType.CX_SHAPE, 0, ShapeType.NONE));
        register(StorageLocation.LARGE_FOLDERS, new IconSpec(R.string.large_folders, R.color.shape_analysis, R.drawable.icon_analysis, ShapeType.CX_SHAPE, 0, ShapeType.NONE));
        register(StorageLocation.APP_CACHES, new IconSpec(R.string.app_caches, R.color.shape_analysis, R.drawable.icon_analysis, ShapeType.CX_SHAPE, 0, ShapeType.NONE));
        // Unlike RECYCLE_BIN_CARD below, plain RECYCLE_BIN has no small icon.
        register(StorageLocation.RECYCLE_BIN, new IconSpec(R.string.recycle_bin, R.color.shape_recyclebin, R.drawable.icon_recycle_bin, ShapeType.CX_SHAPE, 0, ShapeType.NONE));
        register(StorageLocation.RECYCLE_BIN_CARD, new IconSpec(R.string.recycle_bin, R.color.shape_recyclebin, R.drawable.icon_recycle_bin, ShapeType.CX_SHAPE, R.drawable.icon_recycle_bin_s, ShapeType.CX_SHAPE));

        register(StorageLocation.SEARCH_RESULT, new IconSpec(R.string.search_hint, R.color.shape_none, R.drawable.ic_ab_search, ShapeType.CX_SHAPE, R.drawable.ic_ab_search, ShapeType.CX_SHAPE));

        // LAST is all zeros: getLocationIcon and getTileBackground return null for it and
        // getLabelRes returns 0.
        register(StorageLocation.LAST, new IconSpec(0, 0, 0, ShapeType.NONE, 0, ShapeType.NONE));
    }

    /**
     * Returns null for an unregistered location or one whose spec has iconRes 0. Otherwise the id
     * comes from getIconRes, not spec.iconRes, so state-dependent ids apply. For IMAGE (SHAPE),
     * v_home_shape_image is layered over bg_desktop_shape with shape_image as the last argument;
     * for MAINSTORAGE (IMAGE after conversion) the chosen icon is loaded directly.
     */
    public static Drawable getLocationIcon(Context context, StorageLocation location, Object state) {
        IconSpec spec = specs.get(location);
        if (spec == null) {
            return null;
        }
        // Checked before getIconRes runs, so a spec with iconRes 0 returns null even where
        // getIconRes would pick its own id.
        if (spec.iconRes == 0) {
            return null;
        }

        int iconRes = getIconRes(location, state);
        if (spec.shape == ShapeType.SHAPE) {
            return UiUtils.createLayeredIcon(context, R.drawable.bg_desktop_shape, iconRes, 0, spec.colorRes);
        }
        return ContextCompat.getDrawable(context, iconRes);
    }

    /**
     * Uses the same null guards as getLocationIcon. SERVER and ADD_NETWORK are layered on
     * bg_desktop2_item with the spec color and shape_invert; every other location goes on
     * bg_desktop2_no_invert with both color arguments 0, so its colorRes and shape are not used
     * here.
     */
    public static Drawable getTileBackground(Context context, StorageLocation location, Object state) {
        IconSpec spec = specs.get(location);
        if (spec == null) {
            return null;
        }
        if (spec.iconRes == 0) {
            return null;
        }

        int iconRes = getIconRes(location, state);
        if (location == StorageLocation.SERVER || location == StorageLocation.ADD_NETWORK) {
            return UiUtils.createLayeredIcon(context,
                    R.drawable.bg_desktop2_item,
                    iconRes,
                    spec.colorRes,
                    R.color.shape_invert);
        }
        return UiUtils.createLayeredIcon(context,
                R.drawable.bg_desktop2_no_invert,
                iconRes,
                0,
                0);
    }

    /**
     * Picks a drawable for a folder row. For a SYSTEM or MAINSTORAGE file whose location differs
     * from its storage root's location but whose uuid equals the root's, the root's storage icon
     * is used; otherwise a full or empty folder icon, large or small. Example: a SYSTEM file on a
     * root at SDCARD with matching uuid and large true gets getIconRes(SDCARD, null), such as
     * icon_sd or icon_sd_no.
     */
    public static Drawable getFileIcon(Context context, FileObject file, boolean folderFull, boolean large) {
        int fileIconRes = 0;
        if (file != null &&
            (file.getLocation() == StorageLocation.SYSTEM ||
             file.getLocation() == StorageLocation.MAINSTORAGE)) {

            // The cast assumes every SYSTEM or MAINSTORAGE FileObject is a LocalFileInfo; any
            // other class throws ClassCastException here.
            LocalFileInfo lfile = (LocalFileInfo)file;
            StorageRoot primaryMount = lfile.getStorageRoot();
            String volumeUuid = lfile.getUuid();
            // volumeUuid must not be null, as equals is called on it directly.
            if (file.getLocation() != primaryMount.getLocation() && volumeUuid.equals(primaryMount.getUuid())) {
                fileIconRes = getStorageIconRes(primaryMount.getLocation(), large);
            }
        }
        // Also covers a storage lookup that yields 0, so a folder icon is always the fallback.
        if (fileIconRes == 0) {
            final int folderIconRes = getFolderIconRes(folderFull, large);
            fileIconRes = folderIconRes;
        }
        return ContextCompat.getDrawable(context, fileIconRes);
    }

    /**
     * Three locations get ids computed here and ignore the table; every other location returns
     * spec.iconRes, which throws NullPointerException if the location was never registered.
     * Example: SDCARD with isExternalVolume() true while LocalManager reports no card gives
     * icon_sd_no; with isExternalVolume() false it gives icon_main_storage_no.
     */
    public static int getIconRes(StorageLocation location, Object state) {
        IconSpec spec = specs.get(location);

        // MAINSTORAGE does not check sd-card availability, so it never gets one of the _no
        // variants.
        if (location == StorageLocation.MAINSTORAGE) {
            if (location.isExternalVolume()) {
                return R.drawable.icon_sd;
            } else {
                return R.drawable.icon_main_storage;
            }
        } else if (location == StorageLocation.SDCARD) {
            if (location.isExternalVolume()) {
                if (!LocalManager.getInstance().isSdCardAvailable()) {
                    return R.drawable.icon_sd_no;
                }
                return R.drawable.icon_sd;
            } else {
                if (!LocalManager.getInstance().isSdCardAvailable()) {
                    return R.drawable.icon_main_storage_no;
                }
                return R.drawable.icon_main_storage;
            }
        } else if (location == StorageLocation.RECYCLE_BIN_CARD) {
            // A null or non-Boolean state fails instanceof and, like Boolean false, falls through
            // to the plain recycle-bin icon.
            if (state instanceof Boolean) {
                boolean full = (Boolean) state;
                if (full) {
                    return R.drawable.icon_recycle_bin_full;
                }
            }
            return R.drawable.icon_recycle_bin;
        }

        return spec.iconRes;
    }

    /**
     * Folder state and size select among the four folder drawables; the large ones have no _s
     * suffix.
     */
    private static int getFolderIconRes(boolean folderFull, boolean largeIcon) {
        if (folderFull) {
            return largeIcon ? R.drawable.icon_folder_full : R.drawable.icon_folder_full_s;
        } else {
            return largeIcon ? R.drawable.icon_folder_empty : R.drawable.icon_folder_empty_s;
        }
    }

    /**
     * Always passes a null state, so RECYCLE_BIN_CARD resolves to its plain icon here; MAINSTORAGE
     * and SDCARD ignore the state anyway.
     */
    private static int getStorageIconRes(StorageLocation volume, boolean largeIcon) {
        if (largeIcon) {
            return getIconRes(volume, null);
        } else {
            return getSmallIconRes(volume, null);
        }
    }

    /**
     * Mirrors getIconRes with the _s small variants, using the same volume, availability and
     * Boolean rules. Other locations return spec.smallIconRes, which is 0 for rows such as
     * LARGE_FILES and RECYCLE_BIN.
     */
    public static int getSmallIconRes(StorageLocation location, Object state) {
        IconSpec spec = specs.get(location);
        if (location == StorageLocation.MAINSTORAGE) {
            if (location.isExternalVolume()) {
                return R.drawable.icon_sd_s ;
            } else {
                return R.drawable.icon_main_storage_s;
            }
        } else if (location == StorageLocation.SDCARD) {
            if (location.isExternalVolume()) {
                if (!LocalManager.getInstance().isSdCardAvailable()) {
                    return R.drawable.icon_sd_no_s;
                }
                return R.drawable.icon_sd_s;
            } else {
                if (!LocalManager.getInstance().isSdCardAvailable()) {
                    return R.drawable.icon_main_storage_no_s;
                }
                return R.drawable.icon_main_storage_s;
            }
        } else if (location == StorageLocation.RECYCLE_BIN_CARD) {
            if (state instanceof Boolean) {
                boolean full = (Boolean) state;
                if (full) {
                    return R.drawable.icon_recycle_bin_full_s;
                }
            }
            return R.drawable.icon_recycle_bin_s;
        }

        return spec.smallIconRes;
    }

    /**
     * SDCARD's label follows isExternalVolume(): location_sdcard when true,
     * location_internal_storage when false, overriding the registered label. Any other location
     * returns its registered labelRes, which is 0 for LAST; an unregistered one throws
     * NullPointerException.
     */
    public static int getLabelRes(StorageLocation location) {
        if (location == StorageLocation.SDCARD) {
            if (location.isExternalVolume()) {
                return R.string.location_sdcard;
            } else {
                return R.string.location_internal_storage;
            }
        }

        IconSpec spec = specs.get(location);
        return spec.labelRes;
    }

    public static Drawable getLocationDrawable(Context context, StorageLocation location, boolean full) {
        // The full flag picks between the full and the plain small icon for RECYCLE_BIN_CARD.
        // Other locations ignore the state.
        int iconRes = getSmallIconRes(location, full);
        IconSpec spec = specs.get(location);

        Drawable resource;

        // A 0 id is not passed to getDrawable; both 0 and a null result lead to the fallback
        // below.
        resource = iconRes != 0 ? ContextCompat.getDrawable(context, iconRes) : null;
        if (resource == null) {
            // The failure is reported with the location's key before the fallback
            // icon_folder_full_s is loaded, so a missing small icon still yields a drawable.
            ErrorReport report = CrashReporter.createReport();
            report.begin();
            report.setMessage("FAILED TO LOAD LOCATION ICON");
            report.addInfo("location:" + location.getKey());
            report.send();
            resource = ContextCompat.getDrawable(context, R.drawable.icon_folder_full_s);
        }

        // mutate() gives this wrapped drawable its own state, so later tinting or bounds changes
        // by the caller do not spread to other drawables loaded from the same resource.
        resource = DrawableCompat.wrap(resource).mutate();

        // A drawable starts with empty bounds, so without this it would draw at zero size wherever
        // no view sizes it. The square is DisplayUtils.dpToPx(context, 32) pixels on each side.
        int SIZE = DisplayUtils.dpToPx(context, 32);
        resource.setBounds(0, 0, SIZE, SIZE);

        return resource;
    }

    /**
     * Does not read the table: only IMAGE, VIDEO and AUDIO have thumbnails, and every other
     * location, including null, returns null.
     */
    public static Drawable getMediaThumbnail(Context context, StorageLocation location) {
        if (location == StorageLocation.IMAGE) {
            return ContextCompat.getDrawable(context, R.drawable.media_thumb_image);
        }
        if (location == StorageLocation.VIDEO) {
            return ContextCompat.getDrawable(context, R.drawable.media_thumb_video);
        }
        if (location == StorageLocation.AUDIO) {
            return ContextCompat.getDrawable(context, R.drawable.media_thumb_music);
        }
        return null;
    }

    /**
     * Adds or replaces the spec for a location; it is called only while initLocations fills the
     * map.
     */
    private static void register(StorageLocation location, IconSpec spec) {
        specs.put(location, spec);
    }

}
