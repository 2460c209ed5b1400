/*
 * Single-value enum, taken as the context argument of Checks.handleException.
 */
package coroutines;

public enum EmptyContext {
    INSTANCE
}
