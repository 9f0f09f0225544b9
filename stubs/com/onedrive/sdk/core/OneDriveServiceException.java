// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: a small client that
// sends requests through the connection factory it is given. Only the members the handler calls.
package com.onedrive.sdk.core;

/** The service answered with an error status. */
public class OneDriveServiceException extends ClientException {
    private final int responseCode;

    public OneDriveServiceException(String message, int responseCode) {
        super(message, null, responseCode == 404 ? OneDriveErrorCodes.ItemNotFound
                : responseCode == 401 || responseCode == 403 ? OneDriveErrorCodes.AccessDenied : OneDriveErrorCodes.GeneralException);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
