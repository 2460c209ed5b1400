/*
 * A ScionComponent that exposes the core's preferences by casting the inherited core field to
 * MeasurementCore.
 */
package session;

import app.task.MeasurementCore;
import app.task.MeasurementPrefs;
import app.task.ScionComponent;

// Reads the current session from the prefs.
public class SessionManager extends ScionComponent {
    public SessionManager(MeasurementCore core) {
        super(core);
    }

    public MeasurementPrefs getPrefs() {
        return ((MeasurementCore) core).preferences;
    }
}
