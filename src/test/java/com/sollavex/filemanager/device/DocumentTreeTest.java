/*
 * Drives the app's main activity through one Storage Access Framework session on a simulated
 * removable volume, under Robolectric. startWithDrive must run first. It grants storage
 * permissions, binds a real CommandService so the tests can poll its command queue, writes
 * Music/song.txt into a cache folder, registers DriveFront under the external-storage authority,
 * and announces a mounted volume whose fs UUID is VOLUME. The tests then act through views and
 * through dialogs found by fragment tag. waitFor drains the main looper and sleeps between checks,
 * so results that arrive later still get handled. DriveDocuments maps every document id to a file
 * under the static drive folder, so assertions can check the real files after each step.
 */
package com.sollavex.filemanager.device;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.fragment.UsbDocumentLister;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.service.CommandService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A USB drive the app may reach only through the Storage Access Framework: the device lists the
 * volume, and a DocumentsProvider of the test stands in for the device's external-storage
 * provider. The user taps the drive on home, DocumentTreeGuideDialog asks, the tree is granted
 * and kept, and the page lists, writes, moves, opens and deletes in it.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentTreeTest {

    /**
     * DriveFront registers under this authority and pickTree builds tree URIs with it; the second
     * test sets it against another provider's authority to get a different refusal.
     */
    static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Serves both as the storage volume's fs UUID and as the prefix of every document id, so the
     * root document id is VOLUME followed by a colon and an empty path.
     */
    static final String VOLUME = "1234-ABCD";
    /**
     * Static because the provider classes are static nested classes with no reference to a test
     * instance; startWithDrive sets it before the provider is created.
     */
    static File drive;

    private MainActivity activity;
    private CommandService service;

    /**
     * One session run in order: each step starts in the folder the previous step left open, so
     * reordering the steps breaks the later position lookups.
     */
    @Test
    public void grantedTreeIsListedWrittenMovedAndDeleted() throws Exception {
        startWithDrive();

        // the drive's tile asks for access; the user picks the drive's tree
        tapDriveTile();
        // The root tree, whose document id is VOLUME plus a colon and nothing after it, the form
        // the guide accepts here and the second test refuses otherwise.
        pickTree(DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":"));
        waitFor(() -> listed("Music"));
        assertTrue(page() instanceof UsbDocumentLister);

        // write: a new folder
        activity.findViewById(R.id.fab).performClick();
        // Lets the fab's click show the name dialog before it is looked up by tag.
        idle();
        DialogFragment name = dialog("createFileName");
        ((EditText) name.getDialog().findViewById(R.id.file_name)).setText("Docs");
        ((AlertDialog) name.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Also waiting for an empty command queue means the folder exists on disk, not only in the
        // list, before the directory check.
        waitFor(() -> listed("Docs") && service.getCommands().isEmpty());
        assertTrue(new File(drive, "Docs").isDirectory());

        // move: cut Music/song.txt, paste into Docs
        open("Music", "song.txt");
        // The row is checked before idling so the bottom menu reflects the selection when cut is
        // clicked.
        list().setItemChecked(position("song.txt"), true);
        idle();
        activity.findViewById(R.id.bottom_menu_cut).performClick();
        // Back from Music to the root, holding the cut item for the paste in Docs.
        activity.onBackPressed();
        waitFor(() -> listed("Docs"));
        open("Docs", null);
        activity.findViewById(R.id.bottom_menu_paste).performClick();
        // Paste runs as a command, which DriveDocuments.moveDocument carries out with renameTo;
        // song.txt listed in Docs plus an empty queue means the move has finished.
        waitFor(() -> listed("song.txt") && service.getCommands().isEmpty());
        assertEquals("la la", read(new File(drive, "Docs/song.txt")));
        assertFalse(new File(drive, "Music/song.txt").exists());

        // read: the file opens in a viewer, through the app's provider
        list().performItemClick(null, position("song.txt"), 0);
        // Opening a file starts another activity rather than a page, so the wait is for the shadow
        // to record that intent.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the last path segment, the file name, is compared; the rest of the URI is not
        // checked.
        assertEquals("song.txt", view.getData().getLastPathSegment());

        // delete: the folder and what it holds
        activity.onBackPressed();
        // Back from Docs lands on the root, where Docs is listed again.
        waitFor(() -> listed("Docs"));
        list().setItemChecked(position("Docs"), true);
        idle();
        activity.findViewById(R.id.bottom_menu_delete).performClick();
        idle();
        ((AlertDialog) dialog("delete").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Docs still holds song.txt, so this passes only because DriveDocuments.delete empties
        // folders before removing them.
        waitFor(() -> !listed("Docs") && service.getCommands().isEmpty());
        assertFalse(new File(drive, "Docs").exists());

        // the grant is kept: the drive opens again without asking
        activity.onBackPressed();
        idle();
        // The grant was stored, so tapping the tile opens the page directly and the guide fragment
        // is never added, which dialog() reports as null.
        tapDriveTile();
        waitFor(() -> page() != null && listed("Music"));
        assertNull(dialog("document_tree_guide"));
    }

    /** A folder of the drive or another provider's tree is not kept: the guide asks again and tells why. */
    @Test
    public void wrongTreeIsRefused() throws Exception {
        startWithDrive();
        tapDriveTile();
        // Right authority but a non-empty path after the colon gets the not-root message; the
        // guide stays on screen, so pickTree can run again at once.
        pickTree(DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":Music"));
        assertEquals(activity.getString(R.string.document_tree_failed_not_root_usb), guideError());
        // Another authority entirely gets the not-USB message instead.
        pickTree(DocumentsContract.buildTreeDocumentUri("com.android.providers.downloads.documents", "downloads"));
        assertEquals(activity.getString(R.string.document_tree_failed_not_usb), guideError());
        // Neither pick was stored: the preferences named document_tree_uris hold no entries.
        assertTrue(activity.getSharedPreferences("document_tree_uris", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    // ------------------------------------------------------------------ steps

    private void startWithDrive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Built by hand and handed to bindService, so the activity binds this very instance and
        // the tests can read its getCommands().
        service = Robolectric.buildService(CommandService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CommandService.class), service.onBind(null));
        // The drive's real files live under the cache folder; the mount point below is only a path
        // given to StorageManager.
        drive = new File(app.getCacheDir(), "usbdrive");
        write(new File(drive, "Music/song.txt"), "la la");
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        // The provider is exported and can grant URI permissions, and both read and write need
        // MANAGE_DOCUMENTS.
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        // create(info) runs attachInfo with this info, which DriveFront forwards to its
        // DriveDocuments.
        Robolectric.buildContentProvider(DriveFront.class).create(info);
        File mountPoint = new File("/storage/" + VOLUME);
        // A removable, non-primary, mounted volume whose fs UUID is the same string the provider
        // uses as its root id.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "public:8,1", mountPoint, "USB drive", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).setIsPrimary(false).setFsUuid(VOLUME).build());

        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Tells the running activity that a volume appeared; tapDriveTile still waits for the tile
        // to show.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mountPoint)));
        idle();
    }

    /** OK on the guide, then the user picks tree in the system's folder picker. */
    private void pickTree(Uri tree) {
        DialogFragment guide = dialog("document_tree_guide");
        assertNotNull(guide);
        ((AlertDialog) guide.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The guide's OK starts the folder picker for a result; the shadow records that request
        // rather than starting anything.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        // Answers that same request with the chosen tree, as the picker would, and idle lets the
        // activity handle the result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
    }

    /**
     * Null while the error text is hidden, so a refused pick can be told apart from one that shows
     * no message.
     */
    private String guideError() {
        TextView error = dialog("document_tree_guide").getDialog().findViewById(R.id.document_tree_error_msg);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    /**
     * Waits until the grid holds a USBDOCUMENT tile, then clicks it by position.
     */
    private void tapDriveTile() throws Exception {
        GridView grid = activity.findViewById(R.id.grid);
        waitFor(() -> tile(grid) >= 0);
        grid.performItemClick(null, tile(grid), 0);
        idle();
    }

    /**
     * Index of the first grid item whose StorageRoot location is USBDOCUMENT, or -1 when none is
     * there.
     */
    private static int tile(GridView grid) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (((StorageRoot) grid.getItemAtPosition(i)).getLocation() == StorageLocation.USBDOCUMENT) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the folder and waits for it to show (and for the named item in it). */
    private void open(String folder, String item) throws Exception {
        // The page reports folder paths relative to the tree root, so Music shows as /Music; a
        // null item waits only for the folder itself.
        list().performItemClick(null, position(folder), 0);
        waitFor(() -> page().getCurrentFolder() != null
                && ("/" + folder).equals(page().getCurrentFolder().getPath())
                && (item == null || listed(item)));
    }

    /**
     * Null while another fragment such as home is current; listed relies on this to answer false.
     */
    private FileListFragment page() {
        return activity.getCurrentFragment() instanceof FileListFragment
                ? (FileListFragment) activity.getCurrentFragment() : null;
    }

    /**
     * Needs page() to be non-null, so callers use it only once a list page is showing.
     */
    private AbsListView list() {
        return page().getView().findViewById(R.id.list);
    }

    /**
     * Exact, case-sensitive name match; -1 when the name is absent or the adapter is not set yet.
     */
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
        return page() != null && position(name) >= 0;
    }

    /**
     * Null unless the tagged fragment is a DialogFragment still added, so a dismissed or
     * never-shown dialog reads as absent.
     */
    private DialogFragment dialog(String tag) {
        Object f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f instanceof DialogFragment && ((DialogFragment) f).isAdded() ? (DialogFragment) f : null;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * At most 500 rounds of idle, check and a 20 ms sleep, about ten seconds, then one last check
     * that fails with "timed out".
     */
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

    /**
     * Parent folders are made first, so Music/song.txt can be written into an empty drive.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Reads the whole file as UTF-8, matching write.
     */
    private static String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    // ------------------------------------------------------------------ the device's provider

    /**
     * What the test registers under the provider's authority. Robolectric's resolver calls the
     * pre-Android-O query form, which DocumentsProvider refuses; this front hands each call to the
     * DocumentsProvider in the form Android's resolver uses.
     */
    public static class DriveFront extends ContentProvider {
        /**
         * Gets the same context and info through attachInfo, so it knows the authority it serves.
         */
        private final DriveDocuments documents = new DriveDocuments();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public void attachInfo(Context context, ProviderInfo info) {
            super.attachInfo(context, info);
            documents.attachInfo(context, info);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The five-argument form is re-sent as the Bundle form with no selection or sort;
            // DocumentsProvider then picks queryRoots, queryDocument or queryChildDocuments from
            // the URI.
            return documents.query(uri, projection, (Bundle) null, null);
        }

        @Override
        public String getType(Uri uri) {
            return documents.getType(uri);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract sends its create, rename, move and delete requests through call.
            return documents.call(method, arg, extras);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // DocumentsProvider turns the document URI into an id and calls openDocument.
            return documents.openFile(uri, mode);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Table-style writes are not offered; document changes arrive through call.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    /** The drive as the external-storage provider serves it: ids "VOLUME:relative/path". */
    public static class DriveDocuments extends DocumentsProvider {
        /**
         * The value order in queryRoots must match these columns.
         */
        private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_TITLE,
                Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES, Root.COLUMN_FLAGS};
        /**
         * The value order in addRow must match these columns.
         */
        private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Drops everything up to the first colon: VOLUME + ":Music/song.txt" gives
         * drive/Music/song.txt, and the root id VOLUME + ":" gives drive itself.
         */
        private static File file(String id) {
            return new File(drive, id.substring(id.indexOf(':') + 1));
        }

        /**
         * Inverse of file: toURI gives a directory a trailing slash, which is trimmed, so
         * drive/Docs gives VOLUME + ":Docs" and drive itself gives VOLUME + ":".
         */
        private static String id(File f) {
            String relative = drive.toURI().relativize(f.toURI()).getPath();
            return VOLUME + ":" + (relative.endsWith("/") ? relative.substring(0, relative.length() - 1) : relative);
        }

        /**
         * Every document can be deleted, renamed and moved; folders also accept new children and
         * files accept writes, and every non-folder is typed text/plain.
         */
        private static void addRow(MatrixCursor c, File f) {
            int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_MOVE
                    | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
            c.addRow(new Object[]{id(f), f.getName(), f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain",
                    f.lastModified(), f.length(), flags});
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            MatrixCursor c = new MatrixCursor(ROOT_COLUMNS);
            // The root's document id is VOLUME + ":", the same id the root tree URI carries.
            c.addRow(new Object[]{VOLUME, "USB drive", VOLUME + ":", drive.getUsableSpace(), Root.FLAG_SUPPORTS_CREATE});
            return c;
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
            // A missing id throws rather than returning an empty cursor.
            if (!file(id).exists()) {
                throw new FileNotFoundException(id);
            }
            MatrixCursor c = new MatrixCursor(COLUMNS);
            addRow(c, file(id));
            return c;
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            MatrixCursor c = new MatrixCursor(COLUMNS);
            // listFiles is null for a missing path or a plain file, which leaves the cursor empty.
            File[] children = file(parentId).listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                addRow(c, children[i]);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            // The mode string is parsed into ParcelFileDescriptor flags and the file is opened
            // directly.
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
            File f = new File(file(parentId), name);
            try {
                // mkdir or createNewFile returning false, for example when the name already
                // exists, is reported as FileNotFoundException, and so is an IOException.
                if (Document.MIME_TYPE_DIR.equals(mimeType) ? !f.mkdir() : !f.createNewFile()) {
                    throw new FileNotFoundException(name);
                }
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return id(f);
        }

        @Override
        public void deleteDocument(String id) {
            delete(file(id));
        }

        /**
         * Children go first because File.delete removes only an empty folder.
         */
        private static void delete(File f) {
            File[] children = f.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                delete(children[i]);
            }
            f.delete();
        }

        @Override
        public String renameDocument(String id, String name) {
            // The document keeps its parent folder, and the id of the new path is returned.
            File target = new File(file(id).getParentFile(), name);
            file(id).renameTo(target);
            return id(target);
        }

        @Override
        public String moveDocument(String id, String sourceParentId, String targetParentId) {
            // The file keeps its name and moves under the target parent's folder.
            File target = new File(file(targetParentId), file(id).getName());
            file(id).renameTo(target);
            return id(target);
        }

        @Override
        public boolean isChildDocument(String parentId, String id) {
            // A plain prefix test on ids: VOLUME + ":" prefixes every id, so every document counts
            // as inside the root tree.
            return id.startsWith(parentId);
        }
    }
}
