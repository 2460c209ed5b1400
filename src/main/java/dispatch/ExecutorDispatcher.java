/*
 * Runs each dispatched task through the wrapped Executor; isDispatchNeeded always answers true.
 */
package dispatch;

import java.util.concurrent.Executor;

// Dispatches to an Executor.
public class ExecutorDispatcher {
    public final Executor executor;

    public ExecutorDispatcher(Executor executor) {
        this.executor = executor;
    }

    public boolean isDispatchNeeded() {
        return true;
    }

    public void dispatch(BoundedDispatcher context, Runnable task) {
        executor.execute(task);
    }
}
