// Stand-in for the OneDrive SDK (com.onedrive.sdk), which is not used here: there is no network
// or Microsoft sign-in. Only the members the OneDrive pages and upload helpers call.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

public interface IOneDriveClient {
    ILogger getLogger();

    IHttpProvider getHttpProvider();
}
