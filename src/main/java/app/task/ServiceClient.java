/*
 * Keeps one binding to the measurement service and runs work against it. runOnService runs a task
 * at once when a service is bound; otherwise it queues the task in pending and starts connect().
 * connect binds only when there is neither a service nor a bind in flight, and it clears any old
 * binding first. The idle timer, once scheduled, drops the binding through clearServiceData.
 * connect and runOnService both check that they run on the worker thread.
 */
package app.task;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

// The measurement side of the link to the measurement service; calls wait for the connection.
public class ServiceClient extends ScionComponent {
    /**
     * One minute, 60,000 ms, the delay resetIdleTimer passes to the idle timer.
     */
    static final long IDLE_MS = 60_000L;
    public MeasurementService service;
    public MeasurementServiceConnection connection;
    /**
     * True from a successful bindService call until clearServiceData runs. While it is true, a
     * second bind cannot start.
     */
    public boolean connecting;
    /**
     * Tasks queued by runOnService, in arrival order, while no service is bound.
     */
    public final List<Runnable> pending = new ArrayList<>();
    public final DelayedRunnable idleTimer;

    public ServiceClient(MeasurementCore core) {
        super(core);
        idleTimer = new DelayedRunnable(core) {
            @Override
            public void execute() {
                clearServiceData();
            }
        };
    }

    public void connect() {
        checkOnWorkerThread();
        if (service != null || connecting) {
            return;
        }
        // Drops any leftover connection before making a new one, so at most one binding is held.
        clearServiceData();
        connection = new MeasurementServiceConnection(this);
        // connecting takes bindService's result. If binding cannot start, it stays false and the
        // next connect tries again.
        connecting = zza().bindService(new Intent().setClassName(zza(), "com.google.android.gms.measurement.AppMeasurementService"),
                connection, Context.BIND_AUTO_CREATE);
    }

    // Lets the current binding go.
    public void clearServiceData() {
        if (connection != null) {
            zza().unbindService(connection);
        }
        // Fields are reset even when no connection existed, so the client always ends fully
        // disconnected.
        connection = null;
        connecting = false;
        service = null;
    }

    public void runOnService(Runnable task) {
        checkOnWorkerThread();
        if (service != null) {
            task.run();
        } else {
            pending.add(task);
            connect();
        }
    }

    /**
     * result is filled when the task runs. That is at once if a service is bound, otherwise only
     * after the queued task is run, so a caller reading it right away may see null.
     */
    public void getAppInstanceId(AtomicReference<String> result) {
        runOnService(() -> {
            // The same id is also stored in the core's preferences and passed to the event
            // manager.
            String appInstanceId = service.getAppInstanceId(buildAppMetadata(false));
            result.set(appInstanceId);
            ((MeasurementCore) core).preferences.appInstanceId.set(appInstanceId);
            ((MeasurementCore) core).eventManager.setAppInstanceId(appInstanceId);
        });
    }

    public AppMetadata buildAppMetadata(boolean forUpload) {
        AppIdentity identity = getIdentity();
        // Built fresh on each call from the identity's app id and GMP app id and from the DMA
        // consent currently in preferences.
        return new AppMetadata(identity.getAppId(), identity.getGmpAppId(), ((MeasurementCore) core).preferences.getDmaConsent().serialized);
    }

    /**
     * Tells only whether a service is bound.
     */
    public boolean isServiceUpToDate() {
        return service != null;
    }

    // Sent when the service is connected.
    public void sendDmaConsent(boolean connected) {
        runOnService(new ServiceTask(this, 1));
    }

    public void resetIdleTimer() {
        // Asks the idle timer to run clearServiceData after IDLE_MS.
        idleTimer.schedule(IDLE_MS);
    }
}
