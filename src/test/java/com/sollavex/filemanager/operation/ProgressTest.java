/*
 * Robolectric tests of the progress UI of a running copy and of the result dialog of a failed
 * copy. The first test blocks the copy on a named pipe, which keeps the command STARTED. Meanwhile
 * its progress dialog is hidden, reopened from the notification's list activity and cancelled
 * there. Writing into the pipe then lets the copier notice the cancel and stop. The second test
 * removes the source between copy and paste so that the paste fails.
 */
package com.sollavex.filemanager.operation;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.activity.FileProgressActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The progress of a running command: its dialog (hide, cancel), the list of running commands, the result. */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest {

    /**
     * A copy blocked on reading a pipe is hidden, found again from the notification's list and
     * cancelled there with confirmation; it ends as cancelled and leaves the list.
     */
    @Test
    public void hideAndCancelRunningCopy() throws Exception {
        OperationUi ui = new OperationUi();
        ui.write("src/job/a.txt", "a");
        File pipe = ui.file("src/job/stream.dat");
        // mkfifo creates a named pipe, and reading from it blocks until a writer opens it, which
        // keeps the copy running. Exit code 0 requires the host to have the mkfifo tool.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        ui.file("dst").mkdirs();

        // Copies (cut is false) the whole job folder from src into dst.
        ui.paste("src", false, "dst", "job");
        // Exactly one command must exist and be started before its dialog is inspected.
        OperationUi.waitFor(() -> ui.service.getCommands().size() == 1
                && ui.service.getCommands().get(0).getState() == Command.CommandState.STARTED);
        Command copy = ui.service.getCommands().get(0);
        DialogFragment progress = ui.waitDialog("file_progress_dialog", null);
        // The From line follows the file being copied and settles on the pipe, where the copy
        // blocks. Paths are shown relative to the storage root.
        OperationUi.waitFor(() -> ((TextView) progress.getDialog().findViewById(R.id.file_progress_tv_from))
                .getText().toString().equals("From: /src/job/stream.dat"));
        assertEquals("To: /dst/job/stream.dat",
                ((TextView) progress.getDialog().findViewById(R.id.file_progress_tv_to)).getText().toString());
        OperationUi.press(progress, DialogInterface.BUTTON_POSITIVE); // Hide
        assertNull(ui.dialog("file_progress_dialog"));
        // Hiding only dismissed the dialog, and the command keeps running.
        assertEquals(Command.CommandState.STARTED, copy.getState());

        NotificationManager nm = (NotificationManager) ui.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification counts the running commands. Its content intent is replayed
        // here to build FileProgressActivity.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("1 operation running", shadowOf(notification).getContentText().toString());
        FileProgressActivity list = Robolectric.buildActivity(FileProgressActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().visible().get();
        ListView rows = list.findViewById(R.id.file_progress_lv_list);
        OperationUi.waitFor(() -> rows.getChildCount() == 1);
        assertEquals("Copying", ((TextView) rows.getChildAt(0)
                .findViewById(R.id.file_progress_item_tv_progress_type)).getText().toString());
        // Tapping the row reopens the progress dialog inside the list activity, where it is looked
        // up by tag.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        OperationUi.idle();

        DialogFragment again = OperationUi.dialog(list, "file_progress_dialog");
        OperationUi.press(again, DialogInterface.BUTTON_NEGATIVE); // Cancel
        DialogFragment confirm = OperationUi.dialog(list, "confirmcancel");
        OperationUi.press(confirm, DialogInterface.BUTTON_POSITIVE);
        // After the confirmation, the result is already CANCELLED even though the worker is still
        // blocked reading the pipe.
        assertEquals(Operation.Result.CANCELLED, copy.getResult());
        // The reader wakes up, sees the cancel after 256 KB and stops reading (the pipe breaks).
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            // 300 KB exceeds the point the comment names. The IOException thrown when the reader
            // stops and the pipe breaks is expected and ignored.
            out.write(new byte[300 * 1024]);
        } catch (IOException expected) {
        }
        // The list empties and shows its empty view once the command leaves the service.
        OperationUi.waitFor(() -> rows.getCount() == 0 && list.findViewById(R.id.file_progress_tv_empty).isShown());
        // The test waits until main storage is no longer reported in use, that is, until the copy
        // has fully ended.
        OperationUi.waitFor(() -> !com.sollavex.filemanager.service.CommandService.isInUse(
                com.sollavex.filemanager.StorageLocation.MAINSTORAGE));
        assertNull(OperationUi.dialog(list, "file_progress_dialog"));
    }

    /** A copy that fails shows the result dialog with the reason and the names that failed. */
    @Test
    public void failedCopyShowsResult() throws Exception {
        OperationUi ui = new OperationUi();
        ui.write("src/gone.txt", "g");
        ui.file("dst").mkdirs();
        ui.open("src");
        ui.select("gone.txt");
        ui.click(R.id.bottom_menu_copy);
        // The source is deleted after copy was pressed but before paste, so the copy cannot read
        // it.
        assertTrue(ui.file("src/gone.txt").delete());
        ui.open("dst");
        ui.click(R.id.bottom_menu_paste);
        ui.waitIdle();
        // The result dialog shows the summary as its message and lists each failed name as a child
        // of filenames_container.
        DialogFragment result = ui.waitDialog("result", null);
        assertEquals("Copy failed", ((TextView) result.getDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("gone.txt", ((TextView) ((android.view.ViewGroup) result.getDialog()
                .findViewById(R.id.filenames_container)).getChildAt(0)).getText().toString());
        // Nothing is written to the destination for the failed file.
        assertFalse(ui.file("dst/gone.txt").exists());
    }
}
