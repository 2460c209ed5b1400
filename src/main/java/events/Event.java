/*
 * Pairs a path's new value with its listener. fire() hands the value to the listener, and toString
 * shows "path: value".
 */
package events;

import java.util.function.Consumer;

// A change at a path, for the listener of that path.
public class Event {
    public final String path;
    public final Object value;
    public final Consumer<Object> listener;

    public Event(String path, Object value, Consumer<Object> listener) {
        this.path = path;
        this.value = value;
        this.listener = listener;
    }

    public void fire() {
        listener.accept(value);
    }

    @Override
    public String toString() {
        return path + ": " + value;
    }
}
