/*
 * Persists a set of account entries under "dropboxes" in the "Dropboxes" preferences file, each
 * the string form of AccountJson.toJson(id, token). Every change reads a copy of the set, edits it
 * and writes the whole set back. Duplicates collapse, and removing an absent entry leaves the set
 * unchanged.
 */
package biz.pelterix.android.commons.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import eu.brisario.android.commons.storage.AccountJson;

public class DropboxStore {

    private static String prefKey = "dropboxes";

    public static void addDropbox( Context context, String id, String token ) throws JSONException {
        JSONObject json = AccountJson.toJson(id, token);

        Set<String> dropboxes = getDropboxes(context);
        dropboxes.add(json.toString());

        saveDropboxes(context, dropboxes);
    }

    public static void removeDropbox( Context context, String id, String token ) throws JSONException {
        JSONObject json = AccountJson.toJson(id, token);

        Set<String> dropboxes = getDropboxes(context);
        // The entry is found by exact string equality, so id and token must be the same values
        // that were added.
        dropboxes.remove(json.toString());

        saveDropboxes(context, dropboxes);
    }

    public static Set<String> getDropboxes( Context context ) {
        SharedPreferences prefs = getPreferences(context);
        Set<String> dropboxes = prefs.getStringSet(prefKey, null);
        if (dropboxes == null) {
            // With no stored key yet, an empty set is returned rather than null.
            dropboxes = new HashSet<>();
        } else {
            // A copy, because the set handed out by getStringSet must not be edited in place.
            dropboxes = new HashSet<>(dropboxes);
        }
        return dropboxes;
    }

    private static void saveDropboxes( Context context, Set<String> dropboxes ) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putStringSet(prefKey, dropboxes).apply();
    }

    private static SharedPreferences getPreferences( Context context ) {
        return context.getSharedPreferences("Dropboxes", Context.MODE_PRIVATE);
    }
}
