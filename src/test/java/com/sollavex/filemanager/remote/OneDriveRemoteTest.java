/*
 * Checks a OneDrive account end to end against a local server process that serves a temporary
 * folder. Each test gets a fresh server over a folder holding My Docs/hello.txt and top.txt, and
 * the server is stopped after each test. The app's cloud address is pointed at that server before
 * the account is added, so the account talks to it. One test adds the account with web sign-in,
 * browses and opens files, runs the shared rename/create/move/edit/delete round trip and makes a
 * multi-chunk upload. The other expects the connection-failed message for a token the server never
 * issued.
 */
package com.sollavex.filemanager.remote;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.CloudContext;
import com.sollavex.filemanager.intents.FileObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import web.api.OneDriveServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A OneDrive account added from the cloud list through the web sign-in, browsed and worked on against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveRemoteTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private OneDriveServer server;
    private File docs;

    @Before
    public void startServer() throws Exception {
        docs = tmp.newFolder("My Docs");
        RemoteFlow.write(new File(docs, "hello.txt"), "hello onedrive");
        RemoteFlow.write(tmp.newFile("top.txt"), "top");
        // The server serves the temporary root, so the test checks every change by reading these
        // folders directly.
        server = new OneDriveServer(tmp.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void addBrowseOpenUploadAndWork() throws Exception {
        RemoteFlow flow = new RemoteFlow();
        // This must come before addCloudAccount, because the new account's page connects as soon
        // as it opens.
        CloudContext.getInstance(flow.activity).setServerUrl(server.getAddress());
        FileListFragment page = flow.addCloudAccount(StorageLocation.ONEDRIVE, "tester");
        assertEquals(Arrays.asList("My Docs", "top.txt"), RemoteFlow.names(page));

        RemoteFlow.tap(page, "My Docs");
        assertEquals(Collections.singletonList("hello.txt"), RemoteFlow.names(page));
        // The item is taken before the tap, so its toFile() local copy can be polled once opening
        // has fetched it.
        FileObject hello = RemoteFlow.item(page, "hello.txt");
        RemoteFlow.tap(page, "hello.txt");
        // Opening counts as done only when the local copy holds the server's text and an activity
        // has been started to show it.
        RemoteFlow.waitFor("the opened file", () -> "hello onedrive".equals(RemoteFlow.read(hello.toFile()))
                && shadowOf(flow.activity).peekNextStartedActivity() != null);

        // This works inside My Docs, so the server-side checks take docs as their root. Afterwards
        // the page sits in made, which is why big.bin ends up in made/big.bin.
        flow.workOn(page, docs);

        // Larger than one upload chunk: it goes up through an upload session in several chunks.
        byte[] bytes = new byte[4_000_000];
        // A fixed seed gives the same 4,000,000 bytes on every run.
        new Random(7).nextBytes(bytes);
        File local = new File(android.os.Environment.getExternalStorageDirectory(), "big.bin");
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(bytes);
        }
        RemoteFlow.upload(page, local, "big.bin");
        assertArrayEquals(bytes, Files.readAllBytes(new File(docs, "made/big.bin").toPath()));
    }

    @Test
    public void refusedTokenGivesConnectionError() {
        RemoteFlow flow = new RemoteFlow();
        // openWithRefusedToken asserts the connection-failed toast itself, so this test makes no
        // assertion of its own.
        flow.openWithRefusedToken(StorageLocation.ONEDRIVE, CloudContext.getInstance(flow.activity), server.getAddress());
    }
}
