// Stand-in for com.google.android.gms.auth.GoogleAuthException of Google Play services auth, not the real library;
// Maven Central does not serve the real one.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException() {
    }

    public GoogleAuthException(String message) {
        super(message);
    }

    public GoogleAuthException(String message, Throwable cause) {
        super(message, cause);
    }

    public GoogleAuthException(Throwable cause) {
        super(cause);
    }
}
