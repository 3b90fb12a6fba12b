// Stand-in for com.google.android.gms.auth.UserRecoverableAuthException of Google Play services auth,
// not the real library; Maven Central does not serve the real one.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** A copy of the intent that lets the user recover (consent), or null. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
