/*
 * A future that is set once. complete() stores the value under the listeners lock, opens the latch
 * that get() waits on, and then runs the listeners outside the lock. A failure is kept as a
 * FailureHolder and rethrown by result() as ExecutionException. addListener either queues a
 * listener or, if the future is already done, runs it at once; either way the listener runs
 * through its executor. cancel never succeeds.
 */
package concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

// A future completed once, by set() or setException(); value holds the result or a FailureHolder.
public class FutureBase<V> implements Future<V>, futures.FailureAccess {
    public volatile Object value;
    final CountDownLatch done = new CountDownLatch(1);
    final List<Runnable> listeners = new ArrayList<>();

    public void set(V result) {
        complete(result);
    }

    public void setException(Throwable failure) {
        complete(new FailureHolder(failure));
    }

    void complete(Object result) {
        List<Runnable> toRun;
        synchronized (listeners) {
            // Checking isDone under the lock makes the first completion win. Later set or
            // setException calls are ignored.
            if (isDone()) {
                return;
            }
            // value is written before the latch opens, so a get() released by countDown sees it.
            value = result;
            done.countDown();
            // The list is copied under the lock and run after the lock is released, so listener
            // code never runs while the lock is held.
            toRun = new ArrayList<>(listeners);
        }
        toRun.forEach(Runnable::run);
    }

    // Runs the listener on the executor once the future is done.
    public void addListener(Runnable listener, Executor executor) {
        Runnable run = () -> executor.execute(listener);
        synchronized (listeners) {
            // This check uses the same lock as complete(), so each listener is either in
            // complete()'s copy or sees done here. It is never lost and never run twice.
            if (!isDone()) {
                listeners.add(run);
                return;
            }
        }
        run.run();
    }

    @Override
    public boolean cancel(boolean mayInterrupt) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        // The future counts as done once the latch count reaches zero, which only complete()
        // causes.
        return done.getCount() == 0;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        done.await();
        return result();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // await returns false when time runs out before completion.
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return result();
    }

    @SuppressWarnings("unchecked")
    V result() throws ExecutionException {
        // A stored FailureHolder becomes an ExecutionException carrying its cause. Any other
        // value, null included, is the result.
        if (value instanceof FailureHolder) {
            throw new ExecutionException(((FailureHolder) value).cause);
        }
        return (V) value;
    }
}
