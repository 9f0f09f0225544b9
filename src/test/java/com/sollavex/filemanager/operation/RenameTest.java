/*
 * Drives the folder page through FileActionsUi to check single and batch rename, starting each
 * test from the Docs folder that setUp fills with a.txt, b.jpg and the folder sub. A test selects
 * items, presses the rename entry of the bottom menu, then types into the dialog found by its
 * fragment tag. Results are read back both from the page listing and from the files on disk. Two
 * cases in batchRenameNeverOverwrites skip the dialog: they build a RenameAction, hand it to the
 * page's onFileChosen and read the result from a FileActionsUi.Outcome, so the command's own name
 * check is tested apart from the dialog's.
 */
package com.sollavex.filemanager.operation;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.dialog.RenameFileDialog;
import com.sollavex.filemanager.intents.FileObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Rename and batch rename from the selection bar of a folder page. */
@RunWith(RobolectricTestRunner.class)
public class RenameTest {
    /**
     * Created fresh before each test by setUp, so no selection, dialog or file carries over
     * between tests.
     */
    private FileActionsUi ui;

    @Before
    public void setUp() throws Exception {
        // The three entries give every test a known listing; Docs is opened only after they exist,
        // so its first listing already holds them.
        ui = new FileActionsUi();
        ui.write("Docs/a.txt", "A");
        ui.write("Docs/b.jpg", "B");
        ui.file("Docs/sub").mkdirs();
        ui.open("Docs");
    }

    @Test
    public void renameOneFile() throws Exception {
        ui.select("a.txt");
        ui.click(R.id.bottom_menu_rename);
        // Waits until the fragment tagged "rename" is shown.
        DialogFragment dialog = ui.waitDialog("rename", null);
        EditText field = FileActionsUi.nameField(dialog);
        // The name is offered with its base name selected, so typing keeps the extension.
        assertEquals("a.txt", field.getText().toString());
        // A selection from 0 to 1 spans just "a", the part of "a.txt" before the dot, so typed
        // text replaces the base name and leaves ".txt".
        assertEquals(0, field.getSelectionStart());
        assertEquals(1, field.getSelectionEnd());

        // enterName types and confirms; waitIdle lets the rename finish before the page is told to
        // list Docs again.
        FileActionsUi.enterName(dialog, "notes.txt");
        ui.waitIdle();
        ui.waitListed(ui.file("Docs").getPath());
        // The listing holds three names in order, so the old name a.txt is gone and no copy was
        // left behind.
        assertEquals(Arrays.asList("b.jpg", "notes.txt", "sub"), ui.names());
        // The content "A" shows the file itself was moved under the new name rather than recreated
        // empty.
        assertEquals("A", ui.read("Docs/notes.txt"));
    }

    @Test
    public void nameChecksAndCaseOnlyRename() throws Exception {
        ui.select("a.txt");
        ui.click(R.id.bottom_menu_rename);
        DialogFragment dialog = ui.waitDialog("rename", null);
        String exists = ui.activity.getString(R.string.msg_file_exists);
        // Refused, the dialog stays open and shows why: empty, a slash, another item's name (any case).
        FileActionsUi.enterName(dialog, "  ");
        assertEquals(ui.activity.getString(R.string.file_name_cannot_be_empty), FileActionsUi.nameError(dialog));
        FileActionsUi.enterName(dialog, "x/y.txt");
        assertEquals(ui.activity.getString(R.string.contains_special_characters), FileActionsUi.nameError(dialog));
        // "B.JPG" differs from b.jpg only in letter case, yet counts as taken.
        FileActionsUi.enterName(dialog, "B.JPG");
        assertEquals(exists, FileActionsUi.nameError(dialog));
        // The same fragment instance is still shown, so each refusal left the dialog open instead
        // of closing and reopening it.
        assertSame(dialog, ui.dialog("rename"));

        // The same name in other letter case is a rename (through a temporary name).
        FileActionsUi.enterName(dialog, "A.TXT");
        ui.waitIdle();
        // The disk now holds "A.TXT" in place of "a.txt"; the content check below shows it is the
        // same file.
        assertEquals(Arrays.asList("A.TXT", "b.jpg", "sub"), ui.list("Docs"));
        assertEquals("A", ui.read("Docs/A.TXT"));
    }

    @Test
    public void libraryFileKeepsItsExtension() throws Exception {
        // Library pages (documents, images...) offer the base name only; the extension stays.
        final List<String> confirmed = new ArrayList<>();
        for (String name : new String[] {"plan.txt", "notes"}) {
            // write returns the created File; the page's operator turns its path into the
            // FileObject the dialog needs.
            FileObject file = ui.page().getOperator().getFile(ui.write("Docs/" + name, "N").getPath());
            // Built directly for the DOCUMENT location rather than from the menu, so the library
            // form of the dialog is shown.
            RenameFileDialog dialog = RenameFileDialog.newInstance(StorageLocation.DOCUMENT, file);
            // The listener receives the full confirmed name, with any extension added back by the
            // dialog.
            dialog.setListener(newName -> confirmed.add(newName));
            dialog.show(ui.activity.getSupportFragmentManager(), "library_rename");
            // Lets the dialog finish showing, so its views exist before findViewById.
            OperationUi.idle();
            TextView extension = dialog.getDialog().findViewById(R.id.file_extension);
            // For "plan.txt" the field holds "plan" and the label ".txt"; for "notes", which has
            // no dot, the field holds the whole name and the label is empty.
            assertEquals(name.equals("notes") ? "notes" : "plan", FileActionsUi.nameField(dialog).getText().toString());
            assertEquals(name.equals("notes") ? "" : ".txt", extension.getText().toString());
            FileActionsUi.enterName(dialog, "trip");
        }
        // Typing "trip" both times yields "trip.txt" and "trip", so the dialog only appends the
        // extension the file had.
        assertEquals(Arrays.asList("trip.txt", "trip"), confirmed);
    }

    @Test
    public void batchRename() throws Exception {
        // The three selected items are numbered (1) to (3) in the preview, each keeping its own
        // extension; the folder gets none.
        ui.select("sub", "a.txt", "b.jpg");
        ui.click(R.id.bottom_menu_rename);
        DialogFragment dialog = ui.waitDialog("batch_rename", null);
        // setText only updates the field, so the preview list refreshes without the dialog being
        // confirmed.
        FileActionsUi.nameField(dialog).setText("trip");
        ListView preview = dialog.getDialog().findViewById(R.id.list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < preview.getCount(); i++) {
            shown.add(preview.getItemAtPosition(i).toString());
        }
        assertEquals(Arrays.asList("trip (1)", "trip (2).txt", "trip (3).jpg"), shown);

        FileActionsUi.press(dialog, android.content.DialogInterface.BUTTON_POSITIVE);
        ui.waitIdle();
        // The names on disk match the preview exactly, so the preview shows what the command will
        // do.
        assertEquals(shown, ui.list("Docs"));
        assertTrue(ui.file("Docs/trip (1)").isDirectory());
        assertEquals("B", ui.read("Docs/trip (3).jpg"));
    }

    @Test
    public void batchRenameNeverOverwrites() throws Exception {
        // This is the name b.jpg would get as the second of the two selected items, so it clashes
        // with an unselected file.
        ui.write("Docs/trip (2).jpg", "old");
        // The page must list the new file before the dialog opens, or its name check would not
        // know about it.
        ui.page().refresh();
        ui.waitListed(ui.file("Docs").getPath());
        // A name an unselected item has: the dialog refuses it.
        ui.select("a.txt", "b.jpg");
        ui.click(R.id.bottom_menu_rename);
        DialogFragment dialog = ui.waitDialog("batch_rename", null);
        FileActionsUi.enterName(dialog, "trip");
        // The batch dialog reports the clash with the same message as a single rename.
        assertEquals(ui.activity.getString(R.string.msg_file_exists), FileActionsUi.nameError(dialog));
        assertEquals(Arrays.asList("a.txt", "b.jpg", "sub", "trip (2).jpg"), ui.list("Docs"));
        // Closed so the dialog does not stay up during the direct command runs below.
        dialog.dismiss();

        // A name taken after the dialog checked it: the command leaves both files as they are.
        FileActionsUi.Outcome outcome = new FileActionsUi.Outcome();
        // Run without a dialog, so only the command itself can refuse the taken name.
        RenameAction action = RenameAction.create();
        List<FileObject> entries = new ArrayList<>();
        entries.add(ui.page().getOperator().getFile(ui.file("Docs/b.jpg").getPath()));
        action.init(ui.page().getOperator(), entries, RenameAction.RenameMode.BATCH, outcome);
        // One name per entry, in the same order as the entries passed to init.
        action.setNames(Collections.singletonList("trip (2).jpg"));
        // Starts the action from the page as a confirmed choice, the way a dialog would.
        ui.page().onFileChosen(action, false);
        ui.waitIdle();
        assertEquals(Operation.Result.FAILURE, outcome.result);
        assertEquals(ui.activity.getString(R.string.msg_file_exists), outcome.message);
        // Neither the existing target nor the source file was touched.
        assertEquals("old", ui.read("Docs/trip (2).jpg"));
        assertEquals("B", ui.read("Docs/b.jpg"));

        // The same for a name in other letter case: the file keeps its own name.
        ui.write("Docs/A.TXT", "other");
        FileActionsUi.Outcome caseOnly = new FileActionsUi.Outcome();
        RenameAction rename = RenameAction.create();
        rename.init(ui.page().getOperator(), Collections.singletonList(
                ui.page().getOperator().getFile(ui.file("Docs/a.txt").getPath())), RenameAction.RenameMode.BATCH, caseOnly);
        rename.setNames(Collections.singletonList("A.TXT"));
        ui.page().onFileChosen(rename, false);
        ui.waitIdle();
        assertEquals(Operation.Result.FAILURE, caseOnly.result);
        // The command failed and left both files in place.
        assertEquals(Arrays.asList("A.TXT", "a.txt", "b.jpg", "sub", "trip (2).jpg"), ui.list("Docs"));
        assertEquals("A", ui.read("Docs/a.txt"));
        assertEquals("other", ui.read("Docs/A.TXT"));
    }
}
