/*
 * Volatile mutable value; get() ignores appId, so every app sees one value.
 */
package app.task;

public class Flag {
    public volatile Object value;

    public Flag(Object value) {
        this.value = value;
    }

    public Object get(Object appId) {
        return value;
    }
}
