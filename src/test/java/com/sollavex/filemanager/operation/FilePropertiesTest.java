/*
 * Opens the properties dialog from the selection bar's more popup for a folder and for a PNG, then
 * reads its fields by view id, comparing them with the app's own format strings so the expected
 * text follows the resources.
 */
package com.sollavex.filemanager.operation;

import android.graphics.Bitmap;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sollavex.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Properties of a folder and of a picture, from the selection bar's "more" menu. */
@RunWith(RobolectricTestRunner.class)
public class FilePropertiesTest {

    @Test
    public void folderProperties() throws Exception {
        FileActionsUi ui = new FileActionsUi();
        ui.write("Docs/Trip/day1.txt", "12345");
        ui.write("Docs/Trip/photos/p1.jpg", "1234567");
        ui.file("Docs/Trip/photos/empty").mkdirs();
        ui.open("Docs");
        ui.select("Trip");
        ui.more(R.string.menu_properties);
        DialogFragment dialog = ui.waitDialog("properties", null);
        // The size and the contents come from a scan of the folder in the background.
        String contents = ui.activity.getString(R.string.file_count, 2, 2);
        OperationUi.waitFor(() -> contents.equals(text(dialog, R.id.file_contents)));

        List<String> texts = FileActionsUi.texts(dialog.getDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Trip"));
        assertEquals(ui.activity.getString(R.string.filetype_folder), text(dialog, R.id.file_type));
        // The total is 5 + 7 = 12 bytes, shown as 12 B with the byte count 12 beside it.
        assertEquals(ui.activity.getString(R.string.file_size, "12 B", "12"), text(dialog, R.id.file_size));
        // The path field shows the folder's full path in shared storage.
        assertEquals(ui.file("Docs/Trip").getPath(), text(dialog, R.id.file_path));
        assertEquals(ui.activity.getString(R.string.no), text(dialog, R.id.file_hidden));
        assertTrue(text(dialog, R.id.file_permissions).contains(ui.activity.getString(R.string.permission_write)));
        // Only that some date is shown is checked.
        assertTrue(text(dialog, R.id.file_date).length() > 0);
    }

    @Test
    public void imageProperties() throws Exception {
        FileActionsUi ui = new FileActionsUi();
        ui.file("Docs").mkdirs();
        // A real 64 by 48 PNG is written so its resolution, 64 x 48, can appear as the first extra
        // field.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(ui.file("Docs/pic.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ui.open("Docs");
        ui.select("pic.png");
        ui.more(R.string.menu_properties);
        DialogFragment dialog = ui.waitDialog("properties", null);
        assertEquals(ui.activity.getString(R.string.filetype_file), text(dialog, R.id.file_type));
        assertEquals(ui.activity.getString(R.string.dialog_entry_resolution), text(dialog, R.id.extra1_label));
        assertEquals("64 x 48", text(dialog, R.id.extra1_text));
        // For a single file the contents row is not shown.
        assertFalse(dialog.getDialog().findViewById(R.id.contents_container).isShown());
    }

    /**
     * Reads the text of a dialog field by its view id.
     */
    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }
}
