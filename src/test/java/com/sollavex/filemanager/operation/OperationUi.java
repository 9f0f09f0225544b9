package com.sollavex.filemanager.operation;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.service.CommandService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the main screen as a user does for the file-operation tests: the launcher activity with
 * storage granted, a folder page of main storage, long-press selection, the bottom bars and the
 * dialogs, with CommandService bound as Android binds it.
 */
class OperationUi {
    final MainActivity activity;
    final CommandService service;
    final File root = Environment.getExternalStorageDirectory();

    OperationUi() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = Robolectric.buildService(CommandService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CommandService.class), service.onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
    }

    File file(String relPath) {
        return new File(root, relPath);
    }

    File write(String relPath, String text) throws IOException {
        File file = file(relPath);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    String read(String relPath) throws IOException {
        return new String(Files.readAllBytes(file(relPath).toPath()), "UTF-8");
    }

    List<String> list(String relPath) {
        String[] names = file(relPath).list();
        List<String> sorted = new ArrayList<>(names == null ? Arrays.<String>asList() : Arrays.asList(names));
        java.util.Collections.sort(sorted);
        return sorted;
    }

    /** Runs posted work; the clock moves on so the debounced click listeners take the next click. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Runs posted work until the condition holds (background tasks included), at most ~20 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /** Waits until no command runs (the result went to the page). */
    void waitIdle() throws Exception {
        waitFor(() -> service.getCommands().isEmpty());
        idle();
    }

    FileListFragment page() {
        return (FileListFragment) activity.getCurrentFragment();
    }

    /** Opens main storage (from home, the first time), then the folder (relative to its root). */
    void open(String relPath) throws Exception {
        if (!(activity.getCurrentFragment() instanceof FileListFragment)
                || page().getFileLocation() != StorageRoot.mainStorage.getLocation()) {
            activity.openStorage(StorageRoot.mainStorage);
            idle();
        }
        String path = file(relPath).getPath();
        page().openPath(path);
        waitListed(path);
    }

    /** Waits until the page lists the folder as it is on disk. */
    void waitListed(String path) throws Exception {
        waitFor(() -> page().getCurrentFolder() != null && path.equals(page().getCurrentFolder().getPath())
                && listView().getCount() == new File(path).list().length);
    }

    AbsListView listView() {
        return (AbsListView) page().getView().findViewById(R.id.list);
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = listView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((FileObject) adapter.getItem(i)).getName());
        }
        java.util.Collections.sort(names);
        return names;
    }

    private int position(String name) {
        ListAdapter adapter = listView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((FileObject) adapter.getItem(i)).getName())) {
                return i;
            }
        }
        throw new AssertionError("no item " + name + " in " + names());
    }

    /** Long-presses the first named item (selection mode), then checks the others. */
    void select(String... names) {
        for (String name : names) {
            listView().setItemChecked(position(name), true);
            idle();
        }
    }

    /** Taps the named item (a click on its row). */
    void tap(String name) {
        listView().performItemClick(null, position(name), 0);
        idle();
    }

    /** Clicks a view of the screen (bottom bars: copy, cut, delete, paste...). */
    void click(int viewId) {
        View v = activity.findViewById(viewId);
        assertTrue("no view " + viewId, v != null && v.isShown());
        v.performClick();
        idle();
    }

    static DialogFragment dialog(FragmentActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f instanceof DialogFragment && f.isAdded() && ((DialogFragment) f).getDialog() != null
                && ((DialogFragment) f).getDialog().isShowing() ? (DialogFragment) f : null;
    }

    DialogFragment dialog(String tag) {
        return dialog(activity, tag);
    }

    /** Waits for the dialog with that tag (a different one than `previous`). */
    DialogFragment waitDialog(String tag, DialogFragment previous) throws Exception {
        waitFor(() -> dialog(tag) != null && dialog(tag) != previous);
        return dialog(tag);
    }

    /** Clicks a view of the dialog's window. */
    static void clickIn(DialogFragment dialog, int viewId) {
        View v = dialog.getDialog().findViewById(viewId);
        assertTrue("no dialog view " + viewId, v != null && v.isShown());
        v.performClick();
        idle();
    }

    /** Presses a button of an alert dialog (DialogInterface.BUTTON_POSITIVE, ...). */
    static void press(DialogFragment dialog, int which) {
        View button = ((AlertDialog) dialog.getDialog()).getButton(which);
        assertTrue("button not shown", button.isShown());
        button.performClick();
        idle();
    }

    /** Selects the items, presses delete, waits for the scan and confirms (moving them to the bin or not). */
    void delete(boolean toRecycleBin, String... names) throws Exception {
        select(names);
        click(R.id.bottom_menu_delete);
        DialogFragment dialog = waitDialog("delete", null);
        waitFor(() -> ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        View permanently = dialog.getDialog().findViewById(R.id.check_permanently_delete);
        if (((android.widget.CheckBox) permanently).isChecked() == toRecycleBin) {
            permanently.performClick();
        }
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        waitIdle();
    }

    /** Copies or cuts the items of the folder and pastes them into the other folder. */
    void paste(String from, boolean cut, String to, String... names) throws Exception {
        open(from);
        select(names);
        click(cut ? R.id.bottom_menu_cut : R.id.bottom_menu_copy);
        open(to);
        click(R.id.bottom_menu_paste);
    }
}
