// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not the real library: written from this
// app's calls, since Maven Central does not serve the real one. See OneDriveClient for how it works.
package com.onedrive.sdk.http;

import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;

/** The service answered with an HTTP error status. */
public class OneDriveServiceException extends ClientException {

    private final int responseCode;
    private final OneDriveError error;

    public OneDriveServiceException(String message, int responseCode, OneDriveError error) {
        super(message, null, OneDriveErrorCodes.GeneralException);
        this.responseCode = responseCode;
        this.error = error;
    }

    public OneDriveError getServiceError() {
        return error;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public boolean isError(OneDriveErrorCodes expectedCode) {
        return error != null && error.isError(expectedCode);
    }
}
