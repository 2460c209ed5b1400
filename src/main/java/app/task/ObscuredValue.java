/*
 * Holds one value; Logger.obscure() never wraps null.
 */
package app.task;

// A value wrapped for the log.
public class ObscuredValue {
    public final Object value;

    public ObscuredValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints the held value as String.valueOf renders it.
        return String.valueOf(value);
    }
}
