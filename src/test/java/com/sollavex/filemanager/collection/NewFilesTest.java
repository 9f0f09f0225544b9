/*
 * Checks the new files page. It lists media and documents modified at or after local midnight ten
 * days back, newest first, with no selection mode. Files are stamped just inside, on and just
 * outside that cutoff, then the page is opened from its home tile.
 */
package com.sollavex.filemanager.collection;

import android.widget.AbsListView;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.fragment.NewFilesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

import static com.sollavex.filemanager.collection.CollectionUi.await;
import static com.sollavex.filemanager.collection.CollectionUi.file;
import static com.sollavex.filemanager.collection.CollectionUi.fileList;
import static com.sollavex.filemanager.collection.CollectionUi.names;
import static com.sollavex.filemanager.collection.CollectionUi.openTile;
import static com.sollavex.filemanager.collection.CollectionUi.start;
import static org.junit.Assert.assertEquals;

/** New files: media and documents changed since local midnight ten days back, newest first. */
@RunWith(RobolectricTestRunner.class)
public class NewFilesTest {

    @Test
    public void newFilesListsMediaAndDocumentsOfTheLastTenDays() throws Exception {
        // The cutoff is today's date minus ten days with the time of day cleared, in the default
        // time zone.
        Calendar edge = Calendar.getInstance();
        edge.add(Calendar.DATE, -10);
        edge.set(Calendar.HOUR_OF_DAY, 0);
        edge.set(Calendar.MINUTE, 0);
        edge.set(Calendar.SECOND, 0);
        edge.set(Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();
        file("Pictures/today.jpg", 100).setLastModified(now - 60_000);
        // first.jpg sits exactly on the cutoff and is listed; before.jpg one millisecond earlier
        // is not.
        file("Pictures/first.jpg", 100).setLastModified(edge.getTimeInMillis());
        file("Pictures/before.jpg", 100).setLastModified(edge.getTimeInMillis() - 1);
        file("Download/report.pdf", 100).setLastModified(now - 3_600_000);
        // data.xyz is new but of no media or document type, so it stays out.
        file("Download/data.xyz", 100);
        MainActivity main = start();

        openTile(main, StorageLocation.NEW_FILES);
        await("new files", () -> main.getCurrentFragment() instanceof NewFilesFragment
                && fileList(main).getCount() > 0);
        // Newest first: today.jpg at one minute ago, report.pdf at one hour ago, then first.jpg at
        // the cutoff.
        assertEquals(Arrays.asList("today.jpg", "report.pdf", "first.jpg"), names(fileList(main)));
        assertEquals(AbsListView.CHOICE_MODE_NONE, fileList(main).getChoiceMode());
    }
}
