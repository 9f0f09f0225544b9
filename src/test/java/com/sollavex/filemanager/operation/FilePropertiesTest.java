package com.sollavex.filemanager.operation;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sollavex.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Properties of a folder, from the selection bar's "more" menu. */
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
        assertEquals(ui.activity.getString(R.string.file_size, "12 B", "12"), text(dialog, R.id.file_size));
        assertEquals(ui.file("Docs/Trip").getPath(), text(dialog, R.id.file_path));
        assertEquals(ui.activity.getString(R.string.no), text(dialog, R.id.file_hidden));
        assertTrue(text(dialog, R.id.file_permissions).contains(ui.activity.getString(R.string.permission_write)));
        assertTrue(text(dialog, R.id.file_date).length() > 0);
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }
}
