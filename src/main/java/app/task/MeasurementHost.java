package app.task;

import android.content.Context;

// What MeasurementCore and Uploader share: a context, one worker, a logger and a clock.
public abstract class MeasurementHost {
    static final clock.WallClock CLOCK = new clock.WallClock();
    public Context context;
    public Scheduler scheduler;
    public Logger logger;

    public Context zza() {
        return context;
    }

    public clock.WallClock zzb() {
        return CLOCK;
    }

    // Scheduled work needs the host's worker.
    public void zzd() {
        MeasurementCore.assertReady(scheduler);
    }

    public Logger zzj() {
        return logger;
    }

    public Scheduler zzl() {
        return scheduler;
    }
}
