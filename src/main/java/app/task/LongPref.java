/*
 * Wraps one long SharedPreferences key, written with non-blocking apply().
 */
package app.task;

import android.content.SharedPreferences;

public class LongPref {
    public final SharedPreferences prefs;
    public final String key;

    public LongPref(SharedPreferences prefs, String key) {
        this.prefs = prefs;
        this.key = key;
    }

    public long get() {
        // A missing key reads as 0, so a stored 0 looks the same as no value.
        return prefs.getLong(key, 0L);
    }

    public void set(long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
