/*
 * Installs fake packages into the shadow PackageManager, opens the apps tile, and reads labels
 * straight from each tab's adapter. Tab 0 holds downloaded apps, including updated system apps,
 * and tab 1 holds all apps. A selection is made with setItemChecked, which brings up the bottom
 * bar. Each bar action is then judged by the next activity started, a file written under
 * backups/apps, or the text on screen. The await, file and start helpers come from CollectionUi.
 */
package com.sollavex.filemanager.collection;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.appinfo.AppItem;
import com.sollavex.filemanager.fragment.AppListFragment;
import com.sollavex.filemanager.widget.AppPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.sollavex.filemanager.collection.CollectionUi.await;
import static com.sollavex.filemanager.collection.CollectionUi.dialog;
import static com.sollavex.filemanager.collection.CollectionUi.file;
import static com.sollavex.filemanager.collection.CollectionUi.find;
import static com.sollavex.filemanager.collection.CollectionUi.openTile;
import static com.sollavex.filemanager.collection.CollectionUi.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Installed apps in two tabs: search, launch, and what the bottom bar does with a selection. */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** An installed package of this label; flags 1 = system app, 1|128 = updated system app. */
    private void install(String packageName, String label, int flags, File apk) {
        // The label is set through nonLocalizedLabel, so no resources are needed. Both source
        // paths point at the given file, which is what a backup copies.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Returns only once both tabs list at least one app, so later label lookups never read a
     * half-filled adapter.
     */
    private AppListFragment openApps(MainActivity main) throws InterruptedException {
        openTile(main, StorageLocation.APP);
        await("app page", () -> main.getCurrentFragment() instanceof AppListFragment);
        AppListFragment page = (AppListFragment) main.getCurrentFragment();
        await("apps listed", () -> !labels(page, 0).isEmpty() && !labels(page, 1).isEmpty());
        return page;
    }

    private static ViewPager pager(AppListFragment page) {
        return page.getView().findViewById(R.id.app_tabs_vp_pager);
    }

    /**
     * Takes the list from the pager adapter's page at the given index.
     */
    private static ListView tab(AppListFragment page, int index) {
        return ((AppPagerAdapter) pager(page).getAdapter()).getPage(index).getListView();
    }

    private static List<String> labels(AppListFragment page, int index) {
        ListView list = tab(page, index);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((AppItem) list.getAdapter().getItem(i)).getLabel());
        }
        return labels;
    }

    /**
     * Idles first so the previous action settles, switches to the tab, and checks the row found by
     * label. The backup button showing is the sign that the selection bar is up.
     */
    private static void select(AppListFragment page, int tab, String label) throws InterruptedException {
        TestScreens.idle(Duration.ofSeconds(1));
        pager(page).setCurrentItem(tab);
        AbsListView list = tab(page, tab);
        list.setItemChecked(labels(page, tab).indexOf(label), true);
        await("app bar", () -> page.getView().findViewById(R.id.bottom_menu_backup).isShown());
    }

    /**
     * The one-element array lets the lambda hand back the intent it polled. Each call consumes one
     * started intent.
     */
    private static Intent started(MainActivity main) throws InterruptedException {
        Intent[] next = new Intent[1];
        await("an activity started", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void appsShowInTwoTabsAndAreFoundAndLaunched() throws Exception {
        // Flag 0 is downloaded (Notes), 1 is a system app (Clock), and 1|128 is an updated system
        // app (Maps).
        install("com.example.notes", "Notes", 0, file("apks/notes.apk", 3000));
        install("com.example.clock", "Clock", 1, file("apks/clock.apk", 2000));
        install("com.example.maps", "Maps", 1 | 128, file("apks/maps.apk", 1000));
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        // Only Notes gets a launcher activity, so it is the app the click below can launch.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
        MainActivity main = start();

        AppListFragment page = openApps(main);
        // Both tabs are sorted by label and include this app itself. Clock, a plain system app,
        // shows only in the all-apps tab.
        assertEquals(Arrays.asList("File Manager", "Maps", "Notes"), labels(page, 0));
        assertEquals(Arrays.asList("Clock", "File Manager", "Maps", "Notes"), labels(page, 1));

        Menu menu = find(main.findViewById(R.id.toolbar_container), Toolbar.class).getMenu();
        // Opening search switches the pager to the all-apps tab.
        menu.performIdentifierAction(R.id.menu_search, 0);
        assertEquals(1, pager(page).getCurrentItem());
        ((EditText) menu.findItem(R.id.menu_search).getActionView().findViewById(R.id.edit)).setText("cl");
        // "cl" matches Clock despite the capital C, so the filter ignores case.
        await("found", () -> labels(page, 1).equals(Arrays.asList("Clock")));
        menu.findItem(R.id.menu_search).collapseActionView();
        // Collapsing the search drops the filter and all four apps return.
        await("all again", () -> labels(page, 1).size() == 4);

        pager(page).setCurrentItem(0);
        ListView downloaded = tab(page, 0);
        int position = labels(page, 0).indexOf("Notes");
        // Clicks by adapter position; the started intent must target Notes' launcher activity.
        downloaded.performItemClick(downloaded.getChildAt(position), position, position);
        assertEquals(notes, started(main).getComponent());
    }

    @Test
    public void selectedAppIsBackedUpUninstalledSharedAndShown() throws Exception {
        File apk = file("apks/notes.apk", 3000);
        // Known content in the APK, so the backup can be compared byte for byte.
        Files.write(apk.toPath(), "the notes app".getBytes("UTF-8"));
        install("com.example.notes", "Notes", 0, apk);
        MainActivity main = start();
        AppListFragment page = openApps(main);

        select(page, 0, "Notes");
        page.getView().findViewById(R.id.bottom_menu_backup).performClick();
        // The backup name is label_version.apk, here Notes_1.0.apk under backups/apps on shared
        // storage.
        File backup = new File(Environment.getExternalStorageDirectory(), "backups/apps/Notes_1.0.apk");
        await("backed up", () -> backup.isFile() && TestScreens.texts(main.getWindow().getDecorView())
                .contains("App backed up to /backups/apps"));
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(backup.toPath()));

        // A fresh selection is made before each bar action.
        select(page, 0, "Notes");
        page.getView().findViewById(R.id.bottom_menu_uninstall).performClick();
        Intent uninstall = started(main);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.notes", uninstall.getDataString());

        select(page, 0, "Notes");
        page.getView().findViewById(R.id.bottom_menu_share).performClick();
        // Share starts a chooser, and the actual send intent rides in its EXTRA_INTENT.
        Intent send = started(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.android.package-archive", send.getType());

        select(page, 0, "Notes");
        page.getView().findViewById(R.id.bottom_menu_info).performClick();
        Intent info = started(main);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.notes", info.getDataString());
    }

    @Test
    public void systemAppsAreNotUninstalledAndBackupsAreNamedSafely() throws Exception {
        // A label containing a slash tests backup naming, and "Gone" points at an APK that does
        // not exist.
        install("com.example.photo", "Photo/Editor", 0, file("apks/photo.apk", 100));
        install("com.example.clock", "Clock", 1, file("apks/clock.apk", 100));
        install("com.example.gone", "Gone", 0, new File(app.getCacheDir(), "missing.apk"));
        MainActivity main = start();
        AppListFragment page = openApps(main);

        // The selection mixes a system app (Clock) with a downloaded one (Photo/Editor) in the
        // all-apps tab.
        select(page, 1, "Clock");
        tab(page, 1).setItemChecked(labels(page, 1).indexOf("Photo/Editor"), true);
        page.getView().findViewById(R.id.bottom_menu_uninstall).performClick();
        TestScreens.idle(Duration.ofMillis(300));
        // With a system app selected, no uninstall starts for any app; a message about system apps
        // is shown instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(TestScreens.texts(main.getWindow().getDecorView()).contains(
                app.getString(R.string.include_system_apps)));

        select(page, 0, "Photo/Editor");
        page.getView().findViewById(R.id.bottom_menu_backup).performClick();
        // The slash in the label becomes an underscore in the file name.
        File backup = new File(Environment.getExternalStorageDirectory(), "backups/apps/Photo_Editor_1.0.apk");
        await("backed up", backup::isFile);

        select(page, 0, "Gone");
        page.getView().findViewById(R.id.bottom_menu_backup).performClick();
        // A missing source APK gives a failure dialog that names the app.
        String failed = TestScreens.texts(dialog().getWindow().getDecorView());
        assertTrue(failed, failed.contains(app.getString(R.string.msg_backup_failed)) && failed.contains("Gone"));
    }
}
