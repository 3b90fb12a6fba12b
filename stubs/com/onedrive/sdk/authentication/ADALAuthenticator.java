// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not the real library: written from this
// app's calls, since Maven Central does not serve the real one. See OneDriveClient for how it works.
package com.onedrive.sdk.authentication;

/** Azure AD (business account) login settings, given by the app. */
public abstract class ADALAuthenticator implements IAuthenticator {

    protected abstract String getClientId();

    protected abstract String getRedirectUrl();
}
