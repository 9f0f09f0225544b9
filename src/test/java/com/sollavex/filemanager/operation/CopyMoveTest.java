/*
 * Exercises copy and move through the selection bar and the paste button, each test building its
 * own OperationUi over fresh folders in shared storage and reading files back once the work is
 * done. The boolean given to paste chooses the kind of paste: with false the source stays, with
 * true it is gone. Clashes raise a dialog tagged command_dialog, and each later waitDialog call is
 * given the dialog just answered. shownList and shownNames read whichever of the page's list or
 * grid is visible.
 */
package com.sollavex.filemanager.operation;

import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.fragment.LibraryFragment;
import com.sollavex.filemanager.intents.FileObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Copy and move from the main screen's selection: copy or cut, another folder, paste. */
@RunWith(RobolectricTestRunner.class)
public class CopyMoveTest {

    @Test
    public void copyAndMoveFolderWithFiles() throws Exception {
        OperationUi ui = new OperationUi();
        ui.write("src/album/a.txt", "a");
        ui.write("src/album/inner/b.txt", "bb");
        ui.file("dst").mkdirs();
        ui.file("moved").mkdirs();

        // A copy of the album folder brings its nested inner folder along, and the source stays
        // where it was.
        ui.paste("src", false, "dst", "album");
        ui.waitIdle();
        assertEquals("bb", ui.read("dst/album/inner/b.txt"));
        assertEquals("a", ui.read("dst/album/a.txt"));
        assertEquals("a", ui.read("src/album/a.txt"));
        ui.waitListed(ui.file("dst").getPath());
        assertEquals(Arrays.asList("album"), ui.names());

        // Passing true moves instead: the album lands in moved and src/album no longer exists.
        ui.paste("src", true, "moved", "album");
        ui.waitIdle();
        assertEquals("bb", ui.read("moved/album/inner/b.txt"));
        assertFalse(ui.file("src/album").exists());
    }

    /** The page's list or grid, whichever shows. */
    private static AbsListView shownList(OperationUi ui) {
        AbsListView list = ui.page().getView().findViewById(R.id.list);
        return list.getVisibility() == View.VISIBLE ? list : (AbsListView) ui.page().getView().findViewById(R.id.grid);
    }

    private static List<String> shownNames(OperationUi ui) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = shownList(ui).getAdapter();
        // A page whose adapter is not set yet yields an empty list, so a waitFor using it keeps
        // polling instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((FileObject) adapter.getItem(i)).getName());
        }
        return names;
    }

    /** A copied image pastes into a folder of the image library. */
    @Test
    public void copiedImagePastesIntoAnImageLibraryFolder() throws Exception {
        // An existing picture makes Pictures a folder of the image library, which is where the
        // copy is pasted.
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        Files.write(new File(pictures, "old.png").toPath(), "png".getBytes("UTF-8"));
        OperationUi ui = new OperationUi();
        ui.write("src/a.jpg", "jpeg");
        ui.open("src");
        ui.select("a.jpg");
        ui.click(R.id.bottom_menu_copy);

        // The copied file stays ready to paste while the main activity switches to the image
        // library, as the enabled paste button later shows.
        ui.activity.openLocation(StorageLocation.IMAGE, 0);
        OperationUi.waitFor(() -> ui.activity.getCurrentFragment() instanceof LibraryFragment
                && shownNames(ui).contains("Pictures"));
        AbsListView folders = shownList(ui);
        // The click passes no row view and id 0; only the position picks the folder.
        folders.performItemClick(null, shownNames(ui).indexOf("Pictures"), 0);
        OperationUi.waitFor(() -> shownNames(ui).equals(Arrays.asList("old.png")));
        assertTrue(ui.activity.findViewById(R.id.bottom_menu_paste).isEnabled());
        ui.click(R.id.bottom_menu_paste);
        ui.waitIdle();
        assertEquals("jpeg", ui.read("Pictures/a.jpg"));
    }

    /** A clash asks; skip, rename, overwrite (merge for a folder), apply to all and cancel are honoured. */
    @Test
    public void clashResolvedEachWay() throws Exception {
        OperationUi ui = new OperationUi();
        for (String name : new String[] {"a", "b", "c", "d"}) {
            ui.write("src/docs/" + name + ".txt", "new " + name);
            ui.write("dst/docs/" + name + ".txt", "old " + name);
        }

        ui.paste("src", false, "dst", "docs");
        DialogFragment merge = ui.waitDialog("command_dialog", null);
        assertEquals("docs already exists. Merge the folders?", message(merge));
        // On the folder question the overwrite button merges, and the questions then go file by
        // file.
        OperationUi.clickIn(merge, R.id.btn_overwrite);
        // The oldest child comes first: files were written a to d.
        DialogFragment a = ui.waitDialog("command_dialog", merge);
        assertEquals("a.txt already exists. Overwrite it?", message(a));
        OperationUi.clickIn(a, R.id.btn_skip);
        DialogFragment b = ui.waitDialog("command_dialog", a);
        // Rename keeps old b and writes the new copy as b (1).txt.
        OperationUi.clickIn(b, R.id.btn_rename);
        DialogFragment c = ui.waitDialog("command_dialog", b);
        // Apply to all with overwrite answers c and also d, which then asks nothing.
        OperationUi.clickIn(c, R.id.overwrite_file_dialog_cb_apply_to_all);
        OperationUi.clickIn(c, R.id.btn_overwrite);
        ui.waitIdle();
        assertEquals("old a", ui.read("dst/docs/a.txt"));
        assertEquals("old b", ui.read("dst/docs/b.txt"));
        assertEquals("new b", ui.read("dst/docs/b (1).txt"));
        assertEquals("new c", ui.read("dst/docs/c.txt"));
        assertEquals("new d", ui.read("dst/docs/d.txt"));

        // Cancel stops the paste: nothing more is written.
        ui.write("src/docs/e.txt", "new e");
        // The repeated paste clashes with docs again, and cancelling that first question stops
        // before e.txt is copied.
        ui.paste("src", false, "dst", "docs");
        DialogFragment again = ui.waitDialog("command_dialog", c);
        OperationUi.clickIn(again, R.id.btn_cancel);
        ui.waitIdle();
        assertFalse(ui.file("dst/docs/e.txt").exists());
        assertNull(ui.dialog("command_dialog"));
    }

    /** A copy into its own folder is renamed without asking; a folder pasted into itself asks (skip or cancel only). */
    @Test
    public void pasteIntoItsOwnFolderOrItself() throws Exception {
        OperationUi ui = new OperationUi();
        ui.write("work/note.txt", "n");
        ui.write("work/box/x.txt", "x");

        // A file pasted into its own folder is saved as note (1).txt with no dialog, so waitIdle
        // follows directly.
        ui.paste("work", false, "work", "note.txt");
        ui.waitIdle();
        assertEquals("n", ui.read("work/note (1).txt"));

        // Moving box into work/box would put the folder inside itself; only skip and cancel are
        // offered.
        ui.paste("work", true, "work/box", "box");
        DialogFragment inside = ui.waitDialog("command_dialog", null);
        assertTrue(message(inside).startsWith("The target folder is inside the source folder."));
        assertFalse(inside.getDialog().findViewById(R.id.btn_overwrite).isShown());
        assertFalse(inside.getDialog().findViewById(R.id.btn_rename).isShown());
        OperationUi.clickIn(inside, R.id.btn_skip);
        ui.waitIdle();
        // After skip, box keeps just its own x.txt and nothing was moved into it.
        assertEquals(Arrays.asList("x.txt"), ui.list("work/box"));
    }

    /**
     * Reads the question text of a clash dialog.
     */
    private static String message(DialogFragment dialog) {
        return ((TextView) dialog.getDialog().findViewById(R.id.message)).getText().toString();
    }
}
