/*
 * Owns a single TaskSource, created together with the holder.
 */
package completion;

public class CompletionHolder {
    public final TaskSource source = new TaskSource();
}
