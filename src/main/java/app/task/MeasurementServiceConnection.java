/*
 * ServiceConnection for a ServiceClient; both callbacks hand work to the core's worker, so client
 * state changes only there.
 */
package app.task;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class MeasurementServiceConnection implements ServiceConnection {
    public final ServiceClient client;

    public MeasurementServiceConnection(ServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // queryLocalInterface returns null when the binder lives in another process.
        MeasurementService service = (MeasurementService) binder.queryLocalInterface(MeasurementService.DESCRIPTOR);
        client.core.zzl().post(() -> {
            client.connecting = false;
            client.service = service;
            // Tasks queued while connecting run in order after service is set, then the queue is
            // cleared.
            for (Runnable task : client.pending) {
                task.run();
            }
            client.pending.clear();
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Handled on the worker as kind 10.
        client.core.zzl().post(new DispatchTask(10, this, name));
    }
}
