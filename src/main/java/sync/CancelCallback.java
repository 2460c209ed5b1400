/*
 * Completes a TaskSource from a server response map. If key "s" holds "ok", the source gets a null
 * result; anything else fails it with an IOException naming the path and the status.
 */
package sync;

import java.io.IOException;
import java.util.Map;
import java.util.function.Consumer;

import completion.TaskSource;

// The answer to an "oc" request completes the task.
public class CancelCallback implements Consumer<Map<String, Object>> {
    public final DatabasePath path;
    public final TaskSource source;

    public CancelCallback(SyncTree syncTree, DatabasePath path, TaskSource source) {
        this.path = path;
        this.source = source;
    }

    @Override
    public void accept(Map<String, Object> response) {
        Object status = response.get("s");
        // Comparing from the literal keeps a missing or null status on the failure branch instead
        // of throwing.
        if ("ok".equals(status)) {
            source.set(null);
        } else {
            source.setException(new IOException("Cancelling on-disconnect operations at " + path + " failed: " + status));
        }
    }
}
