/*
 * Receives one parsed server message as a map of its fields.
 */
package connection;

import java.util.Map;

public interface MessageHandler {
    void onMessage(Map<String, Object> message);
}
