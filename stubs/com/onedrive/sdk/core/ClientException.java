// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: a small client that
// sends requests through the connection factory it is given. Only the members the handler calls.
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
