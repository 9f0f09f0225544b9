/*
 * Checks a Yandex Disk account against a YandexDiskServer from web.api serving a temporary folder
 * with hello.txt and an empty docs folder. signInBrowseRenameRemove adds the account, checks that
 * its token is saved under "token_0" in the "YandexPrefs" preferences, then renames and deletes it
 * from the cloud list and checks that the token is gone. The other tests download and run the
 * shared work steps, or check that a refused token gives a connection error. Each test sets the
 * server address on YandexDiskHandler before adding the account.
 */
package com.sollavex.filemanager.remote;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.fragment.BaseFileFragment;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.YandexDiskHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import web.api.YandexDiskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A cloud account (Yandex Disk) added through the web sign-in against its stand-in server: worked on,
 * then renamed and removed in the cloud list.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started before and stopped after each test.
     */
    private YandexDiskServer server;

    @Before
    public void startServer() throws Exception {
        RemoteFlow.write(tmp.newFile("hello.txt"), "hello");
        tmp.newFolder("docs");
        server = new YandexDiskServer(tmp.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signInBrowseRenameRemove() {
        RemoteFlow flow = new RemoteFlow();
        YandexDiskHandler.getInstance(flow.activity).setServerUrl(server.getAddress());
        FileListFragment page = flow.addCloudAccount(StorageLocation.YANDEX, "tester");
        assertEquals(Arrays.asList("docs", "hello.txt"), RemoteFlow.names(page));
        // The first account saves its token under index 0.
        assertTrue(flow.activity.getSharedPreferences("YandexPrefs", Context.MODE_PRIVATE).contains("token_0"));

        // Opens the cloud accounts list at its first entry.
        flow.activity.openLocation(StorageLocation.CLOUD, 0);
        RemoteFlow.idle();
        BaseFileFragment list = flow.activity.getCurrentFragment();
        // The list fills asynchronously, so the test waits until it shows exactly the one account,
        // under the name given at sign-in.
        RemoteFlow.waitFor("the account", () -> ServerAccountsTest.accounts(list).equals(Collections.singletonList("tester")));
        ServerAccountsTest.selectFirst(list, R.id.bottom_menu_rename);
        // Types "Disk" into the dialog tagged "rename" and confirms.
        flow.confirmName("rename", "Disk");
        RemoteFlow.waitFor("the renamed account", () -> ServerAccountsTest.accounts(list).equals(Collections.singletonList("Disk")));

        // Deleting asks for confirmation in a dialog tagged "delete", confirmed with the positive
        // button.
        ServerAccountsTest.selectFirst(list, R.id.bottom_menu_delete);
        ((AlertDialog) flow.dialog("delete").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RemoteFlow.waitFor("the removed account", () -> ServerAccountsTest.accounts(list).isEmpty());
        // Removing the account also removes its saved token.
        assertFalse(flow.activity.getSharedPreferences("YandexPrefs", Context.MODE_PRIVATE).contains("token_0"));
    }

    @Test
    public void addBrowseDownloadAndWork() throws Exception {
        RemoteFlow flow = new RemoteFlow();
        YandexDiskHandler.getInstance(flow.activity).setServerUrl(server.getAddress());
        FileListFragment page = flow.addCloudAccount(StorageLocation.YANDEX, "tester");
        flow.download(page, "hello.txt", "hello");
        flow.workOn(page, tmp.getRoot());
    }

    @Test
    public void refusedTokenGivesConnectionError() {
        RemoteFlow flow = new RemoteFlow();
        flow.openWithRefusedToken(StorageLocation.YANDEX, YandexDiskHandler.getInstance(flow.activity), server.getAddress());
    }
}
