package com.sollavex.filemanager.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Probes the hosts of the local /24 network for file sharing (SMB) in parallel. */
public final class ParallelTasks {
    private static final int[] SMB_PORTS = {445, 139};

    private ParallelTasks() {
    }

    public interface ScanListener {
        /** Called on a probe thread for each host that answers. */
        void onHostFound(String host);
    }

    public static class ScanResult {
        public final String host;
        public final boolean reachable;

        public ScanResult(String host, boolean reachable) {
            this.host = host;
            this.reachable = reachable;
        }
    }

    /**
     * Starts one probe per address of the network of localAddress (x.y.z.1 to x.y.z.254, without
     * the device itself) on a pool of the given size. Each probe tries the SMB ports with the
     * timeout. The pool ends by itself when the probes are done.
     */
    public static List<Future<ScanResult>> scanHosts(byte[] localAddress, final int timeoutMillis,
            int threads, final ScanListener listener) {
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, threads));
        List<Future<ScanResult>> futures = new ArrayList<>();
        String prefix = (localAddress[0] & 0xff) + "." + (localAddress[1] & 0xff) + "."
                + (localAddress[2] & 0xff) + ".";
        int self = localAddress[3] & 0xff;
        for (int i = 1; i < 255; i++) {
            if (i == self) {
                continue;
            }
            final String host = prefix + i;
            futures.add(executor.submit(new Callable<ScanResult>() {
                @Override
                public ScanResult call() {
                    boolean reachable = probe(host, timeoutMillis);
                    if (reachable && listener != null) {
                        listener.onHostFound(host);
                    }
                    return new ScanResult(host, reachable);
                }
            }));
        }
        executor.shutdown();
        return futures;
    }

    private static boolean probe(String host, int timeoutMillis) {
        for (int port : SMB_PORTS) {
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(host, port), timeoutMillis);
                return true;
            } catch (IOException e) {
                // Not listening on this port.
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // Closed enough.
                }
            }
        }
        return false;
    }
}
