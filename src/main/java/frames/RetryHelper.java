/*
 * Holds a single Runnable slot for a retry.
 */
package frames;

public class RetryHelper {
    // The retry waiting to run, if any.
    public Runnable pendingTask;
}
