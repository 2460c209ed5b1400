/*
 * Limits how many queued tasks run at once. dispatch() queues a task and, if a worker slot is
 * free, reserves it by compare-and-set on runningWorkers. It then hands the next queued task,
 * wrapped with this dispatcher in a DispatchTask, to the ExecutorDispatcher. nextTask returns
 * queued work or, when the queue is empty, gives the slot back.
 */
package dispatch;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import app.task.DispatchTask;

// Runs queued tasks on at most parallelism workers of the dispatcher at once.
public class BoundedDispatcher {
    public static final AtomicIntegerFieldUpdater<BoundedDispatcher> COUNT_UPDATER =
            AtomicIntegerFieldUpdater.newUpdater(BoundedDispatcher.class, "runningWorkers");
    public final ExecutorDispatcher dispatcher;
    public final int parallelism;
    public volatile int runningWorkers;
    public final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();

    public BoundedDispatcher(ExecutorDispatcher dispatcher, int parallelism) {
        this.dispatcher = dispatcher;
        this.parallelism = parallelism;
    }

    public void dispatch(Runnable task) {
        queue.add(task);
        // With no slot free, the task stays queued for a running worker to take.
        if (!reserveWorker()) {
            return;
        }
        // The slot's first task may not be the one just queued. If another worker has emptied the
        // queue, nextTask gives the slot back and returns null.
        Runnable first = nextTask();
        if (first != null) {
            // A kind that no case takes: the worker loop.
            dispatcher.dispatch(this, new DispatchTask(first, this, -1));
        }
    }

    boolean reserveWorker() {
        // The count is reread after each failed compare-and-set. With parallelism 2 and 1 running,
        // a win moves the count to 2; a count already at 2 ends the loop with false.
        for (int running = runningWorkers; running < parallelism; running = runningWorkers) {
            if (COUNT_UPDATER.compareAndSet(this, running, running + 1)) {
                return true;
            }
        }
        return false;
    }

    // The next task, or null once the worker's slot is given back.
    public Runnable nextTask() {
        while (true) {
            Runnable task = queue.poll();
            if (task != null) {
                return task;
            }
            // The slot is given back before the queue is checked again, so a task added meanwhile
            // is not stranded. Either its dispatch() gets the slot, or this worker sees the task
            // and reserves a slot again.
            COUNT_UPDATER.decrementAndGet(this);
            if (queue.isEmpty() || !reserveWorker()) {
                return null;
            }
        }
    }
}
