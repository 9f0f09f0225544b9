/*
 * Checks CacheFiles.ClearCacheTask against files backdated to either side of its age limits, some
 * in a temp subdirectory and some in the internal cache. The task is started with execute, and
 * waitForResult blocks until it ends before the test checks which files remain.
 */
package com.sollavex.filemanager.background;

import android.content.Context;

import com.sollavex.filemanager.cache.CacheFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The cache cleanup the home screen starts: temp files go after 3 hours, other cache files after 14 days. */
@RunWith(RobolectricTestRunner.class)
public class CacheCleanupTest {

    @Test
    public void oldTempAndCacheFilesGoNewOnesStay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // All ages are built from this hour in milliseconds: 4 h and 2 h fall on either side of
        // the 3 h temp limit, and 15 and 13 days on either side of the 14 day cache limit.
        long hour = 3600000L;
        long now = System.currentTimeMillis();
        File temp = CacheFiles.getTempSubDir(context, "open");
        File staleTemp = file(new File(temp, "stale.pdf"), now - 4 * hour);
        File freshTemp = file(new File(temp, "fresh.pdf"), now - 2 * hour);
        File cache = CacheFiles.getInternalCacheDir(context);
        File staleCache = file(new File(cache, "thumbs/stale.png"), now - 15 * 24 * hour);
        File keptCache = file(new File(cache, "thumbs/kept.png"), now - 13 * 24 * hour);

        CacheFiles.ClearCacheTask task = new CacheFiles.ClearCacheTask(context);
        task.execute();
        task.waitForResult();

        assertFalse(staleTemp.exists());
        assertTrue(freshTemp.exists());
        assertFalse(staleCache.exists());
        assertTrue(keptCache.exists());
    }

    /**
     * Creates an empty file with its parent folders and backdates its modification time, which is
     * the age the cleanup goes by.
     */
    private static File file(File f, long modified) throws IOException {
        f.getParentFile().mkdirs();
        f.createNewFile();
        f.setLastModified(modified);
        return f;
    }
}
