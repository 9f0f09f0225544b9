/*
 * Builds a bottom-sheet dialog that shows a file's name, path and size plus media details: for
 * images the date, pixel size and camera settings, and for videos the date, frame size, duration
 * and codecs. A factory stores the storage and two file objects in fields. createView then finds
 * the views, and onViewReady calls bindFileInfo, which picks the video or photo path by category.
 * The photo path reads EXIF from a stream on the storage. The video path asks
 * MediaMetadataRetriever and, where supported, MediaExtractor, with an asynchronous ExoPlayer pass
 * as fallback. Empty rows are collapsed by zeroing their layout height, and the storage is
 * released on destroy.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.intents.Category;
import com.sollavex.filemanager.intents.FileIntent;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.FolderItem;
import com.sollavex.filemanager.intents.StreamUtils;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.Logger2;
import com.sollavex.filemanager.viewer.CodecLoader;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * DialogFragment showing a detailed file information and exif info
 */
public class ExifInfoDialogFragment extends BaseDialogFragment {
    private static final Logger LOGGER = Logger.getLogger("FileManager.ExifInfoDialogFragment");
    /**
     * Matches any string holding a digit from 1 to 9, so an all-zero EXIF stamp such as
     * "0000:00:00 00:00:00" is treated as absent rather than parsed.
     */
    private static final Pattern NON_ZERO_DIGIT_PATTERN = Pattern.compile(".*[1-9].*");
    /**
     * Shared by every instance; parseExifDateTime resets its time zone to the current default
     * before each parse, so stamps are read as device-local time.
     */
    private static SimpleDateFormat EXIF_DATE_FORMAT =
            new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
    /**
     * Used by showExifDate for compact ISO-like stamps of the form yyyyMMdd'T'HHmmss.SSS plus a
     * zone part; the static block decides how that zone part is read.
     */
    private static SimpleDateFormat isoDateFormat;
    /**
     * Second try in showExifDate for date-only strings of the form "yyyy MM dd"; its time zone is
     * reset to the default before each parse.
     */
    private static SimpleDateFormat dateOnlyFormat;

    /**
     * Source used by openStream to read the file's bytes; released in onDestroy.
     */
    private FileStorage storage;
    /**
     * Passed to the storage when opening the input stream; no displayed text is taken from it.
     */
    private FileObject fileEntry;
    /**
     * Supplies every displayed field (path, name, size, category, last-modified fallback) and the
     * media sources for video probing.
     */
    private FileObject fileInfo;

    TextView fileNameText;
    TextView filePathText;
    TextView fileSizeText;
    TextView imageSizeText;
    TextView durationText;
    TextView detail1Text;
    TextView detail2Text;
    TextView detail3Text;
    TextView detail4Text;
    TextView exifCameraText;
    TextView exifDateTimeText;
    ImageView infoIcon;
    ImageView detailsIcon;

    static {
        // Where the settings report support for the X zone letter, the pattern takes the zone
        // offset from the string itself; if construction still throws, the fallback below is used.
        if (AppSettings.supportsIsoZonePattern()) {
            try {
                isoDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSSX", Locale.US);
            } catch(IllegalArgumentException e) {
                // nothing to do
            }
        }
        // Fallback pattern expects a literal trailing 'Z' and fixes the zone to UTC, so such
        // stamps still resolve to the right instant.
        if ( isoDateFormat == null ) {
            isoDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
            isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        dateOnlyFormat = new SimpleDateFormat("yyyy MM dd", Locale.US);
    }

    public static ExifInfoDialogFragment newInstance(FileStorage storage, FileObject fileEntry, FileObject fileInfo) {
        // The bundle stays empty; the file data lives only in the fields set by setFileData.
        Bundle args = new Bundle();

        ExifInfoDialogFragment cdf = new ExifInfoDialogFragment();
        cdf.setFileData(storage, fileEntry, fileInfo);
        cdf.setArguments(args);
        return cdf;
    }

    /**
     * Looks up the storage for a local file and fetches its object there. That looked-up object
     * becomes the stream source, and the caller's object becomes the displayed info. Returns null
     * when the lookup throws FileSystemException, so callers must handle a missing dialog.
     */
    public static ExifInfoDialogFragment newLocalFileInstance(File file, FileObject fileEntry) {
        try {
            FileStorage storage = ViewerRegistry.forFile(file);
            FileObject fi = storage.getFile(file.getAbsolutePath());
            return newInstance(storage, fi, fileEntry);
        } catch (FileSystemException e) {
            Logger2.debug("local file getFileInfo failed");
        }
        return null;
    }

    /**
     * Writes "-" when the date is zero or negative; otherwise the flag chooses date-only or
     * date-and-time formatting.
     */
    private void setDateTimeText(Context context, long date, boolean timeIncluded) {
        String dateTime = "-";
        if(date > 0) {
            if(timeIncluded) {
                dateTime = DisplayUtils.formatDateTime(context, date);
            }else{
                dateTime = DisplayUtils.formatDate(context, date);
            }
        }
        exifDateTimeText.setText(dateTime);
    }

    /**
     * Prefers the EXIF DateTime tag and falls back to the file's last-modified time when EXIF is
     * missing or parseExifDateTime returns -1; the result is always shown without the time of day.
     */
    private void showDate(Context context, ExifInterface exif) {
        long date=0;
        if ( exif != null ) {
            date = parseExifDateTime(exif);
        }
        if(date <= 0) {
            date = fileInfo.getLastModified();
        }
        setDateTimeText(context, date, false);
    }

    /**
     * Fills the camera and detail rows from EXIF and collapses what is missing. Aperture and focal
     * length show or hide as a pair, and so do ISO and exposure, so one missing value hides both
     * rows of its pair. The details icon is hidden only when no group had data.
     */
    private void showCameraInfo(ExifInterface exif) {
        String camera = "";
        String fnumber = "";
        String focallength = "";
        String iso = "";
        String exposure = "";
        boolean hasInfo = false;

        detailsIcon.setImageResource(R.drawable.ic_photo_camera);

        if ( exif != null ) {
            String model = exif.getAttribute("Model");
            String make = exif.getAttribute("Make");
            // Both tags are required; the first letter of the make is capitalised, e.g. make "xyz"
            // with model "M1" becomes "Xyz M1".
            if(make != null && model != null) {
                if( make.length() > 0 ) {
                    make = make.substring(0,1).toUpperCase() + make.substring(1);
                }
                camera = String.format("%s %s", make, model);
                exifCameraText.setText(camera);
                hasInfo = true;
            } else {
                hideView(exifCameraText);
            }
            double fnumberValue = exif.getAttributeDouble("FNumber", -1);
            if(fnumberValue > 0) {
                fnumber = String.format(Locale.US, "F%.1f", fnumberValue);
            }
            detail1Text.setText(fnumber);
            double focalLengthValue = exif.getAttributeDouble("FocalLength", -1);
            if(focalLengthValue > 0) {
                focallength = String.format(Locale.US, "%.2f mm", focalLengthValue);
            }
            detail2Text.setText(focallength);
            if (fnumberValue <= 0 || focalLengthValue <= 0) {
                hideView(detail1Text);
                hideView(detail2Text);
            } else {
                hasInfo = true;
            }

            // Newer EXIF files carry PhotographicSensitivity; ISOSpeedRatings is read only when
            // that tag is absent (-1).
            int isoValue = exif.getAttributeInt("PhotographicSensitivity", -1);
            if (isoValue == -1) {
                isoValue = exif.getAttributeInt("ISOSpeedRatings", -1);
            }
            if(isoValue > 0) {
                iso = String.format(Locale.US, "ISO %d", isoValue);
            }
            detail3Text.setText(iso);
            double exposureTimeValue = exif.getAttributeDouble("ExposureTime", -1);
            // Values below one second are shown as a reciprocal, e.g. 0.004 gives round(250) and
            // "1/250 s". One second or more is shown with one decimal, e.g. 2.5 gives "2.5 s".
            // Zero or missing gives an empty string.
            if (exposureTimeValue <= 0) {
                exposure = "";
            } else if (exposureTimeValue < 1) {
                long divisor = Math.round(1/exposureTimeValue);
                exposure = String.format(Locale.US, "1/%d s", divisor);
            } else {
                exposure = String.format(Locale.US, "%.1f s", exposureTimeValue);
            }
            detail4Text.setText(exposure);

            if (isoValue <= 0 || exposureTimeValue <= 0) {
                hideView(detail3Text);
                hideView(detail4Text);
            } else {
                hasInfo = true;
            }

            if (!hasInfo) {
                hideView(detailsIcon);
            }
        } else {
            hideDetails();
        }
    }

    /**
     * Uses the EXIF ImageWidth/ImageLength tags. If either is missing or not positive, it opens a
     * new stream and decodes only the bitmap bounds, so no pixel data is loaded. The size text
     * stays empty when neither source yields positive values.
     */
    private void showImageSize(ExifInterface exif) {
        int width = -1;
        int height = -1;

        if ( exif != null ) {
            width = exif.getAttributeInt("ImageWidth", -1);
            height = exif.getAttributeInt("ImageLength", -1);

        }
        if (width <= 0 || height <= 0) {
            InputStream in = null;
            // A second stream is needed because showPhotoInfo has already consumed and closed the
            // one it gave to ExifInterface.
            try {
                in = openStream();
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(in, null, o);
                // The bounds are copied only when both are non-negative, and the later check still
                // requires both to be positive, so a failed decode leaves the text empty.
                if (o.outWidth >= 0 && o.outHeight >= 0) {
                    width = o.outWidth;
                    height = o.outHeight;
                }
            } catch (FileSystemException e) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        String xy = "";
        if (width > 0 && height > 0) {
            xy = String.format(Locale.US, "%d x %d", width, height);
        }
        imageSizeText.setText(xy);
        // Photos have no duration, so any earlier duration text is cleared.
        durationText.setText("");
    }

    /**
     * Tries the ISO-like pattern first, which keeps the time of day, then the date-only pattern,
     * and finally the file's last-modified time. Only a successful ISO parse makes the displayed
     * text include the time.
     */
    private void showExifDate(Context context, String datetime) {
        long date = 0;
        boolean timeIncluded = false;
        if(datetime != null) {
            try {
                date = isoDateFormat.parse(datetime).getTime();
                timeIncluded = true;
            } catch(ParseException e) {
            }
            if ( date <= 0 ) {
                // The shared date-only format is switched to the current default zone before
                // parsing, so a changed device zone takes effect on the next parse.
                String formatId = dateOnlyFormat.getTimeZone().getID();
                TimeZone defaultTz = TimeZone.getDefault();
                if (formatId != null && !formatId.equals(defaultTz.getID())) {
                    dateOnlyFormat.setTimeZone(defaultTz);
                }
                try {
                    date = dateOnlyFormat.parse(datetime).getTime();
                } catch (ParseException e) {
                }
            }
        }
        if(date <= 0) {
            date = fileInfo.getLastModified();
        }
        setDateTimeText(context, date, timeIncluded);
    }

    /**
     * Shows codec rows when at least one codec name is known, writing "?" for the missing one. The
     * camera row is hidden because it belongs to photos, and all detail rows are collapsed when
     * both names are null. Rows two and four keep whatever text they already had.
     */
    private void showCodecInfo(String videoCodec, String audioCodec) {
        if(videoCodec != null || audioCodec != null) {
            showDetails();
            hideView(exifCameraText);
            detailsIcon.setImageResource(R.drawable.ic_movie_info);
            if (!TextUtils.isEmpty(videoCodec)) {
                detail1Text.setText(videoCodec);
            } else {
                detail1Text.setText("?");
            }
            if(!TextUtils.isEmpty(audioCodec)) {
                detail3Text.setText(audioCodec);
            } else {
                detail3Text.setText("?");
            }
        } else {
            hideDetails();
        }
    }

    /**
     * Parses the retriever's strings; a number format error leaves width, height or duration at
     * -1, which clears that text. For example, "1920" and "1080" give "1920 x 1080", and a
     * duration of zero or less shows nothing.
     */
    private void showVideoMetadata(String durationStr, String widthStr, String heightStr) {
        int width=-1, height=-1;
        if(widthStr != null && heightStr != null ) {
            try {
                width = Integer.parseInt(widthStr);
                height = Integer.parseInt(heightStr);
            } catch (NumberFormatException e) {
                // do nothing
            }
        }

        String xy = "";
        if(width > 0 && height > 0) {
            xy = String.format(Locale.US, "%1$s x %2$s", width, height);
        }
        imageSizeText.setText(xy);
        long duration = -1;
        if(durationStr != null) {
            try {
                duration = Long.parseLong(durationStr);
            } catch (NumberFormatException e) {
                // do nothing
            }
        }
        String durationStrv = "";
        if(duration > 0) {
            durationStrv = DisplayUtils.formatDuration(duration);
        }
        durationText.setText(durationStrv);
    }

    /**
     * Opens from offset zero on every call; the caller owns the stream and must close it.
     */
    private InputStream openStream() throws FileSystemException {
        return storage.openInputStream(fileEntry, 0L);
    }

    private void hideDetails() {
        hideView(detailsIcon);
        hideView(exifCameraText);
        hideView(detail1Text);
        hideView(detail2Text);
        hideView(detail3Text);
        hideView(detail4Text);
    }

    /**
     * Reads EXIF from a fresh stream and closes it before the display steps run. Any storage, I/O
     * or runtime failure leaves exif null, and each show method then uses its fallback:
     * last-modified date, decoded bounds, or hidden camera details.
     */
    private void showPhotoInfo(Context context) {
        infoIcon.setImageResource(R.drawable.ic_photo);

        ExifInterface exif = null;
        InputStream is = null;
        try {
            is = openStream();
            // A null stream is turned into an I/O exception so that it takes the same silent path
            // as a failed open.
            if (is == null) {
                throw new FileNotFoundException();
            }
            exif = new ExifInterface(is);
        } catch (FileSystemException e) {
        } catch (IOException e) {
        } catch (RuntimeException e) {
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch(IOException e) {
                }
            }
        }
        showDate(context, exif);
        showImageSize(exif);
        showCameraInfo(exif);
    }

    /**
     * Runs once the views exist. It needs setFileData to have run first, since fileInfo is used
     * right away.
     */
    private void bindFileInfo() {
        // Nothing is bound when getContext() returns null.
        Context context = getContext();
        if(context == null) {
            return;
        }

        filePathText.setText(fileInfo.getPath());
        fileNameText.setText(fileInfo.getName());
        fileSizeText.setText(fileInfo.getSizeText(true));

        // Only the VIDEO category takes the media-probing path; every other category, including
        // non-images, is handled as a photo.
        if (fileInfo.getCategory() == Category.VIDEO) {
            loadVideoInfo(context);
        } else {
            showPhotoInfo(context);
        }
    }

    /**
     * Collects metadata in three stages: the retriever for date, duration and size, the extractor
     * for codec names, and the ExoPlayer fallback when no codec was found. Failures in each stage
     * are caught so that later stages and the display calls still run with whatever values were
     * set.
     */
    private void loadVideoInfo(Context context) {
        infoIcon.setImageResource(R.drawable.ic_video);

        String dateTime = null;
        String width = null;
        String height = null;
        String duration = null;
        String videoCodec = null;
        String audioCodec = null;
        MediaMetadataRetriever retriver = null;
        MediaExtractor extractor = null;

        try {
            retriver = new MediaMetadataRetriever();

            // Folder items are read through a file descriptor, which is closed right after
            // setDataSource; local files are opened by absolute path. Any other kind only logs,
            // and the extract calls that follow then throw and are caught below.
            if (FileUtils.isFolderItem(fileInfo)) {
                FolderItem fi = (FolderItem) fileInfo;
                ParcelFileDescriptor pfd = fi.openFileDescriptor("r");
                try {
                    retriver.setDataSource(pfd.getFileDescriptor());
                } finally {
                    StreamUtils.closeQuietly(pfd);
                }
            } else if (FileUtils.isLocalFileInfo(fileInfo)) {
                retriver.setDataSource(fileInfo.getAbsolutePath());
            } else {
                Logger2.debug("Invalid file info : " + fileInfo.getStorageRoot().getKey());
            }
            dateTime = retriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            duration = retriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            width = retriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            height = retriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        } catch (RuntimeException|FileSystemException e) {
            e.printStackTrace();
        } finally {
            if (retriver != null) {
                try {
                    retriver.release();
                } catch (RuntimeException | java.io.IOException e) {
                }
            }
        }

        // The codec probe runs only when the settings allow MediaExtractor, so without it the
        // codec rows stay hidden.
        if(AppSettings.supportsMediaExtractor()) {
            try {
                extractor = new MediaExtractor();
                if (FileUtils.isFolderItem(fileInfo)) {
                    FolderItem fi = (FolderItem) fileInfo;
                    ParcelFileDescriptor pfd = fi.openFileDescriptor("r");
                    try {
                        extractor.setDataSource(pfd.getFileDescriptor());
                    } finally {
                        StreamUtils.closeQuietly(pfd);
                    }
                } else if (FileUtils.isLocalFileInfo(fileInfo)) {
                    extractor.setDataSource(fileInfo.getAbsolutePath());
                } else {
                    Logger2.debug("Invalid file info 2 : " + fileInfo.getStorageRoot().getKey());
                }
                int trackCount = extractor.getTrackCount();
                // Each track overwrites the earlier result for its type, so with several video or
                // audio tracks the last one that has a known codec name wins.
                for (int i = 0; i < trackCount; i++) {
                    MediaFormat trackFormat = extractor.getTrackFormat(i);
                    String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                    if (mime != null) {
                        String codec = CodecLoader.codecName(mime);
                        if (mime.startsWith("video") && !TextUtils.isEmpty(codec)) {
                            videoCodec = codec;
                        } else if (mime.startsWith("audio") && !TextUtils.isEmpty(codec)) {
                            audioCodec = codec;
                        }
                    }
                }
            } catch (FileSystemException | IOException |RuntimeException e) {
                LOGGER.severe("MediaExtractor failed to retrieve information");
                e.printStackTrace();
            }finally {
                if (extractor != null) {
                    try {
                        extractor.release();
                    } catch (RuntimeException e) {
                    }
                }
            }

            // Alternative approach for video metadata
            if (videoCodec == null && audioCodec == null) {
                // Starts an asynchronous probe; the three display calls below still run right away
                // with the values gathered so far. When its callback fires, it replaces the codec
                // rows and, if available, the size and duration rows.
                loadMediaMetadata(context);
            }
        }

        showExifDate(context, dateTime);
        showVideoMetadata(duration, width, height);
        showCodecInfo(videoCodec, audioCodec);
    }

    /**
     * Assumes the view's layout params are MarginLayoutParams; other params would throw
     * ClassCastException here and in hideView.
     */
    private void showView(View v) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    private void hideView(View v) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.height = 0;
    }

    private void setFileData(FileStorage storage, FileObject entry, FileObject info) {
        this.storage = storage;
        this.fileEntry = entry;
        this.fileInfo = info;
    }

    private void showDetails() {
        showView(detailsIcon);
        showView(exifCameraText);
        showView(detail1Text);
        showView(detail2Text);
        showView(detail3Text);
        showView(detail4Text);
    }

    /**
     * Builds a progressive ExoPlayer source for the file's URI and prepares one period, without
     * playback, to read its track formats. Only files accepted by FileUtils.isStreamable are
     * probed. Any exception during setup is caught and printed, leaving the earlier display
     * untouched.
     */
    private void loadMediaMetadata(final Context context) {
        try {
            if (!FileUtils.isStreamable(fileInfo)) {
                Logger2.debug("Invalid file info 2 : " + fileInfo.getStorageRoot().getKey());
                return;
            }
            Uri uri = FileIntent.getUri(fileInfo);
            DefaultDataSourceFactory dataSourceFactory =
                    new DefaultDataSourceFactory(context, "FileManager");
            final ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            final Timeline.Window window = new Timeline.Window();
            // Copies the first timeline window into the shared window object, so the period
            // callback can read its duration later.
            final MediaSource.MediaSourceCaller listener = new MediaSource.MediaSourceCaller() {
                @Override
                public void onSourceInfoRefreshed(MediaSource source, Timeline timeline) {
                    if (timeline != null && timeline.getWindowCount() > 0) {
                        timeline.getWindow(0, window);
                    }
                }
            };
            mediaSource.prepareSource(listener, new DefaultBandwidthMeter.Builder(context).build());

            mediaSource.createPeriod(new MediaSource.MediaPeriodId(0), new DefaultAllocator(true, 65536), 0L)
                    .prepare(new MediaPeriod.Callback() {
                @Override
                public void onPrepared(MediaPeriod mediaPeriod) {
                    try {
                        TrackGroupArray trackGroups = mediaPeriod.getTrackGroups();

                        String videoCodec = null;
                        String audioCodec = null;
                        String width = null;
                        String height = null;
                        // Scans every format in every track group; the last video format with a
                        // known codec name and positive dimensions supplies the size, and the last
                        // audio format with a known codec name supplies the audio codec.
                        for (int i = 0; i < trackGroups.length; i++) {
                            TrackGroup trackGroup = trackGroups.get(i);
                            for (int j = 0; j < trackGroup.length; j++) {
                                Format format = trackGroup.getFormat(j);
                                if (format.sampleMimeType != null) {
                                    String mime = format.sampleMimeType;
                                    String codec = CodecLoader.codecName(mime);
                                    if (mime.startsWith("video") && !TextUtils.isEmpty(codec)) {
                                        if (format.width > 0 && format.height > 0) {
                                            width = String.valueOf(format.width);
                                            height = String.valueOf(format.height);
                                        }
                                        videoCodec = codec;
                                    } else if (mime.startsWith("audio") && !TextUtils.isEmpty(codec)) {
                                        audioCodec = codec;
                                    }
                                }

                                LOGGER.fine("container:" + format.containerMimeType + ",sample:" + format.sampleMimeType + "," +
                                        format.codecs + "," + format.sampleRate + "," + format.frameRate);
                            }
                        }
                        // The period and source are released before updating the views, so they
                        // are freed even if the display calls throw.
                        mediaSource.releasePeriod(mediaPeriod);
                        mediaSource.releaseSource(listener);
                        showCodecInfo(videoCodec, audioCodec);
                        // Duration and size are updated only when the window has a non-zero
                        // duration and a video size was found. For example, a duration of
                        // 125000000 µs becomes "125000" ms for showVideoMetadata.
                        if(window.durationUs != 0L && width != null && height != null) {
                            String durationStr = String.valueOf(C.usToMs(window.durationUs));
                            showVideoMetadata(durationStr, width, height);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onContinueLoadingRequested(MediaPeriod mediaPeriod) {
                }
            }, 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewReady() {
        bindFileInfo();
    }

    @Override
    public void readArguments() {
        // Releases the storage if the fields are already set when arguments are read; onDestroy
        // also releases it.
        if ( storage != null ) {
            storage.release();
        }
    }

    @Override
    public Dialog createDialog() {
        final BottomSheetDialog dialog =
                new BottomSheetDialog(getContext(), getTheme());
        // On show, the sheet is moved to state 3 through its behavior. If the sheet's parent
        // doesn't support that behavior, IllegalArgumentException is caught and reported with the
        // parent view's id and class name.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                try {
                    View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                    if (bottomSheet != null) {
                        BottomSheetBehavior.from(bottomSheet).setState(3);
                    }
                } catch (IllegalArgumentException e) {
                    Logger2.warning("cannot expand bottom sheet");
                    String extra = "";
                    if (getView() != null && getView().getParent() != null) {
                        View parent = (View) getView().getParent();
                        extra = parent.getId() + "," + parent.getClass().getSimpleName();
                    }
                    ErrorReport report = CrashReporter.getInstance();
                    report.setMessage("BottomSheetBehavior expand");
                    report.setException(e);
                    report.setExtra(extra);
                    report.send();
                }
            }
        });
        return dialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_exif_info, container, false);
        detail1Text = root.findViewById(R.id.detail_1);
        detail2Text = root.findViewById(R.id.detail_2);
        detail3Text = root.findViewById(R.id.detail_3);
        detail4Text = root.findViewById(R.id.detail_4);
        imageSizeText = root.findViewById(R.id.image_size);
        durationText = root.findViewById(R.id.duration);
        exifCameraText = root.findViewById(R.id.exif_camera);
        exifDateTimeText = root.findViewById(R.id.exif_datetime);

        fileNameText = root.findViewById(R.id.file_name);
        fileSizeText = root.findViewById(R.id.file_size);
        filePathText = root.findViewById(R.id.file_path);

        infoIcon = root.findViewById(R.id.info_icon);
        detailsIcon = root.findViewById(R.id.details_icon);
        return root;
    }

    /**
     * Returns the DateTime tag as epoch milliseconds in the default zone, or -1 when the tag is
     * missing, all zeros, or not in the "yyyy:MM:dd HH:mm:ss" form.
     */
    public long parseExifDateTime(ExifInterface exif) {
        String dateTimeString = exif.getAttribute("DateTime");
        if ( dateTimeString == null || !NON_ZERO_DIGIT_PATTERN.matcher(dateTimeString).matches()) {
            return -1;
        }

        try {

            String formatId = EXIF_DATE_FORMAT.getTimeZone().getID();
            TimeZone defaultTz = TimeZone.getDefault();
            if (formatId != null && !formatId.equals(defaultTz.getID())) {
                EXIF_DATE_FORMAT.setTimeZone(defaultTz);
            }
            Date date = EXIF_DATE_FORMAT.parse(dateTimeString);
            return date.getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the storage each time the fragment is destroyed; the null check covers a
        // fragment whose data was never set.
        if ( storage != null ) {
            storage.release();
        }
    }

}
