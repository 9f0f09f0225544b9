package com.sollavex.filemanager.remote;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.SftpFileHelper;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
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

    @Before
    public void startServer() throws Exception {
        root = tmp.newFolder("sftp");
        RemoteFlow.write(new File(root, "hello.txt"), "hello sftp");
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(tmp.getRoot(), "hostkey").toPath()));
        server.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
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
        flow.download(page, "hello.txt", "hello sftp");
        flow.workOn(page, root);
    }

    @Test
    public void wrongPasswordIsRefused() {
        RemoteFlow flow = new RemoteFlow();
        flow.startAdd(StorageLocation.SFTP);
        flow.fillServerForm("127.0.0.1", server.getPort(), "tester", "wrong");
        RemoteFlow.waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(flow.activity.getString(R.string.msg_connection_failed_with_user, "127.0.0.1:" + server.getPort(), "tester"),
                ShadowToast.getTextOfLatestToast());
        assertTrue(SftpFileHelper.getInstance(flow.activity).listAccounts().isEmpty());
    }
}
