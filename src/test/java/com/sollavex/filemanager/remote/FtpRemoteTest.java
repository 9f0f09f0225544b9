package com.sollavex.filemanager.remote;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.FtpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An FTP server (Apache FtpServer on 127.0.0.1) added through the form, browsed and worked on. */
@RunWith(RobolectricTestRunner.class)
public class FtpRemoteTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FtpTestServer server;
    /**
     * The served folder, kept so workOn can check the results of the operations on disk.
     */
    private File root;

    @Before
    public void startServer() throws Exception {
        root = tmp.newFolder("ftp");
        RemoteFlow.write(new File(root, "hello.txt"), "hello ftp");
        server = new FtpTestServer(root);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void addBrowseDownloadAndWork() throws Exception {
        RemoteFlow flow = new RemoteFlow();
        // The port is read from the running server, since FtpTestServer lets the system choose it.
        FileListFragment page = flow.addServer(StorageLocation.FTP, "127.0.0.1", server.port, "tester", "secret");
        assertEquals(Arrays.asList("hello.txt"), RemoteFlow.names(page));
        flow.download(page, "hello.txt", "hello ftp");
        flow.workOn(page, root);
    }

    @Test
    public void wrongPasswordIsRefused() {
        RemoteFlow flow = new RemoteFlow();
        flow.startAdd(StorageLocation.FTP);
        flow.fillServerForm("127.0.0.1", server.port, "tester", "wrong");
        // Waits for the toast, since the login attempt finishes asynchronously.
        RemoteFlow.waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(flow.activity.getString(R.string.msg_connection_failed_with_user, "127.0.0.1:" + server.port, "tester"),
                ShadowToast.getTextOfLatestToast());
        // The refused login leaves no saved FTP account.
        assertTrue(FtpHandler.getInstance(flow.activity).listAccounts().isEmpty());
    }
}
