/*
 * Builds text of the form Name{a, b} by walking a linked chain of ValueHolders, starting after a
 * head holder whose own value is never printed. The tail starts at that head.
 */
package text;

import holders.ValueHolder;

// "Name{value, value}" from a chain of holders.
public class ToStringBuilder {
    public final String className;
    public final ValueHolder head = new ValueHolder(0);
    public ValueHolder tail = head;

    public ToStringBuilder(String className, int flags) {
        this.className = className;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(className).append('{');
        // Starts at head.next, so a chain holding only the head prints "Name{}".
        for (ValueHolder holder = head.next; holder != null; holder = holder.next) {
            // The separator is skipped after the last holder, so two values 1 and 2 give "Name{1,
            // 2}" with no trailing comma.
            text.append(holder.value).append(holder.next == null ? "" : ", ");
        }
        return text.append('}').toString();
    }
}
