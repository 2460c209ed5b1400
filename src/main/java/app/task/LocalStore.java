/*
 * Deletes the local measurement database file and logs only when a file was removed.
 */
package app.task;

// Data kept on this device until the service takes it.
public class LocalStore extends ScionComponent {
    public LocalStore(MeasurementCore core) {
        super(core);
    }

    public void reset() {
        // deleteDatabase returns false when the file is absent, so nothing is logged then.
        if (zza().deleteDatabase("google_app_measurement_local.db")) {
            zzj().verbose.log("Reset local analytics data");
        }
    }
}
