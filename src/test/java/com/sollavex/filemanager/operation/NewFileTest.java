/*
 * Robolectric tests that create a folder from the page's button and an empty file from the toolbar
 * menu inside Docs. Each test then checks both the disk and the page's listing. The second test
 * also puts taken, invalid and empty names into the name dialog. It then builds a create job by
 * hand to show that the command itself refuses a name that became taken after the dialog's check.
 */
package com.sollavex.filemanager.operation;

import androidx.fragment.app.DialogFragment;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.TestScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** New folder (the page's button) and new file (its menu), with the name dialog's checks. */
@RunWith(RobolectricTestRunner.class)
public class NewFileTest {
    /**
     * Rebuilt by setUp before each test.
     */
    private FileActionsUi ui;

    @Before
    public void setUp() throws Exception {
        ui = new FileActionsUi();
        ui.write("Docs/a.txt", "A");
        ui.file("Docs/sub").mkdirs();
        // Docs must be open before any test acts, because the new item is made in the page's
        // current folder. The listing then holds a.txt and sub.
        ui.open("Docs");
    }

    @Test
    public void newFolder() throws Exception {
        ui.click(R.id.fab);
        DialogFragment dialog = ui.waitDialog("createFileName", null);
        assertTrue(FileActionsUi.texts(dialog.getDialog().getWindow().getDecorView())
                .contains(ui.activity.getString(R.string.dialog_title_new_folder)));
        FileActionsUi.enterName(dialog, "Trips 2024");
        // waitIdle lets the create command finish before the disk is checked.
        ui.waitIdle();
        assertTrue(ui.file("Docs/Trips 2024").isDirectory());
        // The names are compared only after the page has reloaded Docs.
        ui.waitListed(ui.file("Docs").getPath());
        // "Trips 2024" comes first because an ordinal string sort ranks uppercase 'T' (84) below
        // lowercase 'a' (97).
        assertEquals(Arrays.asList("Trips 2024", "a.txt", "sub"), ui.names());
    }

    @Test
    public void newFileAndTakenNames() throws Exception {
        TestScreens.toolbarMenu(ui.activity).performIdentifierAction(R.id.menu_new_file, 0);
        // The menu action posts its work, so idle runs it before the dialog is waited for.
        OperationUi.idle();
        DialogFragment dialog = ui.waitDialog("createFileName", null);
        // Taken names (a file's, a folder's, in any letter case) and bad names keep the dialog open.
        for (String taken : new String[] {"a.txt", "SUB"}) {
            FileActionsUi.enterName(dialog, taken);
            assertEquals(ui.activity.getString(R.string.msg_file_exists), FileActionsUi.nameError(dialog));
        }
        // A colon is one of the characters the dialog rejects.
        FileActionsUi.enterName(dialog, "a:b");
        assertEquals(ui.activity.getString(R.string.contains_special_characters), FileActionsUi.nameError(dialog));
        FileActionsUi.enterName(dialog, "");
        assertEquals(ui.activity.getString(R.string.file_name_cannot_be_empty), FileActionsUi.nameError(dialog));
        // The same dialog instance is still showing after the four rejected entries, so none of
        // them dismissed it.
        assertSame(dialog, ui.dialog("createFileName"));

        FileActionsUi.enterName(dialog, "todo.txt");
        ui.waitIdle();
        assertNull(ui.dialog("createFileName"));
        assertTrue(ui.file("Docs/todo.txt").isFile());
        // A new file is created empty, with length 0.
        assertEquals(0, ui.file("Docs/todo.txt").length());
        // This reads the directory itself, not the page, so it checks what reached the disk, in
        // name order.
        assertEquals(Arrays.asList("a.txt", "sub", "todo.txt"), ui.list("Docs"));

        // A name taken after the dialog checked it: the command fails and leaves the file as it is.
        FileActionsUi.Outcome outcome = new FileActionsUi.Outcome();
        CreateJobFactory job = CreateJobFactory.create();
        // The job is given the page's operator and the Docs path. Outcome records the result and
        // message the command reports.
        job.init(ui.page().getOperator(), ui.file("Docs").getPath(), false, outcome);
        job.setFileName("a.txt");
        // The job is handed to the page as the dialog would hand it, which skips the dialog's name
        // check.
        ui.page().onFileChosen(job, false);
        ui.waitIdle();
        assertEquals(Operation.Result.FAILURE, outcome.result);
        assertEquals(ui.activity.getString(R.string.msg_file_exists), outcome.message);
        // a.txt still holds "A", so the failed create did not truncate or replace it.
        assertEquals("A", ui.read("Docs/a.txt"));
    }
}
