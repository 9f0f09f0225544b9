// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: a small client that
// sends requests through the connection factory it is given. Only the members the handler calls.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

public interface IOneDriveClient {
    String getServiceRoot();

    ILogger getLogger();

    IHttpProvider getHttpProvider();
}
