/*
 * Robolectric tests that open a generated photo in ImageViewerActivity, choose Properties and read
 * the dialog fragment tagged "exif_info". properties() waits for that fragment and returns the
 * dialog's root view, which text() and shown() then query by id. One test writes a full set of
 * EXIF tags and checks how each is formatted; the other writes only a make and an F-number and
 * checks the fallbacks and the collapsed rows.
 */
package com.sollavex.filemanager.viewer;

import android.app.Dialog;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.intents.FileIntents;
import com.sollavex.filemanager.intents.FileObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Media info: the image viewer's Properties show the picture's EXIF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaInfoTest {

    /** Opens the photo in the viewer and its Properties; the sheet's view. */
    private static View properties(File photo) throws Exception {
        FileObject entry = ViewerFiles.entry(photo);
        Intent intent = FileIntents.imageViewerIntent(RuntimeEnvironment.getApplication(),
                entry.getStorageRoot(), "dcim", Collections.singletonList(entry), 0);
        // setup() runs create, start and resume; visible() attaches the window so the toolbar menu
        // and the dialog can be shown.
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().visible().get();
        TestScreens.toolbarMenu(viewer).performIdentifierAction(R.id.menu_properties, 0);
        // The fragment is added asynchronously, so the looper runs until the tag resolves; the
        // next line relies on that.
        TestScreens.idleUntil(() -> viewer.getSupportFragmentManager().findFragmentByTag("exif_info") != null);
        Dialog sheet = ((DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("exif_info")).getDialog();
        assertTrue(sheet.isShowing());
        return sheet.findViewById(R.id.file_name).getRootView();
    }

    private static String text(View sheet, int id) {
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    /** Shown: set to wrap its text; hidden: collapsed to no height. */
    private static boolean shown(View sheet, int id) {
        // Only the layout height is checked, not visibility: 0 means hidden, and any other value,
        // such as WRAP_CONTENT (-2), means shown.
        return sheet.findViewById(id).getLayoutParams().height != 0;
    }

    @Test
    public void exifOfAPhoto() throws Exception {
        File photo = ViewerFiles.image("DCIM/Camera/photo.jpg", 0xff3366cc, 640, 480);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // The make is written in lower case; the sheet is expected to capitalise it and join it to
        // the model as "Canon EOS 5D".
        exif.setAttribute(ExifInterface.TAG_MAKE, "canon");
        exif.setAttribute(ExifInterface.TAG_MODEL, "EOS 5D");
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
        // The rational 50/1 is expected back with two decimals, "50.00 mm".
        exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "50/1");
        exif.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, "400");
        // 0.008 s equals 1/125 s; the sheet is expected to show the exposure as that reciprocal.
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.008");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2021:06:05 14:30:00");
        exif.saveAttributes();

        View sheet = properties(photo);
        assertEquals("photo.jpg", text(sheet, R.id.file_name));
        assertEquals(photo.getAbsolutePath(), text(sheet, R.id.file_path));
        assertEquals("640 x 480", text(sheet, R.id.image_size));
        assertEquals("Canon EOS 5D", text(sheet, R.id.exif_camera));
        assertEquals("F2.8", text(sheet, R.id.detail_1));
        assertEquals("50.00 mm", text(sheet, R.id.detail_2));
        assertEquals("ISO 400", text(sheet, R.id.detail_3));
        assertEquals("1/125 s", text(sheet, R.id.detail_4));
        // The date is parsed with the pattern it was written in and formatted with the device's
        // date format, so the expectation does not depend on locale or time zone.
        Date taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse("2021:06:05 14:30:00");
        assertEquals(DateFormat.getDateFormat(sheet.getContext()).format(taken), text(sheet, R.id.exif_datetime));
    }

    @Test
    public void whatThePhotoLacksFallsBackOrHides() throws Exception {
        // a camera make with no model, an F-number with no focal length, no ISO/exposure, no date
        File photo = ViewerFiles.image("DCIM/Camera/plain.jpg", 0xff808080, 320, 240);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "canon");
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
        exif.saveAttributes();
        // Fixes the modification time at local midnight of a chosen day; setLastModified returns
        // false if the time can't be set, hence the assertion.
        assertTrue(photo.setLastModified(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2020-03-04").getTime()));

        View sheet = properties(photo);
        // the date the file was last changed
        assertEquals(DateFormat.getDateFormat(sheet.getContext()).format(new Date(photo.lastModified())),
                text(sheet, R.id.exif_datetime));
        // the size read from the picture itself
        assertEquals("320 x 240", text(sheet, R.id.image_size));
        // Though a make and an F-number were written, the camera row and the first two detail rows
        // are all expected collapsed.
        assertTrue(!shown(sheet, R.id.exif_camera));
        assertTrue(!shown(sheet, R.id.detail_1) && !shown(sheet, R.id.detail_2));
        assertTrue(!shown(sheet, R.id.detail_3) && !shown(sheet, R.id.detail_4));
        // With no detail row shown, the details icon is expected collapsed too.
        assertTrue(!shown(sheet, R.id.details_icon));
    }
}
