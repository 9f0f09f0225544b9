/*
 * Checks a Google Drive account against a GoogleDriveServer from web.api serving a temporary
 * folder with hello.txt and docs/inner.txt. start puts a Google account on the device, with a
 * token for the Drive scope, and points GoogleDriveHandler at the server. The main test takes its
 * token from the server's token address, answers the account picker, browses into docs and back,
 * downloads and runs the shared work steps. The refusal test stores a token the server never
 * issued, sets the account name on slot 0 directly, and expects a connection error.
 */
package com.sollavex.filemanager.remote;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.GoogleDriveHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Scanner;

import web.api.GoogleDriveServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A Google account of the device added as a Drive account from the cloud list, against the Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
    /**
     * The one device account both tests use.
     */
    private static final Account ACCOUNT = new Account("tester@gmail.com", "com.google");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GoogleDriveServer server;

    @Before
    public void startServer() throws Exception {
        RemoteFlow.write(tmp.newFile("hello.txt"), "hello");
        RemoteFlow.write(new File(tmp.newFolder("docs"), "inner.txt"), "inside");
        server = new GoogleDriveServer(tmp.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The device holds the Google account and, for the Drive scope, token; the app points at the stand-in. */
    private RemoteFlow start(String token) {
        // Lets the app read the device's accounts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(ACCOUNT);
        // The token the app will get when it asks AccountManager for this account with the Drive
        // scope.
        accounts.setAuthToken(ACCOUNT, "oauth2:https://www.googleapis.com/auth/drive", token);
        RemoteFlow flow = new RemoteFlow();
        // Set before any account is added, so every request goes to the local server.
        GoogleDriveHandler.getInstance(flow.activity).setServerUrl(server.getAddress());
        return flow;
    }

    /** A token the stand-in issued for the account (as Google's token address does for the device). */
    private String issuedToken() throws Exception {
        // Posts the account name to the server's token address and reads access_token from the
        // JSON reply.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getAddress() + "/o/oauth2/token").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("account=" + ACCOUNT.name).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // The "\A" delimiter makes Scanner return the whole body as a single token.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("access_token");
        }
    }

    @Test
    public void pickAccountBrowseOpenAndWork() throws Exception {
        RemoteFlow flow = start(issuedToken());
        flow.startAdd(StorageLocation.GOOGLEDRIVE);
        // Adding the account starts the account picker for a result.
        RemoteFlow.waitFor("the account picker", () -> shadowOf(flow.activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadowOf(flow.activity).getNextStartedActivityForResult();
        Account offered = AccountManager.get(flow.activity).getAccountsByType("com.google")[0];
        // Returns the picker's result with the chosen account name, as the system picker would.
        shadowOf(flow.activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, offered.name));
        FileListFragment page = (FileListFragment) flow.activity.getCurrentFragment();
        RemoteFlow.waitListed(page);
        assertEquals(Arrays.asList("docs", "hello.txt"), RemoteFlow.names(page));
        // The saved account at index 0 is labelled with the account's email name.
        assertEquals(ACCOUNT.name, GoogleDriveHandler.getInstance(flow.activity).getAccount(0).getLabel());

        // Tapping the folder opens it; the listing check below assumes tap waits for it.
        RemoteFlow.tap(page, "docs");
        assertEquals(Arrays.asList("inner.txt"), RemoteFlow.names(page));
        flow.download(page, "inner.txt", "inside");
        page.openPath("/");
        // Going back to the root lists asynchronously, so the test waits until hello.txt shows
        // again.
        RemoteFlow.waitFor("the root", () -> RemoteFlow.names(page).contains("hello.txt"));
        flow.workOn(page, tmp.getRoot());
    }

    @Test
    public void refusedTokenGivesConnectionError() {
        RemoteFlow flow = start("not-issued");
        // Sets the account on slot 0 directly, so no picker is needed before the failing
        // connection.
        GoogleDriveHandler.getInstance(flow.activity).setAccountName(0, ACCOUNT.name);
        flow.assertConnectionFailed(StorageLocation.GOOGLEDRIVE);
    }
}
