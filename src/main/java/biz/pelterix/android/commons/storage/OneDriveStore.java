/*
 * Stores OneDrive accounts as JSON strings from AccountJson.toJson(user, root), kept in a string
 * set under "onedrive" in the private "OneDrives" preferences. Add and remove copy the set, change
 * it and write it back with apply. Removal matches only if the given name and root produce exactly
 * the JSON string that add stored.
 */
package biz.pelterix.android.commons.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import eu.brisario.android.commons.storage.AccountJson;

import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveStore {
    private static String oneDriveKey = "onedrive";

    public static void addOneDrive(Context context, String user, String root) throws JSONException {
        JSONObject json = AccountJson.toJson(user, root);
        Set<String> oneDrives = getOneDrives(context);
        oneDrives.add(json.toString());
        saveOneDrives(context, oneDrives);
    }

    public static void removeOneDrive(Context context, String name, String root) throws JSONException {
        JSONObject json = AccountJson.toJson(name, root);
        Set<String> drives = getOneDrives(context);
        drives.remove(json.toString());
        saveOneDrives(context, drives);
    }

    public static Set<String> getOneDrives(Context context) {
        // A fresh HashSet is returned so callers can change it without touching the set held by
        // the preferences. A missing key gives an empty set.
        Set<String> stored = getPreferences(context).getStringSet(oneDriveKey, null);
        if(stored != null) {
            return new HashSet<>(stored);
        } else {
            return new HashSet<>();
        }
    }

    private static void saveOneDrives(Context context, Set<String> drives) {
        getPreferences(context).edit().putStringSet(oneDriveKey, drives).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("OneDrives", Context.MODE_PRIVATE);
    }
}
