// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not the real library: written from this
// app's calls, since Maven Central does not serve the real one. See OneDriveClient for how it works.
package com.onedrive.sdk.core;

/** Unchecked: any failure of a OneDrive call or of the login. */
public class ClientException extends RuntimeException {

    private final OneDriveErrorCodes errorCode;

    public ClientException(String message, Throwable ex, OneDriveErrorCodes errorCode) {
        super(message, ex);
        this.errorCode = errorCode;
    }

    public boolean isError(OneDriveErrorCodes expectedCode) {
        return errorCode == expectedCode;
    }
}
