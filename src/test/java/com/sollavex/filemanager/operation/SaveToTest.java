/*
 * Checks saving content that another app shares: SaveToActivity receives the SEND or SEND_MULTIPLE
 * intent, finishes, and starts the main screen, whose running instance gets that intent through
 * onNewIntent. The user then opens a folder and presses Save in the bottom bar, which runs as a
 * command in ui.service; a name clash stops it at a command dialog. ClipboardManager2 is a shared
 * instance, so setUp resets it before each test, and the refusal test uses it to check that
 * nothing was left to paste.
 */
package com.sollavex.filemanager.operation;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.activity.SaveToActivity;
import com.sollavex.filemanager.provider.MyFileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Another app shares content (SEND / SEND_MULTIPLE); the user saves it into a folder. */
@RunWith(RobolectricTestRunner.class)
public class SaveToTest {
    /**
     * Rebuilt before each test by setUp.
     */
    private FileActionsUi ui;

    @Before
    public void setUp() throws Exception {
        ui = new FileActionsUi();
        ui.file("Docs").mkdirs();
        // Clears anything an earlier test left in the shared ClipboardManager2 instance.
        ClipboardManager2.getInstance().reset();
    }

    @Test
    public void saveSharedText() throws Exception {
        // Text with a subject is saved as a file named from the subject plus ".txt", holding the
        // text.
        share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Shopping list")
                .putExtra(Intent.EXTRA_TEXT, "milk, eggs"));
        saveInto("Docs");
        assertEquals(Arrays.asList("Shopping list.txt"), ui.list("Docs"));
        assertEquals("milk, eggs", ui.read("Docs/Shopping list.txt"));
    }

    @Test
    public void saveSharedStreamsAndClash() throws Exception {
        ui.write("Docs/p2.txt", "old");
        File p1 = ui.write("Download/p1.jpg", "jpeg bytes");
        File p2 = ui.write("Download/p2.txt", "new");
        // One stream is a content URI from MyFileProvider and the other a plain file URI, so both
        // forms are handled.
        ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(MyFileProvider.getFileUri(p1), Uri.fromFile(p2)));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        saveInto("Docs");
        // p2.txt is there already: the user is asked, and chooses another name for the new one.
        DialogFragment clash = ui.waitDialog("command_dialog", null);
        // btn_rename keeps the existing file and saves the new one under a numbered name, "p2
        // (1).txt".
        FileActionsUi.clickIn(clash, R.id.btn_rename);
        ui.waitIdle();
        assertEquals(Arrays.asList("p1.jpg", "p2 (1).txt", "p2.txt"), ui.list("Docs"));
        assertEquals("jpeg bytes", ui.read("Docs/p1.jpg"));
        assertEquals("new", ui.read("Docs/p2 (1).txt"));
        assertEquals("old", ui.read("Docs/p2.txt"));
    }

    @Test
    public void refusesFilesOfTheAppsDataDir() throws Exception {
        // The file lies in the app's own files directory and is shared as a file URI.
        File secret = new File(ui.activity.getFilesDir(), "secret.txt");
        java.nio.file.Files.write(secret.toPath(), "secret".getBytes("UTF-8"));
        SaveToActivity activity = Robolectric.buildActivity(SaveToActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(secret))).setup().get();
        // The share is refused: the activity finishes without starting the main screen, shows
        // error_file_load and leaves nothing to paste.
        OperationUi.waitFor(activity::isFinishing);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(ui.activity.getString(R.string.error_file_load), ShadowToast.getTextOfLatestToast());
        assertEquals(false, ClipboardManager2.getInstance().canPaste());
    }

    /** The share reaches SaveToActivity, which hands it to the main screen to pick a folder. */
    private void share(Intent send) throws Exception {
        SaveToActivity activity = Robolectric.buildActivity(SaveToActivity.class, send).setup().get();
        // The hand-over happens asynchronously, so the test waits until the activity finishes
        // before reading the intent it started.
        OperationUi.waitFor(activity::isFinishing);
        Intent main = shadowOf(activity).getNextStartedActivity();
        // The intent must target the running main screen's component.
        assertEquals(ui.activity.getComponentName(), main.getComponent());
        // The main screen is running (single top): the intent comes to it.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(ui.activity, main);
        OperationUi.idle();
    }

    /** Opens the folder and presses Save in the bottom bar. */
    private void saveInto(String folder) throws Exception {
        ui.open(folder);
        ui.click(R.id.bottom_menu_save);
        // Done when no command is left running, or when the clash dialog is waiting for the user.
        ui.waitFor(() -> ui.service.getCommands().isEmpty() || ui.dialog("command_dialog") != null);
    }
}
