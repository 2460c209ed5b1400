/*
 * Keeps the ConnectionManager that a sync tree is tied to, as a public final field.
 */
package sync;

import connection.ConnectionManager;

public class SyncTree {
    public final ConnectionManager connectionManager;

    public SyncTree(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }
}
