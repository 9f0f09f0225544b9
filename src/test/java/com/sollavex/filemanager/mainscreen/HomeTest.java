/*
 * Exercises the home page that MainActivity shows when the app's launcher intent starts it. launch
 * grants storage permissions, resolves the launcher intent, builds the activity visible and idles
 * briefly. pullDown fires the swipe-refresh listener as a pull gesture would. Tests check the tile
 * names and their usage text, that a new Download file shows after a refresh, and that unmounting
 * main storage turns its tile to "Not available". A further test checks that the Server and Cloud
 * tiles open their pages, the Cloud one against a test server over a temporary folder.
 */
package com.sollavex.filemanager.mainscreen;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.fragment.DesktopFragment;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.YandexDiskHandler;
import com.sollavex.filemanager.remote.RemoteFlow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import web.api.YandexDiskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher opens the home page, whose storage tiles show their usage and refresh. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * A fresh folder per test; the server test serves it as the cloud account's files and JUnit
     * removes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The package's launcher intent must resolve to MainActivity before the activity is built
        // from it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().visible().get();
        TestScreens.idle(Duration.ofMillis(300));
        return main;
    }

    @Test
    public void launcherShowsHomeTilesWithUsageAndRefreshes() throws Exception {
        MainActivity main = launch();
        assertTrue(main.getCurrentFragment() instanceof DesktopFragment);
        assertEquals(StorageLocation.HOME, main.getCurrentFragment().getFileLocation());
        assertEquals("File Manager", Ui.toolbarText(main, R.id.title));
        GridView grid = main.findViewById(R.id.grid);
        assertTrue(Ui.names(grid).containsAll(java.util.Arrays.asList(
                "Main storage", "SD card", "Download", "Images", "Audio", "Videos", "Documents", "Apps")));
        // Usage text arrives after the grid is drawn: main storage shows used over total sizes, SD
        // card reads Not available and Download starts at 0 B.
        assertTrue(TestScreens.idleUntil(() -> TestScreens.texts(grid).matches(
                "(?s)Main storage\n[0-9.]+ [KMGT]?B / [0-9.]+ [KMGT]?B\nSD card\nNot available\nDownload\n0 B\n.*")));

        // A file arrives in Download; pulling the tiles down reloads them.
        Ui.write("Download/report.pdf", "hello");
        // After the refresh Download reads "5 B (1)": the five bytes of "hello" in one file.
        pullDown(main);
        assertTrue(TestScreens.texts(grid), TestScreens.idleUntil(
                () -> TestScreens.texts(grid).contains("Download\n5 B (1)\n")));
        SwipeRefreshLayout swipe = main.findViewById(R.id.gridview_swipe_refresh_layout);
        // The spinner set by pullDown must be turned off again once loading ends.
        assertTrue(TestScreens.idleUntil(() -> !swipe.isRefreshing()));
    }

    /** What a pull-down of the home page does (the spinner's end calls the page's listener). */
    private static void pullDown(MainActivity main) throws Exception {
        SwipeRefreshLayout swipe = main.findViewById(R.id.gridview_swipe_refresh_layout);
        // The page's listener sits in SwipeRefreshLayout's private mListener field, so it is read
        // by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Switching the spinner on first matches the state a real pull leaves, so the later check
        // that it stops is meaningful.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** The FTP server tile opens its page; a cloud account once added opens again from the Cloud tile's list. */
    @Test
    public void serverAndCloudTilesOpenTheirPages() throws Exception {
        tmp.newFolder("docs");
        YandexDiskServer server = new YandexDiskServer(tmp.getRoot());
        try {
            RemoteFlow flow = new RemoteFlow();
            MainActivity main = flow.activity;
            // Points the handler at the local server before the account is added, so the account's
            // listing is served from the temporary folder.
            YandexDiskHandler.getInstance(main).setServerUrl(server.getAddress());
            flow.addCloudAccount(StorageLocation.YANDEX, "tester");
            // Adding the account leaves the flow on another page; back is pressed until home is
            // current again.
            while (!(main.getCurrentFragment() instanceof DesktopFragment)) {
                Ui.back(main);
            }
            GridView grid = main.findViewById(R.id.grid);
            Ui.tap(grid, "Server");
            assertEquals(StorageLocation.SERVER, main.getCurrentFragment().getFileLocation());
            Ui.back(main);
            Ui.tap(grid, "Cloud");
            // The Cloud tile opens a list of accounts; clicking the first row opens the added
            // account's file page, which lists the folder docs created in the temporary folder.
            ListView accounts = main.getCurrentFragment().getView().findViewById(R.id.list);
            RemoteFlow.waitFor("the account", () -> TestScreens.texts(accounts).contains("tester\n"));
            accounts.performItemClick(null, 0, 0);
            FileListFragment page = (FileListFragment) main.getCurrentFragment();
            assertEquals(StorageLocation.YANDEX, page.getFileLocation());
            RemoteFlow.waitListed(page);
            assertEquals(Arrays.asList("docs"), RemoteFlow.names(page));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void mainStorageTakenAwayShowsNotAvailableAfterRefresh() throws Exception {
        MainActivity main = launch();
        // Marks the external-storage directory unmounted after launch; the tile is expected to
        // read Not available only once pullDown reloads it.
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(),
                Environment.MEDIA_UNMOUNTED);
        GridView grid = main.findViewById(R.id.grid);
        pullDown(main);
        assertTrue(TestScreens.texts(grid), TestScreens.idleUntil(() -> TestScreens.texts(grid).startsWith(
                "Main storage\nNot available\n")));
    }
}
