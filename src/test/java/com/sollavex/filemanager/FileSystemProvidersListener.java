package com.sollavex.filemanager;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.nio.file.spi.FileSystemProvider;

/**
 * Loads the JVM's installed file system providers once, before any Robolectric sandbox runs.
 * The list is kept for the whole JVM; left to the first caller, it is loaded inside a sandbox
 * (Robolectric unpacking its native-runtime assets from a jar), where the test SFTP server's
 * provider (sshd-sftp) is built with the sandbox's class loader as context and fails, and the
 * native runtime with it.
 */
public class FileSystemProvidersListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        FileSystemProvider.installedProviders();
    }
}
