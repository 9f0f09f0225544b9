package com.sollavex.filemanager.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Small static helpers: screen sizes and units, snackbars and dialogs, formatting, media frames
 * and art, packages and signatures, ports and addresses.
 */
public final class DisplayUtils {
    private static final String TAG = "DisplayUtils";
    private static final String APP_PACKAGE = "com.sollavex.filemanager";
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern URL_SAFE = Pattern.compile("^[A-Za-z0-9._~-]*$");
    private static final int MIN_PORT = 1024;
    private static final int MAX_PORT = 65535;

    private DisplayUtils() {
    }

    // ---- screen and units

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** The height of the activity's display, in dp. */
    public static int getScreenHeight(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return Math.round(dm.heightPixels / dm.density);
    }

    /** The longer side of the activity's display, in dp, whatever the orientation. */
    public static int getMaxScreenHeight(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return Math.round(Math.max(dm.heightPixels, dm.widthPixels) / dm.density);
    }

    public static int getScreenWidthDp(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return Math.round(dm.widthPixels / dm.density);
    }

    // ---- snackbars, dialogs, fragments

    public static Snackbar makeSnackbar(View view, int resId, int duration) {
        return Snackbar.make(view, resId, duration);
    }

    public static Snackbar makeSnackbar(View view, CharSequence text, int duration) {
        return Snackbar.make(view, text, duration);
    }

    /** A snackbar with one action button. */
    public static Snackbar makeSnackbar(View view, CharSequence text, int duration, int actionResId,
            View.OnClickListener action) {
        return Snackbar.make(view, text, duration).setAction(actionResId, action);
    }

    /**
     * Shows the dialog under the tag. After the manager has saved its state the dialog is shown
     * only when allowStateLoss is true. Returns whether it was shown.
     */
    public static boolean showDialog(FragmentManager manager, DialogFragment dialog, String tag,
            boolean allowStateLoss) {
        if (manager == null || dialog == null) {
            return false;
        }
        if (manager.isStateSaved()) {
            if (!allowStateLoss) {
                return false;
            }
            manager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        } else {
            dialog.show(manager, tag);
        }
        return true;
    }

    /**
     * True while the fragment is added to a live activity; with requireStateNotSaved, also only
     * until its state is saved (a dialog or transaction is still allowed).
     */
    public static boolean isFragmentUsable(Fragment fragment, boolean requireStateNotSaved) {
        if (fragment == null || !fragment.isAdded() || fragment.isRemoving() || fragment.isDetached()) {
            return false;
        }
        FragmentActivity activity = fragment.getActivity();
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        return !requireStateNotSaved || !fragment.isStateSaved();
    }

    // ---- services

    /**
     * Starts one of the app's services as a foreground service (Android 8 and later; the service
     * calls startForeground when it starts), and returns false instead of throwing when the system
     * refuses the start.
     */
    public static boolean startServiceSafely(Context context, Intent intent) {
        try {
            ContextCompat.startForegroundService(context, intent);
            return true;
        } catch (IllegalStateException | SecurityException e) {
            Log.w(TAG, "cannot start service " + intent.getComponent(), e);
            return false;
        }
    }

    // ---- formatting

    public static String formatDate(Context context, long time) {
        return DateFormat.getDateFormat(context).format(new Date(time));
    }

    public static String formatTime(Context context, long time) {
        return DateFormat.getTimeFormat(context).format(new Date(time));
    }

    public static String formatDateTime(Context context, long time) {
        return formatDate(context, time) + " " + formatTime(context, time);
    }

    /** A percentage from 0 to 100, e.g. 42.4 as "42%". */
    public static String formatPercent(float percent) {
        NumberFormat format = NumberFormat.getPercentInstance();
        format.setMaximumFractionDigits(0);
        return format.format(percent / 100.0);
    }

    /** Milliseconds as "m:ss" or "h:mm:ss". */
    public static String formatDuration(long millis) {
        return DateUtils.formatElapsedTime(millis / 1000);
    }

    public static String formatFileSizeShort(Context context, long size) {
        return Formatter.formatShortFileSize(context, size);
    }

    /** The index of the n-th (1-based) occurrence of ch in text, or -1. */
    public static int nthIndexOf(String text, char ch, int n) {
        int index = -1;
        for (int i = 0; i < n; i++) {
            index = text.indexOf(ch, index + 1);
            if (index < 0) {
                return -1;
            }
        }
        return index;
    }

    public static byte[] concatBytes(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static Uri toUri(String url) {
        return Uri.parse(url);
    }

    /** True for text made only of URL-unreserved characters, which needs no encoding. */
    public static boolean isUrlSafe(String text) {
        return text != null && URL_SAFE.matcher(text).matches();
    }

    // ---- media frames and art

    /**
     * A frame of a video, from a path, a file descriptor or a content uri (the first one given),
     * scaled so its longer side is at most maxSize. Null when no frame can be read.
     */
    public static Bitmap createVideoThumbnail(Context context, String path, FileDescriptor fd,
            Uri uri, int maxSize) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path != null) {
                retriever.setDataSource(path);
            } else if (fd != null) {
                retriever.setDataSource(fd);
            } else if (uri != null) {
                retriever.setDataSource(context, uri);
            } else {
                return null;
            }
            return scaleDown(retriever.getFrameAtTime(-1), maxSize);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    public static Bitmap loadVideoFrame(MediaDataSource source, int maxSize) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source);
            return scaleDown(retriever.getFrameAtTime(-1), maxSize);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /** The picture embedded in an audio file (path or file descriptor), or null. */
    public static byte[] loadAudioArt(Context context, String path, FileDescriptor fd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path != null) {
                retriever.setDataSource(path);
            } else if (fd != null) {
                retriever.setDataSource(fd);
            } else {
                return null;
            }
            return retriever.getEmbeddedPicture();
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
            // Nothing more to free.
        }
    }

    private static Bitmap scaleDown(Bitmap bitmap, int maxSize) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (longer <= maxSize || maxSize <= 0) {
            return bitmap;
        }
        float scale = maxSize / (float) longer;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    // ---- packages, signatures, device

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isDebugBuild(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** True when the app runs under another package name than its own (a repackaged copy). */
    public static boolean isTampered(Context context) {
        return !APP_PACKAGE.equals(context.getPackageName());
    }

    /** The SHA-1 digest of each signing certificate, Base64 without line breaks. */
    public static List<String> getSignatureStrings(Signature[] signatures) {
        List<String> result = new ArrayList<>();
        if (signatures == null) {
            return result;
        }
        for (Signature signature : signatures) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                result.add(Base64.encodeToString(md.digest(signature.toByteArray()), Base64.NO_WRAP));
            } catch (NoSuchAlgorithmException e) {
                Log.w(TAG, e);
            }
        }
        return result;
    }

    public static Set<String> signaturesOf(Signature[] signatures) {
        return new LinkedHashSet<>(getSignatureStrings(signatures));
    }

    /** The device id as ad and consent libraries expect it: MD5 of ANDROID_ID, upper-case hex. */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** True while a live thread of that name exists. */
    public static boolean isThreadGuardEnabled(String threadName) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && threadName.equals(thread.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the app set as default for the file's type can open it: true unless the file is
     * being opened as another type than its own.
     */
    public static boolean canUseDefaultApp(String mimeType, String openMimeType) {
        return openMimeType == null || openMimeType.equals(mimeType);
    }

    // ---- network

    /** A dotted IPv4 address. */
    public static boolean isIpAddress(String text) {
        return text != null && IPV4.matcher(text).matches();
    }

    public static boolean isValidPort(int port) {
        return port >= MIN_PORT && port <= MAX_PORT;
    }

    /** True when a server socket can be bound on the port now. */
    public static boolean isPortAvailable(int port) {
        ServerSocket socket = null;
        try {
            socket = new ServerSocket(port);
            socket.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // Closed enough.
                }
            }
        }
    }

    /** A port the system has free now, or -1. */
    public static int findFreePort() {
        ServerSocket socket = null;
        try {
            socket = new ServerSocket(0);
            return socket.getLocalPort();
        } catch (IOException e) {
            return -1;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // Closed enough.
                }
            }
        }
    }

    /** A random port above 1024 that is free now (the system's choice when none is found). */
    public static int getRandomPort() {
        Random random = new Random();
        for (int i = 0; i < 20; i++) {
            int port = MIN_PORT + 1 + random.nextInt(MAX_PORT - MIN_PORT - 1);
            if (isPortAvailable(port)) {
                return port;
            }
        }
        return findFreePort();
    }
}
