// Stand-in for the OneDrive SDK (com.onedrive.sdk), which is not used here: there is no network
// or Microsoft sign-in. Only the members the OneDrive pages and upload helpers call.
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException {
    private final OneDriveErrorCodes errorCode;

    public ClientException(String message, Throwable cause, OneDriveErrorCodes errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public boolean isError(OneDriveErrorCodes code) {
        return errorCode == code;
    }
}
