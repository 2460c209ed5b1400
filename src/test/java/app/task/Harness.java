/*
 * Sets up a Robolectric app whose manifest metadata holds the given settings. Bind requests for
 * AppMeasurementService return that service's own UploaderProxy, and start then builds a
 * MeasurementCore against it. Tests build the Harness first and then call start. They use settle,
 * await or onWorker so the core's worker, the uploader's worker and the main looper finish queued
 * work before anything is asserted.
 */
package app.task;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.measurement.AppMeasurementService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

// The app as the program runs it: its settings given, its measurement service bindable.
final class Harness {
    final Application app = RuntimeEnvironment.getApplication();
    final UploaderProxy proxy;
    final Uploader uploader;
    MeasurementCore core;

    Harness(Bundle settings) {
        // Written before start, so the core created there sees these settings.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = settings;
        AppMeasurementService service = Robolectric.setupService(AppMeasurementService.class);
        proxy = (UploaderProxy) service.onBind(null);
        uploader = proxy.uploader;
        // Routes bindService for that component to the same proxy, so the core reaches the
        // uploader this harness holds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppMeasurementService.class), proxy);
    }

    /**
     * Arguments are key then value pairs: "true" and "false" become booleans and anything else a
     * string. For example, settings("a", "1", "b", "true") stores the string "1" and the boolean
     * true. An odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    static Bundle settings(String... keysAndValues) {
        Bundle settings = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String value = keysAndValues[i + 1];
            if (value.equals("true") || value.equals("false")) {
                settings.putBoolean(keysAndValues[i], Boolean.parseBoolean(value));
            } else {
                settings.putString(keysAndValues[i], value);
            }
        }
        return settings;
    }

    MeasurementCore start() throws Exception {
        // Each call builds a fresh core and replaces the field; StartTest relies on this to
        // restart after changing metadata.
        core = new MeasurementCore(app, new InitParams(1L, null));
        settle();
        return core;
    }

    // Lets both workers and the main looper run until they are quiet.
    void settle() throws Exception {
        // Three passes, so work that one queue posts to another during a pass is drained on a
        // later pass.
        for (int i = 0; i < 3; i++) {
            // The core is null until start, so settling before start drains only the uploader and
            // the main looper.
            if (core != null) {
                onWorker(core.scheduler, () -> { });
            }
            onWorker(uploader.scheduler, () -> { });
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void await(BooleanSupplier condition) throws Exception {
        // Polls at most 100 times, sleeping 50 ms and settling each time: about five seconds plus
        // settle time before giving up.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            settle();
        }
        // Checked again after the loop, so a condition met on the last settle still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met");
        }
    }

    // Runs the task on the worker; what it throws is thrown here.
    static void onWorker(Scheduler scheduler, Runnable task) throws Exception {
        FutureTask<Void> done = new FutureTask<>(task, null);
        scheduler.post(done);
        try {
            // Throws TimeoutException if the task hasn't finished within ten seconds.
            done.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Rethrows the task's own exception rather than the ExecutionException wrapper, so
            // assertThrows sees, for example, IllegalStateException.
            throw (Exception) e.getCause();
        }
    }
}
