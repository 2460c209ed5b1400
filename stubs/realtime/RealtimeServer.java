// Stand-in for the realtime database server, which can't be had here: on loopback, it answers
// each request by the request's number with status "ok".
package realtime;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

public class RealtimeServer extends WebSocketServer {
    public final CountDownLatch started = new CountDownLatch(1);

    // Port 0 takes a free one.
    public RealtimeServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        try {
            JSONObject request = new JSONObject(text);
            socket.send(new JSONObject().put("r", request.get("r")).put("s", "ok").toString());
        } catch (JSONException e) {
            // Keep-alives ("0") and anything else without a number get no answer.
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
    }
}
