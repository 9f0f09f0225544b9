/*
 * Manages the native FFmpeg decoder libraries for the video player. It picks the first device ABI
 * out of four supported ones and extracts that ABI's glue libraries from the bundled exolibs.zip
 * asset into files/libs/<abi>. Codec libraries are installed in one of two ways: a single default
 * library is downloaded and xz-decompressed into files/codec, or a user-supplied archive is
 * unzipped into files/codec/<abi>. The load methods then System.load those files in a fixed order
 * and record success through FfmpegLibrary flags, which resetFfmpeg clears for the custom path.
 * Each install and load method first makes sure its glue library exists, installing the bundled
 * ones on demand.
 */
package com.sollavex.filemanager.viewer;

import android.content.Context;
import android.os.Build;

import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.StreamUtils;

import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CodecLoader {
    private final static Logger LOG = Logger.getLogger("FileManager.VideoPlayerHelper");

    /**
     * Reads every entry of the zip at path and returns true only when all twelve required entries
     * are present, three libraries for each of four ABIs. Extra entries are ignored, and a
     * duplicate name counts once because names go into a set. A missing or unreadable file gives
     * false.
     */
    private static boolean isCodecArchiveValid(String path) {
        List<String> entries = requiredCodecEntries();
        Set<String> foundEntries = new HashSet<>();
        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(path)));
            ZipEntry ze = zin.getNextEntry();
            while (ze != null) {
                String name = ze.getName();
                if (entries.contains(name)) {
                    foundEntries.add(name);
                }
                ze = zin.getNextEntry();
            }
            zin.closeEntry();
            zin.close();
            // The sizes can match only if every required name was seen, because foundEntries only
            // ever receives names taken from the required list.
            if (foundEntries.size() != entries.size()) {
                LOG.severe("custom codec file is not valid :" + foundEntries.size() + " != " + entries.size());
                return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Maps a MIME type to a short display name, for example video/avc to H.264 AVC. Null, unknown
     * types and strings that start with neither video nor audio all give an empty string; unknown
     * video or audio types are also logged at fine level.
     */
    public static String codecName(String codec) {
        if (codec == null) {
            return "";
        }
        if (codec.startsWith("video")) {
            switch (codec) {
                case "video/x-vnd.on2.vp8":
                    return "VP8";
                case "video/x-vnd.on2.vp9":
                    return "VP9";
                case "video/avc":
                    return "H.264 AVC";
                case "video/hevc":
                    return "H.265 HEVC";
                case "video/av01":
                    return "AV1";
                case "video/3gpp":
                    return "H.263";
                case "video/mp4v-es":
                    return "MPEG-4";
                case "video/mpeg2":
                    return "MPEG-2";
                case "video/raw":
                    return "RAW";
                default:
                    LOG.fine("unknown video codec : " + codec);
                    return "";
            }
        } else if (codec.startsWith("audio")) {
            switch (codec) {
                case "audio/mp4a-latm":
                    return "AAC";
                case "audio/mpeg":
                    return "MPEG";
                case "audio/vorbis":
                    return "Vorbis";
                case "audio/opus":
                    return "Opus";
                case "audio/ac3":
                    return "AC3";
                case "audio/eac3":
                    return "EAC3";
                case "audio/eac3-joc":
                    return "EAC3 JOC";
                case "audio/ac4":
                    return "AC4";
                case "audio/3gpp":
                    return "AMR NB";
                case "audio/amr-wb":
                    return "AMR WB";
                case "audio/flac":
                    return "FLAC";
                case "audio/g711-alaw":
                    return "G.711 A-Law";
                case "audio/g711-mlaw":
                    return "G.711 μ-Law";
                case "audio/gsm":
                    return "MS GSM";
                case "audio/raw":
                    return "RAW";
                case "audio/qcelp":
                    return "QCELP";
                default:
                    LOG.fine("unknown audio codec : " + codec);
                    return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Clears only the custom-loaded flag, so the next loadCustomCodec call runs its loads again
     * instead of returning early. The default-loaded flag is left unchanged.
     */
    public static void resetFfmpeg() {
        FfmpegLibrary.setCustomLoaded(false);
    }


    /**
     * Downloads the default library for the device ABI, decompresses it while copying and writes
     * it to files/codec/libffmpeg.exo-v1.so, returning true on success. It returns false before
     * any network access when no ABI is supported or when the bundled glue libraries cannot be
     * installed.
     */
    public static boolean downloadDefaultCodec(Context context) {
        String abi = getSupportedAbi();
        if (abi == null) {
            return false;
        }
        // The glue libraries are installed before downloading, so that a downloaded codec can
        // later be loaded together with them.
        if (!hasInstalledLibs(context, abi)) {
            if (!installBundledCodec(context, abi)) {
                return false;
            }
        }
        InputStream is = null;
        OutputStream os = null;
        File zipFile = defaultCodecFile(context);
        try {
            // The ABI is part of the path, for example arm64-v8a, so each architecture fetches its
            // own build.
            URL url = new URL("https://codec-downloads.example/defaultcodec/" + abi + "/libffmpeg.exo-v1.so.xz");
            URLConnection connection = url.openConnection();
            is = new BufferedInputStream(connection.getInputStream());
            // the downloaded library is xz-compressed
            is = new XZCompressorInputStream(is);
            os = new FileOutputStream(zipFile);
            StreamUtils.copy(is, os);
            LOG.fine("default codec download success");
            return true;
        } catch (Exception e) {
            // A failed copy could leave a truncated file, which isDefaultCodecPresent and
            // loadDefaultExternalCodec would treat as installed because they only test exists, so
            // the file is deleted.
            zipFile.delete();
            e.printStackTrace();
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e1) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                }
            }
        }
        return false;
    }

    /**
     * Resolves files/codec/<abi>/<codecName>, where installCustomCodec unzips the user's codec
     * libraries. Calling codecDir creates files/codec if needed, but the ABI subfolder is not
     * created here.
     */
    private static File codecFile(Context context, String abi, String codecName) {
        File dir = codecDir(context);
        dir = new File(dir, abi);
        return new File(dir, codecName);
    }

    /**
     * The default codec sits directly in files/codec with no ABI subfolder, since only the device
     * ABI's build is ever downloaded.
     */
    private static File defaultCodecFile(Context context) {
        File dir = codecDir(context);
        return new File(dir, "libffmpeg.exo-v1.so");
    }

    /**
     * Builds the path <download path>/ffmpeg.exo.zip from the download directory that
     * StorageLocation reports.
     */
    public static String getCodecZipPath() {
        return StorageLocation.getDownloadPath() + "/ffmpeg.exo.zip";
    }

    /**
     * Creates files/libs on first use, so that paths below it can be written.
     */
    private static File libsDir(Context context) {
        File dir = new File(context.getFilesDir(), "libs");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static File libFile(Context context, String abi, String codecName) {
        File dir = libsDir(context);
        dir = new File(dir, abi);
        return new File(dir, codecName);
    }

    private static File codecDir(Context context) {
        File dir = new File(context.getFilesDir(), "codec");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Returns the first device ABI that isSupportedAbi accepts. On API 21 and later it follows the
     * device's preference order in SUPPORTED_ABIS; below that it tries the primary CPU ABI, then
     * the secondary one. Null means none of the four is available, and every caller then returns
     * false or does nothing.
     */
    public static String getSupportedAbi() {
        if (Build.VERSION.SDK_INT < 21) {
            if (isSupportedAbi(Build.CPU_ABI)) {
                return Build.CPU_ABI;
            }
            if (isSupportedAbi(Build.CPU_ABI2)) {
                return Build.CPU_ABI2;
            }
        } else {
            for (String abi : Build.SUPPORTED_ABIS) {
                if (isSupportedAbi(abi)) {
                    return abi;
                }
            }
        }
        return null;
    }

    /**
     * Twelve names, one for each library per ABI, in the form <abi>/<library>. This matches the
     * archive entries, and after extraction under files/codec it matches the paths built by
     * codecFile.
     */
    private static List<String> requiredCodecEntries() {
        String[] result = new String[]{
                "arm64-v8a/libavcodec.so",
                "arm64-v8a/libavresample.so",
                "arm64-v8a/libavutil.so",
                "armeabi-v7a/libavcodec.so",
                "armeabi-v7a/libavresample.so",
                "armeabi-v7a/libavutil.so",
                "x86/libavcodec.so",
                "x86/libavresample.so",
                "x86/libavutil.so",
                "x86_64/libavcodec.so",
                "x86_64/libavresample.so",
                "x86_64/libavutil.so"
        };
        return Arrays.asList(result);
    }

    /**
     * Loads the user-installed codec libraries and the libex glue library for the device ABI, or
     * returns true at once if the custom flag is already set. The order is fixed: libavutil first,
     * since the other FFmpeg libraries build on it, and the glue library last.
     */
    public static boolean loadCustomCodec(Context context) {
        if (FfmpegLibrary.isCustomLoaded()) {
            return true;
        }
        String abi = getSupportedAbi();
        if (abi == null) {
            return false;
        }
        File lib = libFile(context, abi, "libex.ffmpeg.exo.so");
        if (!lib.exists()) {
            if (!installBundledCodec(context, abi)) {
                return false;
            }
        }
        try {
            // The three custom libraries come only from installCustomCodec; if any is missing
            // there is nothing to load.
            if (!isCustomCodecPresent(context)) {
                return false;
            }
            System.load(codecFile(context, abi, "libavutil.so").getAbsolutePath());
            System.load(codecFile(context, abi, "libavresample.so").getAbsolutePath());
            System.load(codecFile(context, abi, "libavcodec.so").getAbsolutePath());
            System.load(lib.getAbsolutePath());
            FfmpegLibrary.setCustomLoaded(true);
            LOG.fine("custom codec loaded");
            return true;
        } catch (Error e) {
            e.printStackTrace();
        }
        LOG.severe("custom codec load error");
        return false;
    }

    /**
     * Loads the downloaded default library and then the libfm glue library, or returns true at
     * once if the default flag is already set. It returns false when downloadDefaultCodec has not
     * yet produced the file.
     */
    public static boolean loadDefaultExternalCodec(Context context) {
        if (FfmpegLibrary.isDefaultLoaded()) {
            return true;
        }
        String abi = getSupportedAbi();
        if (abi == null) {
            return false;
        }
        File codec = defaultCodecFile(context);
        if (!codec.exists()) {
            return false;
        }
        File lib = libFile(context, abi, "libfm.ffmpeg.exo.so");
        if (!lib.exists()) {
            if (!installBundledCodec(context, abi)) {
                return false;
            }
        }
        try {
            System.load(codec.getAbsolutePath());
            System.load(lib.getAbsolutePath());
            FfmpegLibrary.setDefaultLoaded(true);
            LOG.fine("default external codec loaded");
            return true;
        } catch (Error e) {
            e.printStackTrace();
        }
        LOG.severe("default external codec load error");
        return false;
    }


    /**
     * Checks the archive at zipFile, then extracts only the device ABI's entries into files/codec,
     * which gives the files/codec/<abi>/lib*.so files that isCustomCodecPresent looks for. The
     * archive must contain all four ABIs, even though only one of them is extracted.
     */
    public static boolean installCustomCodec(Context context, String zipFile) {
        String abi = getSupportedAbi();
        if (abi == null) {
            return false;
        }
        if (!hasInstalledLibs(context, abi)) {
            if (!installBundledCodec(context, abi)) {
                return false;
            }
        }
        InputStream is = null;
        try {
            if (!isCodecArchiveValid(zipFile)) {
                return false;
            }
            File dest = codecDir(context);
            is = new FileInputStream(zipFile);
            boolean success = unzipCodecs(is, dest.getAbsolutePath(), abi);
            if (success) {
                LOG.fine("custom codec installed");
            } else {
                LOG.fine("custom codec not installed");
            }
            return success;
        } catch (Exception e) {
            LOG.fine("custom codec not installed");
            e.printStackTrace();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Extracts the device ABI's entries from the exolibs.zip asset into files/libs.
     * hasInstalledLibs sees them afterwards only if the asset holds entries such as
     * <abi>/libfm.ffmpeg.exo.so.
     */
    private static boolean installBundledCodec(Context context, String abi) {
        InputStream is = null;
        try {
            is = context.getAssets().open("exolibs.zip");
            return unzipCodecs(is, libsDir(context).getAbsolutePath(), abi);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * True only for exactly audio/ac3 or audio/opus. Any other value, null included, gives false
     * because equals is called on the literal.
     */
    public static boolean needsExternalDecoder(String mimeType) {
        return "audio/ac3".equals(mimeType) || "audio/opus".equals(mimeType);
    }

    /**
     * Checks only that the three custom codec files exist for the current ABI, not the glue
     * library and not whether they load.
     */
    public static boolean isCustomCodecPresent(Context context) {
        String abi = getSupportedAbi();
        if (abi == null) {
            return false;
        }
        File codecFile = codecFile(context, abi, "libavutil.so");
        if (!codecFile.exists()) {
            return false;
        }
        codecFile = codecFile(context, abi, "libavresample.so");
        if (!codecFile.exists()) {
            return false;
        }
        codecFile = codecFile(context, abi, "libavcodec.so");
        if (!codecFile.exists()) {
            return false;
        }
        return true;
    }

    /**
     * Removes the custom codec libraries installed by installCustomCodec.
     */
    public static void uninstallCustomCodec(Context context) {
        // Results of delete are ignored, so files that are already missing cause no error.
        // Libraries that were already loaded stay in the process, and the custom flag stays set
        // until resetFfmpeg is called.
        String abi = getSupportedAbi();
        if (abi == null) {
            return;
        }
        codecFile(context, abi, "libavutil.so").delete();
        codecFile(context, abi, "libavresample.so").delete();
        codecFile(context, abi, "libavcodec.so").delete();
    }

    /**
     * Only tests that the file exists, not that it is complete or loadable.
     */
    public static boolean isDefaultCodecPresent(Context context) {
        return defaultCodecFile(context).exists();
    }

    /**
     * True only when both glue libraries are present in files/libs/<abi>: libfm, which the default
     * codec uses, and libex, which the custom codec uses.
     */
    private static boolean hasInstalledLibs(Context context, String abi) {
        File zipFile = libFile(context, abi, "libfm.ffmpeg.exo.so");
        if (!zipFile.exists()) {
            return false;
        }
        zipFile = libFile(context, abi, "libex.ffmpeg.exo.so");
        if (!zipFile.exists()) {
            return false;
        }
        return true;
    }

    /**
     * These are the same four ABIs that requiredCodecEntries lists libraries for.
     */
    private static boolean isSupportedAbi(String abi) {
        return "armeabi-v7a".equals(abi) ||
                "x86".equals(abi) ||
                "arm64-v8a".equals(abi) ||
                "x86_64".equals(abi);
    }

    // Extracts only the archive entries whose path contains the given ABI.
    private static boolean unzipCodecs(InputStream is, String unzipDirectory, String abi) {
        ZipInputStream zin = null;
        FileOutputStream fout = null;
        try {
            File destDir = new File(unzipDirectory);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            // The canonical destination gets a trailing separator so that the prefix test below
            // rejects entries such as ../x, which resolve outside it. It also rejects sibling
            // folders whose names merely start with the same text.
            String destPath = destDir.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[1024];
            zin = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze = zin.getNextEntry();
            while (ze != null) {
                String name = ze.getName();
                File newFile = new File(unzipDirectory + File.separator + name);
                // Matching uses contains, so arm64-v8a/libavcodec.so matches the ABI arm64-v8a.
                // With the ABI x86, entries under x86_64 also contain x86 and are extracted as
                // well.
                if (name.contains(abi) && newFile.getCanonicalPath().startsWith(destPath)) {
                    LOG.fine("Unzipping to " + newFile.getAbsolutePath());
                    new File(newFile.getParent()).mkdirs();
                    if (!ze.isDirectory()) {
                        // An existing file is deleted first, so reinstalling replaces the older
                        // libraries.
                        if (newFile.exists()) {
                            newFile.delete();
                        }
                        fout = new FileOutputStream(newFile);
                        int n;
                        // read returns bytes of the current entry only and gives -1 at the entry's
                        // end, which ends the loop.
                        while ((n = zin.read(buffer)) > 0) {
                            fout.write(buffer, 0, n);
                        }
                        fout.close();
                    } else {
                        newFile.mkdir();
                    }
                }
                zin.closeEntry();
                ze = zin.getNextEntry();
            }
            zin.closeEntry();
            // Returns true even when no entry matched the ABI; only an IOException gives false.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
