package eu.brisario.android.commons.storage;

import com.dropbox.core.i;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DropboxClientCache {

    /**
     * One client per access token, kept for the life of the process; entries are never removed.
     */
    private static Map<String, com.dropbox.core.e.a_2> clients = new HashMap<>();

    public static synchronized com.dropbox.core.e.a_2 getClient(String accessToken) {
        com.dropbox.core.e.a_2 client = clients.get(accessToken);
        if (client == null) {
            // The locale is read only when a token's client is first built, so later locale
            // changes do not reach cached clients.
            String userLocale = Locale.getDefault().toString();
            i requestConfig = new i("PhotoMap/6.1.2",
                    userLocale, com.dropbox.core.a.c.c_3);
            client = new com.dropbox.core.e.a_2(requestConfig, accessToken);
            clients.put(accessToken, client);
        }
        return client;
    }

}
