// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not the real library: written from this
// app's calls, since Maven Central does not serve the real one.
//
// A small working replacement: the request builders make real HTTP calls (HttpURLConnection) to the
// OneDrive REST API (v1.0 paths: /drive/root, /drive/root:/{path}:, .../children with @odata.nextLink
// paging, .../content, .../thumbnails; PUT content uploads, PATCH renames, DELETE, POST children for
// folders). The service root comes from the system property "onedrive.api.url" (default: the real
// API host, https://api.onedrive.com/v1.0). HttpURLConnection has no PATCH, so PATCH is sent as POST
// with the header X-HTTP-Method-Override: PATCH.
//
// Microsoft login is a plain stand-in: loginAndBuildClient hands over a client with the access token
// that a test or run sets (setAccessTokenForTest, or the system property "onedrive.token"); with none
// set the login fails with ClientException (AuthenticationFailure). No real credentials anywhere.
package com.onedrive.sdk.extensions;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.core.OneDriveErrorCodes;

public class OneDriveClient implements IOneDriveClient {

    public static final String DEFAULT_SERVICE_ROOT = "https://api.onedrive.com/v1.0";

    private static volatile String accessToken = null;

    private final String serviceRoot;
    private final String token;

    protected OneDriveClient(String serviceRoot, String token) {
        this.serviceRoot = serviceRoot;
        this.token = token;
    }

    /** Stand-in only: the access token the next login hands over (null: the login fails). */
    public static void setAccessTokenForTest(String token) {
        accessToken = token;
    }

    @Override
    public IDriveRequestBuilder getDrive() {
        return new RestStandIn.DriveRequestBuilder(serviceRoot, token);
    }

    public static class Builder {

        private IClientConfig config;

        public Builder fromConfig(IClientConfig clientConfig) {
            this.config = clientConfig;
            return this;
        }

        /** The callback runs on the main thread. */
        public void loginAndBuildClient(Activity activity, final ICallback<IOneDriveClient> callback) {
            // The activity and the config kept by fromConfig are never read, while the real
            // builder signs in through its authenticators' login screens on that activity. Here a
            // token set by setAccessTokenForTest wins over the onedrive.token property, and an
            // empty token fails just as a missing one does.
            String token = accessToken != null ? accessToken : System.getProperty("onedrive.token");
            String root = System.getProperty("onedrive.api.url", DEFAULT_SERVICE_ROOT);
            while (root.endsWith("/")) {
                root = root.substring(0, root.length() - 1);
            }
            final IOneDriveClient client = token == null || token.isEmpty() ? null : new OneDriveClient(root, token);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (client == null) {
                        callback.failure(new ClientException("Unable to login: no OneDrive account is set for the stand-in login",
                                null, OneDriveErrorCodes.AuthenticationFailure));
                    } else {
                        callback.success(client);
                    }
                }
            });
        }
    }
}
