/*
 * Selects a folder holding a nested folder and two files, checks the delete dialog's count and
 * message with permanent delete already ticked, confirms, then checks that the folder is gone from
 * disk, from the recycle bin and from the page.
 */
package com.sollavex.filemanager.operation;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sollavex.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Delete from the main screen's selection: the dialog counts what goes, then deletes it for good. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    @Test
    public void deletePermanently() throws Exception {
        OperationUi ui = new OperationUi();
        ui.write("work/old/a.txt", "a");
        ui.write("work/old/deep/b.txt", "bb");
        ui.write("work/keep.txt", "k");
        ui.open("work");

        ui.select("old");
        ui.click(R.id.bottom_menu_delete);
        DialogFragment dialog = ui.waitDialog("delete", null);
        TextView count = dialog.getDialog().findViewById(R.id.delete_tv_count);
        // The count may appear later, so it waits: old and deep make 2 folders, a.txt and b.txt 2
        // files, and 1 + 2 bytes make 3 B.
        OperationUi.waitFor(() -> count.getText().toString().equals("2 folders, 2 files (3 B)"));
        assertEquals("Delete old permanently?",
                ((TextView) dialog.getDialog().findViewById(R.id.delete_tv_info)).getText().toString());
        assertTrue(((android.widget.CheckBox) dialog.getDialog().findViewById(R.id.check_permanently_delete)).isChecked());
        OperationUi.press(dialog, DialogInterface.BUTTON_POSITIVE);
        ui.waitIdle();

        assertFalse(ui.file("work/old").exists());
        assertEquals(Arrays.asList("keep.txt"), ui.list("work"));
        // A permanent delete leaves nothing in the recycle bin's dirs folder.
        assertTrue(ui.list(".$recycle_bin$/dirs").isEmpty());
        ui.waitListed(ui.file("work").getPath());
        assertEquals(Arrays.asList("keep.txt"), ui.names());
    }
}
