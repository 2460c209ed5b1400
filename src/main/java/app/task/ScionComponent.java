/*
 * Base for components: holds the host and forwards context, logger and thread checks to it. Two
 * flags track state: started is set by initialize(), and checkInitialized() tests only that.
 */
package app.task;

import android.content.Context;

// A part of a MeasurementCore or an Uploader. initialize() starts and counts it; the inline
// step of kind 1 sets initialized after onInitialize().
public class ScionComponent {
    /**
     * May be a MeasurementCore or an Uploader; casts below depend on which.
     */
    public final MeasurementHost core;
    public boolean initialized;
    public boolean started;

    public ScionComponent(MeasurementHost core) {
        this.core = core;
    }

    public void initialize() {
        if (started) {
            throw new IllegalStateException("Can't initialize twice");
        }
        // Any host that is not an Uploader is cast to MeasurementCore; another subclass would
        // throw ClassCastException.
        if (core instanceof Uploader) {
            ((Uploader) core).initializedComponents++;
        } else {
            ((MeasurementCore) core).initializedComponentCount.incrementAndGet();
        }
        // Set after counting, so a repeated call throws before counting twice.
        started = true;
    }

    public void onInitialize() {
    }

    public void checkInitialized() {
        if (!started) {
            throw new IllegalStateException("Not initialized");
        }
    }

    public void checkOnWorkerThread() {
        core.zzl().checkOnWorkerThread();
    }

    public Context zza() {
        return core.zza();
    }

    public Logger zzj() {
        return core.zzj();
    }

    public AppIdentity getIdentity() {
        // Works only with a MeasurementCore host; an Uploader host throws ClassCastException.
        return ((MeasurementCore) core).getIdentity();
    }
}
