/*
 * Immutable pair of the dynamite version and zzdt parameters, posted with MeasurementCore's kind-1
 * start-up task.
 */
package app.task;

import com.google.android.gms.internal.measurement.zzdt;

public class InitParams {
    public final long dynamiteVersion;
    public final zzdt initializationParams;

    public InitParams(long dynamiteVersion, zzdt initializationParams) {
        this.dynamiteVersion = dynamiteVersion;
        this.initializationParams = initializationParams;
    }
}
