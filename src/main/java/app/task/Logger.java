/*
 * One LogChannel per level; notice and info share INFO priority.
 */
package app.task;

import android.util.Log;

public class Logger {
    public final LogChannel info = new LogChannel(Log.INFO);
    public final LogChannel debug = new LogChannel(Log.DEBUG);
    public final LogChannel error = new LogChannel(Log.ERROR);
    public final LogChannel warning = new LogChannel(Log.WARN);
    public final LogChannel verbose = new LogChannel(Log.VERBOSE);
    public final LogChannel notice = new LogChannel(Log.INFO);

    public static ObscuredValue obscure(Object value) {
        // Null stays null; any other value is wrapped in an ObscuredValue.
        return value == null ? null : new ObscuredValue(value);
    }
}
