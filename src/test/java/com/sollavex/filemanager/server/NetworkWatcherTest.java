/*
 * Checks how an open FTP page reacts to connectivity changes. The test fakes the active network
 * with a shadow ConnectivityManager and announces each change with a CONNECTIVITY_ACTION
 * broadcast. A repeated Wi-Fi report keeps the page's operator connected. A null active network
 * disconnects it and brings the FTP server's session count to zero. After Wi-Fi returns, a refresh
 * reconnects and lists the folder again.
 */
package com.sollavex.filemanager.server;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.remote.FtpTestServer;
import com.sollavex.filemanager.remote.RemoteFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The network watcher (NetworkMonitor + ScheduledCheckReceiver): while the device stays on the
 * LAN an open FTP page keeps its connection; when the LAN goes, the page's connection is stopped,
 * and the page connects again on its next refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkWatcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FtpTestServer ftp;

    @Before
    public void startFtp() throws Exception {
        File root = tmp.newFolder("ftp");
        Files.write(new File(root, "a.txt").toPath(), new byte[]{1});
        ftp = new FtpTestServer(root);
    }

    @After
    public void stopFtp() {
        ftp.stop();
    }

    /**
     * Setting the active network alone notifies no one; the broadcast and idle deliver the change
     * to registered receivers before the caller goes on, and null means no active network.
     */
    private static void network(Application app, NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        RemoteFlow.idle();
    }

    /**
     * Counts connections open on the FTP server side, showing that the client session really
     * closed and not just that a flag changed.
     */
    private int sessions() {
        return ftp.server.getServerContext().getFtpStatistics().getCurrentConnectionNumber();
    }

    @Test
    public void stopsServerPagesWhenTheLanGoes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A connected, available Wi-Fi network info with subtype 0.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Wi-Fi is reported before the page opens, so the next Wi-Fi report is a repeat of the
        // known network.
        network(app, wifi);
        FileListFragment page = new RemoteFlow().addServer(StorageLocation.FTP, "127.0.0.1", ftp.port, "tester", "secret");
        assertTrue(page.getOperator().isConnected());

        // The same network reported again must leave the page's connection alone.
        network(app, wifi);
        assertTrue(page.getOperator().isConnected());

        network(app, null);
        assertTrue(!page.getOperator().isConnected());
        // The server sees the session close some time after the client stops, so the count is
        // polled.
        RemoteFlow.waitFor("the FTP session to close", () -> sessions() == 0);

        network(app, wifi);
        // Wi-Fi is back first; the refresh is what should reconnect, and the test waits for both
        // the connection and the listing before reading names.
        page.refresh();
        RemoteFlow.waitFor("the page to connect again", () -> page.getOperator().isConnected());
        RemoteFlow.waitListed(page);
        assertEquals(Collections.singletonList("a.txt"), RemoteFlow.names(page));
    }
}
