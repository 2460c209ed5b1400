package completion;

// A plain completion source.
public class TaskSource extends concurrent.FutureBase<Object> {
}
