/*
 * Holds one request's action, path, optional data and callback until ConnectionManager.onOpen
 * hands them to sendRequest.
 */
package connection;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

// A request waiting for the connection.
public class PendingRequest {
    public final String action;
    public final List<String> path;
    public final Object data;
    public final Consumer<Map<String, Object>> callback;

    public PendingRequest(String action, List<String> path, Object data, Consumer<Map<String, Object>> callback) {
        this.action = action;
        this.path = path;
        this.data = data;
        this.callback = callback;
    }
}
