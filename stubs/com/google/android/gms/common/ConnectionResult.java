// Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services, not the real library;
// Maven Central does not serve the real one. Only the status codes are here.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
