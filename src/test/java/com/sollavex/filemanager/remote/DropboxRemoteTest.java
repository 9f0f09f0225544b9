/*
 * Checks a Dropbox account against a DropboxServer from web.api serving a temporary folder with
 * three entries. The test adds the account, checks the listing, downloads hello.txt, reads it
 * again from an offset through the page's operator, and runs the shared work steps on the served
 * root. A second test checks that a refused token gives a connection error.
 */
package com.sollavex.filemanager.remote;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.DropboxHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Scanner;

import web.api.DropboxServer;

import static org.junit.Assert.assertEquals;

/** A Dropbox account added from the cloud list through the web sign-in, browsed and worked on against the Dropbox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DropboxRemoteTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started before and stopped after each test.
     */
    private DropboxServer server;

    @Before
    public void startServer() throws Exception {
        RemoteFlow.write(tmp.newFile("hello.txt"), "hello dropbox");
        RemoteFlow.write(new File(tmp.newFolder("Docs"), "note.txt"), "note");
        RemoteFlow.write(tmp.newFile("readme.md"), "read me");
        server = new DropboxServer(tmp.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void addBrowseOpenAndWork() throws Exception {
        RemoteFlow flow = new RemoteFlow();
        DropboxHandler.getInstance(flow.activity).setServerUrl(server.getAddress());
        // The server address must be set first, so the sign-in goes to the local server.
        FileListFragment page = flow.addCloudAccount(StorageLocation.DROPBOX, "tester");
        // three entries: the listing comes in two pages
        assertEquals(Arrays.asList("Docs", "hello.txt", "readme.md"), RemoteFlow.names(page));
        flow.download(page, "hello.txt", "hello dropbox");
        // Reading from offset 6 skips "hello " in "hello dropbox", so the first line read is
        // "dropbox".
        try (InputStream in = page.getOperator().openInputStream(RemoteFlow.item(page, "hello.txt"), 6)) {
            assertEquals("dropbox", new Scanner(in, StandardCharsets.UTF_8.name()).nextLine());
        }
        flow.workOn(page, tmp.getRoot());
    }

    @Test
    public void refusedTokenGivesConnectionError() {
        RemoteFlow flow = new RemoteFlow();
        flow.openWithRefusedToken(StorageLocation.DROPBOX, DropboxHandler.getInstance(flow.activity), server.getAddress());
    }
}
