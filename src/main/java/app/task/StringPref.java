/*
 * Reads and writes one string under a fixed key in a SharedPreferences file.
 */
package app.task;

import android.content.SharedPreferences;

public class StringPref {
    public final SharedPreferences prefs;
    public final String key;

    public StringPref(SharedPreferences prefs, String key) {
        this.prefs = prefs;
        this.key = key;
    }

    public String get() {
        // Returns null when the key holds no value.
        return prefs.getString(key, null);
    }

    // null removes the value.
    public void set(String value) {
        // apply() changes the in-memory value at once and writes to disk in the background.
        prefs.edit().putString(key, value).apply();
    }
}
