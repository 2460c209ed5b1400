/*
 * Writes at a fixed android.util.Log priority under the tag FA, joining arguments by
 * concatenation.
 */
package app.task;

import android.util.Log;

// One level of the FA log.
public class LogChannel {
    public final int priority;

    public LogChannel(int priority) {
        this.priority = priority;
    }

    public void log(String message) {
        Log.println(priority, "FA", message);
    }

    public void logArg(String message, Object arg) {
        // A null argument prints as "null".
        log(message + ": " + arg);
    }

    public void logArgs(Object first, String message, Object second) {
        // The first argument follows the message: logArgs(c, "Setting consent, time", 5) prints
        // "Setting consent, time: c, 5".
        log(message + ": " + first + ", " + second);
    }

    public void logThreeArgs(String message, Object first, Object second, Object third) {
        log(message + ": " + first + ", " + second + ", " + third);
    }
}
