/*
 * Checks a Box account against a BoxServer from web.api that serves a temporary folder.
 * startServer fills the folder with hello.txt and docs/inner.txt before the server starts, and
 * stopServer stops the server after each test. A test points BoxHandler at the server's address,
 * adds the account through RemoteFlow, then checks the listing, a download and the shared file
 * operations of workOn. The second test checks that a refused token ends in a connection error.
 */
package com.sollavex.filemanager.remote;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.BoxHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import web.api.BoxServer;

import static org.junit.Assert.assertEquals;

/** A Box account added through the web sign-in against the Box stand-in server, browsed and worked on. */
@RunWith(RobolectricTestRunner.class)
public class BoxCloudTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BoxServer server;

    @Before
    public void startServer() throws Exception {
        // The files exist before the server is built, so its first listing already shows them.
        RemoteFlow.write(tmp.newFile("hello.txt"), "hello box");
        RemoteFlow.write(new File(tmp.newFolder("docs"), "inner.txt"), "inner");
        server = new BoxServer(tmp.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void addBrowseDownloadAndWork() throws Exception {
        RemoteFlow flow = new RemoteFlow();
        // Must be set before the account is added, so the sign-in and every request go to the
        // local server.
        BoxHandler.getInstance(flow.activity).setServerUrl(server.getAddress());
        FileListFragment page = flow.addCloudAccount(StorageLocation.BOX, "tester");
        // The listing shows the folder first, then the file.
        assertEquals(Arrays.asList("docs", "hello.txt"), RemoteFlow.names(page));
        flow.download(page, "hello.txt", "hello box");
        // Given the served root, so the results of the operations can be checked on disk.
        flow.workOn(page, tmp.getRoot());
    }

    @Test
    public void refusedTokenGivesConnectionError() {
        RemoteFlow flow = new RemoteFlow();
        flow.openWithRefusedToken(StorageLocation.BOX, BoxHandler.getInstance(flow.activity), server.getAddress());
    }
}
