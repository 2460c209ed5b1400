/*
 * Collects the text parts of one message. toString joins them with no separator, so parts "ab" and
 * "c" give "abc".
 */
package frames;

import java.util.ArrayList;
import java.util.List;

// The parts of one message; frozen once it is parsed.
public class FrameBuffer {
    public boolean frozen;
    public final List<String> parts = new ArrayList<>();

    @Override
    public String toString() {
        return String.join("", parts);
    }
}
