/*
 * Wraps one boolean SharedPreferences key, and apply() writes without blocking.
 */
package app.task;

import android.content.SharedPreferences;

public class BooleanPref {
    public final SharedPreferences prefs;
    public final String key;

    public BooleanPref(SharedPreferences prefs, String key) {
        this.prefs = prefs;
        this.key = key;
    }

    // null when nothing is stored.
    public Boolean get() {
        // contains() runs first so a missing key reads as null, never as the false default.
        return prefs.contains(key) ? prefs.getBoolean(key, false) : null;
    }

    public void set(boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
