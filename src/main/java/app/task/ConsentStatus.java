/*
 * UNINITIALIZED means no choice; ConsentState discards it, keeping GRANTED or DENIED.
 */
package app.task;

public enum ConsentStatus {
    UNINITIALIZED, GRANTED, DENIED
}
