/*
 * Global switches, all on by default; isFeatureEnabled() casts a value to Boolean.
 */
package app.task;

public final class Flags {
    public static final Flag ENABLE_TRIGGERS = new Flag(true);
    public static final Flag CONSENT_STATUS_MAP = new Flag(true);
    public static final Flag CONSENT_SYNC = new Flag(true);
    // Trigger URIs further than this from now are stale (ms; 0 keeps them all).
    public static final Flag TRIGGER_URI_TTL = new Flag(14 * 24 * 3600 * 1000L);
    public static final Flag TRIGGER_SUCCESS_TRACKING = new Flag(true);
    public static final Flag TRIGGER_ERROR_CLASSIFICATION = new Flag(true);
}
