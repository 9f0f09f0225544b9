/*
 * Checks how ExceptionMapper.wrap turns a path plus a failure into a FileSystemException subclass:
 * errno text in the message, an encrypted zip entry, a network exception anywhere in the cause
 * chain, and a plain fallback that keeps the cause.
 */
package com.sollavex.filemanager.error;

import org.apache.commons.compress.archivers.zip.UnsupportedZipFeatureException;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.SocketTimeoutException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ExceptionMapperTest {

    @Test
    public void errnoTextsMapInOrderAndKeepThePath() {
        // Both ENOSPC and EACCES appear, and NoSpaceException wins, so no-space is tested before
        // permission; the message is the path alone.
        FileSystemException e = ExceptionMapper.wrap("/a/b", new IOException("write failed: ENOSPC, EACCES"));
        assertEquals(NoSpaceException.class, e.getClass());
        assertEquals("/a/b", e.getMessage());
        assertEquals(PermissionDeniedException.class, ExceptionMapper.wrap("p", new IOException("open failed: EACCES")).getClass());
        assertEquals(ReadOnlyException.class, ExceptionMapper.wrap("p", new IOException("Read-only file system")).getClass());
    }

    @Test
    public void encryptedZipEntryIsEncryptedFile() {
        Exception zip = new UnsupportedZipFeatureException(UnsupportedZipFeatureException.Feature.ENCRYPTION,
                new ZipArchiveEntry("secret.txt"));
        assertEquals(EncryptedFileException.class, ExceptionMapper.wrap("a.zip", zip).getClass());
    }

    @Test
    public void networkCauseAnywhereInTheChainIsNetwork() {
        // The timeout sits two causes deep, so wrap must walk the chain rather than look only at
        // the direct cause.
        Exception e = new IOException("copy failed", new RuntimeException(new SocketTimeoutException()));
        assertEquals(NetworkException.class, ExceptionMapper.wrap("p", e).getClass());
    }

    @Test
    public void unknownFailureFallsBackToPlainWrapper() {
        IOException cause = new IOException();
        FileSystemException e = ExceptionMapper.wrap("p", cause);
        assertEquals(FileSystemException.class, e.getClass());
        // The fallback keeps the very cause object, not a copy.
        assertSame(cause, e.getCause());
    }
}
