// Stand-in for Dropbox's sign-in (the Dropbox app or web page that AuthActivity of dropbox-core-sdk opens),
// not part of any library: no real account or app key. When a test or run calls allow(token), it hands the
// token back the way the Dropbox app does when the user allows access: as AuthActivity's result, which
// Auth.getOAuth2Token reads on the app's next resume.
package eu.brisario.standin;

import android.content.Intent;

import com.dropbox.core.android.AuthActivity;

public final class DropboxSignIn {

    private DropboxSignIn() {
    }

    /** The user allows access: the app gets this token (null: nothing handed over). */
    public static void allow(String token) {
        if (token == null) {
            AuthActivity.result = null;
            return;
        }
        Intent result = new Intent();
        result.putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:");
        result.putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token);
        // The user id is always "1" here, while the Dropbox app hands back the signed-in account's
        // id.
        result.putExtra(AuthActivity.EXTRA_UID, "1");
        AuthActivity.result = result;
    }
}
