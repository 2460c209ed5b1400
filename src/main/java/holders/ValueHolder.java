/*
 * Singly linked node holding a value and a reference to the next node.
 */
package holders;

public class ValueHolder {
    public Object value;
    public ValueHolder next;

    public ValueHolder(int id) {
    }
}
