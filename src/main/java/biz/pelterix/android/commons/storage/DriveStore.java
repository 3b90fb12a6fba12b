/*
 * Keeps a set of account entries in the "Drives" preferences file, each the string form of the
 * JSON that AccountJson.toJson builds from an account and a folder id. Adding and removing both
 * read a copy, change it and write the whole set back. Adding the same pair twice therefore leaves
 * a single entry.
 */
package biz.pelterix.android.commons.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import eu.brisario.android.commons.storage.AccountJson;

public class DriveStore {

    private static String prefKey = "drives";

    public static void addDrive( Context context, String account, String folderId ) throws JSONException {
        JSONObject json = AccountJson.toJson(account, folderId);

        Set<String> drives = getDrives(context);
        drives.add(json.toString());

        saveDrives(context, drives);
    }

    public static void removeDrive( Context context, String account, String folderId ) throws JSONException {
        JSONObject json = AccountJson.toJson(account, folderId);

        Set<String> drives = getDrives(context);
        // Only an entry whose JSON string is identical to the one rebuilt from these arguments is
        // removed.
        drives.remove(json.toString());

        saveDrives(context, drives);
    }

    public static Set<String> getDrives( Context context ) {
        SharedPreferences prefs = getPreferences(context);
        Set<String> drives = prefs.getStringSet(prefKey, null);
        if (drives == null) {
            drives = new HashSet<>();
        } else {
            // Copied because the set that getStringSet returns must not be modified, while callers
            // here change it.
            drives = new HashSet<>(drives);
        }
        return drives;
    }

    private static void saveDrives( Context context, Set<String> drives ) {
        SharedPreferences prefs = getPreferences(context);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putStringSet(prefKey, drives).apply();
    }

    private static SharedPreferences getPreferences( Context context ) {
        return context.getSharedPreferences("Drives", Context.MODE_PRIVATE);
    }
}
