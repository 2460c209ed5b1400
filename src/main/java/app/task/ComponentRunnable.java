/*
 * A DelayedRunnable that calls one EventManager method when its delay fires.
 */
package app.task;

// Kind 0 retries processTriggers(), kind 1 refreshes the TCF data.
public class ComponentRunnable extends DelayedRunnable {
    public final EventManager manager;
    public final int kind;

    public ComponentRunnable(EventManager manager, MeasurementCore core, int kind) {
        super(core);
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void execute() {
        // Any kind other than 0, not only 1, takes the TCF refresh branch.
        if (kind == 0) {
            manager.processTriggers();
        } else {
            manager.refreshTcfData();
        }
    }
}
