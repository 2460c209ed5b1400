/*
 * Turns JSON text into plain Java values. Objects become HashMaps and arrays become ArrayLists,
 * converted recursively, and JSON null becomes Java null. Parse errors from org.json come out as
 * IOException.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

// JSON objects as maps, arrays as lists.
public final class JsonParser {
    public static HashMap<String, Object> parseObject(String text) throws IOException {
        try {
            // The text must be a JSON object at the top level. An array or malformed text fails
            // with JSONException, which is rethrown as IOException.
            return toMap(new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each member is unwrapped, so nested objects and arrays are converted too.
            map.put(key, unwrap(object.get(key)));
        }
        return map;
    }

    static Object unwrap(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(unwrap(array.get(i)));
            }
            return list;
        }
        // Numbers, strings and booleans pass through as org.json gives them. For example,
        // {"a":[1,null]} becomes a map whose a is the list [1, null].
        return value == JSONObject.NULL ? null : value;
    }
}
