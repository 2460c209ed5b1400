/*
 * A broadcast receiver tied to one kind code. For kind 4 it starts a new thread that runs a
 * TriggerRunnable over the core's event manager with the stored trigger kind. Every other kind is
 * ignored.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.task.MeasurementCore;
import app.task.TriggerRunnable;

// Kind 4 is TRIGGERS_AVAILABLE: it fetches the trigger URIs as start-up does.
public class CoreReceiver extends BroadcastReceiver {
    public final MeasurementCore core;
    public final int kind;
    public final int triggerKind;

    public CoreReceiver(MeasurementCore core, int kind, int triggerKind) {
        this.core = core;
        this.kind = kind;
        this.triggerKind = triggerKind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (kind == 4) {
            // The work runs on its own thread, so onReceive returns at once without waiting for
            // it.
            new Thread(new TriggerRunnable(core.eventManager, triggerKind)).start();
        }
    }
}
