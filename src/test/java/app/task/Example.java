/*
 * Walks the host-side flow step by step and prints what each step yields. It starts the
 * measurement core through the Harness and waits for an app instance id. It then asks for the
 * session id through kind 6 and completes an "oc" request against a local realtime server through
 * kind 15. Finally it raises two events through kind 19, runs three tasks through a dispatcher
 * limited to two, and forwards an ad event to a method channel through kind 20.
 */
package app.task;

import com.google.android.gms.internal.measurement.zzdl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.flutter.plugin.common.MethodChannel;

// The example: the host's part, on made-up input. Run by the README's example command.
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Harness harness = new Harness(Harness.settings("google_app_id", "1:1:android:example"));
        MeasurementCore core = harness.start();
        // The id arrives asynchronously from the bound service, so await keeps settling the
        // workers until it is set.
        harness.await(() -> core.identity.appInstanceId != null);
        ShadowLog.getLogsForTag("FA").forEach(item -> System.out.println("FA: " + item.msg));

        zzdl reply = bundle -> System.out.println("session id: " + (bundle == null ? null : bundle.getLong("r")));
        // onWorker runs the lookup on the core's worker and blocks until it finishes, so the
        // session id prints before the next step.
        Harness.onWorker(core.scheduler, new DispatchTask(6, core.eventManager, reply));

        // The port is 0 when the realtime.port property is unset, which lets the server pick a
        // free port that getPort reports.
        realtime.RealtimeServer server = new realtime.RealtimeServer(Integer.getInteger("realtime.port", 0));
        server.start();
        // Waits up to ten seconds for the server to start before the client URI is built from its
        // port.
        server.started.await(10, TimeUnit.SECONDS);
        connection.ConnectionManager manager = new connection.ConnectionManager(new URI("ws://127.0.0.1:" + server.getPort()));
        completion.CompletionHolder holder = new completion.CompletionHolder();
        // The cancel request is queued on the manager's executor before open is called.
        // holder.source is the task the answer completes.
        manager.executor.execute(new DispatchTask(15, new pairs.Pair(new sync.SyncTree(manager), new sync.DatabasePath("/rooms/1")), holder));
        manager.open();
        // get blocks up to ten seconds for the answer; an "ok" answer completes the task with a
        // null result.
        System.out.println("oc at /rooms/1 completed: " + holder.source.get(10, TimeUnit.SECONDS) + ", " + holder.source.isDone());
        server.stop(1000);

        List<events.Event> raised = new ArrayList<>();
        for (String path : new String[]{"/rooms/1", "/rooms/2"}) {
            raised.add(new events.Event(path, "changed", value -> System.out.println("event fired at " + path + ": " + value)));
        }
        // run is called directly, so both events fire on this thread before the dispatcher step
        // begins.
        new DispatchTask(19, new pairs.Pair(null, new logging.DebugLogger("Events")), raised).run();

        CountDownLatch ran = new CountDownLatch(3);
        // With a limit of 2, the three tasks share at most two workers over the two-thread pool,
        // and the latch waits for all three.
        dispatch.BoundedDispatcher dispatcher = new dispatch.BoundedDispatcher(
                new dispatch.ExecutorDispatcher(Executors.newFixedThreadPool(2)), 2);
        for (int i = 1; i <= 3; i++) {
            int task = i;
            dispatcher.dispatch(() -> {
                System.out.println("dispatched task " + task + " on " + Thread.currentThread().getName());
                ran.countDown();
            });
        }
        ran.await(10, TimeUnit.SECONDS);

        MethodChannel channel = new MethodChannel();
        channel.handler = (method, arguments) -> System.out.println("channel got " + method + " " + arguments);
        // Kind 20 forwards the map to the channel handler as an onAdEvent call, as SmallJobsTest
        // checks.
        new DispatchTask(20, new ads.AdBridge(channel), Map.of("eventName", "onAdLoaded", "adId", 1)).run();
    }
}
