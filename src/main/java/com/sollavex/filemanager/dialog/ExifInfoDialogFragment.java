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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.intents.Category;
import com.sollavex.filemanager.intents.FileIntent;
import com.sollavex.filemanager.intents.FileItem;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.FolderItem;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.Logger2;
import com.sollavex.filemanager.viewer.CodecNames;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import d.h.b.a.b1;
import d.h.b.a.l1.i0;
import d.h.b.a.l1.j0;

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
     * Matches only strings holding at least one digit from 1 to 9, so an all-zero placeholder
     * DateTime is rejected before parsing.
     */
    private static final Pattern NON_ZERO_DIGIT_PATTERN = Pattern.compile(".*[1-9].*");
    /**
     * Shared static instance whose zone is changed by parseExifDateTime; SimpleDateFormat keeps
     * parse state, so concurrent use from several threads is not supported by the library.
     */
    private static SimpleDateFormat EXIF_DATE_FORMAT =
            new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
    private static SimpleDateFormat isoDateFormat;
    private static SimpleDateFormat dateOnlyFormat;

    private FileStorage storage;
    private FileItem fileEntry;
    private FileItem fileInfo;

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
        // The pattern with X parses a real zone offset; where it is not supported or rejected, the
        // fallback below treats the trailing Z as a literal and pins the format to UTC so the
        // result still means UTC.
        if (AppSettings.supportsIsoZonePattern()) {
            try {
                isoDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSSX", Locale.US);
            } catch(IllegalArgumentException e) {
                // nothing to do
            }
        }
        if ( isoDateFormat == null ) {
            isoDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
            isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        dateOnlyFormat = new SimpleDateFormat("yyyy MM dd", Locale.US);
    }

    /**
     * storage and fileEntry are used to open the byte stream, while fileInfo drives every
     * displayed value and the photo/video choice.
     */
    public static ExifInfoDialogFragment newInstance(FileStorage storage, FileItem fileEntry, FileItem fileInfo) {
        Bundle args = new Bundle();

        ExifInfoDialogFragment cdf = new ExifInfoDialogFragment();
        cdf.setFileData(storage, fileEntry, fileInfo);
        cdf.e2(args);
        return cdf;
    }

    /**
     * Returns null when the file info cannot be read, so callers must check before showing the
     * dialog.
     */
    public static ExifInfoDialogFragment newLocalFileInstance(File file, FileItem fileEntry) {
        try {
            FileStorage storage = ViewerRegistry.forFile(file);
            FileItem fi = storage.getFileInfo(file.getAbsolutePath());
            return newInstance(storage, fi, fileEntry);
        } catch (FileSystemException e) {
            Logger2.debug("local file getFileInfo failed");
        }
        return null;
    }

    /**
     * A non-positive date is shown as "-".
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

    private void showDate(Context context, c.j.a.a exif) {
        long date=0;
        if ( exif != null ) {
            date = parseExifDateTime(exif);
        }
        if(date <= 0) {
            date = fileInfo.getSize();
        }
        setDateTimeText(context, date, false);
    }

    private void showCameraInfo(c.j.a.a exif) {
        String camera = "";
        String fnumber = "";
        String focallength = "";
        String iso = "";
        String exposure = "";
        boolean hasInfo = false;

        detailsIcon.setImageResource(R.drawable.ic_photo_camera);

        if ( exif != null ) {
            String model = exif.j("Model");
            String make = exif.j("Make");
            // Both make and model are required; if either is missing the camera line is hidden.
            if(make != null && model != null) {
                if( make.length() > 0 ) {
                    // Only the first letter is upper-cased, e.g. "canon" becomes "Canon"; the rest
                    // is kept as is.
                    make = make.substring(0,1).toUpperCase() + make.substring(1);
                }
                camera = String.format("%s %s", make, model);
                exifCameraText.setText(camera);
                hasInfo = true;
            } else {
                hideView(exifCameraText);
            }
            // -1 is the default when the tag is absent; any non-positive value counts as missing.
            double fnumberValue = exif.k("FNumber", -1);
            if(fnumberValue > 0) {
                fnumber = String.format(Locale.US, "F%.1f", fnumberValue);
            }
            detail1Text.setText(fnumber);
            double focalLengthValue = exif.k("FocalLength", -1);
            if(focalLengthValue > 0) {
                focallength = String.format(Locale.US, "%.2f mm", focalLengthValue);
            }
            detail2Text.setText(focallength);
            // F-number and focal length are shown or hidden as a pair, so one valid value alone is
            // hidden too.
            if (fnumberValue <= 0 || focalLengthValue <= 0) {
                hideView(detail1Text);
                hideView(detail2Text);
            } else {
                hasInfo = true;
            }

            // ISOSpeedRatings is consulted only when PhotographicSensitivity returns the -1
            // default.
            int isoValue = exif.l("PhotographicSensitivity", -1);
            if (isoValue == -1) {
                isoValue = exif.l("ISOSpeedRatings", -1);
            }
            if(isoValue > 0) {
                iso = String.format(Locale.US, "ISO %d", isoValue);
            }
            detail3Text.setText(iso);
            double exposureTimeValue = exif.k("ExposureTime", -1);
            if (exposureTimeValue <= 0) {
                exposure = "";
            } else if (exposureTimeValue < 1) {
                // Short exposures are shown as a reciprocal, e.g. 0.008 s rounds to 125 and
                // displays "1/125 s"; one second or longer shows as "2.5 s".
                long divisor = Math.round(1/exposureTimeValue);
                exposure = String.format(Locale.US, "1/%d s", divisor);
            } else {
                exposure = String.format(Locale.US, "%.1f s", exposureTimeValue);
            }
            detail4Text.setText(exposure);

            // ISO and exposure are likewise shown or hidden together.
            if (isoValue <= 0 || exposureTimeValue <= 0) {
                hideView(detail3Text);
                hideView(detail4Text);
            } else {
                hasInfo = true;
            }

            // The camera icon stays only when at least one of the camera name or a detail pair was
            // shown.
            if (!hasInfo) {
                hideView(detailsIcon);
            }
        } else {
            hideDetails();
        }
    }

    private void showImageSize(c.j.a.a exif) {
        int width = -1;
        int height = -1;

        if ( exif != null ) {
            width = exif.l("ImageWidth", -1);
            height = exif.l("ImageLength", -1);

        }
        // Falls back to decoding just the image header when EXIF gives no usable size;
        // inJustDecodeBounds reads dimensions without allocating pixels.
        if (width <= 0 || height <= 0) {
            InputStream in = null;
            try {
                in = openStream();
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(in, null, o);
                // Sizes of zero pass this check but are still filtered out by the display test
                // below.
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
        // Photos have no duration, so any previous text is cleared.
        durationText.setText("");
    }

    private void showExifDate(Context context, String datetime) {
        long date = 0;
        boolean timeIncluded = false;
        if(datetime != null) {
            try {
                date = isoDateFormat.parse(datetime).getTime();
            } catch(ParseException e) {
            }
            if ( date <= 0 ) {
                // Same reasoning as the EXIF format: the date-only string has no zone, so it is
                // parsed in whatever the current default zone is.
                String formatId = dateOnlyFormat.getTimeZone().getID();
                TimeZone defaultTz = TimeZone.getDefault();
                if (formatId != null && !formatId.equals(defaultTz.getID())) {
                    dateOnlyFormat.setTimeZone(defaultTz);
                }
                try {
                    date = dateOnlyFormat.parse(datetime).getTime();
                    timeIncluded = true;
                } catch (ParseException e) {
                }
            }
        }
        if(date <= 0) {
            date = fileInfo.getSize();
        }
        setDateTimeText(context, date, timeIncluded);
    }

    private void showCodecInfo(String videoCodec, String audioCodec) {
        // The codec section appears when at least one codec is known; a missing one is shown as
        // "?".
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

    private void showVideoMetadata(String durationStr, String widthStr, String heightStr) {
        int width=-1, height=-1;
        // Both dimensions must parse; if only the width parses, height stays -1 and no size is
        // shown.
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
        // The duration from MediaMetadataRetriever is in milliseconds; an unparsable or
        // non-positive value leaves the text empty.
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

    private void showPhotoInfo(Context context) {
        infoIcon.setImageResource(R.drawable.ic_photo);

        c.j.a.a exif = null;
        InputStream is = null;
        try {
            is = openStream();
            // A null stream is turned into an exception so it takes the same path as other open
            // failures; on any failure exif stays null and the show methods below handle null.
            if (is == null) {
                throw new FileNotFoundException();
            }
            exif = new c.j.a.a(is);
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
        // Each of these accepts a null exif and falls back or hides its views.
        showDate(context, exif);
        showImageSize(exif);
        showCameraInfo(exif);
    }

    private void bindFileInfo() {
        // Nothing is bound when e0() returns null.
        Context context = e0();
        if(context == null) {
            return;
        }

        filePathText.setText(fileInfo.getPath());
        fileNameText.setText(fileInfo.getName());
        fileSizeText.setText(fileInfo.getSizeText(true));

        // Only VIDEO items take the media path; every other category is treated as an image.
        if (fileInfo.getCategory() == Category.VIDEO) {
            loadVideoInfo(context);
        } else {
            showPhotoInfo(context);
        }
    }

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

            // The data source depends on the item kind; for other items none is set, and any
            // RuntimeException from the retriever is caught, leaving the metadata fields null.
            if (FileUtils.isFolderItem(fileInfo)) {
                FolderItem fi = (FolderItem) fileInfo;
                retriver.setDataSource(fi.openFileDescriptor().getFileDescriptor());
            } else if (FileUtils.isLocalFile(fileInfo)) {
                retriver.setDataSource(fileInfo.getLocalPath());
            } else {
                Logger2.debug("Invalid file info : " + fileInfo.getStorage().getDescription());
            }
            dateTime = retriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            duration = retriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            width = retriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            height = retriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        } catch (RuntimeException|FileSystemException e) {
            e.printStackTrace();
        } finally {
            // Released in finally so the retriever is freed even after a failed read; a failure
            // during release is ignored.
            if (retriver != null) {
                try {
                    retriver.release();
                } catch (RuntimeException e) {
                }
            }
        }

        if(AppSettings.supportsMediaExtractor()) {
            try {
                extractor = new MediaExtractor();
                if (FileUtils.isFolderItem(fileInfo)) {
                    FolderItem fi = (FolderItem) fileInfo;
                    extractor.setDataSource(fi.openFileDescriptor().getFileDescriptor());
                } else if (FileUtils.isLocalFile(fileInfo)) {
                    extractor.setDataSource(fileInfo.getLocalPath());
                } else {
                    Logger2.debug("Invalid file info 2 : " + fileInfo.getStorage().getDescription());
                }
                int trackCount = extractor.getTrackCount();
                // If several tracks share a type, the last video and last audio track with a known
                // codec name win.
                for (int i = 0; i < trackCount; i++) {
                    MediaFormat trackFormat = extractor.getTrackFormat(i);
                    String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                    if (mime != null) {
                        String codec = CodecNames.fromMimeType(mime);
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
                loadMediaMetadata(context);
            }
        }

        showExifDate(context, dateTime);
        showVideoMetadata(duration, width, height);
        showCodecInfo(videoCodec, audioCodec);
    }

    /**
     * Views are shown and hidden through layout height rather than visibility; the cast requires
     * the parent to supply MarginLayoutParams.
     */
    private void showView(View v) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Height 0 collapses the view while keeping it in the layout; showView restores WRAP_CONTENT.
     */
    private void hideView(View v) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.height = 0;
    }

    private void setFileData(FileStorage storage, FileItem entry, FileItem info) {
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

    private void loadMediaMetadata(final Context context) {
        try {
            if (!FileUtils.isStreamable(fileInfo)) {
                Logger2.debug("Invalid file info 2 : " + fileInfo.getStorage().getDescription());
                return;
            }
            Uri uri = FileIntent.getUri(fileInfo);
            com.google.android.exoplayer2.upstream.r dataSourceFactory =
                    new com.google.android.exoplayer2.upstream.r(context, "FileManager");
            final d.h.b.a.l1.a0 mediaSource = new d.h.b.a.l1.a0.a(dataSourceFactory).a(uri);
            final b1.b_2 window = new b1.b_2();
            final d.h.b.a.l1.u.b_2 listener = new d.h.b.a.l1.u.b_2() {
                @Override
                public void b(d.h.b.a.l1.u source, b1 timeline) {
                    // The window is filled only from the first entry of a non-empty timeline.
                    if (timeline != null && timeline.i() > 0) {
                        timeline.f(0, window);
                    }
                }
            };
            mediaSource.d(listener, new com.google.android.exoplayer2.upstream.p.b_2(context).a());

            mediaSource.b(new d.h.b.a.l1.u.a(0), new com.google.android.exoplayer2.upstream.o(true, 65536), 0L)
                    .q(new d.h.b.a.l1.t.a() {
                @Override
                public void d(d.h.b.a.l1.t mediaPeriod) {
                    try {
                        j0 trackGroups = mediaPeriod.r();

                        String videoCodec = null;
                        String audioCodec = null;
                        String width = null;
                        String height = null;
                        for (int i = 0; i < trackGroups.K; i++) {
                            i0 trackGroup = trackGroups.a(i);
                            for (int j = 0; j < trackGroup.K; j++) {
                                d.h.b.a.f0 format = trackGroup.a(j);
                                if (format.S != null) {
                                    String mime = format.S;
                                    String codec = CodecNames.fromMimeType(mime);
                                    if (mime.startsWith("video") && !TextUtils.isEmpty(codec)) {
                                        // Width and height are taken only from a video format
                                        // whose both dimensions are positive.
                                        if (format.X > 0 && format.Y > 0) {
                                            width = String.valueOf(format.X);
                                            height = String.valueOf(format.Y);
                                        }
                                        videoCodec = codec;
                                    } else if (mime.startsWith("audio") && !TextUtils.isEmpty(codec)) {
                                        audioCodec = codec;
                                    }
                                }

                                LOGGER.fine("container:" + format.R + ",sample:" + format.S + "," +
                                        format.O + "," + format.g0 + "," + format.Z);
                            }
                        }
                        mediaSource.c(mediaPeriod);
                        mediaSource.f(listener);
                        showCodecInfo(videoCodec, audioCodec);
                        // Duration and size are updated only when the window value is non-zero and
                        // both dimensions were found; otherwise the earlier text stays.
                        if(window.d_4 != 0L && width != null && height != null) {
                            String durationStr = String.valueOf(d.h.b.a.v.b(window.d_4));
                            showVideoMetadata(durationStr, width, height);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void f(d.h.b.a.l1.t mediaPeriod) {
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
        if ( storage != null ) {
            storage.release();
        }
    }

    @Override
    public Dialog createDialog() {
        final com.google.android.material.bottomsheet.a dialog =
                new com.google.android.material.bottomsheet.a(e0(), A2());
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                try {
                    // On show the bottom sheet is switched to a new state; an
                    // IllegalArgumentException from the behavior is reported rather than crashing
                    // the dialog.
                    View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                    if (bottomSheet != null) {
                        BottomSheetBehavior.S(bottomSheet).g0(3);
                    }
                } catch (IllegalArgumentException e) {
                    Logger2.warning("cannot expand bottom sheet");
                    String extra = "";
                    // The parent's id and class name are added to the report to identify which
                    // layout hosts the sheet.
                    if (E0() != null && E0().getParent() != null) {
                        View parent = (View) E0().getParent();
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

    public long parseExifDateTime(c.j.a.a exif) {
        String dateTimeString = exif.j("DateTime");
        // Returns -1 for a missing tag or one with no non-zero digit.
        if ( dateTimeString == null || !NON_ZERO_DIGIT_PATTERN.matcher(dateTimeString).matches()) {
            return -1;
        }

        try {

            // EXIF DateTime carries no zone, so it is read as device-local time; the zone is
            // re-checked on every call because the default zone can change while the process runs.
            String formatId = EXIF_DATE_FORMAT.getTimeZone().getID();
            TimeZone defaultTz = TimeZone.getDefault();
            if (formatId != null && !formatId.equals(defaultTz.getID())) {
                EXIF_DATE_FORMAT.setTimeZone(defaultTz);
            }
            Date date = EXIF_DATE_FORMAT.parse(dateTimeString);
            return date.getTime();
        } catch (ParseException e) {
            // -1 lets callers treat an unparsable date the same as a missing one.
            return -1;
        }
    }

    @Override
    public void e1() {
        super.e1();
        // storage is closed only when one was set.
        if ( storage != null ) {
            storage.close();
        }
    }

}
