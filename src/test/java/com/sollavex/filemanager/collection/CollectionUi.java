/*
 * Shared steps for the Robolectric collection tests. file() lays sized files on the emulated
 * shared storage. start() launches the main screen with storage granted and the command service
 * bound, and records its controller. The other helpers find and drive views on the page in front.
 * Lookups such as fileList, names and position read the adapter, so they see every item, while
 * clicks go to laid-out child views. Waits go through await, which fails the test with its message
 * when the condition never holds. start() must run before any helper that takes the activity.
 */
package com.sollavex.filemanager.collection;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.service.CommandService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the collection tests: files on shared storage, the main screen, its lists. */
final class CollectionUi {
    private CollectionUi() {
    }

    /** A file of this size on shared storage (parents made; big ones are sparse). */
    static File file(String path, long size) throws IOException {
        // The path is relative to the shared storage root, so "DCIM/Camera/a.jpg" lands under the
        // emulated external directory.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // setLength truncates or extends the file to exactly size bytes without writing data, so a
        // 50 MB file costs no written bytes; size 0 gives an empty file such as a .nomedia marker.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    /** The main screen's activity of the last start(), for intents sent to it again. */
    static ActivityController<MainActivity> controller;

    /** The main screen, storage granted and the command service bound as Android binds it. */
    static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted before the activity is built, so it starts with
        // access to shared storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The service is created by hand and its binder is registered for its component name, so
        // the activity's bindService connects to this instance.
        CommandService service = Robolectric.buildService(CommandService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CommandService.class), service.onBind(null));
        // setup() drives the activity through create, start and resume. visible() attaches its
        // window so views get laid out and clicks and isShown() work.
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        // Two hundred milliseconds of idle lets the first page's posted work run before a test
        // looks at it.
        TestScreens.idle(Duration.ofMillis(200));
        return controller.get();
    }

    /**
     * Fails with what as the message when TestScreens.idleUntil reports that the condition never
     * held, so each wait names what the test expected.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue(what, TestScreens.idleUntil(condition));
    }

    /** Taps the home tile of the location. */
    static void openTile(MainActivity main, StorageLocation location) {
        // The home page fragment is found by its "home" tag. Each grid item is a StorageRoot whose
        // location is compared with ==.
        GridView grid = main.getSupportFragmentManager().findFragmentByTag("home").getView().findViewById(R.id.grid);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((StorageRoot) grid.getItemAtPosition(i)).getLocation() == location) {
                // getChildAt counts only laid-out children, so the adapter position is shifted by
                // the first visible position; the position also serves as the item id.
                grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, i);
                return;
            }
        }
        // Reached when no tile on the home grid has this location.
        throw new AssertionError("no tile " + location);
    }

    /** The list (or grid) the page in front shows its files in. */
    static AbsListView fileList(MainActivity main) {
        View page = main.getCurrentFragment().getView();
        AbsListView list = page.findViewById(R.id.list);
        // Whichever of the two views is visible holds the items: the list when R.id.list is
        // VISIBLE, otherwise the grid.
        return list.getVisibility() == View.VISIBLE ? list : (AbsListView) page.findViewById(R.id.grid);
    }

    static List<String> names(AdapterView<?> list) {
        List<String> names = new ArrayList<>();
        // Reads the adapter, not the child views, so items scrolled out of sight count too; each
        // item must be a FileObject or the cast throws.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileObject) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    static int position(AdapterView<?> list, String name) {
        int position = names(list).indexOf(name);
        // The failure message lists all names, so a missing entry shows what was there instead.
        assertTrue(name + " in " + names(list), position >= 0);
        return position;
    }

    static void tap(AdapterView<?> list, String name) {
        int position = position(list, name);
        // Same first-visible offset as in openTile, with the position also passed as the id.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    /** The dialog that shows now (waits for it). */
    static Dialog dialog() throws InterruptedException {
        // getLatestDialog is null before any dialog and keeps returning the last one after it
        // closes, so the wait also checks isShowing.
        await("a dialog shows", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Taps OK on the dialog that shows once OK is offered (a delete dialog offers it when its scan ends). */
    static void confirm() throws InterruptedException {
        // The dialog must be an AppCompat AlertDialog. The button is fetched once and then polled,
        // because a dialog such as delete keeps it hidden until its scan ends.
        android.widget.Button ok = ((androidx.appcompat.app.AlertDialog) dialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        await("OK offered", () -> ok.getVisibility() == View.VISIBLE);
        ok.performClick();
    }

    /** Picks the entry with this title in the popup menu that shows (a "more" menu). */
    static void choosePopupItem(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("a popup shows", popup != null && popup.isShowing());
        // The popup's content is searched depth-first for its first ListView, which holds the menu
        // entries.
        ListView list = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // contentEquals compares characters, so a styled CharSequence title still matches a
            // plain string.
            if (title.contentEquals(((MenuItem) list.getAdapter().getItem(i)).getTitle())) {
                // Unlike tap, no first-visible offset is applied: the entries are taken as laid
                // out from position 0.
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /**
     * Depth-first, parent before children, returning the first view of the type (root included) or
     * null.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view with exactly this text, or null. */
    static View withText(View root, String text) {
        // A view that is not VISIBLE ends the search of its whole subtree, so nothing below it is
        // returned.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
