/*
 * Keeps one websocket to a server and matches requests to responses. open() builds the socket on
 * the executor, and onOpen marks the state Connected and sends the queued outstandingRequests.
 * sendRequest numbers each request, remembers its callback in awaiting, and sends a JSON object
 * with r, a, p and an optional d. onMessage uses r to find and remove that callback. After each
 * answered request, checkIdle closes the socket if nothing is queued or awaited.
 */
package connection;

import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

// The link to the realtime database server; its state changes on its own executor.
public class ConnectionManager implements MessageHandler {
    public final URI url;
    /**
     * Single thread, so tasks posted to it run one at a time, in order.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public volatile ConnectionState state = ConnectionState.Disconnected;
    public final List<PendingRequest> outstandingRequests = new ArrayList<>();
    public final Map<Long, Consumer<Map<String, Object>>> awaiting = new HashMap<>();
    public SocketConnection socket;
    /**
     * Starts at 0, so the first request is numbered 1.
     */
    public long requestNumber;

    public ConnectionManager(URI url) {
        this.url = url;
    }

    public void open() {
        executor.execute(() -> {
            socket = new SocketConnection(url, this);
            socket.open();
        });
    }

    // Runs on the executor once the websocket is open.
    void onOpen() {
        state = ConnectionState.Connected;
        // Queued requests go out in the order they were queued.
        for (PendingRequest request : outstandingRequests) {
            sendRequest(request.callback, request.data, request.action, request.path);
        }
        // Cleared after sending so that a later onOpen does not resend them.
        outstandingRequests.clear();
    }

    // Only the current socket's close disconnects.
    void onDisconnect(SocketConnection closed) {
        // A close from an older, replaced socket is ignored, so it cannot mark the current one
        // disconnected.
        if (closed == socket) {
            state = ConnectionState.Disconnected;
        }
    }

    public void sendRequest(Consumer<Map<String, Object>> callback, Object data, String action, List<String> path) {
        // Pre-increment: with requestNumber at 4, this request gets 5.
        long number = ++requestNumber;
        // The callback is registered before sending, so even a fast response finds it.
        awaiting.put(number, callback);
        Map<String, Object> request = new HashMap<>();
        request.put("r", number);
        request.put("a", action);
        request.put("p", path);
        // When there is no data, d is left out rather than sent as null.
        if (data != null) {
            request.put("d", data);
        }
        socket.send(new JSONObject(request).toString());
    }

    // A response goes to the callback of the request with its number.
    @Override
    public void onMessage(Map<String, Object> message) {
        Object number = message.get("r");
        // A JSON number may arrive as Integer or Long, so r is read through Number.longValue to
        // match the Long keys. A missing or non-numeric r finds no callback, and the message is
        // dropped.
        Consumer<Map<String, Object>> callback = number instanceof Number ? awaiting.remove(((Number) number).longValue()) : null;
        if (callback != null) {
            callback.accept(message);
            checkIdle();
        }
    }

    // With nothing outstanding or awaited, the connection goes.
    public void checkIdle() {
        // The socket closes only while connected; with requests in flight or queued it stays open.
        if (state == ConnectionState.Connected && awaiting.isEmpty() && outstandingRequests.isEmpty()) {
            socket.closeSocket();
        }
    }
}
