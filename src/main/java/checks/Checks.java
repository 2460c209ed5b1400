/*
 * Small precondition helpers that throw on null or false, plus a hook that passes a failure to the
 * current thread's handler.
 */
package checks;

public final class Checks {
    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public static void checkState(String message, boolean state) {
        if (!state) {
            throw new IllegalStateException(message);
        }
    }

    // Hands the failure to the thread's uncaught-exception handler.
    public static void handleException(coroutines.EmptyContext context, Throwable failure) {
        Thread thread = Thread.currentThread();
        // When no handler is set on the thread, getUncaughtExceptionHandler returns the thread's
        // group, so the failure still reaches a handler.
        thread.getUncaughtExceptionHandler().uncaughtException(thread, failure);
    }
}
