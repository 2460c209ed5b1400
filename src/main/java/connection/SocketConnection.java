/*
 * Wraps a websocket client for a ConnectionManager. Every client callback is re-posted to the
 * manager's executor: an open calls onOpen, and a close runs onClosed. Text and errors become
 * DispatchTask kinds 16 and 17, each with a Pair of the client and this connection. open()
 * connects and starts a keep-alive that sends "0" on that same executor. The closed flag records
 * that shutdown has already run.
 */
package connection;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.task.DispatchTask;
import pairs.Pair;

// A websocket to the server; what arrives is handled on the manager's executor.
public class SocketConnection {
    /**
     * 45,000 ms between keep-alive sends; the first send comes 45 s after scheduling.
     */
    static final long KEEP_ALIVE_MS = 45_000L;
    public volatile boolean closed;
    public frames.FrameBuffer frameReader;
    public long framesRemaining;
    public final logging.DebugLogger logger = new logging.DebugLogger("Connection");
    public final ConnectionManager delegate;
    public final WebSocketClient client;
    public ScheduledFuture<?> keepAlive;

    public SocketConnection(URI url, ConnectionManager delegate) {
        this.delegate = delegate;
        client = new WebSocketClient(url) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                delegate.executor.execute(delegate::onOpen);
            }

            @Override
            public void onMessage(String text) {
                delegate.executor.execute(new DispatchTask(16, new Pair(this, SocketConnection.this), text));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Runs onClosed for this connection whichever side closed it.
                delegate.executor.execute(() -> onClosed(SocketConnection.this));
            }

            @Override
            public void onError(Exception e) {
                delegate.executor.execute(new DispatchTask(17, new Pair(this, SocketConnection.this), new websocket.WebSocketError(e)));
            }
        };
    }

    public void open() {
        client.connect();
        // connect() starts the handshake without waiting, so the keep-alive is scheduled before
        // the socket is open.
        resetKeepAlive();
    }

    public void send(String text) {
        client.send(text);
    }

    public void resetKeepAlive() {
        // Cancels any earlier timer so only one keep-alive runs; false lets a send already in
        // progress finish.
        if (keepAlive != null) {
            keepAlive.cancel(false);
        }
        keepAlive = delegate.executor.scheduleAtFixedRate(() -> client.send("0"), KEEP_ALIVE_MS, KEEP_ALIVE_MS, TimeUnit.MILLISECONDS);
    }

    public void beginFrame(int count) {
        // Starts collecting a message of count frames in a fresh FrameBuffer.
        framesRemaining = count;
        frameReader = new frames.FrameBuffer();
    }

    public void closeSocket() {
        client.close();
    }

    public void shutdown() {
        // Set first so that a later onClosed neither shuts down nor closes again.
        closed = true;
        if (keepAlive != null) {
            keepAlive.cancel(false);
        }
    }

    // Shuts an open connection down; either way the delegate learns that it is gone.
    public static void onClosed(SocketConnection socket) {
        // If shutdown already ran, only the delegate is told.
        if (!socket.closed) {
            socket.shutdown();
            socket.closeSocket();
        }
        socket.delegate.onDisconnect(socket);
    }
}
