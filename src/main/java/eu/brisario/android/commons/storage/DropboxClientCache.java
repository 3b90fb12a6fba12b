/*
 * Keeps one Dropbox client per access token for the life of the process. Each client is built on
 * its first request with the default locale and either a local-folder requestor or the standard
 * HTTP one.
 */
package eu.brisario.android.commons.storage;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DropboxClientCache {

    private static Map<String, DbxClientV2> clients = new HashMap<>();

    /**
     * synchronized guards the shared HashMap, so two threads asking for the same new token still
     * end up with one cached client.
     */
    public static synchronized DbxClientV2 getClient(String accessToken) {
        DbxClientV2 client = clients.get(accessToken);
        if (client == null) {
            String userLocale = Locale.getDefault().toString();
            // a setting may hand the requests to the in-process Dropbox stand-in over a local folder
            String standInRoot = System.getProperty("dropbox.root");
            DbxRequestConfig requestConfig = new DbxRequestConfig("PhotoMap/6.1.2",
                    userLocale, standInRoot != null ? new eu.brisario.standin.DropboxRequestor(new java.io.File(standInRoot)) : StandardHttpRequestor.INSTANCE);
            client = new DbxClientV2(requestConfig, accessToken);
            clients.put(accessToken, client);
        }
        return client;
    }

}
