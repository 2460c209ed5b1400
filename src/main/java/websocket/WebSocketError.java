/*
 * A checked exception for WebSocket failures that wraps another throwable as its cause.
 */
package websocket;

public class WebSocketError extends Exception {
    public WebSocketError(Throwable cause) {
        super(cause);
    }
}
