/*
 * Records that a trigger was registered by storing the trigger's timestamp in the manager's
 * preferences, under trigger_source_ plus its source number.
 */
package callbacks;

import app.task.EventInterceptor;
import app.task.EventManager;
import app.task.TriggerUri;

// Where the result of a trigger registration goes.
public class MeasurementCallback implements EventInterceptor {
    public final EventManager manager;
    public final TriggerUri trigger;

    public MeasurementCallback(EventManager manager, TriggerUri trigger) {
        this.manager = manager;
        this.trigger = trigger;
    }

    // Recorded as registered, so kind 3 skips this URI from now on.
    public void dequeueTrigger() {
        // There is one key per source, so a later trigger from source 2 overwrites
        // trigger_source_2 with its own timestamp.
        manager.getPrefs().getPrefs().edit().putLong("trigger_source_" + trigger.source, trigger.timestamp).apply();
    }
}
