package eu.brisario.android.commons.storage;

import android.app.Activity;

import com.d.a.a.o;
import com.d.a.d.l;
import com.d.a.d.z;

public class OneDriveAuth {

    /**
     * Volatile so that a client stored from the auth listener is visible to threads calling
     * getClient.
     */
    private static volatile l client = null;

    /**
     * Null until authorize succeeds, and null again after a failed attempt.
     */
    public static l getClient() {
        return client;
    }

    public static void authorize(Activity activity, final com.d.a.b.c<l> callback) {

        o auth = new o() {
            @Override
            public String a() {
                return "YOUR_ONEDRIVE_CLIENT_ID";
            }

            @Override
            public String[] b() {
                return new String[]{"onedrive.readwrite"};
            }
        };

        com.d.a.a.b config = new com.d.a.a.b() {
            @Override
            public String a() {
                return "YOUR_ONEDRIVE_CLIENT_ID";
            }

            @Override
            protected String b() {
                // The standard OAuth 2.0 out-of-band redirect URI.
                return "urn:ietf:wg:oauth:2.0:oob";
            }
        };

        // Stores the outcome before forwarding it, so getClient already reflects it inside the
        // caller's callback.
        com.d.a.b.c<l> listener = new com.d.a.b.c<l>() {

            @Override
            public void a(l client) {
                OneDriveAuth.client = client;
                callback.a(client);
            }

            @Override
            public void a(com.d.a.c.b exception) {
                OneDriveAuth.client = null;
                callback.a(exception);
            }
        };
        z.a_2 oneDriveAuthClientBuilder = new z.a_2();
        oneDriveAuthClientBuilder.a(com.d.a.c.c.a(auth, config)).a(activity, listener);
    }


}
