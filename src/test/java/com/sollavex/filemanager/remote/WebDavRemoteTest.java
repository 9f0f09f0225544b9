/*
 * Runs a WebDAV endpoint in embedded Tomcat on a fresh temporary root for each test, guarded by
 * HTTP Basic auth for one user in role dav, and drives the app's add-server flow against it
 * through RemoteFlow. One test pastes a full URL into the host field and checks listing, download
 * and file work on the root. The other fills the form for plain HTTP with a wrong password and
 * expects a failure toast and no stored account. The server's port is picked by the OS at start
 * and read back into port, which both tests use.
 */
package com.sollavex.filemanager.remote;

import android.widget.RadioButton;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.WebDavFileSystem;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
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

/** A WebDAV server (Tomcat's WebdavServlet on 127.0.0.1, basic auth) added through the form, browsed and worked on. */
@RunWith(RobolectricTestRunner.class)
public class WebDavRemoteTest {
    /**
     * Gives each test fresh dav and tomcat folders, deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Tomcat tomcat;
    private File root;
    private int port;

    @Before
    public void startServer() throws Exception {
        root = tmp.newFolder("dav");
        RemoteFlow.write(new File(root, "hello.txt"), "hello dav");
        tomcat = new Tomcat();
        tomcat.setBaseDir(tmp.newFolder("tomcat").getAbsolutePath());
        // Port 0 lets the OS choose a free port, which is read back once the server has started.
        tomcat.getConnector().setPort(0);
        // Binds only to the loopback address, matching the host the tests type.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // One user in role dav; the security constraint below admits only that role, so any other
        // credentials are refused.
        tomcat.addUser("tester", "secret");
        tomcat.addRole("tester", "dav");
        // Root context whose document base is the dav folder, so the servlet serves and changes
        // exactly those files.
        Context context = tomcat.addContext("", root.getAbsolutePath());
        Wrapper dav = Tomcat.addServlet(context, "dav", new WebdavServlet());
        // readonly false lets the servlet accept writes, which workOn needs; listings true turns
        // on directory listings.
        dav.addInitParameter("readonly", "false");
        dav.addInitParameter("listings", "true");
        context.addServletMappingDecoded("/*", "dav");
        LoginConfig login = new LoginConfig();
        login.setAuthMethod("BASIC");
        context.setLoginConfig(login);
        // Every path needs role dav; without this constraint requests would pass unauthenticated
        // and the wrong-password test could not fail.
        SecurityCollection all = new SecurityCollection();
        all.addPattern("/*");
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addAuthRole("dav");
        constraint.addCollection(all);
        context.addConstraint(constraint);
        context.addSecurityRole("dav");
        // addContext sets up no authenticator from the login config by itself, so the Basic
        // authenticator valve is added to the pipeline here.
        context.getPipeline().addValve(new BasicAuthenticator());
        tomcat.start();
        // Reads the port actually bound, since 0 was requested.
        port = tomcat.getConnector().getLocalPort();
    }

    @After
    public void stopServer() throws Exception {
        // stop and then destroy release the connector so the next test's server starts on its own
        // port and base dir.
        tomcat.stop();
        tomcat.destroy();
    }

    /**
     * Selects no encryption because the test server speaks plain HTTP, and a bare host plus port
     * carries no scheme of its own.
     */
    private void startHttpForm(RemoteFlow flow) {
        flow.startAdd(StorageLocation.WEBDAV);
        ((RadioButton) flow.dialog("server_edit").getDialog().findViewById(R.id.server_encryption_no)).setChecked(true);
    }

    @Test
    public void addBrowseDownloadAndWork() throws Exception {
        RemoteFlow flow = new RemoteFlow();
        flow.startAdd(StorageLocation.WEBDAV);
        // A pasted URL sets the scheme (HTTP) and the port.
        FileListFragment page = flow.finishAdd(StorageLocation.WEBDAV, "http://127.0.0.1:" + port + "/", null, "tester", "secret");
        assertEquals(Arrays.asList("hello.txt"), RemoteFlow.names(page));
        flow.download(page, "hello.txt", "hello dav");
        flow.workOn(page, root);
    }

    @Test
    public void wrongPasswordIsRefused() {
        RemoteFlow flow = new RemoteFlow();
        startHttpForm(flow);
        flow.fillServerForm("127.0.0.1", port, "tester", "wrong");
        RemoteFlow.waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        // The host in the expected message includes the port the form was given.
        assertEquals(flow.activity.getString(R.string.msg_connection_failed_with_user, "127.0.0.1:" + port, "tester"),
                ShadowToast.getTextOfLatestToast());
        // A refused login must leave no saved WebDAV account.
        assertTrue(WebDavFileSystem.getInstance(flow.activity).listAccounts().isEmpty());
    }
}
