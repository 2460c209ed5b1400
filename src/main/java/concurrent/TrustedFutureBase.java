package concurrent;

// A FutureBase that nothing overrides, so its stored value can be trusted.
public final class TrustedFutureBase<V> extends FutureBase<V> {
}
