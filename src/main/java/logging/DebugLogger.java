/*
 * Logs to Android's Log under one tag.
 */
package logging;

import android.util.Log;

// Debug logging is on when the tag is loggable at DEBUG.
public class DebugLogger {
    public final String tag;

    public DebugLogger(String tag) {
        this.tag = tag;
    }

    public boolean isDebugEnabled() {
        // Log.isLoggable defaults to INFO, so DEBUG is off unless the tag's level is lowered
        // through a system property.
        return Log.isLoggable(tag, Log.DEBUG);
    }

    public void debug(Throwable failure, String message) {
        Log.d(tag, message, failure);
    }

    public void error(String message, Throwable failure) {
        Log.e(tag, message, failure);
    }
}
