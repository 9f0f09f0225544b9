/*
 * Robolectric tests of what tapping a file in Docs starts, and of sharing it. Text files go to the
 * chooser dialog tagged "resolver", with its Always and Once buttons. Other cases are the open-as
 * kind list, the app's image viewer over the folder's images, the archive page for a ZIP, and the
 * app's video player or the chooser depending on a preference. setUp registers two fake text
 * viewers and writes Docs/a.txt with "hello". Started activities are popped one at a time from the
 * activity's Robolectric shadow, and their URIs are opened through the content resolver to prove
 * they reach the file's bytes.
 */
package com.sollavex.filemanager.operation;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.cache.ShortcutItem;
import com.sollavex.filemanager.fragment.ArchiveViewer;
import com.sollavex.filemanager.provider.MyFileProvider;
import com.sollavex.filemanager.user.ResolverPrefs;
import com.sollavex.filemanager.viewer.ImageViewerActivity;
import com.sollavex.filemanager.viewer.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opening a file (images, ZIPs and videos in the app's own viewers, others through the "open with"
 * chooser, Once / Always, open as) and sharing it.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenAndShareTest {
    private FileActionsUi ui;
    /**
     * Components of the two fake text viewers registered in setUp. The tests find them in the
     * chooser by class name.
     */
    private ComponentName notes;
    private ComponentName editor;

    @Before
    public void setUp() throws Exception {
        ui = new FileActionsUi();
        notes = FileActionsUi.viewer("org.example.notes", "text/plain");
        editor = FileActionsUi.viewer("org.example.editor", "text/*");
        ui.write("Docs/a.txt", "hello");
        ui.open("Docs");
    }

    @Test
    public void openWithAlways() throws Exception {
        tap("a.txt");
        DialogFragment chooser = ui.waitDialog("resolver", null);
        List<String> apps = FileActionsUi.texts(chooser.getDialog().findViewById(R.id.list));
        // The assertion message prints the list, so a failure shows what the chooser offered.
        assertTrue(apps.toString(), apps.contains(notes.getClassName()) && apps.contains(editor.getClassName()));
        chooseApp(chooser, notes.getClassName());
        // Picking a row only checks it. The positive button acts as Always, and openWithOnce uses
        // the negative one as Once.
        FileActionsUi.press(chooser, DialogInterface.BUTTON_POSITIVE);

        Intent opened = started();
        assertEquals(notes, opened.getComponent());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("text/plain", opened.getType());
        // The data URI must be readable through the content resolver and yield the file's
        // contents.
        assertEquals("hello", read(opened.getData()));
        // Always: the app is kept as the default for the type and opens the next file at once.
        List<ShortcutItem> rules = ResolverPrefs.getDefaultTargets(ui.activity, "text/plain");
        // The list must be present and non-empty, and every stored entry must point at notes, not
        // editor.
        assertTrue(rules != null && !rules.isEmpty());
        for (ShortcutItem rule : rules) {
            assertEquals(notes, rule.component);
        }
        tap("a.txt");
        // started() consumed the first intent, so this checks a fresh start caused by the second
        // tap.
        assertEquals(notes, started().getComponent());
        assertNull(ui.dialog("resolver"));
    }

    @Test
    public void openWithOnce() throws Exception {
        tap("a.txt");
        DialogFragment chooser = ui.waitDialog("resolver", null);
        chooseApp(chooser, editor.getClassName());
        FileActionsUi.press(chooser, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(editor, started().getComponent());
        // Once: no default; the chooser comes again with the last app checked, which one tap opens.
        assertNull(ResolverPrefs.getDefaultTargets(ui.activity, "text/plain"));
        tap("a.txt");
        // Passing the first chooser makes waitDialog wait for a new instance rather than return
        // the old one if it is still registered under the tag.
        DialogFragment again = ui.waitDialog("resolver", chooser);
        ListView list = again.getDialog().findViewById(R.id.list);
        // The checked row is the one remembered from the previous choice, and its adapter item
        // carries that app's component.
        int checked = list.getCheckedItemPosition();
        assertEquals(editor, ((com.sollavex.filemanager.cache.IntentResolver.ResolveEntry)
                list.getAdapter().getItem(checked)).component);
        // A single tap on the already checked row launches it, with no button press.
        list.performItemClick(list.getChildAt(checked), checked, checked);
        OperationUi.idle();
        assertEquals(editor, started().getComponent());
    }

    @Test
    public void openAsImage() throws Exception {
        // An image viewer is registered so that the chooser has an app to offer once the text file
        // is opened as an image.
        ComponentName gallery = FileActionsUi.viewer("org.example.gallery", "image/*");
        ui.select("a.txt");
        ui.more(R.string.menu_open_as);
        DialogFragment kinds = ui.waitDialog("open_as", null);
        ListView list = ((androidx.appcompat.app.AlertDialog) kinds.getDialog()).getListView();
        list.performItemClick(list.getChildAt(1), 1, 1);
        OperationUi.idle();
        DialogFragment chooser = ui.waitDialog("resolver", null);
        List<String> apps = FileActionsUi.texts(chooser.getDialog().findViewById(R.id.list));
        assertEquals(1, apps.size());
        chooseApp(chooser, gallery.getClassName());
        FileActionsUi.press(chooser, DialogInterface.BUTTON_NEGATIVE);
        Intent opened = started();
        assertEquals(gallery, opened.getComponent());
        // The intent carries the chosen kind's wildcard type rather than the file's own text/plain
        // type.
        assertEquals("image/*", opened.getType());
        assertEquals("hello", read(opened.getData()));
    }

    @Test
    public void imageOpensInTheViewerOnTheFolderImages() throws Exception {
        for (String name : new String[]{"x.jpg", "y.jpg", "z.jpg"}) {
            ui.write("Docs/" + name, "picture");
        }
        // Docs is reopened so the page lists the three new images beside a.txt.
        ui.open("Docs");
        tap("y.jpg");
        Intent opened = started();
        assertEquals(ImageViewerActivity.class.getName(), opened.getComponent().getClassName());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, opened).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        // The pager holds 3 pages, not 4, so the viewer pages only the folder's images. It starts
        // on the tapped y.jpg.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("y.jpg", viewer.getTitle().toString());
        // Moving one page forward retitles the viewer with the next image in name order.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        assertEquals("z.jpg", viewer.getTitle().toString());
    }

    @Test
    public void zipOpensInTheArchiveViewer() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ui.file("Docs/box.zip")))) {
            zip.putNextEntry(new ZipEntry("inside.txt"));
            zip.closeEntry();
            // No separate entry exists for the folder sub, yet the archive page shows sub at the
            // top level beside inside.txt.
            zip.putNextEntry(new ZipEntry("sub/deep.txt"));
            zip.closeEntry();
        }
        ui.open("Docs");
        tap("box.zip");
        // Opening the archive completes asynchronously, so the test polls until the page has
        // switched and lists the top-level names.
        OperationUi.waitFor(() -> ui.page() instanceof ArchiveViewer
                && ui.names().equals(Arrays.asList("inside.txt", "sub")));
    }

    @Test
    public void videoPlaysInTheAppPlayerOnlyWhenSetTo() throws Exception {
        ComponentName player = FileActionsUi.viewer("org.example.player", "video/*");
        ui.write("Docs/m1.mp4", "one");
        ui.write("Docs/m2.mp4", "two");
        ui.open("Docs");
        tap("m2.mp4");
        Intent opened = started();
        // By default the tap starts the app's own player, not the chooser, even though an external
        // player is registered.
        assertEquals(VideoPlayerActivity.class.getName(), opened.getComponent().getClassName());
        Player playing = ((PlayerView) Robolectric.buildActivity(VideoPlayerActivity.class, opened).setup().get()
                .findViewById(R.id.player_view)).getPlayer();
        // The player's queue holds both mp4 files of the folder, and its current item is the
        // tapped m2.mp4 as a file URI.
        assertEquals(2, playing.getMediaItemCount());
        assertEquals(Uri.fromFile(ui.file("Docs/m2.mp4")), playing.getCurrentMediaItem().playbackProperties.uri);

        // Turning this preference off sends the next video tap to the chooser, which then offers
        // the registered external player.
        PreferenceManager.getDefaultSharedPreferences(ui.activity).edit()
                .putBoolean("use_internal_video_player", false).apply();
        tap("m1.mp4");
        DialogFragment chooser = ui.waitDialog("resolver", null);
        assertTrue(FileActionsUi.texts(chooser.getDialog().findViewById(R.id.list)).contains(player.getClassName()));
    }

    @Test
    public void shareSendsReadableContentUri() throws Exception {
        ui.select("a.txt");
        ui.more(R.string.menu_share);
        Intent chooser = started();
        // Sharing starts a system chooser that wraps the real ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The read-grant flag lets the receiving app open the stream URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is served under the app's file provider authority, not as a file URI, and it
        // reads back as the file's content.
        assertEquals(MyFileProvider.AUTHORITY, stream.getAuthority());
        assertEquals("hello", read(stream));
    }

    private void tap(String name) {
        AbsListView list = ui.listView();
        // The index comes from ui.names(), so the row at that position is taken to be the named
        // file. Posted work is run afterwards.
        int position = ui.names().indexOf(name);
        list.performItemClick(list.getChildAt(position), position, position);
        OperationUi.idle();
    }

    /**
     * Scans the chooser's rows for one whose texts include the label, checks that row and runs the
     * posted work. The test fails when no row shows the label.
     */
    private static void chooseApp(DialogFragment chooser, String label) {
        ListView list = chooser.getDialog().findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (FileActionsUi.texts(list.getChildAt(i)).contains(label)) {
                list.performItemClick(list.getChildAt(i), i, i);
                OperationUi.idle();
                return;
            }
        }
        throw new AssertionError("no app " + label);
    }

    /**
     * Pops the next activity start that Robolectric recorded. Each call returns a different
     * intent, and a call with no new start fails the test.
     */
    private Intent started() {
        Intent intent = shadowOf(ui.activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    private String read(Uri uri) throws Exception {
        // Left open: closing a descriptor's stream needs java.io opened to Robolectric on this JDK.
        InputStream in = ui.activity.getContentResolver().openInputStream(uri);
        // Reads the whole stream and decodes it as UTF-8.
        return new String(in.readAllBytes(), "UTF-8");
    }
}
