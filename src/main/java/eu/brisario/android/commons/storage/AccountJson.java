/*
 * Packs a display name and an access token into a JSON object; the Uri helpers read the token back
 * under the same accessToken key.
 */
package eu.brisario.android.commons.storage;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountJson {

    public static JSONObject toJson(String displayName, String accessToken) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("displayName", displayName);
        obj.put("accessToken", accessToken);
        return obj;
    }

}
