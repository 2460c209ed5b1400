/*
 * Exercises DispatchTask kinds that need no running core: retry, event raising, toString, token
 * results and ad events. It also checks that a dispatcher limited to one worker on a single thread
 * keeps task order and hands back its worker.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import callbacks.MeasurementCallback;
import dispatch.BoundedDispatcher;
import dispatch.ExecutorDispatcher;
import events.Event;
import frames.RetryHelper;
import io.flutter.plugin.common.MethodChannel;
import logging.DebugLogger;
import messaging.TokenTask;
import pairs.Pair;
import tasks.TaskResult;

@RunWith(RobolectricTestRunner.class)
public class SmallJobsTest {
    @Test
    public void retryClearsPendingTaskFirst() {
        RetryHelper helper = new RetryHelper();
        Runnable next = () -> { };
        List<Runnable> seen = new ArrayList<>();
        helper.pendingTask = () -> { };
        // Kind 18 clears pendingTask before running the given task, so the task sees null and the
        // value it sets survives.
        new DispatchTask(18, helper, (Runnable) () -> {
            seen.add(helper.pendingTask);
            helper.pendingTask = next;
        }).run();
        assertEquals(Collections.singletonList(null), seen);
        assertSame(next, helper.pendingTask);
    }

    @Test
    public void eventsFireInOrderAndAreLoggedWhenDebugging() {
        List<Object> fired = new ArrayList<>();
        ArrayList<Event> events = new ArrayList<>(List.of(new Event("/a", 1, fired::add), new Event("/b", 2, fired::add)));
        Pair target = new Pair(null, new DebugLogger("Events"));
        // Events fire in list order, and nothing is logged until the Events tag is loggable at
        // DEBUG.
        new DispatchTask(19, target, events).run();
        assertTrue(ShadowLog.getLogsForTag("Events").isEmpty());
        ShadowLog.setLoggable("Events", Log.DEBUG);
        new DispatchTask(19, target, events).run();
        assertEquals(List.of(1, 2, 1, 2), fired);
        // Each log line is "Raising" with the event's path and value.
        assertEquals("Raising /a: 1", ShadowLog.getLogsForTag("Events").get(0).msg);
        assertEquals("Raising /b: 2", ShadowLog.getLogsForTag("Events").get(1).msg);
    }

    @Test
    public void onlyKind13HasItsOwnText() {
        MeasurementCallback callback = new MeasurementCallback(null, null);
        // Kind 13 prints as DispatchTask{callback}, while kind 14 keeps Object's class@hash form.
        assertEquals("DispatchTask{" + callback + "}", new DispatchTask(13, callback, null).toString());
        assertTrue(new DispatchTask(14, callback, null).toString().startsWith("app.task.DispatchTask@"));
    }

    @Test
    public void tokenTaskTakesTheResult() throws Exception {
        TokenTask token = new TokenTask();
        TaskResult result = new TaskResult();
        result.set("token-1");
        // Kind 14 copies a successful result into the token task; a failure becomes the cause of
        // get's ExecutionException.
        new DispatchTask(14, token, result).run();
        assertEquals("token-1", token.get());
        TokenTask failed = new TokenTask();
        TaskResult failure = new TaskResult();
        failure.setException(new IOException("offline"));
        new DispatchTask(14, failed, failure).run();
        assertEquals("offline", assertThrows(ExecutionException.class, failed::get).getCause().getMessage());
    }

    @Test
    public void adEventReachesTheChannel() {
        MethodChannel channel = new MethodChannel();
        List<Object> calls = new ArrayList<>();
        channel.handler = (method, arguments) -> calls.add(List.of(method, arguments));
        Map<String, Object> event = Map.of("eventName", "onAdLoaded", "adId", 7);
        // Kind 20 calls onAdEvent with the event map unchanged.
        new DispatchTask(20, new ads.AdBridge(channel), event).run();
        assertEquals(List.of(List.of("onAdEvent", event)), calls);
    }

    @Test
    public void dispatcherRunsEveryTaskInOrderThroughHandBacks() throws Exception {
        List<Throwable> reported = Collections.synchronizedList(new ArrayList<>());
        ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
            Thread worker = new Thread(task);
            // Uncaught exceptions on the worker are collected, so task 3's throw can be checked
            // without failing the test thread.
            worker.setUncaughtExceptionHandler((t, e) -> reported.add(e));
            return worker;
        });
        AtomicInteger dispatches = new AtomicInteger();
        BoundedDispatcher dispatcher = new BoundedDispatcher(new ExecutorDispatcher(task -> {
            // Counts each time the dispatcher hands work to the executor.
            dispatches.incrementAndGet();
            thread.execute(task);
        }), 1);
        CountDownLatch hold = new CountDownLatch(1);
        // Blocking the only thread first lets all 40 tasks queue before any of them runs.
        thread.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
        for (int i = 0; i < 40; i++) {
            int task = i;
            dispatcher.dispatch(() -> {
                ran.add(task);
                if (task == 3) {
                    // A throwing task must not stop the rest; all 40 still run in order.
                    throw new IllegalStateException("task 3");
                }
            });
        }
        hold.countDown();
        // An empty task submitted after the release waits for the work queued before it on the
        // single thread.
        thread.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // Hand-backs queue more work behind that marker, so the test also polls for up to two
        // seconds for all 40.
        for (int i = 0; i < 100 && ran.size() < 40; i++) {
            Thread.sleep(20);
        }
        assertEquals(40, ran.size());
        for (int i = 0; i < 40; i++) {
            assertEquals(i, (int) ran.get(i));
        }
        assertEquals("task 3", reported.get(0).getMessage());
        // One start and two hand-backs after 16 runs each.
        assertEquals(3, dispatches.get());
        // Runs of 16, 16 and 8 tasks make the three dispatches, and afterwards no worker is
        // counted as running.
        assertEquals(0, dispatcher.runningWorkers);
    }
}
