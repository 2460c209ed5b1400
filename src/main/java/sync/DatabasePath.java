/*
 * Splits a slash path into its non-empty segments and rebuilds a canonical form.
 */
package sync;

import java.util.ArrayList;

// A path in the database, as its segments.
public class DatabasePath {
    public final ArrayList<String> segments = new ArrayList<>();

    public DatabasePath(String path) {
        for (String segment : path.split("/")) {
            // Dropping empty segments folds leading, trailing and doubled slashes: "/rooms//1/"
            // gives [rooms, 1] and prints as "/rooms/1".
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
    }

    public ArrayList<String> asList() {
        // Returns a copy, so callers can't change this path's segments.
        return new ArrayList<>(segments);
    }

    @Override
    public String toString() {
        // An empty or all-slash path has no segments and prints as "/".
        return "/" + String.join("/", segments);
    }
}
