// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not the real library: written from this
// app's calls, since Maven Central does not serve the real one. See OneDriveClient for how it works.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.ADALAuthenticator;
import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;

public abstract class DefaultClientConfig implements IClientConfig {

    public static IClientConfig createWithAuthenticators(final MSAAuthenticator msaAuthenticator,
            final ADALAuthenticator adalAuthenticator) {
        // The ADAL argument is ignored here; the real SDK config combines both authenticators.
        return new DefaultClientConfig() {
            @Override
            public IAuthenticator getAuthenticator() {
                return msaAuthenticator;
            }
        };
    }
}
