/*
 * Checks "Add to home screen" for a folder and a file: the more-menu entry pins a shortcut through
 * ShortcutManager, and the test reads the pinned shortcut's label and intent. That intent starts
 * ShortcutActivity, which finishes at once and starts the main screen; a new MainActivity is built
 * from that started intent, and the test waits until it shows the folder. For a file, the folder
 * is shown and the file is handed straight to the single app registered for its type.
 */
package com.sollavex.filemanager.operation;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.activity.ShortcutActivity;
import com.sollavex.filemanager.fragment.FileListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "Add to home screen" for a folder or a file; the launcher shortcut opens it through ShortcutActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    @Test
    public void folderShortcutOpensTheFolder() throws Exception {
        FileActionsUi ui = new FileActionsUi();
        ui.write("Docs/Trip/day1.txt", "1");
        ui.open("Docs");
        ui.select("Trip");
        ui.more(R.string.menu_shortcut);

        List<ShortcutInfo> pinned = ui.activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // Exactly one shortcut is pinned, labelled with the folder's name.
        assertEquals(1, pinned.size());
        assertEquals("Trip", pinned.get(0).getShortLabel().toString());
        Intent shortcut = pinned.get(0).getIntent();
        assertEquals("com.sollavex.filemanager.OPEN_SHORTCUT", shortcut.getAction());

        // The launcher starts ShortcutActivity, which hands the folder to the main screen.
        ShortcutActivity trampoline = Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
        // ShortcutActivity has already finished by the end of setup.
        assertTrue(trampoline.isFinishing());
        Intent main = shadowOf(trampoline).getNextStartedActivity();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, main).setup().visible().get();
        String folder = ui.file("Docs/Trip").getPath();
        // The page is reached asynchronously, so the check first waits for a FileListFragment with
        // a current folder before comparing paths.
        OperationUi.waitFor(() -> opened.getCurrentFragment() instanceof FileListFragment
                && ((FileListFragment) opened.getCurrentFragment()).getCurrentFolder() != null
                && folder.equals(((FileListFragment) opened.getCurrentFragment()).getCurrentFolder().getPath()));
    }

    @Test
    public void fileShortcutOpensItsFolderAndApp() throws Exception {
        FileActionsUi ui = new FileActionsUi();
        // Registers one app that views PDFs, so no chooser is needed and the file can open
        // straight away.
        ComponentName reader = FileActionsUi.viewer("org.example.reader", "application/pdf");
        ui.write("Docs/Trip/plan.pdf", "%PDF");
        ui.open("Docs/Trip");
        ui.select("plan.pdf");
        ui.more(R.string.menu_shortcut);
        Intent shortcut = ui.activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();

        ShortcutActivity trampoline = Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                shadowOf(trampoline).getNextStartedActivity()).setup().visible().get();
        // The only app for the type opens the file at once; its folder is shown behind it.
        OperationUi.waitFor(() -> shadowOf(opened).peekNextStartedActivity() != null);
        Intent app = shadowOf(opened).getNextStartedActivity();
        assertEquals(reader, app.getComponent());
        assertEquals("application/pdf", app.getType());
        // The shown folder is the file's parent folder.
        assertEquals(ui.file("Docs/Trip").getPath(),
                ((FileListFragment) opened.getCurrentFragment()).getCurrentFolder().getPath());
    }
}
