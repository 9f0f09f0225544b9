/*
 * Checks the HTTP service that streams files of remote pages. An FTP test server holds a 100-byte
 * file whose byte i equals i, the app adds that server through RemoteFlow, and HttpServerService
 * maps the listed item to a loopback URL. The test runs the started service under Robolectric by
 * hand, then uses HttpURLConnection to check the full body, ranged bodies, If-Range with a
 * matching and a stale validator, an out-of-range start, a conditional GET by ETag and a missing
 * path. Since every byte equals its offset, each range can be compared with a slice of the source
 * array.
 */
package com.sollavex.filemanager.server;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.remote.FtpTestServer;
import com.sollavex.filemanager.remote.RemoteFlow;
import com.sollavex.filemanager.service.HttpServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media HTTP server: a file of an FTP server (as a page lists it) handed out as
 * http://127.0.0.1:port/<key>/<index>/<path>, fetched whole and by byte range, with If-Range,
 * If-None-Match and ETag.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpMediaServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FtpTestServer ftp;
    /**
     * Filled with 0 to 99 in startFtp so each byte equals its offset and any wrong range offset
     * shows up in the comparison.
     */
    private final byte[] movie = new byte[100];

    @Before
    public void startFtp() throws Exception {
        for (int i = 0; i < movie.length; i++) movie[i] = (byte) i;
        File root = tmp.newFolder("ftp");
        Files.write(new File(root, "movie.bin").toPath(), movie);
        ftp = new FtpTestServer(root);
    }

    @After
    public void stopFtp() {
        ftp.stop();
    }

    /**
     * Headers must come as name, value pairs; the connection is returned unopened, so reading the
     * response code or body sends the request.
     */
    private static HttpURLConnection get(Uri uri, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            // getInputStream throws an IOException for status 400 and above, so this is only
            // called on successful responses.
            return in.readAllBytes();
        }
    }

    @Test
    public void servesWholeFileRangesAndValidators() throws Exception {
        FileListFragment page = new RemoteFlow().addServer(StorageLocation.FTP, "127.0.0.1", ftp.port, "tester", "secret");
        Uri uri = HttpServerService.getHttpUri(0, RemoteFlow.item(page, "movie.bin"));
        assertEquals("/" + StorageLocation.FTP.getKey() + "/" + page.getStorageType() + "/movie.bin", uri.getPath());
        assertEquals("127.0.0.1", uri.getHost());
        // Android runs the started service; Robolectric needs it run.
        Application app = RuntimeEnvironment.getApplication();
        Intent start = null;
        // Picks the intent that started HttpServerService from everything the application was
        // asked to start; if several match, the last one wins.
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (i.getComponent().getClassName().equals(HttpServerService.class.getName())) start = i;
        }
        // create and then startCommand with flags 0 and start id 1 runs the service as Android
        // would, so the loopback URL answers the requests below.
        Robolectric.buildService(HttpServerService.class, start).create().startCommand(0, 1);

        HttpURLConnection whole = get(uri);
        assertEquals(200, whole.getResponseCode());
        assertArrayEquals(movie, body(whole));
        // Kept for the If-Range and If-None-Match requests below, which expect the same tag for
        // the unchanged file.
        String etag = whole.getHeaderField("ETag");

        // The range 10-19 is inclusive, ten bytes at offsets 10 to 19, hence copyOfRange's end of
        // 20 and Content-Range bytes 10-19/100.
        HttpURLConnection range = get(uri, "Range", "bytes=10-19");
        assertEquals(206, range.getResponseCode());
        assertEquals("bytes 10-19/100", range.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(movie, 10, 20), body(range));

        // An open-ended range from 90 runs to the last byte, 99, giving ten bytes; the matching
        // If-Range keeps the reply partial.
        HttpURLConnection tail = get(uri, "Range", "bytes=90-", "If-Range", etag);
        assertEquals(206, tail.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(movie, 90, 100), body(tail));

        // A validator that does not match makes the server ignore the range and send the whole
        // file with 200.
        HttpURLConnection stale = get(uri, "Range", "bytes=90-", "If-Range", "changed");
        assertEquals(200, stale.getResponseCode());
        assertArrayEquals(movie, body(stale));

        // A start of 100 equals the length, so no byte can be served and the answer is 416; the
        // stored ETag gives 304; the path with .none appended names no file and gives 404.
        assertEquals(416, get(uri, "Range", "bytes=100-").getResponseCode());
        assertEquals(304, get(uri, "If-None-Match", etag).getResponseCode());
        assertEquals(404, get(uri.buildUpon().path(uri.getPath() + ".none").build()).getResponseCode());
    }
}
