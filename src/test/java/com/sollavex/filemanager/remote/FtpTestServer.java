package com.sollavex.filemanager.remote;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.Collections;

/** An FTP server (Apache FtpServer) on 127.0.0.1 serving root to user tester / secret. */
public final class FtpTestServer {
    public final DefaultFtpServer server;
    /**
     * The port the listener actually bound to.
     */
    public final int port;

    public FtpTestServer(File root) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 leaves the choice of a free port to the system.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(root.getAbsolutePath());
        // WritePermission lets the user upload, rename and delete, not just read.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer created = factory.createServer();
        created.start();
        // The cast gives access to getListener, which the FtpServer interface lacks.
        server = (DefaultFtpServer) created;
        // Read after start, because only then has the listener bound the real port.
        port = server.getListener("default").getPort();
    }

    public void stop() {
        server.stop();
    }
}
