/*
 * Fetches trigger URIs in two hops. run() posts to manager.core.zzl(), and that task asks the
 * service client to run the fetch once a service is bound. The fetched list is then posted back
 * through zzl() as DispatchTask kind 3, together with the manager.
 */
package app.task;

import java.util.List;

// Fetches the stored trigger URIs from the service and hands them to kind 3.
public class TriggerRunnable implements Runnable {
    public final EventManager manager;

    // 0 is the only kind.
    public TriggerRunnable(EventManager manager, int kind) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.core.zzl().post(() -> {
            ServiceClient client = manager.getServiceClient();
            client.runOnService(() -> {
                // Blocks until the service answers; UploaderProxy.getTriggerUris waits on a
                // FutureTask for the database result.
                List<TriggerUri> triggers = client.service.getTriggerUris(client.buildAppMetadata(false));
                manager.core.zzl().post(new DispatchTask(3, triggers, manager));
            });
        });
    }
}
