/*
 * Wraps a failure so that a stored future value can be told apart from a normal result.
 */
package concurrent;

public final class FailureHolder {
    public final Throwable cause;

    public FailureHolder(Throwable cause) {
        this.cause = cause;
    }
}
