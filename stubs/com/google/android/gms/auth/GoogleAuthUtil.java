// Stand-in for com.google.android.gms.auth.GoogleAuthUtil of Google Play services auth, not the real library;
// Maven Central does not serve the real one. Called by google-api-client-android's GoogleAccountCredential.
// No real credentials: getToken hands over the token that a test or run sets (setTokenForTest, or the
// system property "google.auth.token"); with none set it throws UserRecoverableAuthException, so the
// app's re-authorisation path runs.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {

    /** The action of the consent intent carried by the UserRecoverableAuthException (stand-in only). */
    public static final String ACTION_CONSENT_STAND_IN = "com.google.android.gms.auth.STAND_IN_CONSENT";

    private static volatile String token = null;

    private GoogleAuthUtil() {
    }

    /** Stand-in only: the token getToken hands over (null: none, consent needed). */
    public static void setTokenForTest(String newToken) {
        token = newToken;
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // Play services' getToken throws IllegalStateException when it is called on the main
        // thread, but this stub has no such check and never reads the context.
        String current = token != null ? token : System.getProperty("google.auth.token");
        if (accountName == null) {
            throw new GoogleAuthException("BadUsername");
        }
        if (current == null || current.isEmpty()) {
            Intent consent = new Intent(ACTION_CONSENT_STAND_IN);
            consent.putExtra("authAccount", accountName);
            consent.putExtra("scope", scope);
            throw new UserRecoverableAuthException("NeedPermission", consent);
        }
        return current;
    }

    /** The stand-in keeps no token cache, so there is nothing to clear. */
    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
    }
}
