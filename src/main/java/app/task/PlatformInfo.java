/*
 * A core-hosted component with only ScionComponent's start bookkeeping.
 */
package app.task;

public class PlatformInfo extends ScionComponent {
    public PlatformInfo(MeasurementCore core) {
        super(core);
    }
}
