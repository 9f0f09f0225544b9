/*
 * Checks that each activity the system or another app starts either finishes and hands on to
 * MainActivity or answers directly. passedOn runs an entry activity through setup, asserts it
 * finished and returns the intent it started. main then builds MainActivity from that intent and
 * idles 300 ms so the first page settles. The tests cover a GET_CONTENT pick, a cancelled
 * OPEN_DOCUMENT pick, viewing a file URI, the USB attach gate and OpenAsActivity's immediate
 * result.
 */
package com.sollavex.filemanager.mainscreen;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.LaunchActivity;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.activity.OpenAsActivity;
import com.sollavex.filemanager.activity.PickerActivity;
import com.sollavex.filemanager.activity.UsbAttachActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The activities other apps and the system start reach the main screen. */
@RunWith(RobolectricTestRunner.class)
public class EntryActivitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so the storage pages can list and read files.
     */
    @Before
    public void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the activity with the intent and returns the intent it passed on (null if none). */
    private static Intent passedOn(Class<? extends Activity> type, Intent intent) {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private static MainActivity main(Intent intent) {
        // Fails here if the entry activity handed on to anything other than MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        TestScreens.idle(Duration.ofMillis(300));
        return main;
    }

    @Test
    public void pickAFileThroughPicker() throws Exception {
        Ui.write("Documents/letter.txt", "Dear reader");
        Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        MainActivity main = main(passedOn(PickerActivity.class, get));

        // In pick mode the flow goes from the home tile into Documents, and tapping a file ends
        // the activity with a result instead of opening the file.
        Ui.tap((GridView) main.findViewById(R.id.grid), "Main storage");
        Ui.pageShowing(main, Ui.storage("").getPath());
        Ui.tap(Ui.fileList(main), "Documents");
        Ui.pageShowing(main, Ui.storage("Documents").getPath());
        Ui.tap(Ui.fileList(main), "letter.txt");

        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        // The result carries a content URI with read permission granted; reading it through the
        // content resolver returns the file's text.
        Uri picked = shadowOf(main).getResultIntent().getData();
        assertEquals("content", picked.getScheme());
        assertTrue((shadowOf(main).getResultIntent().getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(picked)) {
            // With "\\A" as delimiter the Scanner returns the whole stream as one token.
            assertEquals("Dear reader", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    public void backOnHomeCancelsAPick() throws Exception {
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*");
        MainActivity main = main(passedOn(PickerActivity.class, open));
        // Back on the home page, with no page to go up to, ends the pick with RESULT_CANCELED.
        Ui.back(main);
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
    }

    @Test
    public void viewAFileThroughLaunch() throws Exception {
        File file = Ui.write("Notes/todo.txt", "milk");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        MainActivity main = main(passedOn(LaunchActivity.class, view));

        // The file's folder is shown, and the file goes to the app that views it.
        assertNotNull(Ui.pageShowing(main, file.getParent()));
        assertEquals(Arrays.asList("todo.txt"), Ui.names(Ui.fileList(main)));
        // Besides showing the folder, the main screen starts a view intent that keeps the given
        // MIME type and whose URI reads back the file's content.
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        try (InputStream in = app.getContentResolver().openInputStream(viewer.getData())) {
            assertEquals("milk", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }

        // The music player's "open the app" lands on the audio library.
        main = main(passedOn(LaunchActivity.class, new Intent("com.example.android.uamp.open_ui")));
        // This action string selects the audio library as the current page.
        assertEquals(StorageLocation.AUDIO, main.getCurrentFragment().getFileLocation());
    }

    @Test
    public void usbAttachOpensMainOnlyWithUsbHostAfterBoot() {
        Intent attached = new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        // With the USB host feature on, the first attach passes nothing on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // Within five minutes of boot the attach comes from the boot itself.
        assertNull(passedOn(UsbAttachActivity.class, attached));
        // Advancing the main looper's clock five minutes moves past that window, and the same
        // intent now reaches MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(MainActivity.class.getName(),
                passedOn(UsbAttachActivity.class, attached).getComponent().getClassName());
        // With the feature off the attach is ignored even after the window.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        assertNull(passedOn(UsbAttachActivity.class, attached));
    }

    @Test
    public void openAsAnswersShowOpenAs() {
        // Built with no intent, OpenAsActivity finishes at once with RESULT_OK and the
        // SHOW_OPEN_AS extra set to true.
        Activity openAs = Robolectric.buildActivity(OpenAsActivity.class).setup().get();
        assertTrue(openAs.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(openAs).getResultCode());
        assertTrue(shadowOf(openAs).getResultIntent().getBooleanExtra("SHOW_OPEN_AS", false));
    }
}
