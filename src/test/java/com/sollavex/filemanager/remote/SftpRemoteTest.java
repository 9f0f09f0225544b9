package com.sollavex.filemanager.remote;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.SftpFileHelper;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystem;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An SFTP server (Apache MINA SSHD on 127.0.0.1) added through the form, browsed and worked on. */
@RunWith(RobolectricTestRunner.class)
public class SftpRemoteTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SshServer server;
    private File root;
    /** The folder the server's sessions start in (the account's home folder). */
    private String home = "/";

    @Before
    public void startServer() throws Exception {
        root = tmp.newFolder("sftp");
        RemoteFlow.write(new File(root, "hello.txt"), "hello sftp");
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, which the tests read back with getPort() after
        // start.
        server.setPort(0);
        // The host key is kept in the temporary folder, so it lasts only as long as this test.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(tmp.getRoot(), "hostkey").toPath()));
        server.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory() {
            @Override
            public Command createSubsystem(ChannelSession channel) throws IOException {
                // The anonymous subclass lets each session start somewhere other than the file
                // system's root.
                return new SftpSubsystem(channel, this) {
                    @Override
                    public void setFileSystem(FileSystem fs) {
                        super.setFileSystem(fs);
                        // The start folder is resolved when the session's file system is set, so
                        // home is read at connect time. A test that sets home before adding the
                        // account changes where the first listing starts.
                        defaultDir = fs.getPath(home);
                    }
                };
            }
        }));
        // Each session sees root as /, so server paths such as /home and /link map to folders
        // under root.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop(true);
    }

    @Test
    public void addBrowseDownloadAndWork() throws Exception {
        RemoteFlow flow = new RemoteFlow();
        FileListFragment page = flow.addServer(StorageLocation.SFTP, "127.0.0.1", server.getPort(), "tester", "secret");
        assertEquals(Arrays.asList("hello.txt"), RemoteFlow.names(page));
        // Sharing downloads the file first, and the wait compares that local copy with the
        // server's text.
        flow.download(page, "hello.txt", "hello sftp");
        flow.workOn(page, root);
    }

    /** A private key picked in the form (More -> key -> main storage -> the key file) logs in without a password. */
    @Test
    public void privateKeyLogin() throws Exception {
        JSch jsch = new JSch();
        // The private half is written to main storage, where the key picker lists it.
        KeyPair pair = KeyPair.genKeyPair(jsch, KeyPair.RSA, 2048);
        File keyFile = new File(Environment.getExternalStorageDirectory(), "id_rsa");
        try (FileOutputStream out = new FileOutputStream(keyFile)) {
            pair.writePrivateKey(out);
        }
        ByteArrayOutputStream pub = new ByteArrayOutputStream();
        pair.writePublicKey(pub, "test");
        // The public half is written as authorized-keys text and parsed back into a PublicKey that
        // the server can compare with the key the client offers.
        PublicKey allowed = AuthorizedKeyEntry.parseAuthorizedKeyEntry(pub.toString("UTF-8").trim())
                .resolvePublicKey(null, PublicKeyEntryResolver.FAILING);
        // Only user tester holding exactly this key passes the key check.
        server.setPublickeyAuthenticator((user, key, session) -> "tester".equals(user) && KeyUtils.compareKeys(allowed, key));

        RemoteFlow flow = new RemoteFlow();
        flow.startAdd(StorageLocation.SFTP);
        AlertDialog form = (AlertDialog) flow.dialog("server_edit").getDialog();
        // The neutral button shows the form's extra fields, among them the private key row.
        form.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        RemoteFlow.idle();
        TextView key = form.findViewById(R.id.server_private_key);
        key.performClick();
        RemoteFlow.idle();
        // The chooser first lists storage entries. Row 0 is taken as main storage, and the test
        // then waits for its listing to show id_rsa.
        ListView chooser = flow.dialog("choose_key").getDialog().findViewById(R.id.dialog_choose_extract_path_lv_directory);
        chooser.performItemClick(null, 0, 0);
        RemoteFlow.waitFor("the storage list", () -> indexOf(chooser, "id_rsa") >= 0);
        chooser.performItemClick(null, indexOf(chooser, "id_rsa"), 0);
        RemoteFlow.idle();
        assertEquals("id_rsa", key.getText().toString());
        // An empty password leaves the key as the only way in, since the password check wants
        // secret.
        FileListFragment page = flow.finishAdd(StorageLocation.SFTP, "127.0.0.1", server.getPort(), "tester", "");
        assertEquals(Arrays.asList("hello.txt"), RemoteFlow.names(page));
    }

    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows that are not files are skipped, and -1 means the name is not listed yet.
            if (item instanceof FileObject && name.equals(((FileObject) item).getName())) return i;
        }
        return -1;
    }

    /** An account reopened from the Remote list opens at the home folder its first visit showed. */
    @Test
    public void reopenedAtHome() throws Exception {
        // Home is set before any session starts, so the first connection starts in /home.
        home = "/home";
        RemoteFlow.write(new File(root, "home/notes.txt"), "notes");
        RemoteFlow flow = new RemoteFlow();
        FileListFragment page = flow.addServer(StorageLocation.SFTP, "127.0.0.1", server.getPort(), "tester", "secret");
        // The first visit lands in the server's start folder, not in /.
        assertEquals("/home", page.getCurrentFolder().getPath());
        // back up to "/", then out of the page to the Remote list
        flow.activity.onBackPressed();
        RemoteFlow.waitFor("the root", () -> "/".equals(page.getCurrentFolder().getPath()));
        flow.activity.onBackPressed();
        RemoteFlow.idle();
        ListView accounts = flow.activity.getCurrentFragment().getView().findViewById(R.id.list);
        // Row 0 is the account just added.
        accounts.performItemClick(null, 0, 0);
        RemoteFlow.idle();
        FileListFragment again = (FileListFragment) flow.activity.getCurrentFragment();
        RemoteFlow.waitListed(again);
        // The page was last at /, yet reopening returns to /home, so the account keeps its start
        // folder rather than the last folder shown.
        assertEquals("/home", again.getCurrentFolder().getPath());
        assertEquals(Arrays.asList("notes.txt"), RemoteFlow.names(again));
    }

    /** A link to a folder lists as a folder. */
    @Test
    public void linkToAFolderIsAFolder() throws Exception {
        new File(root, "dir").mkdir();
        // The relative target resolves beside the link, so it still points at dir inside the
        // virtual file system.
        Files.createSymbolicLink(new File(root, "link").toPath(), Paths.get("dir"));
        RemoteFlow flow = new RemoteFlow();
        FileListFragment page = flow.addServer(StorageLocation.SFTP, "127.0.0.1", server.getPort(), "tester", "secret");
        // The link is asked of the page's storage directly, not of the list, and its path is /link
        // because root is /.
        FileObject link = page.getOperator().getFile("/link");
        assertTrue(link.isDirectory());
        assertEquals("application/x-directory", link.getMimeType());
    }

    @Test
    public void wrongPasswordIsRefused() {
        RemoteFlow flow = new RemoteFlow();
        flow.startAdd(StorageLocation.SFTP);
        flow.fillServerForm("127.0.0.1", server.getPort(), "tester", "wrong");
        RemoteFlow.waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(flow.activity.getString(R.string.msg_connection_failed_with_user, "127.0.0.1:" + server.getPort(), "tester"),
                ShadowToast.getTextOfLatestToast());
        // A failed first connection must leave no saved account.
        assertTrue(SftpFileHelper.getInstance(flow.activity).listAccounts().isEmpty());
    }
}
