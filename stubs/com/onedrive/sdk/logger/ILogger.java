// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: a small client that
// sends requests through the connection factory it is given. Only the members the handler calls.
package com.onedrive.sdk.logger;

public interface ILogger {
    void logDebug(String message);

    void logError(String message, Throwable throwable);
}
