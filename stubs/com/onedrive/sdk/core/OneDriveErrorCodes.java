// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not the real library: written from this
// app's calls, since Maven Central does not serve the real one. See OneDriveClient for how it works.
package com.onedrive.sdk.core;

/** Error codes; a service error matches one when its code equals the name, ignoring case. */
public enum OneDriveErrorCodes {
    AccessDenied,
    AuthenticationFailure,
    GeneralException,
    InvalidRequest,
    ItemNotFound,
    NameAlreadyExists,
    ParseError,
    Unauthenticated
}
