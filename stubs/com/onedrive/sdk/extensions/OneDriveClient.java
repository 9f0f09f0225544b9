// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: a small client that
// sends requests through the connection factory it is given. Only the members the handler calls.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/** A client: the service root requests are made under, the provider that sends them, a logger. */
public class OneDriveClient implements IOneDriveClient {
    private static final Logger LOG = Logger.getLogger("OneDrive");
    private final String serviceRoot;
    private final IHttpProvider httpProvider;
    private final ILogger logger = new ILogger() {
        @Override
        public void logDebug(String message) {
            LOG.fine(message);
        }

        @Override
        public void logError(String message, Throwable throwable) {
            LOG.log(Level.WARNING, message, throwable);
        }
    };

    public OneDriveClient(String serviceRoot, IHttpProvider httpProvider) {
        this.serviceRoot = serviceRoot;
        this.httpProvider = httpProvider;
    }

    @Override
    public String getServiceRoot() {
        return serviceRoot;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    @Override
    public IHttpProvider getHttpProvider() {
        return httpProvider;
    }
}
