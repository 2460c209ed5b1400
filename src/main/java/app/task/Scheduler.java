/*
 * Wraps a single-thread executor whose factory records the thread it creates, so
 * checkOnWorkerThread() can compare the caller against it.
 */
package app.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// One worker thread; tasks run in the order they are posted.
public class Scheduler {
    public volatile Thread worker;
    public final ExecutorService executor;

    public Scheduler(String name) {
        executor = Executors.newSingleThreadExecutor(task -> {
            // Recorded on creation; a replacement thread after a crash would overwrite it.
            worker = new Thread(task, name);
            // Daemon, so the worker never keeps the process alive.
            worker.setDaemon(true);
            return worker;
        });
    }

    public void post(Runnable task) {
        executor.execute(task);
    }

    public void checkOnWorkerThread() {
        // Before the first post worker is null, so every call throws.
        if (Thread.currentThread() != worker) {
            throw new IllegalStateException("Call expected from worker thread");
        }
    }
}
