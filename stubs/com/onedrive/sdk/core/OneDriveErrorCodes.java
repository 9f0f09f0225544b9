// Stand-in for the OneDrive SDK (com.onedrive.sdk), which is not used here: there is no network
// or Microsoft sign-in. Only the members the OneDrive pages and upload helpers call.
package com.onedrive.sdk.core;

public enum OneDriveErrorCodes {
    GeneralException, AccessDenied, ItemNotFound, UploadSessionFailed, UploadSessionIncomplete
}
