/*
 * Keeps the configured network drives as JSON strings built by SmbHelper from domain, share path
 * and user, stored in a string set in the private "NetworkDrives" preferences. The password goes
 * to SmbHelper's separate credential storage. Add and remove each copy the set, change it and
 * write it back, then save or drop the credentials for the same triple. Entries match by exact
 * JSON string, so remove needs the same three values that add used.
 */
package biz.pelterix.android.commons.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import eu.brisario.crypto.CipherException;
import eu.brisario.android.commons.util.SmbHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkDriveStore {
    private static String networkDrivesKey = "networkDrives";

    public static void addNetworkDrive(Context context, String domain, String serverSharePath, String username, String password) throws CipherException, JSONException {
        JSONObject smb = SmbHelper.buildSmbJson(domain, serverSharePath, username);
        Set<String> networkDrives = getNetworkDrives(context);
        networkDrives.add(smb.toString());
        saveNetworkDrives(context, networkDrives);

        SmbHelper.saveCredentials(context, domain, serverSharePath, username, password, SmbHelper.getKey(context));
    }

    public static void removeNetworkDrive(Context context, String domain, String serverSharePath, String username) throws JSONException {
        JSONObject smb = SmbHelper.buildSmbJson(domain, serverSharePath, username);
        Set<String> networkDrives = getNetworkDrives(context);
        networkDrives.remove(smb.toString());
        saveNetworkDrives(context, networkDrives);

        SmbHelper.removeCredentials(context, domain, serverSharePath, username);
    }

    public static Set<String> getNetworkDrives(Context context) {
        // The set returned by getStringSet must not be modified, so callers always get a fresh
        // HashSet copy they may change. A missing key yields an empty set.
        Set<String> stored = getPreferences(context).getStringSet(networkDrivesKey, null);
        if(stored != null) {
            return new HashSet<>(stored);
        } else {
            return new HashSet<>();
        }
    }

    private static void saveNetworkDrives(Context context, Set<String> networkDrives) {
        getPreferences(context).edit().putStringSet(networkDrivesKey, networkDrives).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("NetworkDrives", Context.MODE_PRIVATE);
    }
}
