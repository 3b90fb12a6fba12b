// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not the real library: written from this
// app's calls, since Maven Central does not serve the real one. See OneDriveClient for how it works.
package com.onedrive.sdk.http;

import com.onedrive.sdk.core.OneDriveErrorCodes;

/** The "error" object of a OneDrive error response. */
public class OneDriveError {

    public String code;

    public String message;

    public OneDriveInnerError innererror;

    /** True if the code, or the code of any inner error, is the given one (ignoring case). */
    public boolean isError(OneDriveErrorCodes expectedCode) {
        if (code != null && code.equalsIgnoreCase(expectedCode.toString())) {
            return true;
        }
        for (OneDriveInnerError inner = innererror; inner != null; inner = inner.innererror) {
            if (inner.code != null && inner.code.equalsIgnoreCase(expectedCode.toString())) {
                return true;
            }
        }
        return false;
    }
}
