package com.sollavex.filemanager.remote;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.fragment.BaseFileFragment;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.CloudAccountStore;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.operation.Operation;
import com.sollavex.filemanager.operation.UploadAction;
import com.sollavex.filemanager.service.CommandService;
import com.sollavex.filemanager.texteditor.TextEditorActivity;
import com.sollavex.filemanager.widget.LocationAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import web.signin.WebSignInActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the remote-server screens as a user does: the network list's "add" footer, the type list,
 * the server form, then the server's page (list, open folders, bottom-menu actions, dialogs).
 */
public final class RemoteFlow {
    public final MainActivity activity;
    private final ActivityController<MainActivity> controller;

    public RemoteFlow() {
        // Android binds the app's own CommandService (it runs the operations); Robolectric needs it named.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CommandService service = Robolectric.buildService(CommandService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CommandService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
        idle();
    }

    /** Runs posted work; moves the clock on so that the debounced click listeners take the next click. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static void waitFor(String what, Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!done.call()) {
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The network list (the drawer's remote entry). */
    BaseFileFragment openRemoteList() {
        activity.openLocation(StorageLocation.REMOTE, 0);
        idle();
        return activity.getCurrentFragment();
    }

    /**
     * Footer "add" of the network (or cloud) list -> type list -> the form of that type (for SMB: the LAN
     * host list first; for a cloud type its new account's page).
     */
    void startAdd(StorageLocation type) {
        activity.openLocation(type.getParent() == StorageLocation.CLOUD ? StorageLocation.CLOUD : StorageLocation.REMOTE, 0);
        idle();
        ListView list = activity.getCurrentFragment().getView().findViewById(R.id.list);
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        idle();
        AlertDialog add = (AlertDialog) dialog("add_location").getDialog();
        ListView types = add.getListView();
        ListAdapter adapter = types.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((LocationAdapter.Location) adapter.getItem(i)).type == type) {
                types.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        fail("no " + type + " in the add list");
    }

    DialogFragment dialog(String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (f == null) {
            for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
                if (page.isAdded() && page.getChildFragmentManager().findFragmentByTag(tag) != null) {
                    f = page.getChildFragmentManager().findFragmentByTag(tag);
                }
            }
        }
        assertNotNull("dialog " + tag, f);
        return (DialogFragment) f;
    }

    /** Fills the shown server form (null leaves a field as it is) and presses OK. */
    void fillServerForm(String host, Integer port, String user, String password) {
        Dialog form = dialog("server_edit").getDialog();
        setText(form, R.id.server_host, host);
        if (port != null) setText(form, R.id.server_port, String.valueOf(port));
        setText(form, R.id.server_username, user);
        setText(form, R.id.server_password, password);
        ((AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Adds a cloud account from the cloud list's "add": the new account's page connects and starts the
     * web sign-in stand-in, where this signs in as account; waits for the page to list its root. The
     * provider's address setting must point at its stand-in server (CloudAccountStore.setServerUrl).
     */
    public FileListFragment addCloudAccount(StorageLocation type, String account) {
        startAdd(type);
        waitFor("the " + type + " page", () -> activity.getCurrentFragment() instanceof FileListFragment
                && activity.getCurrentFragment().getFileLocation() == type);
        FileListFragment page = (FileListFragment) activity.getCurrentFragment();
        signIn(account);
        waitListed(page);
        return page;
    }

    /** Signs in as account on the sign-in page the program started, and hands its result back. */
    public void signIn(String account) {
        waitFor("the sign-in page", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity signIn = Robolectric.buildActivity(WebSignInActivity.class, started.intent).setup().get();
        ((EditText) signIn.findViewById(android.R.id.edit)).setText(account);
        signIn.findViewById(android.R.id.button1).performClick();
        waitFor("the sign-in", signIn::isFinishing);
        shadowOf(activity).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        idle();
    }

    static void setText(Dialog dialog, int id, String text) {
        if (text != null) ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Adds a server through the form and waits for the page the program opens for it to list its root. */
    public FileListFragment addServer(StorageLocation type, String host, int port, String user, String password) {
        startAdd(type);
        return finishAdd(type, host, port, user, password);
    }

    /** Fills the open form and waits for the server's page to list its root. */
    FileListFragment finishAdd(StorageLocation type, String host, Integer port, String user, String password) {
        fillServerForm(host, port, user, password);
        waitFor("the " + type + " page", () -> activity.getCurrentFragment() instanceof FileListFragment
                && activity.getCurrentFragment().getFileLocation() == type);
        FileListFragment page = (FileListFragment) activity.getCurrentFragment();
        waitListed(page);
        return page;
    }

    public static void waitListed(FileListFragment page) {
        waitFor("the list", () -> page.getCurrentFolder() != null
                && page.getView().findViewById(R.id.progress).getVisibility() != View.VISIBLE);
    }

    static ListView listView(FileListFragment page) {
        return page.getView().findViewById(R.id.list);
    }

    public static List<String> names(FileListFragment page) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = listView(page).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FileObject) names.add(((FileObject) item).getName());
        }
        return names;
    }

    static int position(FileListFragment page, String name) {
        int i = names(page).indexOf(name);
        if (i < 0) fail(name + " not listed in " + names(page));
        return i;
    }

    public static FileObject item(FileListFragment page, String name) {
        return (FileObject) listView(page).getAdapter().getItem(position(page, name));
    }

    /** Taps a row: opens a folder (and waits for its list) or a file. */
    static void tap(FileListFragment page, String name) {
        ListView list = listView(page);
        list.performItemClick(null, position(page, name), 0);
        idle();
        waitListed(page);
    }

    /** Selects one row and presses a bottom-menu item (or, for a "more" item, picks it in the popup). */
    void select(FileListFragment page, String name, int menuId) {
        ListView list = listView(page);
        list.setItemChecked(position(page, name), true);
        idle();
        View item = page.getView().findViewById(menuId);
        if (item == null) {
            page.getView().findViewById(R.id.bottom_menu_more).performClick();
            idle();
            // The "more" popup (androidx PopupMenu) has no shadow: tap its item through its menu.
            PopupMenu popup = (PopupMenu) field(field(page, "bottomMenu"), "popupMenu");
            popup.getMenu().performIdentifierAction(menuId, 0);
        } else {
            item.performClick();
        }
        idle();
    }

    static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Types into the name dialog with that tag and confirms it. */
    void confirmName(String tag, String name) {
        AlertDialog dialog = (AlertDialog) dialog(tag).getDialog();
        setText(dialog, R.id.file_name, name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Confirms the delete dialog once its scan shows the OK button. */
    void confirmDelete() {
        AlertDialog dialog = (AlertDialog) dialog("delete").getDialog();
        waitFor("the delete scan", () -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Shares a file of the page (more -> share): the program first downloads it to its cache file. */
    void download(FileListFragment page, String name, String expected) {
        FileObject file = item(page, name);
        select(page, name, R.id.menu_share);
        waitFor("the download of " + name, () -> expected.equals(read(file.toFile())));
        waitFor("the share chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    /** Renames, makes a folder, moves the file into it (cut and paste), edits it in another app (sent back to the server) and deletes it, checking the server's folder. */
    void workOn(FileListFragment page, File serverRoot) throws Exception {
        select(page, "hello.txt", R.id.bottom_menu_rename);
        confirmName("rename", "renamed.txt");
        waitFor("the rename", () -> new File(serverRoot, "renamed.txt").exists());
        waitFor("the renamed entry", () -> names(page).contains("renamed.txt"));

        page.getView().findViewById(R.id.fab).performClick();
        idle();
        confirmName("createFileName", "made");
        waitFor("the new folder", () -> new File(serverRoot, "made").isDirectory() && names(page).contains("made"));

        select(page, "renamed.txt", R.id.bottom_menu_cut);
        tap(page, "made");
        page.pasteFiles();
        idle();
        waitFor("the move", () -> new File(serverRoot, "made/renamed.txt").exists()
                && !new File(serverRoot, "renamed.txt").exists() && names(page).contains("renamed.txt"));

        editAndReturn(page, "renamed.txt", "changed");
        waitFor("the upload back", () -> "changed".equals(read(new File(serverRoot, "made/renamed.txt"))));

        select(page, "renamed.txt", R.id.bottom_menu_delete);
        confirmDelete();
        waitFor("the delete", () -> !new File(serverRoot, "made/renamed.txt").exists() && !names(page).contains("renamed.txt"));
    }

    /**
     * Opens a file of the page in the app's text editor (the program fetches it into its cache copy
     * first), saves a change there and comes back, upon which the program sends the copy back.
     */
    void editAndReturn(FileListFragment page, String name, String text) {
        shadowOf(activity).clearNextStartedActivities();
        listView(page).performItemClick(null, position(page, name), 0);
        // the app's own editor, the only one for text here, is started without a chooser
        waitFor("the editor", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextEditorActivity.class.getName(), opened.getComponent().getClassName());
        controller.pause();
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, opened).setup().visible().get();
        EditText field = editor.findViewById(R.id.text_editor_text);
        waitFor("the text", field::isEnabled);
        field.setText(text);
        TestScreens.toolbarMenu(editor).performIdentifierAction(R.id.menu_save, 0);
        waitFor("the save", () -> editor.getString(R.string.text_editor_saved).equals(ShadowToast.getTextOfLatestToast()));
        editor.finish();
        controller.resume();
        idle();
    }

    /** Uploads a local file into the page's current folder (UploadAction -> UploadOperation). */
    static void upload(FileListFragment page, File local, String name) throws Exception {
        FileStorage source = ViewerRegistry.forFile(local);
        FileStorage target = page.getOperator();
        FileObject entry = target.getFile(page.getCurrentFolder().getPath() + "/" + name);
        UploadAction action = UploadAction.create();
        final Operation.Result[] result = new Operation.Result[1];
        action.init(source, local, target, entry, new Operation.Callback() {
            @Override
            public void onResult(Operation.Result r, String title, String message, ArrayList<String> files) {
                result[0] = r;
            }

            @Override
            public void onCleared() {
            }
        });
        page.onFileChosen(action, false);
        waitFor("the upload result", () -> result[0] != null);
        assertEquals(Operation.Result.SUCCESS, result[0]);
    }

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String read(File f) {
        try {
            return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Opens a cloud account whose token the server at the given address never issued. */
    void openWithRefusedToken(StorageLocation type, CloudAccountStore accounts, String server) {
        accounts.setServerUrl(server);
        accounts.signIn(0, "tester", "not-issued");
        assertConnectionFailed(type);
    }

    /** Opens the type's first account: the page's connection error is shown. */
    void assertConnectionFailed(StorageLocation type) {
        activity.openLocation(type, 0);
        waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.msg_connection_failed, type.getLabel(activity)),
                ShadowToast.getTextOfLatestToast());
    }
}
