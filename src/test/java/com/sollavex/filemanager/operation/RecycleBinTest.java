/*
 * Robolectric tests of deleting into the recycle bin, which sits at BIN under main storage. They
 * also cover reaching the bin from home's card or its list page, restoring with conflicts, and
 * emptying. openBin and cardRows read the two bin pages, and collect walks a view tree for them.
 * After a delete, the bin folder holds the subfolders dirs and files, a .nomedia file and one
 * index file per deleted item. The last test writes index files by hand to check which of them the
 * list shows.
 */
package com.sollavex.filemanager.operation;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.DialogFragment;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.fragment.RecycleBinCardFragment;
import com.sollavex.filemanager.fragment.RecycleBinFragment;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.StorageRoot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Delete to the recycle bin, its page, restore (with the conflict dialog) and empty. */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinTest {
    /**
     * Bin folder relative to the storage root. OperationUi.file resolves it like any other path.
     */
    private static final String BIN = ".$recycle_bin$";

    /**
     * Opens the bin's list page and waits until it shows exactly count rows, so callers must know
     * how many valid items there are.
     */
    private static void openBin(OperationUi ui, int count) throws Exception {
        ui.activity.openRecycleBin("test");
        OperationUi.waitFor(() -> ui.page() instanceof RecycleBinFragment && ui.listView().getCount() == count);
    }

    /** Names on the bin card (its rows' name views). */
    private static List<String> cardRows(OperationUi ui) {
        List<String> names = new ArrayList<>();
        collect(ui.activity.getCurrentFragment().getView(), names);
        // Sorting makes the comparison independent of the card's row order.
        Collections.sort(names);
        return names;
    }

    /**
     * Depth-first walk that adds the text of every shown view with id R.id.name. Views that are
     * hidden, or that sit under a hidden ancestor, are left out.
     */
    private static void collect(View v, List<String> names) {
        if (v.getId() == R.id.name && v.isShown()) {
            names.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), names);
            }
        }
    }

    @Test
    public void deleteToBinRestoreAndEmpty() throws Exception {
        OperationUi ui = new OperationUi();
        ui.write("work/trip/day1.txt", "sun");
        ui.write("work/memo.txt", "memo");
        ui.open("work");
        // true moves both items to the bin instead of deleting them permanently.
        ui.delete(true, "trip", "memo.txt");
        // work is left empty.
        assertEquals(Collections.emptyList(), ui.list("work"));
        assertEquals(2, ui.list(BIN).size() - 3); // two indexes beside dirs, files, .nomedia

        // Home's recycle bin tile: the card lists what was deleted, "more" opens the bin's list.
        ui.activity.openStorage(StorageRoot.of(StorageLocation.RECYCLE_BIN_CARD, 0));
        OperationUi.waitFor(() -> cardRows(ui).equals(Arrays.asList("memo.txt", "trip")));
        // The card's more button opens the bin's list page, holding both items.
        ui.click(R.id.more);
        OperationUi.waitFor(() -> ui.page() instanceof RecycleBinFragment && ui.listView().getCount() == 2);
        assertEquals(Arrays.asList("memo.txt", "trip"), ui.names());
        ui.select("trip");
        ui.click(R.id.bottom_menu_restore);
        ui.waitIdle();
        // Restore put trip back at its original path with its contents intact.
        assertEquals("sun", ui.read("work/trip/day1.txt"));
        // The list refreshes asynchronously and drops the restored item.
        OperationUi.waitFor(() -> ui.listView().getCount() == 1);
        assertEquals(Arrays.asList("memo.txt"), ui.names());

        // Back returns from the list to the card, which then shows only memo.txt.
        ui.activity.onBackPressed();
        OperationUi.waitFor(() -> cardRows(ui).equals(Arrays.asList("memo.txt")));
        ui.click(R.id.clear); // Empty
        DialogFragment empty = ui.waitDialog("delete", null);
        // The empty dialog counts the bin before confirming. memo.txt holds "memo", 4 bytes, so
        // the count reads 0 folders, 1 files (4 B).
        OperationUi.waitFor(() -> ((TextView) empty.getDialog().findViewById(R.id.delete_tv_count))
                .getText().toString().equals("0 folders, 1 files (4 B)"));
        OperationUi.press(empty, DialogInterface.BUTTON_POSITIVE);
        ui.waitIdle();
        // Emptying leaves only the bin's skeleton. Both index files are gone, trip's at restore
        // and memo's here.
        assertEquals(Arrays.asList(".nomedia", "dirs", "files"), ui.list(BIN));
        assertEquals(Collections.emptyList(), ui.list(BIN + "/files"));
        // memo.txt was destroyed, not restored.
        assertFalse(ui.file("work/memo.txt").exists());
        // An empty bin closes the card.
        OperationUi.waitFor(() -> !(ui.activity.getCurrentFragment() instanceof RecycleBinCardFragment));
    }

    /** The bin's own menu empties it too, and its list follows. */
    @Test
    public void emptyFromTheBinList() throws Exception {
        OperationUi ui = new OperationUi();
        ui.write("work/old.txt", "old");
        ui.open("work");
        ui.delete(true, "old.txt");
        openBin(ui, 1);
        // Fires the activity's options menu item. idle runs the posted dialog show.
        shadowOf(ui.activity).clickMenuItem(R.id.menu_empty);
        OperationUi.idle();
        DialogFragment empty = ui.waitDialog("delete", null);
        // The positive button appears only after the dialog has finished counting, so pressing it
        // earlier would fail.
        OperationUi.waitFor(() -> ((AlertDialog) empty.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        assertEquals("Delete everything in the recycle bin permanently?",
                ((TextView) empty.getDialog().findViewById(R.id.delete_tv_info)).getText().toString());
        OperationUi.press(empty, DialogInterface.BUTTON_POSITIVE);
        ui.waitIdle();
        OperationUi.waitFor(() -> ui.listView().getCount() == 0);
        assertEquals(Collections.emptyList(), ui.list(BIN + "/files"));
    }

    /** The original's place is taken: overwrite puts the item back over it; a folder there for a file only allows skip. */
    @Test
    public void restoreConflicts() throws Exception {
        OperationUi ui = new OperationUi();
        ui.write("work/a.txt", "recycled a");
        ui.write("work/thing", "a file");
        ui.open("work");
        ui.delete(true, "a.txt", "thing");
        // After the delete, new items take both names: a file at a.txt and a folder at thing,
        // where thing used to be a file.
        ui.write("work/a.txt", "new a");
        ui.file("work/thing").mkdirs();

        openBin(ui, 2);
        // Nothing opens from the bin: a tap selects.
        ui.tap("a.txt");
        ui.tap("thing");
        // Both taps checked rows, and neither opened anything.
        assertEquals(2, ui.listView().getCheckedItemCount());
        ui.click(R.id.bottom_menu_restore);
        DialogFragment previous = null;
        // Two conflict dialogs come one after another, and each is told apart by its message.
        // previous stops waitDialog from returning the one just answered.
        for (int i = 0; i < 2; i++) {
            DialogFragment clash = ui.waitDialog("command_dialog", previous);
            String message = ((TextView) clash.getDialog().findViewById(R.id.message)).getText().toString();
            if (message.startsWith("a.txt already exists.")) {
                OperationUi.clickIn(clash, R.id.btn_overwrite);
            } else {
                assertEquals("A folder with the same name already exists.\n\nthing", message);
                // A file cannot overwrite a folder, so only skip is offered.
                assertFalse(clash.getDialog().findViewById(R.id.btn_overwrite).isShown());
                OperationUi.clickIn(clash, R.id.btn_skip);
            }
            previous = clash;
        }
        ui.waitIdle();
        // Overwrite replaced the new a.txt with the recycled one. The skipped thing stays a
        // folder, and its file stays in the bin as the only row.
        assertEquals("recycled a", ui.read("work/a.txt"));
        assertTrue(ui.file("work/thing").isDirectory());
        OperationUi.waitFor(() -> ui.listView().getCount() == 1);
        assertEquals(Arrays.asList("thing"), ui.names());
    }

    /**
     * The bin lists an index ("F|D_time_size_n": version, original path, data path in the bin) only
     * when its data is there; an index without data is dropped after an hour, a broken or foreign
     * one is passed over.
     */
    @Test
    public void binListsValidIndexesOnly() throws Exception {
        OperationUi ui = new OperationUi();
        long now = System.currentTimeMillis();
        // Two hours before now, which is past the one-hour limit for dropping an index without
        // data.
        long old = now - 2 * 3600 * 1000;
        // The bin's only data file. "data" is 4 bytes, matching the size field 4 in the index
        // names.
        String data = ui.write(BIN + "/files/.$recycle_bin$_" + old + "_0", "data").getPath();
        // kept points at real data. outside points its data outside the bin. lost and fresh point
        // at a missing file, lost with an old time and fresh with the current one. broken has only
        // a version line. odd has a non-numeric time.
        String kept = "F_" + old + "_4_0";
        String outside = "F_" + (old + 1) + "_4_0";
        String lost = "F_" + (old + 2) + "_4_0";
        String fresh = "F_" + now + "_4_0";
        String broken = "F_" + (old + 3) + "_4_0";
        String odd = "F_x_4_0";
        // Each index holds three lines: version 1, the original path and the data path.
        ui.write(BIN + "/" + kept, "1\n" + ui.file("work/kept.txt").getPath() + "\n" + data);
        ui.write(BIN + "/" + outside, "1\n" + ui.file("work/outside.txt").getPath() + "\n" + ui.file("work/x").getPath());
        ui.write(BIN + "/" + lost, "1\n" + ui.file("work/lost.txt").getPath() + "\n" + data + "_gone");
        ui.write(BIN + "/" + fresh, "1\n" + ui.file("work/fresh.txt").getPath() + "\n" + data + "_gone");
        ui.write(BIN + "/" + broken, "1\n");
        ui.write(BIN + "/" + odd, "1\n" + ui.file("work/odd.txt").getPath() + "\n" + data);
        // broken's file time is set as old as the time in its name, so it is past the hour by
        // either measure.
        ui.file(BIN + "/" + broken).setLastModified(old);

        openBin(ui, 1);
        assertEquals(Arrays.asList("kept.txt"), ui.names());
        FileObject item = (FileObject) ui.listView().getItemAtPosition(0);
        // The data file was written just now, so this old value comes from the time in the index
        // name. The size 4 matches both the size field and the data.
        assertEquals(old, item.getLastModified());
        assertEquals(4, item.getSize());
        // lost and broken were deleted from disk, while fresh, which is under an hour old, and
        // outside and odd, which are passed over, remain. dirs and .nomedia never appear.
        assertEquals(Arrays.asList(kept, outside, fresh, odd, "files"), ui.list(BIN));
    }
}
