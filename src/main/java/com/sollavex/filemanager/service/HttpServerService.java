package com.sollavex.filemanager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.ViewerRegistry;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Local HTTP server that lets other apps (a browser, a video player) read files of any location
 * through "http://127.0.0.1:port/&lt;location key&gt;/&lt;index&gt;/&lt;path&gt;" (see
 * FileRequestHandler). It is started when such a URI is built and stops itself after a while
 * without clients.
 */
public class HttpServerService extends Service implements FileServer {
    private static final Logger LOG = AppLogger.getClassLogger(HttpServerService.class);

    public static final String EXTRA_PORT = "extra_port_number";

    /** The host the URIs name: the server runs on this device. */
    public static final String LOCAL_HOST = "127.0.0.1";

    private static final long IDLE_TIMEOUT_MS = 10 * 60 * 1000L;

    private static volatile int runningPort = -1;

    private FileRequestHandler server;
    private int port = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable idleStop = new Runnable() {
        @Override
        public void run() {
            LOG.fine("HTTP server idle, stopping");
            stopSelf();
        }
    };

    public static boolean isRunning() {
        return runningPort > 0;
    }

    /**
     * Starts the server on port, or restarts it when it runs on another port.
     */
    public static void start(Context context, int port) {
        if (context == null) {
            return;
        }
        if (runningPort == port) {
            return;
        }
        Intent intent = new Intent(context, HttpServerService.class);
        intent.putExtra(EXTRA_PORT, port);
        try {
            context.startService(intent);
        } catch (IllegalStateException | SecurityException e) {
            // Not allowed from the background on newer systems; the URI is still returned.
            LOG.warning("HTTP server start refused: " + e.getMessage());
        }
    }

    /**
     * The URI other apps use to read item through this server; the server is started on port if
     * it is not running there.
     */
    public static Uri buildUri(int port, FileObject item) {
        start(ViewerRegistry.getContext(), port);
        return new Uri.Builder()
                .scheme("http")
                .encodedAuthority(LOCAL_HOST + ":" + port)
                .path(FileRequestHandler.buildUriPath(item))
                .build();
    }

    /**
     * As buildUri; a port of 0 or less means the port from HttpServerSettings.
     */
    public static Uri getHttpUri(int port, FileObject item) {
        if (port <= 0) {
            port = HttpServerSettings.getInstance(ViewerRegistry.getContext()).getPort();
        }
        return buildUri(port, item);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int requested = intent != null ? intent.getIntExtra(EXTRA_PORT, -1) : -1;
        if (requested <= 0) {
            requested = HttpServerSettings.getInstance(this).getPort();
        }
        if (server == null || !server.isAlive() || requested != port) {
            startServer(requested);
        }
        scheduleIdleStop();
        return START_NOT_STICKY;
    }

    private void startServer(int newPort) {
        stopServer();
        FileRequestHandler s = new FileRequestHandler(this, newPort);
        try {
            s.start();
            server = s;
            port = newPort;
            runningPort = newPort;
            LOG.fine("HTTP server started on port " + newPort);
        } catch (IOException e) {
            LOG.severe("HTTP server could not start on port " + newPort + ": " + e.getMessage());
            server = null;
            port = -1;
            runningPort = -1;
            stopSelf();
        }
    }

    private void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
        runningPort = -1;
    }

    private void scheduleIdleStop() {
        handler.removeCallbacks(idleStop);
        handler.postDelayed(idleStop, IDLE_TIMEOUT_MS);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(idleStop);
        stopServer();
        super.onDestroy();
    }

    /**
     * Called on the server's threads. While clients are served the idle stop is held off.
     */
    @Override
    public void notifyConnectionCount(final int count) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (count > 0) {
                    handler.removeCallbacks(idleStop);
                } else {
                    scheduleIdleStop();
                }
            }
        });
    }

    @Override
    public FileStorage resolveStorage(StorageLocation location, int index) {
        return ViewerRegistry.getByType(location, index);
    }

    int getPort() {
        return port;
    }
}
