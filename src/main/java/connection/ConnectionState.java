/*
 * The two states a connection manager can be in; it starts Disconnected.
 */
package connection;

public enum ConnectionState {
    Disconnected, Connected
}
