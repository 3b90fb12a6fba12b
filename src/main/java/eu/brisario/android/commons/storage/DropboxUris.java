/*
 * Turns stored account JSON into a dbx Uri whose authority is the encoded access token; both
 * methods return null for bad JSON or a missing token.
 */
package eu.brisario.android.commons.storage;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxUris {

    public static Uri fromJson(JSONObject jsonObject) {
        Uri path = null;
        String accessToken = null;
        try {
            accessToken = jsonObject.getString("accessToken");
            // Encoding keeps characters such as / or @ in the token from being read as Uri
            // delimiters.
            path = new Uri.Builder().scheme("dbx").encodedAuthority(Uri.encode(accessToken)).build();
        } catch (JSONException e) {
            return path;
        }
        return path;
    }

    public static Uri fromString(String pathString) {
        Uri path = null;
        try {
            JSONObject json = new JSONObject(pathString);
            path = fromJson(json);
        } catch (JSONException e) {
            return path;
        }
        return path;
    }

}
