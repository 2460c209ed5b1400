/*
 * Tests ConnectionManager against a RealtimeServer on a free loopback port, and tests
 * SocketConnection by feeding it frames by hand with no server. Each server test gets its manager
 * from manager(), which blocks until the server reports it has started. The tests drive the code
 * by running DispatchTask directly: task 15 with a SyncTree and a path sends the request that
 * cancel builds, 16 hands a socket a text frame, and 17 hands it a WebSocketError. Manager state
 * is read or changed through onExecutor, while await polls for state that changes on other
 * threads. The server is stopped after every test, whether or not it was started.
 */
package connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import app.task.DispatchTask;
import completion.CompletionHolder;
import pairs.Pair;
import realtime.RealtimeServer;
import sync.DatabasePath;
import sync.SyncTree;

@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own server.
     */
    final RealtimeServer server = new RealtimeServer(0);

    @After
    public void stop() throws Exception {
        server.stop(1000);
    }

    ConnectionManager manager() throws Exception {
        server.start();
        // Waiting for onStart means the socket is bound, so getPort gives the port that was picked
        // rather than 0.
        server.started.await(10, TimeUnit.SECONDS);
        return new ConnectionManager(new URI("ws://127.0.0.1:" + server.getPort()));
    }

    static <T> T onExecutor(ConnectionManager manager, Callable<T> task) throws Exception {
        // Runs the task on the manager's own executor and waits up to 10 seconds for its result,
        // so it sees manager state in order with the manager's own work; anything thrown inside
        // comes back wrapped in an ExecutionException.
        return manager.executor.submit(task).get(10, TimeUnit.SECONDS);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times, 25 ms apart (about 5 seconds), then checks once more, so a
        // condition that never holds fails as an assertion.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }

    /**
     * Task 15 on this SyncTree and /rooms/1 completes holder; before the manager connects, it
     * queues a PendingRequest with action "oc" and path ["rooms", "1"], as
     * cancelQueuedUntilConnected shows.
     */
    static DispatchTask cancel(ConnectionManager manager, CompletionHolder holder) {
        return new DispatchTask(15, new Pair(new SyncTree(manager), new DatabasePath("/rooms/1")), holder);
    }

    @Test
    public void cancelWhenConnected() throws Exception {
        ConnectionManager manager = manager();
        manager.open();
        await(() -> manager.state == ConnectionState.Connected);
        CompletionHolder holder = new CompletionHolder();
        manager.executor.execute(cancel(manager, holder));
        // A null result means the request was answered; the server stub replies with status "ok"
        // to every numbered request.
        assertNull(holder.source.get(10, TimeUnit.SECONDS));
        // Nothing is awaited any more, so the connection goes.
        await(() -> manager.state == ConnectionState.Disconnected);
    }

    @Test
    public void cancelQueuedUntilConnected() throws Exception {
        ConnectionManager manager = manager();
        CompletionHolder holder = new CompletionHolder();
        // Running the task inline on the executor before open() queues the request instead of
        // sending it, and reads the queue on that same thread.
        PendingRequest queued = onExecutor(manager, () -> {
            cancel(manager, holder).run();
            return manager.outstandingRequests.get(0);
        });
        assertEquals("oc", queued.action);
        assertEquals(List.of("rooms", "1"), queued.path);
        manager.open();
        assertNull(holder.source.get(10, TimeUnit.SECONDS));
        // Once connected, the queued request is sent and removed, so nothing is left outstanding.
        assertTrue(onExecutor(manager, manager.outstandingRequests::isEmpty));
    }

    @Test
    public void framesMakeMessages() throws Exception {
        // Nothing listens on port 9 and open() is never called, so the frames go straight to the
        // socket.
        ConnectionManager manager = new ConnectionManager(new URI("ws://127.0.0.1:9"));
        SocketConnection socket = new SocketConnection(manager.url, manager);
        List<Map<String, Object>> received = new ArrayList<>();
        // Replies are routed by their "r" number to these callbacks.
        manager.awaiting.put(1L, received::add);
        manager.awaiting.put(2L, received::add);
        // These six frames make only two messages: the JSON for request 1 arrives split across two
        // frames with an empty frame between them and is joined, and request 2 arrives whole.
        for (String frame : new String[]{"-5", "3", "{\"r\":1,", "", "\"s\":\"ok\"}", "{\"r\":2,\"s\":\"x\"}"}) {
            new DispatchTask(16, new Pair(socket.client, socket), frame).run();
        }
        assertEquals(2, received.size());
        assertEquals("ok", received.get(0).get("s"));
        assertEquals("x", received.get(1).get("s"));
        // No partial message is left once the split one is complete.
        assertNull(socket.frameReader);
        // Bad JSON closes the socket, which then ignores frames.
        new DispatchTask(16, new Pair(socket.client, socket), "not json").run();
        assertTrue(ShadowLog.getLogsForTag("Connection").stream().anyMatch(item -> item.msg.equals("Error parsing frame: not json")));
        assertTrue(socket.closed);
        // Request 3 is awaited, but its reply reaches a closed socket and is dropped, so the count
        // stays at 2.
        manager.awaiting.put(3L, received::add);
        new DispatchTask(16, new Pair(socket.client, socket), "{\"r\":3}").run();
        assertEquals(2, received.size());
    }

    @Test
    public void errorsCloseTheConnection() throws Exception {
        ConnectionManager manager = manager();
        // Each error disconnects, so every round opens the connection again and takes the new
        // socket.
        for (Exception cause : new Exception[]{new EOFException(), new IOException("reset")}) {
            manager.open();
            await(() -> manager.state == ConnectionState.Connected);
            SocketConnection socket = manager.socket;
            // Runs on the executor, so state and closed are read only after the error has been
            // handled.
            onExecutor(manager, () -> {
                new DispatchTask(17, new Pair(socket.client, socket), new websocket.WebSocketError(cause)).run();
                return null;
            });
            assertEquals(ConnectionState.Disconnected, manager.state);
            assertTrue(socket.closed);
        }
        // EOF is logged without a throwable and other errors with one; the first two Connection
        // logs must be these two, in this order.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Connection");
        assertEquals("WebSocket reached EOF.", logs.get(0).msg);
        assertNull(logs.get(0).throwable);
        assertEquals("WebSocket error.", logs.get(1).msg);
        assertFalse(logs.get(1).throwable == null);
    }
}
