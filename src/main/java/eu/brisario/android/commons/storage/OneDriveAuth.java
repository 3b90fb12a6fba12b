/*
 * Signs in to OneDrive from an activity, offering both a Microsoft account and an Azure AD
 * authenticator. It keeps the resulting client in a static field for later getClient calls. The
 * field is null until a sign-in succeeds and is cleared when one fails, and then the caller's
 * callback gets the same outcome.
 */
package eu.brisario.android.commons.storage;

import android.app.Activity;

import com.onedrive.sdk.authentication.ADALAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;

public class OneDriveAuth {

    /**
     * volatile, so a client stored from the sign-in callback is seen by other threads calling
     * getClient.
     */
    private static volatile IOneDriveClient client = null;

    public static IOneDriveClient getClient() {
        return client;
    }

    public static void authorize(Activity activity, final ICallback<IOneDriveClient> callback) {

        MSAAuthenticator auth = new MSAAuthenticator() {
            @Override
            public String getClientId() {
                return "YOUR_ONEDRIVE_CLIENT_ID";
            }

            @Override
            public String[] getScopes() {
                return new String[]{"onedrive.readwrite"};
            }
        };

        ADALAuthenticator adalAuth = new ADALAuthenticator() {
            @Override
            public String getClientId() {
                return "YOUR_ONEDRIVE_CLIENT_ID";
            }

            @Override
            protected String getRedirectUrl() {
                return "urn:ietf:wg:oauth:2.0:oob";
            }
        };

        ICallback<IOneDriveClient> listener = new ICallback<IOneDriveClient>() {

            @Override
            public void success(IOneDriveClient client) {
                // The field is set before the caller is told, so getClient already returns the new
                // client inside callback.success.
                OneDriveAuth.client = client;
                callback.success(client);
            }

            @Override
            public void failure(ClientException exception) {
                OneDriveAuth.client = null;
                callback.failure(exception);
            }
        };
        OneDriveClient.Builder oneDriveAuthClientBuilder = new OneDriveClient.Builder();
        oneDriveAuthClientBuilder.fromConfig(DefaultClientConfig.createWithAuthenticators(auth, adalAuth)).loginAndBuildClient(activity, listener);
    }


}
