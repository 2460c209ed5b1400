/*
 * Shared base of both hosts; subclasses assign the fields and these accessors return them.
 */
package app.task;

import android.content.Context;

// What MeasurementCore and Uploader share: a context, one worker and a logger.
public abstract class MeasurementHost {
    public Context context;
    public Scheduler scheduler;
    public Logger logger;

    public Context zza() {
        return context;
    }

    // Scheduled work needs the host's worker.
    public void zzd() {
        // Throws "Component not created" when no scheduler has been assigned.
        MeasurementCore.assertReady(scheduler);
    }

    public Logger zzj() {
        return logger;
    }

    public Scheduler zzl() {
        return scheduler;
    }
}
