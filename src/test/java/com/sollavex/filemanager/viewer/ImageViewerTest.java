/*
 * Generates three solid-colour images of different sizes in one folder and opens
 * ImageViewerActivity through FileIntents.imageViewerIntent at a chosen index. It checks the
 * pager's page count, the activity title and the colour drawn at the screen centre as pages
 * change. It also checks that the same intent used a second time makes the viewer finish at once.
 * Native graphics mode is needed so drawing produces real pixels.
 */
package com.sollavex.filemanager.viewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.intents.FileIntents;
import com.sollavex.filemanager.intents.FileObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The image viewer: the folder's images, one page each, from the one chosen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

    /**
     * The start index picks the first page shown. The storage root comes from the first entry, and
     * "Trip" is the folder name passed along.
     */
    private static Intent viewerIntent(int start) throws Exception {
        List<FileObject> images = new ArrayList<>();
        images.add(ViewerFiles.entry(ViewerFiles.image("Pictures/Trip/a.png", 0xffff0000, 300, 200)));
        images.add(ViewerFiles.entry(ViewerFiles.image("Pictures/Trip/b.jpg", 0xff00ff00, 200, 300)));
        images.add(ViewerFiles.entry(ViewerFiles.image("Pictures/Trip/c.png", 0xff0000ff, 120, 120)));
        return FileIntents.imageViewerIntent(RuntimeEnvironment.getApplication(),
                images.get(0).getStorageRoot(), "Trip", images, start);
    }

    /** The colour in the middle of the screen once the page in front has drawn its picture. */
    private static int shownColor(ImageViewerActivity viewer) throws InterruptedException {
        View window = viewer.getWindow().getDecorView();
        // A bitmap the size of the window, into which the whole view tree is drawn on each
        // attempt.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        int[] color = new int[1];
        assertTrue("picture shown", TestScreens.idleUntil(() -> {
            // Clearing to zero before each draw keeps pixels from an earlier attempt from
            // counting.
            screen.eraseColor(0);
            window.draw(new Canvas(screen));
            color[0] = screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
            // Masking drops alpha, so the loop waits until the centre pixel has any red, green or
            // blue. Each channel is then snapped to 0 or 255 at 128; for example, a JPEG green
            // with channels 3, 253, 1 becomes pure green.
            return (color[0] & 0xffffff) != 0;
        }));
        // the main channel only (JPEG shifts colours a little)
        return Color.rgb(Color.red(color[0]) > 128 ? 255 : 0, Color.green(color[0]) > 128 ? 255 : 0,
                Color.blue(color[0]) > 128 ? 255 : 0);
    }

    @Test
    public void showsTheChosenImageAndPagesThroughTheFolder() throws Exception {
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, viewerIntent(1))
                .setup().visible().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        // Three images give three pages. Start index 1 shows b.jpg first, which is green.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("b.jpg", viewer.getTitle().toString());
        assertEquals(Color.GREEN, shownColor(viewer));

        // The title is checked right after setCurrentItem with no idle, so it must change
        // synchronously with the page.
        pager.setCurrentItem(2);
        assertEquals("c.png", viewer.getTitle().toString());
        assertEquals(Color.BLUE, shownColor(viewer));
        pager.setCurrentItem(0);
        assertEquals("a.png", viewer.getTitle().toString());
        assertEquals(Color.RED, shownColor(viewer));
    }

    @Test
    public void theListIsHandedOverOnce() throws Exception {
        Intent intent = viewerIntent(0);
        ImageViewerActivity first = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        // The first viewer built from the intent stays open.
        assertTrue(!first.isFinishing());
        // the same intent again (a recreated viewer) finds no list and closes
        ImageViewerActivity again = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        // Reusing the same Intent object, the second viewer finds no list and finishes at once.
        assertTrue(again.isFinishing());
    }
}
