package com.sollavex.filemanager.archive;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.activity.LaunchActivity;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.fragment.ArchiveViewer;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.operation.FileActionsUi;
import com.sollavex.filemanager.service.CommandService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Archives as a user handles them on the main screen: compress a selection (CompressFileDialog ->
 * TransferRequest -> CompressJob), extract one (ExtractDialogFragment -> ArchiveTaskBuilder ->
 * ExtractTask), and browse one in the archive viewer (ArchiveViewer over ArchiveSessionImpl),
 * with CommandService bound as Android binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    private MainActivity activity;
    private ActivityController<MainActivity> controller;
    private CommandService service;
    private File work;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = Robolectric.buildService(CommandService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CommandService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
        work = new File(Environment.getExternalStorageDirectory(), "Work");
        work.mkdirs();
    }

    @Test
    public void compressFolderThenExtractIntoNamedFolder() throws Exception {
        byte[] photo = new byte[200 * 1024];
        new Random(7).nextBytes(photo);
        write(new File(work, "photos/beach.jpg"), photo);
        write(new File(work, "photos/notes/day1.txt"), "sunny".getBytes("UTF-8"));
        new File(work, "photos/empty").mkdirs();
        openFolder(work);

        select("photos");
        moreMenu("Compress");
        DialogFragment compress = dialog("compress");
        EditText name = compress.getDialog().findViewById(R.id.compress_file_name_et_compress_file_name);
        assertEquals("photos", name.getText().toString());
        name.setText("trip");
        ((AlertDialog) compress.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final File zip = new File(work, "trip.zip");
        waitFor(() -> zip.exists() && service.getCommands().isEmpty());

        waitFor(() -> listed("trip.zip"));
        select("trip.zip");
        moreMenu("Extract");
        ListView choices = ((AlertDialog) dialog("extract").getDialog()).getListView();
        assertEquals("Extract to \"trip/\"", choices.getItemAtPosition(1));
        choices.performItemClick(null, 1, 1);
        final File out = new File(work, "trip/photos");
        waitFor(() -> new File(out, "notes/day1.txt").exists() && service.getCommands().isEmpty());

        assertArrayEquals(photo, Files.readAllBytes(new File(out, "beach.jpg").toPath()));
        assertEquals("sunny", new String(Files.readAllBytes(new File(out, "notes/day1.txt").toPath()), "UTF-8"));
        assertTrue(new File(out, "empty").isDirectory());
    }

    @Test
    public void browseNestedFolderOpenAndExtractOneEntry() throws Exception {
        File zip = new File(work, "box.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            entry(z, "top.txt", "top");
            entry(z, "docs/note.txt", "note");
            entry(z, "docs/inner/deep.txt", "deep content");
        }
        view(zip);
        assertTrue(page() instanceof ArchiveViewer);
        waitFor(() -> listed("docs"));
        assertEquals("box.zip", text(R.id.path_root));

        // a file of the archive opens from its cache copy
        clickItem("top.txt");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("top.txt", open.getData().getLastPathSegment());
        File cached = page().getOperator().getFile("/top.txt").toFile();
        assertEquals("top", new String(Files.readAllBytes(cached.toPath()), "UTF-8"));

        clickItem("docs");
        waitFor(() -> listed("inner"));
        clickItem("inner");
        waitFor(() -> listed("deep.txt"));
        assertEquals("/docs/inner", text(R.id.path_current));

        select("deep.txt");
        moreMenu("Extract");
        ListView choices = ((AlertDialog) dialog("extract").getDialog()).getListView();
        choices.performItemClick(null, 0, 0);
        final File deep = new File(work, "deep.txt");
        waitFor(() -> deep.exists() && service.getCommands().isEmpty());
        assertEquals("deep content", new String(Files.readAllBytes(deep.toPath()), "UTF-8"));
        assertFalse(new File(work, "top.txt").exists());

        // "Extract all" from the toolbar, into "box/"
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_extract_all));
        idle();
        ((AlertDialog) dialog("extract").getDialog()).getListView().performItemClick(null, 1, 1);
        final File all = new File(work, "box");
        waitFor(() -> new File(all, "docs/inner/deep.txt").exists() && service.getCommands().isEmpty());
        assertEquals("note", new String(Files.readAllBytes(new File(all, "docs/note.txt").toPath()), "UTF-8"));
        assertTrue(new File(all, "top.txt").exists());
    }

    @Test
    public void extractIntoFolderMadeInTheChooser() throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(work, "box.zip")))) {
            entry(z, "top.txt", "top");
        }
        openFolder(work);
        select("box.zip");
        moreMenu("Extract");
        ((AlertDialog) dialog("extract").getDialog()).getListView().performItemClick(null, 2, 2);
        idle();
        final DialogFragment chooser = dialog("choose_path");
        final ListView folders = chooser.getDialog().findViewById(R.id.dialog_choose_extract_path_lv_directory);
        waitFor(() -> folders.getCount() > 0);
        folders.performItemClick(null, 0, 0);  // Main storage
        chooseFolder(folders, "Work");
        chooser.getDialog().findViewById(R.id.dialog_choose_extract_path_ib_new_folder).performClick();
        idle();
        DialogFragment newFolder = dialog("createFileName");
        ((EditText) newFolder.getDialog().findViewById(R.id.file_name)).setText("Fresh");
        ((AlertDialog) newFolder.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> new File(work, "Fresh").isDirectory() && service.getCommands().isEmpty());
        chooseFolder(folders, "Fresh");
        // Leaving the app and coming back keeps the shown folder choosable.
        controller.pause().stop();
        controller.restart().start().resume();
        waitFor(() -> ((AlertDialog) chooser.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((AlertDialog) chooser.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final File top = new File(work, "Fresh/top.txt");
        waitFor(() -> top.exists() && service.getCommands().isEmpty());
        assertEquals("top", new String(Files.readAllBytes(top.toPath()), "UTF-8"));
    }

    @Test
    public void deletedEntryIsWrittenBackOnLeaving() throws Exception {
        File zip = new File(work, "edit.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            entry(z, "keep.txt", "keep");
            entry(z, "drop.txt", "drop");
        }
        view(zip);
        waitFor(() -> listed("drop.txt"));
        select("drop.txt");
        click(R.id.bottom_menu_delete);
        DialogFragment confirm = dialog("delete");
        assertNotNull(confirm);
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !listed("drop.txt") && service.getCommands().isEmpty());

        activity.onBackPressed();
        waitFor(() -> !(activity.getCurrentFragment() instanceof ArchiveViewer));
        try (ZipFile z = new ZipFile(zip)) {
            assertNull(z.getEntry("drop.txt"));
            assertNotNull(z.getEntry("keep.txt"));
        }
    }

    @Test
    public void damagedOrEncryptedArchiveGivesItsError() throws Exception {
        File bad = write(new File(work, "bad.zip"), "PK\u0003\u0004 no archive here".getBytes("UTF-8"));
        File locked = new File(work, "locked.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(locked))) {
            entry(z, "secret.txt", "secret");
        }
        markEncrypted(locked);

        // viewing: the viewer says so and closes
        view(bad);
        waitFor(() -> activity.getString(R.string.archive_is_damaged).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !(activity.getCurrentFragment() instanceof ArchiveViewer));

        // extracting: the result names the archive's error
        openFolder(work);
        assertEquals(activity.getString(R.string.archive_is_damaged), extractFails("bad.zip"));
        assertEquals(activity.getString(R.string.error_unsupported_encryption), extractFails("locked.zip"));
        assertFalse(new File(work, "locked/secret.txt").exists());
    }

    // ------------------------------------------------------------------ steps

    /** Extracts the archive into "name/" and returns the message of the failure dialog. */
    private String extractFails(String name) throws Exception {
        select(name);
        moreMenu("Extract");
        ((AlertDialog) dialog("extract").getDialog()).getListView().performItemClick(null, 1, 1);
        waitFor(() -> service.getCommands().isEmpty() && dialog("result") != null);
        DialogFragment result = dialog("result");
        List<String> texts = FileActionsUi.texts(result.getDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.msg_extract_failed, name)));
        result.dismiss();
        idle();
        return texts.get(texts.indexOf(activity.getString(R.string.msg_extract_failed, name)) + 1);
    }

    private void openFolder(File dir) throws Exception {
        if (!(activity.getCurrentFragment() instanceof FileListFragment)
                || activity.getCurrentFragment() instanceof ArchiveViewer) {
            activity.openStorage(StorageRoot.mainStorage);
            idle();
        }
        page().openPath(dir.getPath());
        waitFor(() -> page().getCurrentFolder() != null
                && dir.getPath().equals(page().getCurrentFolder().getPath()));
    }

    /** Opens the archive as another app does: VIEW to LaunchActivity, handed on to MainActivity. */
    private void view(File archive) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(archive), "application/zip");
        view.setClass(activity, LaunchActivity.class);
        Activity launch = Robolectric.buildActivity(LaunchActivity.class, view).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is singleTop: the intent reaches the running one
        Method onNewIntent = MainActivity.class.getDeclaredMethod("onNewIntent", Intent.class);
        onNewIntent.setAccessible(true);
        onNewIntent.invoke(activity, next);
        idle();
    }

    /** Waits for the folder in the chooser's list and opens it. */
    private static void chooseFolder(ListView folders, String name) throws Exception {
        waitFor(() -> indexOf(folders, name) >= 0);
        int i = indexOf(folders, name);
        folders.performItemClick(null, i, i);
        final TextView path = folders.getRootView().findViewById(R.id.dialog_choose_extract_path_tv_current_path);
        waitFor(() -> path.getText().toString().endsWith("/" + name));
    }

    private static int indexOf(ListView folders, String name) {
        for (int i = 0; i < folders.getCount(); i++) {
            Object item = folders.getItemAtPosition(i);
            if (item instanceof FileObject && name.equals(((FileObject) item).getName())) {
                return i;
            }
        }
        return -1;
    }

    private FileListFragment page() {
        return (FileListFragment) activity.getCurrentFragment();
    }

    private AbsListView list() {
        return page().getView().findViewById(R.id.list);
    }

    private int position(String name) {
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (name.equals(((FileObject) adapter.getItem(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    private boolean listed(String name) {
        return position(name) >= 0;
    }

    private void select(String name) {
        list().setItemChecked(position(name), true);
        idle();
    }

    private void clickItem(String name) {
        list().performItemClick(null, position(name), 0);
        idle();
    }

    private void click(int id) {
        View v = activity.findViewById(id);
        assertTrue("not shown: " + id, v != null && v.isShown());
        v.performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) page().getView().findViewById(id)).getText().toString();
    }

    /** "More" in the selection bar, then the popup item with this label. */
    private void moreMenu(String label) throws Exception {
        click(R.id.bottom_menu_more);
        List<View> windows = FileActionsUi.windows();
        ListView items = FileActionsUi.findList(windows.get(windows.size() - 1));
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    private DialogFragment dialog(String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (f == null && page() != null) {
            f = page().getParentFragmentManager().findFragmentByTag(tag);
        }
        return f instanceof DialogFragment && f.isAdded() ? (DialogFragment) f : null;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs posted and background work until the condition holds, at most about 10 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    // ------------------------------------------------------------------ fixtures

    private static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private static void entry(ZipOutputStream z, String name, String text) throws IOException {
        z.putNextEntry(new ZipEntry(name));
        z.write(text.getBytes("UTF-8"));
        z.closeEntry();
    }

    /** Sets the "encrypted" flag of every entry, in the local and central headers. */
    private static void markEncrypted(File zip) throws IOException {
        byte[] b = Files.readAllBytes(zip.toPath());
        for (int i = 0; i + 8 < b.length; i++) {
            if (b[i] == 'P' && b[i + 1] == 'K' && b[i + 2] == 3 && b[i + 3] == 4) {
                b[i + 6] |= 1;
            } else if (b[i] == 'P' && b[i + 1] == 'K' && b[i + 2] == 1 && b[i + 3] == 2) {
                b[i + 8] |= 1;
            }
        }
        Files.write(zip.toPath(), b);
    }
}
