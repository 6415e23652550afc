/*
 * Reads a nested object or array from a JSONObject under a key, returning null instead of throwing
 * when the object or key is null or the value is missing or of another type.
 */
package es.dravaza.conanmobile.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtils {

    public static JSONObject safeGetObject(final String key, final JSONObject jso) {

        if (jso != null && key != null) {
            try {
                return jso.getJSONObject(key);
            } catch (final JSONException e) {
                return null;
            }

        }
        return null;

    }

    /**
     * Same null rules as safeGetObject, applied to arrays.
     */
    public static JSONArray safeGetArray(final String key, final JSONObject jso) {

        if (jso != null && key != null) {
            try {
                return jso.getJSONArray(key);
            } catch (final JSONException e) {
                return null;
            }

        }
        return null;
    }

}
