/*
 * Reads the result of a future that must already be finished, without blocking.
 */
package common;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class FutureUtils {
    // The value of a done future; its failure comes as ExecutionException.
    public static <V> V getDone(Future<V> future) throws ExecutionException {
        // Throws instead of waiting, so passing a future that is not yet done is a caller error.
        if (!future.isDone()) {
            throw new IllegalStateException("Future was expected to be done: " + future);
        }
        try {
            return future.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
