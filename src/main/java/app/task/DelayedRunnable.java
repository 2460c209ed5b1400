/*
 * A Handler on the main looper times the delay and then runs the kind-0 DispatchTask built in the
 * constructor.
 */
package app.task;

import android.os.Handler;
import android.os.Looper;

// Runs execute() once on the host's worker after a delay; kind 0 clears scheduledAt.
public abstract class DelayedRunnable {
    public final Handler main = new Handler(Looper.getMainLooper());
    public final MeasurementHost host;
    public final DispatchTask task;
    /**
     * Volatile because schedule() and the task that clears it can run on different threads.
     */
    public volatile long scheduledAt;

    public DelayedRunnable(MeasurementHost host) {
        this.host = host;
        this.task = new DispatchTask(0, this, host);
    }

    public abstract void execute();

    // A new schedule replaces one that has not fired yet.
    public void schedule(long ms) {
        // Records when scheduling happened, not when the task will fire.
        scheduledAt = System.currentTimeMillis();
        // Removing first means two quick schedules run execute() once, not twice.
        main.removeCallbacks(task);
        main.postDelayed(task, ms);
    }
}
