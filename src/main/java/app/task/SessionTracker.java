/*
 * Starts measurement sessions by writing a session id and an absolute expiry time into the core's
 * preferences.
 */
package app.task;

public class SessionTracker extends ScionComponent {
    /**
     * Thirty minutes: 30 × 60 × 1000 = 1,800,000 ms.
     */
    static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000L;
    public final SessionTimer sessionTimer = new SessionTimer();

    public SessionTracker(MeasurementCore core) {
        super(core);
    }

    public class SessionTimer {
        // A new session: its id is the start time in seconds.
        public void start() {
            checkOnWorkerThread();
            long now = System.currentTimeMillis();
            MeasurementPrefs prefs = ((MeasurementCore) core).preferences;
            prefs.sessionId.set(now / 1000);
            // The expiry is an absolute time in ms. For example, now = 5,000 gives session id 5
            // and expiry 1,805,000.
            prefs.sessionExpiry.set(now + SESSION_TIMEOUT_MS);
            zzj().verbose.logArg("Session started, id", now / 1000);
        }
    }
}
